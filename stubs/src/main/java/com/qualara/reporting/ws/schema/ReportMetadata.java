/*
 * Stand-in for the reporting platform's schema type ReportMetadata: the metadata of a report definition: variable groups, data sources, data sets, resource.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class ReportMetadata {
	private VariableGroupType[] variableGroups;
	private DataSource[] reportDataSources;
	private DataSet[] dataSets;
	private Resource reportResource;

	public VariableGroupType[] getVariableGroups() {
		return variableGroups;
	}

	public void setVariableGroups(VariableGroupType[] variableGroups) {
		this.variableGroups = variableGroups;
	}

	public DataSource[] getReportDataSources() {
		return reportDataSources;
	}

	public void setReportDataSources(DataSource[] reportDataSources) {
		this.reportDataSources = reportDataSources;
	}

	public DataSet[] getDataSets() {
		return dataSets;
	}

	public void setDataSets(DataSet[] dataSets) {
		this.dataSets = dataSets;
	}

	public Resource getReportResource() {
		return reportResource;
	}

	public void setReportResource(Resource reportResource) {
		this.reportResource = reportResource;
	}
}
