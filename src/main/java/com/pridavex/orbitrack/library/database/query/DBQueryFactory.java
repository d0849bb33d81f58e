/*
 * Declares the builders of SQL text for a temporary measurement table: create it and its (time,
 * idx) index, fill it from a source table, then count, decimate or page through its rows, and drop
 * it. Each method returns a statement string and executes nothing.
 */
package com.pridavex.orbitrack.library.database.query;

import com.pridavex.orbitrack.library.utils.datafilterreader.FilterResult;

public interface DBQueryFactory {
    String createTmpTable(String tmpMtsTbName);

    String createTmpTableIndex(String tmpMtsTbName);

    String fillTmpTable(String tmpMtsTbName, String selectColumns, String epc, String where);

    String getDecimationQuery(String tmpMtsTbName, int limit, int totalMeasurements, FilterResult.OrderByType orderType);

    String dropTmpTable(String tmpMtsTbName);

    String countMeasurements(String tmpMtsTbName);

    String getExportDataByOffset(String tmpMtsTbName, FilterResult.OrderByType orderType, int offset, Integer limit);

    String getExportDataByTimestamp(String tmpMtsTbName, FilterResult.OrderByType orderType, Long tsBegin, Long tsEnd, Integer limit);

}
