/*
 * Turns an XML filter element into an SQL WHERE clause, plus limits, sort order and an optional
 * sent-index record, packaged as a FilterResult. readFilter reads the root attributes to pick a
 * table name and a type letter. It then hands one shared StringBuilder to readChildNodes, which
 * walks the children recursively, appends one condition per sel element and joins siblings with
 * the group's and/or operator. When a last selector is found directly under the root, readFilter
 * wraps the finished clause so that only rows at the maximum matching timestamp remain. Selectors
 * of type new, epc and fld consult StaticDataModule or DataLogger while the clause is built.
 */
package com.pridavex.orbitrack.library.utils.datafilterreader;

import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.exceptions.NoNewDataToSendException;
import com.pridavex.orbitrack.library.httpconnectionmodule.HttpConnectionModule;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DataFilterReader is in charge of reading an XML description of filter and returning the WHERE clause that is associated.
 *
 */

public class DataFilterReader {

    private DataFilterReader(){
        // Not to be initialized
    }

    /**
     * Reads a filter element.
     * @param filter Element containing the description of a filter.
     * @return A FilterResult containing all the necessary information to execute a search in the database.
     *          (WHERE clause, limits...).
     * @throws Exception Throws exception if the Xml file is not well formed.
     * @throws NoNewDataToSendException throws a no new data exception if there is no new data to send.
     */
    public static FilterResult readFilter(Element filter) throws NoNewDataToSendException, Exception {

        FilterResult filterResult;
        StringBuilder whereClauseBuilder = new StringBuilder();
        StaticData nonSentDataInfo = null;
        Element element;
        char type;
        String table;
        // Both stay null when filter is null or when no top-level lmt selector sets them.
        Integer start = null, end = null;
        FilterResult.OrderByType orderby = FilterResult.OrderByType.ASC;


        // A null filter yields a FilterResult with an empty clause, null sent-index info, null
        // limits and ASC order.
        if(filter != null) {
            // Only the exact value "or" selects or; any other value, including a missing
            // attribute, gives and.
            final String ope = (filter.getAttribute("ope").equals("or") ? "or" : "and");
            element = filter;

            final String stype = element.getAttribute("type");

            // Any type other than mes or pro, including a missing attribute, falls through to
            // maintenance with letter 's'.
            if (stype.equals("mes"))
            {
                table = "mesure";
                type = 'm';
            }
            else if (stype.equals("pro"))
            {
                table = "processus";
                type = 'p';
            }
            else
            {
                table = "maintenance";
                type = 's';
            }

            // Only the exact value "desc" changes the order; anything else keeps ASC.
            if("desc".equals(element.getAttribute("ord"))) orderby = FilterResult.OrderByType.DESC;

            // readChildNodes fills whereClauseBuilder in place, so the clause is only complete
            // after this call returns.
            ReadChildNodesResultBean res = readChildNodes(element, ope, whereClauseBuilder, table, type);

            if (res.getNonSentDataInfo() != null)
                nonSentDataInfo = res.getNonSentDataInfo();
            else
                nonSentDataInfo = null;

            // Example for type mes without fld, with subwhere "mesure.device_id = '5'": the result
            // is "(mesure.device_id = '5') and mesure.timestamp = (select max(mesure.timestamp)
            // from " + getFromClause(1, false) + " where mesure.device_id = '5')".
            if (res.isNeedOnlyLast()) {
                // The finished clause is kept before the builder is replaced, because the same
                // text is reused inside the sub-select (twice in the field case).
                String subwhere = whereClauseBuilder.toString();
                String parentTable = null, parentTbl2 = null;
                // Table whose timestamp is maximized in the sub-select.
                String maxTable = table;
                String clause;

                switch (type)
                {
                    case 'm':
                        if (res.isContainsField())
                        {
                            parentTable = DataLogger.getFromClause(4, false);
                            parentTbl2 = DataLogger.getFromClause(5, false);
                            // Matches the alias given to the union built below, so
                            // max(mesure2.timestamp) reads the timestamp column of that union.
                            maxTable = "mesure2";
                        }
                        else
                        {
                            parentTable = DataLogger.getFromClause(1, false);
                        }
                        break;
                    case 'p':
                        parentTable = DataLogger.getFromClause(3, false);
                        break;
                    case 's':
                        parentTable = DataLogger.getFromClause(2, false);
                        break;
                }

                // The original conditions are parenthesised so that an "or" inside them cannot
                // bind to the timestamp condition added after them.
                clause = "(" + subwhere + ")";
                whereClauseBuilder = new StringBuilder();
                whereClauseBuilder.append(clause);
                whereClauseBuilder.append(" and ");
                whereClauseBuilder.append(table).append(".timestamp = (select max(").append(maxTable).append(".timestamp) from ");

                // For measurements filtered by field, the sub-select takes the maximum over a
                // union of two per-source maxima, each filtered by the same conditions.
                if (type == 'm' && res.isContainsField())
                {
                    whereClauseBuilder.append("(");
                    whereClauseBuilder.append("SELECT max(mesure.timestamp) as timestamp FROM ").append(parentTable).append(" where ").append(subwhere).append(" UNION ");
                    whereClauseBuilder.append("SELECT max(mesure.timestamp) as timestamp FROM ").append(parentTbl2).append(" where ").append(subwhere).append(") as mesure2");
                }
                else
                    whereClauseBuilder.append(parentTable).append(" where ").append(subwhere);
                whereClauseBuilder.append(')');
            }
            // Only limits from lmt selectors directly under the root arrive here; start is null
            // when lmt had an empty from.
            start = res.getBeginLimit();
            end = res.getEndLimit();
        }
        filterResult = new FilterResult(whereClauseBuilder.toString(), nonSentDataInfo, start, end, orderby);

        return filterResult;
    }

