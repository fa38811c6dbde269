// Replaces ContactCenters (umontreal.iro.lecuyer); written from the project's callers.
package umontreal.iro.lecuyer.contactcenters.app;

/**
 * Performance measures. Each gives a matrix whose rows are call types (a last row for all types
 * when there are several), agent groups (likewise) or (type, group) pairs at row
 * <tt>k*I' + i</tt>, and whose columns are main periods (a last column for the whole horizon when
 * there are several) or agent groups.
 */
public enum PerformanceMeasureType {
    SERVICELEVEL("Service level", RowType.CONTACTTYPE, ColumnType.PERIOD),
    SERVEDRATES("Rate of services by call type and agent group", RowType.CONTACTTYPE, ColumnType.AGENTGROUP),
    ABANDONMENTRATIO("Abandonment ratio", RowType.CONTACTTYPE, ColumnType.PERIOD),
    OCCUPANCY("Occupancy ratio", RowType.AGENTGROUP, ColumnType.PERIOD),
    WAITINGTIME("Waiting time", RowType.CONTACTTYPE, ColumnType.PERIOD),
    SPEEDOFANSWER("Speed of answer", RowType.CONTACTTYPE, ColumnType.PERIOD),
    RATEOFARRIVALS("Rate of arrivals", RowType.CONTACTTYPE, ColumnType.PERIOD),
    RATEOFSERVICES("Rate of services", RowType.CONTACTTYPE, ColumnType.PERIOD),
    RATEOFABANDONMENT("Rate of abandonment", RowType.CONTACTTYPE, ColumnType.PERIOD),
    RATEOFBLOCKING("Rate of blocking", RowType.CONTACTTYPE, ColumnType.PERIOD),
    BLOCKRATIO("Blocking ratio", RowType.CONTACTTYPE, ColumnType.PERIOD),
    DELAYRATIO("Delay ratio", RowType.CONTACTTYPE, ColumnType.PERIOD),
    SERVICETIMEG("Service time by call type and agent group", RowType.CONTACTTYPEAGENTGROUP, ColumnType.PERIOD),
    SPEEDOFANSWERG("Speed of answer by call type and agent group", RowType.CONTACTTYPEAGENTGROUP, ColumnType.PERIOD),
    MAXWAITINGTIMESERVEDG("Maximal waiting time of served calls by call type and agent group",
            RowType.CONTACTTYPEAGENTGROUP, ColumnType.PERIOD);

    /** What the rows of a measure stand for. */
    public enum RowType { CONTACTTYPE, AGENTGROUP, CONTACTTYPEAGENTGROUP }

    /** What the columns of a measure stand for. */
    public enum ColumnType { PERIOD, AGENTGROUP }

    private final String description;
    private final RowType rowType;
    private final ColumnType columnType;

    private PerformanceMeasureType(String description, RowType rowType, ColumnType columnType) {
        this.description = description;
        this.rowType = rowType;
        this.columnType = columnType;
    }

    public String getDescription() {
        return description;
    }

    public RowType getRowType() {
        return rowType;
    }

    public ColumnType getColumnType() {
        return columnType;
    }
}
