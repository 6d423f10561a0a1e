/*
 * Stand-in for the reporting platform's schema type VariableGroupType: the base type of a group of report variables.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class VariableGroupType {
	private String name;
	private ReportVariable[] reportVariables;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ReportVariable[] getReportVariables() {
		return reportVariables;
	}

	public void setReportVariables(ReportVariable[] reportVariables) {
		this.reportVariables = reportVariables;
	}
}
