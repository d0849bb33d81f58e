/*
 * Builds MySQL statement strings for a temporary measurement table, logging most of them at debug
 * level and executing none. The statements form a sequence: create the table, index it on (time,
 * idx), fill it, then count, decimate or page through it, and drop it. MySQL temporary tables
 * belong to one connection, so the whole sequence must run on one connection.
 */
package com.pridavex.orbitrack.library.database.query;

import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlQueryFactory implements DBQueryFactory {
    private static Logger logger = LoggerFactory.getLogger(DBQueryFactory.class);

    @Override
    public String createTmpTable(String tmpMtsTbName) {
        StringBuilder query = new StringBuilder();
        // IF NOT EXISTS turns a repeat call for the same name into a no-op, and the eight columns
        // fix the order that the select list given to fillTmpTable must follow.
        query.append("CREATE TEMPORARY TABLE IF NOT EXISTS ").append(tmpMtsTbName)
                .append(" (mid int(10), device_id smallint(5), idx mediumint(8), time bigint(20), string_value varchar(255), float_value float, field_id smallint(5), cid smallint(6)) ");
        logger.debug("create temporary table query: {}", query.toString());
        return query.toString();
    }

    @Override
    public String createTmpTableIndex(String tmpMtsTbName) {
        // There is no IF NOT EXISTS, so this runs once per table, after createTmpTable; the FORCE
        // INDEX (ti) clauses in the decimation and offset queries fail unless it has run.
        return "CREATE INDEX ti ON " + tmpMtsTbName + " (time, idx)";
    }

    @Override
    public String fillTmpTable(String tmpMtsTbName, String selectColumns, String epc, String where) {
        StringBuilder query = new StringBuilder();

        // With no column list, the insert maps the selected columns by position onto the eight
        // table columns, so selectColumns must begin with SELECT. epc is used as the source table,
        // and where must hold a non-empty condition.
        query.append("INSERT INTO ").append(tmpMtsTbName).append(" ")
                .append(selectColumns).append(" FROM ").append(epc).append(" WHERE ")
                .append(where);

        logger.debug("insert values query: {}", query.toString());

        return query.toString();
    }

    @Override
    public String getDecimationQuery(String tmpMtsTbName, int limit, int totalMeasurements, FilterResult.OrderByType orderType) {
        StringBuilder query = new StringBuilder();

        // Decimates in one pass with MySQL user variables, which the joined subquery r resets on
        // every run. Consecutive rows with the same mid form a run, and @row numbers the runs. A
        // run is kept once @row reaches @pas*@j; then @j grows by one and @mark passes the rest of
        // that run, while dropped rows get value_j 0. @previous is assigned last, after row has
        // compared against it. With @pas = limit/totalMeasurements = 5/2 = 2.5, runs 3, 5, 8 and
        // 10 are kept.
        query.append("SELECT ff.mid, ff.device_id, ff.idx, ff.time, ff.string_value, round(ff.float_value, 10) as float_value, ff.field_id, ff.cid FROM ")
                .append("(SELECT tt.mid, tt.device_id, tt.idx, tt.time, tt.string_value, tt.float_value, tt.field_id, tt.cid,")
                .append("if(tt.mid <> @previous, GREATEST(@row := @row+1, @mark := 0), @row) AS row,")
                .append("if(@row >= @pas*@j, GREATEST(@j := @j+1, @mark := 1), if(@mark > 0, @j, 0)) AS value_j,")
                .append("@previous := tt.mid AS tmp FROM ")
                .append("(SELECT * FROM ").append(tmpMtsTbName).append(" FORCE INDEX(ti)").append(" ORDER BY time ")
                .append(orderType.toString()).append(", idx ").append(orderType.toString()).append(") AS tt ")
                .append("JOIN (SELECT @row:=0, @previous:=0, @pas:=").append(limit).append("/").append(totalMeasurements).append(", @j:= 1) r")
                .append(") AS ff WHERE ff.value_j <> 0 ORDER BY ff.time ").append(orderType.toString()).append(", ff.idx ").append(orderType.toString());
        logger.debug("decimation query: {}", query.toString());

        return query.toString();
    }

    @Override
    public String dropTmpTable(String tmpMtsTbName) {
        return "DROP TEMPORARY TABLE IF EXISTS " + tmpMtsTbName;
    }

    @Override
    public String countMeasurements(String tmpMtsTbName) {
        // Counts distinct (time, idx) pairs, so rows sharing both values count once.
        return "SELECT count(distinct time,idx) FROM " + tmpMtsTbName;
    }

    @Override
    public String getExportDataByOffset(String tmpMtsTbName, FilterResult.OrderByType orderType, int offset, Integer limit) {
        StringBuilder query = new StringBuilder();

        query.append("SELECT mid, device_id, idx, time, string_value, round(float_value,10) as float_value, field_id, cid FROM ")
                .append(tmpMtsTbName).append(" FORCE INDEX (ti)").append(" ORDER BY time ").append(orderType.toString())
                .append(",idx ").append(orderType.toString());

        // With a null limit the offset goes unused and every row is returned; otherwise LIMIT 200,
        // 100 returns rows 201 to 300 of the ordering.
        if (limit != null) {
            query.append(" LIMIT ").append(offset).append(", ").append(limit);
        }

        logger.debug("export query by offset: {}", query.toString());

        return query.toString();
    }

    @Override
    public String getExportDataByTimestamp(String tmpMtsTbName, FilterResult.OrderByType orderType, Long tsBegin, Long tsEnd, Integer limit) {
        StringBuilder query = new StringBuilder();

        query.append("SELECT mid, device_id, idx, time, string_value, round(float_value,10) as float_value, field_id, cid FROM ")
                .append(tmpMtsTbName).append(" WHERE ");

        // Bounds are inclusive: tsBegin 1000 and tsEnd 2000 give "time >=1000 AND time <=2000",
        // and a single bound adds only its own condition.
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
