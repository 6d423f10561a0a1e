<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/reportTagLib.tld" prefix="rtl" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Reporting tag library example</title>
</head>
<body>
<h1>Reporting tag library example</h1>

<rtl:credential name="repoCred" username="admin" password="admin" provider="Native"/>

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

<h2>Job: the cities of a country as CSV (citiesExport.job)</h2>
<rtl:repositoryItem name="citiesJob" reportDefinitionURI="spsscr:///jobs/citiesExport.job" repositoryCredentialName="repoCred" location="citiesJobOutput">
	<rtl:outputLocation outputId="spsscr:///outputs/cities_\${country}.csv" location="citiesJobOutput"/>
</rtl:repositoryItem>
<rtl:repositoryItemPrompt repositoryItemName="citiesJob"/>
<button type="button" onclick="executeReport('citiesJob')">Run job</button>
<div id="citiesJobOutput"></div>

<h2>Sales chart (div) driving the sales report (iframe)</h2>
<rtl:credential name="salesDB" credentialDefinitionName="dsCred"/>
<rtl:repositoryItem name="salesChart" reportDefinitionURI="spsscr:///reports/salesChart.viz" repositoryCredentialName="repoCred" outputType="PNG" location="salesChartDiv" activate="onload"/>
<div id="salesChartDiv"></div>
<rtl:repositoryItem name="sales" reportDefinitionURI="spsscr:///reports/sales.rptdesign" repositoryCredentialName="repoCred" outputType="HTML" location="salesFrame" activate="onload">
	<rtl:sourceLinkRepositoryItem sourceReportName="salesChart">
		<rtl:sourceLinkVariable columnName="Region" targetNameParameter="Region"/>
	</rtl:sourceLinkRepositoryItem>
</rtl:repositoryItem>
<rtl:repositoryItemPrompt repositoryItemName="sales"/>
<button type="button" onclick="executeReport('sales')">Show sales</button>
<iframe id="salesFrame" name="salesFrame" width="640" height="420"></iframe>

</body>
</html>
