<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/reportTagLib.tld" prefix="rtl" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Reporting tag library example</title>
<script>
// Called by the cities report's action handler with the clicked row's city and population.
function showCity(city, population) {
	document.getElementById('clickedCity').textContent = city + ': ' + population;
}
</script>
</head>
<body>
<h1>Reporting tag library example</h1>

<%-- Repository login, and the login of the sales report's data source (salesDB) from the stored definition dsCred --%>
<rtl:credential name="repoCred" username="admin" password="admin" provider="Native"/>
<rtl:credential name="salesDB" credentialDefinitionName="dsCred"/>

<h2>Sales (div) with its prompts</h2>
<rtl:repositoryItem name="sales" reportDefinitionURI="spsscr:///reports/sales.rptdesign" repositoryCredentialName="repoCred" location="salesDiv" activate="onload"/>
<rtl:repositoryItemPrompt repositoryItemName="sales"/>
<button type="button" onclick="executeReport('sales')">Show sales</button>
<div id="salesDiv"></div>

<h2>Sales chart (iframe) of the year of the clicked sales row</h2>
<rtl:repositoryItem name="salesChart" reportDefinitionURI="spsscr:///reports/salesChart.viz" repositoryCredentialName="repoCred" outputType="PNG" location="salesChartFrame" activate="onload">
	<rtl:sourceLinkRepositoryItem sourceReportName="sales">
		<rtl:sourceLinkVariable columnName="Year" targetNameParameter="Year"/>
	</rtl:sourceLinkRepositoryItem>
</rtl:repositoryItem>
<iframe id="salesChartFrame" width="500" height="340"></iframe>

<h2>Cities (div) with cascading prompts; a click on a row calls showCity</h2>
<rtl:repositoryItem name="cities" reportDefinitionURI="spsscr:///reports/cities.rptdesign" repositoryCredentialName="repoCred" location="citiesDiv" activate="onload">
	<rtl:actionHandler event="onclick" function="showCity">
		<rtl:actionParameter name="city"/>
		<rtl:actionParameter name="population"/>
	</rtl:actionHandler>
</rtl:repositoryItem>
<rtl:repositoryItemPrompt repositoryItemName="cities"/>
<button type="button" onclick="executeReport('cities')">Show cities</button>
<div id="citiesDiv"></div>
<p>Clicked city: <span id="clickedCity"></span></p>

<h2>Job: the cities of a country as CSV (citiesExport.job)</h2>
<rtl:repositoryItem name="citiesJob" reportDefinitionURI="spsscr:///jobs/citiesExport.job" repositoryCredentialName="repoCred" location="citiesJobOutput">
	<rtl:outputLocation outputId="spsscr:///outputs/cities_\${country}.csv" location="citiesJobOutput"/>
</rtl:repositoryItem>
<rtl:repositoryItemPrompt repositoryItemName="citiesJob"/>
<button type="button" onclick="executeReport('citiesJob')">Run job</button>
<div id="citiesJobOutput"></div>

<h2>Stored output (outputLocation)</h2>
<rtl:repositoryItem name="welcome" reportDefinitionURI="spsscr:///files/welcome.html" repositoryCredentialName="repoCred" location="welcomeDiv" activate="onload">
	<rtl:outputLocation outputId="spsscr:///files/welcome.html" location="welcomeDiv"/>
</rtl:repositoryItem>
<div id="welcomeDiv"></div>

<h2>Data files (SearchBean, default query)</h2>
<jsp:useBean id="dataFiles" class="com.qualara.report.taglib.bean.SearchBean"/>
<jsp:setProperty name="dataFiles" property="request" value="<%= request %>"/>
<jsp:setProperty name="dataFiles" property="credentialName" value="repoCred"/>
<jsp:setProperty name="dataFiles" property="searchQuery" value="<%= dataFiles.getDefaultSpdSavSearchString() %>"/>
<ul>
<% for (com.qualara.report.taglib.bean.SearchResultRecord file : dataFiles.getRecords()) { %>
	<li><%= file.getParentFolder() %>: <%= file.getTitle() %> (<%= file.getMimeType() %>, <%= file.getUri() + file.getVersionMarker() %>)</li>
<% } %>
</ul>

<h2>Variables of customers.sav (PevMetaDataBean)</h2>
<jsp:useBean id="variables" class="com.qualara.report.taglib.bean.PevMetaDataBean"/>
<jsp:setProperty name="variables" property="request" value="<%= request %>"/>
<jsp:setProperty name="variables" property="credentialName" value="repoCred"/>
<jsp:setProperty name="variables" property="dataseturi" value="spsscr:///data/survey/customers.sav"/>
<table>
<tr><th>Name</th><th>Type</th><th>Measurement level</th></tr>
<% for (com.qualara.pev.schema.VariableMetaType variable : variables.getVariablesMetaData()[0].getVariableMetaData()) { %>
	<tr><td><%= variable.getName() %></td><td><%= variable.getDataType() %></td><td><%= variable.getMeasurementLevel() %></td></tr>
<% } %>
</table>

</body>
</html>
