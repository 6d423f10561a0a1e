/*
 * Stand-in for the reporting platform's schema type RenderSpecification: what to render
 * (report location, data set, variable values, data source logins), how (render properties,
 * locale, link sources) and which outputs to deliver. A plain bean.
 */
package com.qualara.reporting.ws.schema;

public class RenderSpecification {
	private LocationType reportLocation;
	private String dataSetName;
	private String locale;
	private VariableValue[] variables;
	private DataSourceLogin[] dataSources;
	private OutputSpecification[] outputs;
	private Property[] renderProperties;
	private LinkProperties[] linkSources;

	public LocationType getReportLocation() {
		return reportLocation;
	}

	public void setReportLocation(LocationType reportLocation) {
		this.reportLocation = reportLocation;
	}

	public String getDataSetName() {
		return dataSetName;
	}

	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public VariableValue[] getVariables() {
		return variables;
	}

	public void setVariables(VariableValue[] variables) {
		this.variables = variables;
	}

	public DataSourceLogin[] getDataSources() {
		return dataSources;
	}

	public void setDataSources(DataSourceLogin[] dataSources) {
		this.dataSources = dataSources;
	}

	public OutputSpecification[] getOutputs() {
		return outputs;
	}

	public OutputSpecification getOutputs(int i) {
		return outputs[i];
	}

	public void setOutputs(OutputSpecification[] outputs) {
		this.outputs = outputs;
	}

	public Property[] getRenderProperties() {
		return renderProperties;
	}

	public void setRenderProperties(Property[] renderProperties) {
		this.renderProperties = renderProperties;
	}

	public LinkProperties[] getLinkSources() {
		return linkSources;
	}

	public void setLinkSources(LinkProperties[] linkSources) {
		this.linkSources = linkSources;
	}
}
