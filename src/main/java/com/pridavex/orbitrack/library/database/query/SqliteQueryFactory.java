/*
 * Builds the SQLite forms of the same temporary-table statements, returning each as a string and
 * logging most at debug level. Create, index, fill, count and export differ from the MySQL
 * versions only in dialect. getDecimationQuery throws UnsupportedOperationException, so decimation
 * is only available through MySqlQueryFactory.
 */
package com.pridavex.orbitrack.library.database.query;

import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqliteQueryFactory implements DBQueryFactory {
    private static Logger logger = LoggerFactory.getLogger(DBQueryFactory.class);

    @Override
    public String createTmpTable(String tmpMtsTbName) {
        StringBuilder query = new StringBuilder();
        // SQLite accepts the sized MySQL-style types such as int(10), ignores the sizes and keeps
        // only the type affinity.
        query.append("CREATE TEMPORARY TABLE IF NOT EXISTS ").append(tmpMtsTbName)
                .append(" (mid int(10), device_id smallint(5), idx mediumint(8), time bigint(20), string_value varchar(255), float_value float, field_id smallint(5), cid smallint(6)) ");
        logger.debug("create temporary table query: {}", query.toString());
        return query.toString();
    }

    @Override
    public String createTmpTableIndex(String tmpMtsTbName) {
        // There is no IF NOT EXISTS, so this runs once per table, after createTmpTable.
        return "CREATE INDEX ti ON " + tmpMtsTbName + " (time, idx)";
    }

    @Override
    public String fillTmpTable(String tmpMtsTbName, String selectColumns, String epc, String where) {
        StringBuilder query = new StringBuilder();

        query.append("INSERT INTO ").append(tmpMtsTbName).append(" ")
                .append(selectColumns).append(" FROM ").append(epc).append(" WHERE ")
                .append(where);

        logger.debug("insert values query: {}", query.toString());

        return query.toString();
    }

    @Override
    public String dropTmpTable(String tmpMtsTbName) {
        // SQLite has no DROP TEMPORARY TABLE form; an unqualified name is looked up in the temp
        // schema first.
        return "DROP TABLE IF EXISTS " + tmpMtsTbName;
    }

    @Override
    public String countMeasurements(String tmpMtsTbName) {
        // SQLite's count(DISTINCT ...) takes a single argument, so distinct (time, idx) pairs are
        // counted through a subquery.
        return "SELECT count(*) FROM (SELECT DISTINCT time, idx FROM " + tmpMtsTbName + " )";
    }

    @Override
    public String getDecimationQuery(String tmpMtsTbName, int limit, int totalMeasurements, FilterResult.OrderByType orderType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getExportDataByOffset(String tmpMtsTbName, FilterResult.OrderByType orderType, int offset, Integer limit) {
        StringBuilder query = new StringBuilder();

        // INDEXED BY ti makes the statement fail to prepare when index ti is missing, so
        // createTmpTableIndex must have run on this table.
        query.append("SELECT mid, device_id, idx, time, string_value, round(float_value,10) as float_value, field_id, cid  FROM ")
                .append(tmpMtsTbName).append(" INDEXED BY ti").append(" ORDER BY time ").append(orderType.toString())
                .append(",idx ").append(orderType.toString());

        // Same offset, limit form as MySQL: a null limit returns every row and ignores offset.
        if (limit != null) {
            query.append(" LIMIT ").append(offset).append(", ").append(limit);
        }

        logger.debug("export query by offset: {}", query.toString());

        return query.toString();
    }

    @Override
    public String getExportDataByTimestamp(String tmpMtsTbName, FilterResult.OrderByType orderType, Long tsBegin, Long tsEnd, Integer limit) {
        StringBuilder query = new StringBuilder();

        query.append("SELECT mid, device_id, idx, time, string_value, round(float_value,10) as float_value, field_id, cid  FROM ")
                .append(tmpMtsTbName).append(" WHERE ");

        // Bounds are inclusive, as in the MySQL version, and only the bounds given are added.
        if (tsBegin != null) {
            query.append("time >=").append(tsBegin);
        }

        if (tsBegin != null && tsEnd != null) {
            query.append(" AND ");
        }

        if (tsEnd != null) {
            query.append("time <=").append(tsEnd);
        }

        query.append(" ORDER BY time ").append(orderType.toString())
                .append(",idx ").append(orderType.toString());

        if (limit != null) {
            query.append(" LIMIT ").append(limit);
        }

        logger.debug("export query by timestamp: {}", query.toString());

        return query.toString();
    }
}
