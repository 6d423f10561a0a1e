/*
 * Stand-in for the reporting platform's schema type DataSet: a data set of a report definition with its selected columns.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class DataSet {
	private ReportColumn[] selectedColumns;

	public ReportColumn[] getSelectedColumns() {
		return selectedColumns;
	}

	public void setSelectedColumns(ReportColumn[] selectedColumns) {
		this.selectedColumns = selectedColumns;
	}
}
