/*
 * Holds what DataFilterReader.readFilter produces: the WHERE clause text, an optional StaticData
 * record for the sent index, begin and end limits, and a sort order that cannot change after
 * construction.
 */
package com.pridavex.orbitrack.library.utils.datafilterreader;

import com.pridavex.orbitrack.library.database.entities.StaticData;

/**
 * FilterResult groups the results of DataFilterReader.
 *
 */

public class FilterResult {

    private StaticData nonSentDataInfo;
    private String whereClause;
    /**
     * Null when no limit was given; beginLimit is also null when the lmt selector had an empty
     * from.
     */
    private Integer beginLimit;
    private Integer endLimit;
    private final OrderByType orderby;

    /**
     * toString returns the bare SQL keyword, so a value can be appended directly after ORDER BY.
     */
    public enum OrderByType
    {
        ASC("ASC"),
        DESC("DESC");
        private final String name;
        OrderByType(String name){this.name = name;}
        @Override
        public String toString(){return name;}
    }

    /**
     * Uses ASC as the sort order.
     */
    public FilterResult(String whereClause, StaticData nonSentDataInfo, Integer beginLimit, Integer endLimit){
        this.whereClause = whereClause;
        this.nonSentDataInfo = nonSentDataInfo;
        setBeginLimit(beginLimit);
        setEndLimit(endLimit);
        orderby = OrderByType.ASC;
    }

    public FilterResult(String whereClause, StaticData nonSentDataInfo, Integer beginLimit, Integer endLimit, OrderByType orderBy){
        this.whereClause = whereClause;
        this.nonSentDataInfo = nonSentDataInfo;
        setBeginLimit(beginLimit);
        setEndLimit(endLimit);
        orderby = orderBy;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public StaticData getNonSentDataInfo() {
        return nonSentDataInfo;
    }

    public Integer getBeginLimit() {
        return beginLimit;
    }

    public void setBeginLimit(Integer beginLimit) {
        this.beginLimit = beginLimit;
    }

    public Integer getEndLimit() {
        return endLimit;
    }

    public void setEndLimit(Integer endLimit) {
        this.endLimit = endLimit;
    }

    public OrderByType getOrderby() {
        return orderby;
    }
}
