/*
 * Carries what one readChildNodes call gathers from its node's sel children back to its caller.
 * readFilter reads needOnlyLast, nonSentDataInfo, containsField and both limits. A nested group's
 * caller merges only containsField into its own result.
 */
package com.pridavex.orbitrack.library.utils.datafilterreader;

import com.pridavex.orbitrack.library.database.entities.StaticData;

/**
 * Groups the information obtained with the reading of a filter.
 *
*/

class ReadChildNodesResultBean {

    /**
     * Set by a last selector; makes readFilter restrict the clause to the maximum timestamp.
     */
    private boolean needOnlyLast;
    /**
     * Null unless a new selector found unsent data; it holds the sent index to record.
     */
    private StaticData nonSentDataInfo;
    /**
     * True when a fld selector for measurements or maintenance appears under the node or inside
     * any nested group.
     */
    private boolean containsField;
    /**
     * Set by an epc selector directly under the node.
     */
    private boolean containsEpc;
    /**
     * Set by a cls selector directly under the node.
     */
    private boolean containsCls;
    /**
     * Null when no lmt selector appeared or its from was empty.
     */
    private Integer beginLimit;
    private Integer endLimit;

    ReadChildNodesResultBean(boolean needOnlyLast, StaticData nonSentDataInfo, boolean containsField, boolean containsEpc, boolean containsCls, Integer beginLimit, Integer endLimit) {
        setNeedOnlyLast(needOnlyLast);
        setNonSentDataInfo(nonSentDataInfo);
        this.containsField = containsField;
        this.containsEpc = containsEpc;
        this.containsCls = containsCls;
        this.beginLimit = beginLimit;
        this.endLimit = endLimit;
    }

    boolean isNeedOnlyLast() {
        return needOnlyLast;
    }

    void setNeedOnlyLast(boolean needOnlyLast) {
        this.needOnlyLast = needOnlyLast;
    }

    StaticData getNonSentDataInfo() {
        return nonSentDataInfo;
    }

    void setNonSentDataInfo(StaticData nonSentDataInfo) {
        this.nonSentDataInfo = nonSentDataInfo;
    }

    public boolean isContainsField() {
        return containsField;
    }

    public void setContainsField(boolean containsField) {
        this.containsField = containsField;
    }

    public boolean isContainsEpc() {
        return containsEpc;
    }

    public void setContainsEpc(boolean containsEpc) {
        this.containsEpc = containsEpc;
    }

    public boolean isContainsCls() {
        return containsCls;
    }

    public void setContainsCls(boolean containsCls) {
        this.containsCls = containsCls;
    }

    public Integer getEndLimit() {
        return endLimit;
    }

    public void setEndLimit(Integer endLimit) {
        this.endLimit = endLimit;
    }

    public Integer getBeginLimit() {
        return beginLimit;
    }

    public void setBeginLimit(Integer beginLimit) {
        this.beginLimit = beginLimit;
    }
}
