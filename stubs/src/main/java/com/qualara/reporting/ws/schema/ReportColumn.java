/*
 * Stand-in for the reporting platform's schema type ReportColumn: a column of a data set: name and data type.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class ReportColumn {
	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