    /**
     * Doubles single quotes so that a value can be put inside a quoted SQL literal.
     */
    private static String escapeLiteral(String value) {
        // For example, a'b becomes a''b, which stays one value inside the surrounding quotes.
        return value.replace("'", "''");
    }

    /**
     * Appends to whereClauseBuilder one condition per child of node, joined by ope, and returns
     * what the sel children directly under node set. Any child that is not an element named sel,
     * and or or throws, including whitespace text nodes. An unknown selector type also throws, as
     * does a fld selector on processes or an lmt whose to does not parse.
     */
    private static ReadChildNodesResultBean readChildNodes(Node node, String ope, StringBuilder whereClauseBuilder, String table, char type) throws Exception, NoNewDataToSendException {
        final NodeList childNodes = node.getChildNodes();
        boolean needOnlyLast = false;
        boolean containsField = false, containsEpc = false, containsCls = false;
        StaticData nonSentDataInfo = null;

        Integer
                start = null,
                end = null;
        for(int i = 0 ; i< childNodes.getLength() ; i++)
        {
            // Tells whether this child wrote any text, so that the operator is appended only after
            // children that produced a condition.
            boolean contentAdded = true;
            Node childNode = childNodes.item(i);
            // Counts every child node; since non-element children throw, this is false exactly for
            // the last element.
            final boolean hasNext = i != childNodes.getLength() -1;
            if(childNode instanceof Element)
            {
                if (childNode.getNodeName().equals("sel"))
                {
                    final Element selNode = (Element) childNodes.item(i);
                    String from = selNode.getAttribute("from");
                    String to = selNode.getAttribute("to");
                    String stype = selNode.getAttribute("type");
                    String fieldName = null;
                    List<Integer> filterFieldIds = null;

                    // Compares the table's own id column; the column depends on the type letter.
                    if (stype.equals("id"))
                    {
                        switch (type)
                        {
                            case 'm':
                                fieldName = table + ".measurement_id";
                                break;
                            case 'p':
                                fieldName = table + ".process_result_id";
                                break;
                            case 's':
                                fieldName = table + ".status_id";
                                break;
                            default:
                                break;
                        }
                    }
                    else if (stype.equals("new")) // Sert à récupérer les nouvelles données à envoyer, en utilisant l'identifiant des données non envoyées stockées dans la table staticData.
                    {
                        StaticData lastIndex;
                        Integer lastIndexInt = 0;
                        Integer statedIndexInt = 0;
                        // Récupérer les index dans les données statiques.
                        lastIndex = StaticDataModule.getSingleStaticData("component_connection_manager", "sent_" +
                                (type == 'm' ? "measurement" : type == 'p' ? "process" : type == 's' ? "maintenance" : "") + "_index");
                        // The stored value is the last index already sent, so adding one gives the
                        // first unsent id; without a record the range starts at 0. A non-numeric
                        // stored value makes parseInt throw NumberFormatException.
                        if (lastIndex != null)
                            lastIndexInt = Integer.parseInt(lastIndex.getValue()) + 1;
                        lastIndex = StaticDataModule.getSingleStaticData("component_data_logger", (type == 'm' ? "measurement" : type == 'p' ? "process" : type == 's' ? "maintenance" : "") + "_index");
                        if (lastIndex != null)
                            statedIndexInt = Integer.parseInt(lastIndex.getValue());

                        // Example: last sent 41 gives lastIndexInt 42; logger index 45 gives the
                        // range 42 to 45 and a record holding "45". A logger index of 41 throws
                        // NoNewDataToSendException. With neither record, 0 >= 0 selects id 0.
                        if (statedIndexInt >= lastIndexInt) {
                            from = String.valueOf(lastIndexInt);
                            to = String.valueOf(statedIndexInt);
                            switch (type) {
                                case 'm':
                                    fieldName = table + ".measurement_id";
                                    break;
                                case 'p':
                                    fieldName = table + ".process_result_id";
                                    break;
                                case 's':
                                    fieldName = table + ".status_id";
                                    break;
                                default:
                                    break;
                            }
                            // Built here with the range's upper bound and passed out through
                            // FilterResult; this method does not store it.
                            nonSentDataInfo = new StaticData("component_" + HttpConnectionModule.getModuleStaticId(), "sent_" + (type == 'm' ? "measurement" : type == 'p' ? "process" : type == 's' ? "maintenance" : "") + "_index", statedIndexInt.toString());
                        } else
                            throw new NoNewDataToSendException(); // Si l'on a l'impression que nous n'avons pas de nouvelles données à envoyer.
                    }
                    else if (stype.equals("did"))
                    {
                        // Only measurements have this column; for p and s the selector adds no
                        // condition.
                        switch (type) {
                            case 'm':
                                fieldName = "mesure.idx";
                                break;
                            case 'p':
                                fieldName = null;
                                break;
                            case 's':
                                fieldName = null;
                                break;
                        }
                    }
                    else if (stype.equals("epc"))
                    {
                        fieldName = table + ".device_id";
                        // from holds the value to look up; an unknown one becomes device id 0.
                        // Setting to equal to from produces an equality test.
                        Integer deviceId = DataLogger.getDeviceId(from);
                        if (deviceId == null)
                            deviceId = 0;
                        from = deviceId.toString();
                        to = from;
                        containsEpc = true;
                    }
                    else if (stype.equals("cls"))
                    {
                        // The condition refers to a column of the appareils_ table for this type,
                        // for example appareils_mesure.class_id.
                        fieldName = "appareils_" + table + ".class_id";
                        containsCls = true;
                    }
                    else if (stype.equals("pid"))
                    {
                        switch (type)
                        {
                            case 'm':
                                fieldName = null;
                                break;
                            case 'p':
                                fieldName = table + ".process_id";
                                break;
                            case 's':
                                fieldName = null;
                                break;
                        }
                    }
                    else if (stype.equals("tst"))
                    {
                        fieldName = table + ".timestamp";
                    }
                    else if (stype.equals("last"))
                    {
                        // Adds no condition itself; it only tells readFilter to wrap the clause in
                        // the max-timestamp sub-select.
                        needOnlyLast = true;
                        fieldName = null;
                    }
                    else if (stype.equals("fld"))
                    {
                        switch (type)
                        {
                            case 'm':
                                fieldName = "mv" + ".field_id";
                                // The ids become an unquoted in-list below. If the list is null or
                                // empty, the plain from/to comparison on field_id is used instead.
                                filterFieldIds = DataLogger.getFieldIds(from);
                                containsField = true;
                                break;
                            case 'p':
                                throw new Exception("Cannot filter processes by field value"); //TODO : throw the right exception.
                            case 's':
                                fieldName = "sv" + ".field_id";

                                filterFieldIds = DataLogger.getFieldIds(from);

                                containsField = true;
                                break;
                        }
                    }
                    else if (stype.equals("lmt"))
                    {
                        try {
                            // Example: from "" and to "100" give start null and end 100. An empty
                            // or non-numeric to makes valueOf throw, and that is reported as a
                            // bad-parameter Exception. A later lmt overwrites earlier limits.
                            if(!from.isEmpty()) start = Integer.valueOf(from);
                            end = Integer.valueOf(to);
                        }catch(NumberFormatException exception){
                            throw new Exception("Bad parameters for selector limit. From = " + from + ". To = " + to);
                        }
                        fieldName = null;
                        // Removes the operator appended after the previous selector, if any.
                        if (whereClauseBuilder.toString().endsWith(" " + ope + " "))
                            whereClauseBuilder.delete(whereClauseBuilder.length() - 2 - ope.length(), whereClauseBuilder.length());
                    }
                    else
                    {
                        throw new Exception("Unknown type of selector : " + stype);
                    }

                    // Every value is quoted as a string literal after escaping, including numeric
                    // ids.
                    if (fieldName != null)
                    {
                        // Example: ids [3, 8] give "mv.field_id in (3,8)".
                        if(filterFieldIds != null && !filterFieldIds.isEmpty()){
                            whereClauseBuilder.append(fieldName).append(" in (");
                            boolean firstFieldID = true;
                            for(Integer fieldId : filterFieldIds){
                                if(!firstFieldID){
                                    whereClauseBuilder.append(',');
                                }else{
                                    firstFieldID = false;
                                }
                                whereClauseBuilder.append(fieldId);
                            }
                            whereClauseBuilder.append(")");
                        }else if (from.length() > 0 ) {
                            if(to.length() > 0){
                                if(to.equals(from)){
                                    whereClauseBuilder.append(fieldName).append(" = ").append("'").append(escapeLiteral(from)).append("'");
                                }else{
                                    whereClauseBuilder.append("(").append(fieldName).append(" <= ").append("'").append(escapeLiteral(to)).append("'").append(" and ");
                                    whereClauseBuilder.append(fieldName).append(" >= ").append("'").append(escapeLiteral(from)).append("'").append(")");
                                }
                            }else {
                                whereClauseBuilder.append(fieldName).append(" >= ").append("'").append(escapeLiteral(from)).append("'");
                            }
                        }
                        else if (to.length() > 0)
                        {
                            whereClauseBuilder.append(fieldName).append(" <= ").append("'").append(escapeLiteral(to)).append("'");
                        }
                        else
                            contentAdded = false;
                    }
                    else
                        contentAdded = false;
                }
                else if(childNode.getNodeName().equals("and") || childNode.getNodeName().equals("or"))
                {
                    whereClauseBuilder.append("(");

                    // The nested group joins its own children with its element name as the
                    // operator. Of its result, only containsField is carried up; its needOnlyLast,
                    // sent-index record and limits are not returned from here.
                    ReadChildNodesResultBean res = readChildNodes(childNode, childNode.getNodeName(), whereClauseBuilder, table, type);

                    whereClauseBuilder.append(")");

                    containsField = containsField || res.isContainsField();
                }
                else throw new Exception("Unknown filter content : " + childNode);

                // A group always counts as content, even when it writes nothing, so an "()" group
                // is still followed by the operator.
                if(hasNext && contentAdded)
                    whereClauseBuilder.append(" ").append(ope).append(" ");
            }
            else throw new Exception("Unknown filter content : " + childNode);
        }
        // needOnlyLast, the sent-index record and the limits come only from sel children directly
        // under node; start and end come from the last lmt among them.
        return new ReadChildNodesResultBean(needOnlyLast,
                nonSentDataInfo,
                containsField,
                containsEpc,
                containsCls,
                start,
                end);
    }

}
