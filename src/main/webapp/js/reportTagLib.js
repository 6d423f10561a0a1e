/*
 * Page script of the reporting tag library.
 *
 * The tags write a data island per report (<xml id="reportTag_NAME"><report .../></xml>) and per
 * prompt tag (<xml id="reportPromptTag_ID"><prompt .../></xml>). This script reads them and drives
 * the servlet (CONTEXT/reportingTaglib?actionName=...): it renders reports into their locations,
 * runs jobs, shows stored outputs, re-runs linked reports when a row or a chart bar is clicked,
 * calls the page functions of action handlers and refreshes cascading prompts.
 *
 * A report rendered into an iframe loads this file only (no islands there): its handlers pass
 * the clicked values on to the page that holds the islands.
 */

var g_tagLibApplicationContext = '';

/* Counts the requests per location, so that only the latest answer is shown there. */
var g_tagLibRequests = {};

function setTagLibApplicationContext(contextPath) {
	g_tagLibApplicationContext = contextPath;
}

/* Text from g_Translatables (written by the TaglibInit action). */
function tagLibText(key) {
	var w = tagLibPageWindow();
	if (typeof w.g_Translatables != 'undefined' && w.g_Translatables[key]) {
		return w.g_Translatables[key];
	}
	return key;
}

function tagLibServletUrl() {
	return tagLibPageWindow().g_tagLibApplicationContext + '/reportingTaglib';
}

/* The window whose document holds the report islands: this one, or the page around an iframe. */
function tagLibPageWindow() {
	var w = window;
	while (w.parent && w.parent != w && w.document.querySelector('xml[id^="reportTag_"]') == null) {
		w = w.parent;
	}
	return w;
}

// ---------------------------------------------------------------------------------------------
// islands

/* The report element of the island of report NAME, or null. */
function tagLibReport(name) {
	var island = tagLibPageWindow().document.getElementById('reportTag_' + name);
	return island == null ? null : island.getElementsByTagName('report')[0];
}

function tagLibAllReports() {
	var islands = tagLibPageWindow().document.querySelectorAll('xml[id^="reportTag_"]');
	var reports = [];
	for (var i = 0; i < islands.length; i++) {
		var report = islands[i].getElementsByTagName('report')[0];
		if (report != null) {
			reports.push(report);
		}
	}
	return reports;
}

/* The name of the report whose location is LOCATION (chart image maps give the location). */
function tagLibReportNameAt(location) {
	var reports = tagLibAllReports();
	for (var i = 0; i < reports.length; i++) {
		if (reports[i].getAttribute('location') == location) {
			return reports[i].getAttribute('name');
		}
	}
	return null;
}

/* Runs each report whose activate is "onload". Called by initializeTaglib on window load. */
function loadReports() {
	var reports = tagLibAllReports();
	for (var i = 0; i < reports.length; i++) {
		if (reports[i].getAttribute('activate') == 'onload') {
			tagLibExecute(reports[i].getAttribute('name'), null);
		}
	}
}

/* Runs report NAME, through its JSExecuteMethod when the island names one. LINKVALUES maps a
 * parameter name to the value(s) that replace the prompts' ones (null when none). */
function tagLibExecute(name, linkValues) {
	var report = tagLibReport(name);
	if (report == null) {
		alert(tagLibText('reportNotFound') + ' ' + name);
		return;
	}
	var method = report.getAttribute('JSExecuteMethod');
	if (method) {
		tagLibPageWindow()[method](name, linkValues);
	} else {
		tagLibRunReport(name, linkValues);
	}
}

// ---------------------------------------------------------------------------------------------
// request parameters

function tagLibAdd(params, name, value) {
	if (value != null) {
		params.push([name, value]);
	}
}

function tagLibQuery(params) {
	var parts = [];
	for (var i = 0; i < params.length; i++) {
		parts.push(encodeURIComponent(params[i][0]) + '=' + encodeURIComponent(params[i][1]));
	}
	return parts.join('&');
}

/* Adds the values of the named form fields in CONTROLS to VALUES (name -> array). */
function tagLibControlValues(controls, values) {
	for (var i = 0; i < controls.length; i++) {
		var c = controls[i];
		if (!c.name || c.disabled || c.type == 'button' || c.type == 'submit' || c.type == 'reset') {
			continue;
		}
		if ((c.type == 'checkbox' || c.type == 'radio') && !c.checked) {
			continue;
		}
		if (!values[c.name]) {
			values[c.name] = [];
		}
		if (c.tagName == 'SELECT') {
			for (var j = 0; j < c.options.length; j++) {
				if (c.options[j].selected) {
					values[c.name].push(c.options[j].value);
				}
			}
		} else {
			values[c.name].push(c.value);
		}
	}
}

/* The form fields that follow the island of prompt tag PROMPTID, up to the next island. */
function tagLibPromptControls(promptId) {
	var doc = tagLibPageWindow().document;
	var island = doc.getElementById('reportPromptTag_' + promptId);
	var controls = [];
	if (island == null) {
		return controls;
	}
	var all = doc.querySelectorAll('xml, input, select, textarea');
	var inside = false;
	for (var i = 0; i < all.length; i++) {
		if (all[i] == island) {
			inside = true;
		} else if (all[i].tagName == 'XML') {
			if (inside) {
				break;
			}
		} else if (inside) {
			controls.push(all[i]);
		}
	}
	return controls;
}

/* The form fields of the prompt tags with a promptId for report NAME. */
function tagLibReportPromptControls(name) {
	var controls = [];
	var prompts = tagLibPageWindow().document.querySelectorAll('xml[id^="reportPromptTag_"]');
	for (var i = 0; i < prompts.length; i++) {
		var prompt = prompts[i].getElementsByTagName('prompt')[0];
		if (prompt != null && prompt.getAttribute('reportName') == name && prompt.getAttribute('reportPromptId')) {
			controls = controls.concat(tagLibPromptControls(prompt.getAttribute('reportPromptId')));
		}
	}
	return controls;
}

/* The value(s) of prompt tag PROMPTID: its parameter's field, or its first field. */
function tagLibPromptValue(promptId) {
	var values = {};
	tagLibControlValues(tagLibPromptControls(promptId), values);
	var island = tagLibPageWindow().document.getElementById('reportPromptTag_' + promptId);
	var prompt = island.getElementsByTagName('prompt')[0];
	var parameter = prompt.getAttribute('reportParameterName');
	if (parameter && values[parameter]) {
		return values[parameter];
	}
	for (var name in values) {
		return values[name];
	}
	return [];
}

/* Prompt values of report NAME (name -> array of values): its form, its prompt tags with a
 * promptId, its sourceLinkPrompts, then LINKVALUES. Null when a validateJSFunction refuses. */
function tagLibPromptValues(name, linkValues) {
	var w = tagLibPageWindow();
	var values = {};

	var form = w.document.getElementById('repositoryPromptsForm_' + name);
	if (form != null) {
		tagLibControlValues(form.elements, values);
	}
	tagLibControlValues(tagLibReportPromptControls(name), values);

	var links = tagLibReport(name).getElementsByTagName('sourceLinkPrompt');
	for (var i = 0; i < links.length; i++) {
		var target = links[i].getAttribute('targetNameParameter');
		var value;
		if (links[i].getAttribute('promptId')) {
			value = tagLibPromptValue(links[i].getAttribute('promptId'));
		} else if (links[i].hasAttribute('parameterValue')) {
			value = [links[i].getAttribute('parameterValue')];
		} else {
			value = w[links[i].getAttribute('getValueJSFunction')](name, target);
			if (!(value instanceof Array)) {
				value = [value];
			}
		}
		var validate = links[i].getAttribute('validateJSFunction');
		if (validate && w[validate](value, target, name) === false) {
			return null;
		}
		values[target] = value;
	}

	if (linkValues != null) {
		for (var p in linkValues) {
			values[p] = linkValues[p];
		}
	}
	return values;
}

/* The column names that the other reports link to report NAME by. */
function tagLibLinkedColumns(name) {
	var columns = [];
	var reports = tagLibAllReports();
	for (var i = 0; i < reports.length; i++) {
		var links = reports[i].getElementsByTagName('sourceLinkReport');
		for (var j = 0; j < links.length; j++) {
			if (links[j].getAttribute('sourceReportName') != name) {
				continue;
			}
			var variables = links[j].getElementsByTagName('sourceLinkVariable');
			for (var k = 0; k < variables.length; k++) {
				var column = variables[k].getAttribute('columnName');
				if (columns.indexOf(column) < 0) {
					columns.push(column);
				}
			}
		}
	}
	return columns;
}

/* The RenderReport parameters of report NAME, or null when a validateJSFunction refuses. */
function tagLibRenderParams(name, linkValues, divContainer) {
	var report = tagLibReport(name);
	var params = [['actionName', 'RenderReport']];
	tagLibAdd(params, 'reportName', name);
	tagLibAdd(params, 'reportDefinitionUri', report.getAttribute('reportDefinitionURI'));
	tagLibAdd(params, 'repositoryCredentialName', report.getAttribute('repositoryCredentialName'));
	tagLibAdd(params, 'outputType', report.getAttribute('outputType'));
	tagLibAdd(params, 'targetLocation', report.getAttribute('location'));
	tagLibAdd(params, 'titleForReport', report.getAttribute('title') || name);
	tagLibAdd(params, 'divContainer', divContainer ? 'true' : 'false');
	var optional = ['width', 'height', 'showTitle', 'title', 'showToolBar', 'showNavigationBar'];
	for (var i = 0; i < optional.length; i++) {
		if (report.getAttribute(optional[i])) {
			tagLibAdd(params, optional[i], report.getAttribute(optional[i]));
		}
	}
	var handlers = report.getElementsByTagName('actionHandler');
	for (var i = 0; i < handlers.length; i++) {
		tagLibAdd(params, 'actionhandler', handlers[i].getAttribute('actionData'));
	}
	var columns = tagLibLinkedColumns(name);
	for (var i = 0; i < columns.length; i++) {
		tagLibAdd(params, 'linkedColumns', columns[i]);
	}
	var values = tagLibPromptValues(name, linkValues);
	if (values == null) {
		return null;
	}
	for (var p in values) {
		for (var i = 0; i < values[p].length; i++) {
			tagLibAdd(params, p, values[p][i]);
		}
	}
	return params;
}

// ---------------------------------------------------------------------------------------------
// requests

/* Sends PARAMS to the servlet (POST when a body is given) and calls DONE(xhr) with the answer,
 * unless a later request for KEY has been sent meanwhile. */
function tagLibSend(key, method, params, done) {
	var seq = (g_tagLibRequests[key] || 0) + 1;
	g_tagLibRequests[key] = seq;
	var xhr = new XMLHttpRequest();
	var url = tagLibServletUrl();
	if (method == 'GET') {
		url += '?' + tagLibQuery(params);
	}
	xhr.open(method, url, true);
	xhr.onreadystatechange = function() {
		if (xhr.readyState == 4 && g_tagLibRequests[key] == seq) {
			done(xhr);
		}
	};
	if (method == 'GET') {
		xhr.send(null);
	} else {
		xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
		xhr.send(tagLibQuery(params));
	}
}

function tagLibEscape(text) {
	return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function tagLibShowText(element, text) {
	if (element.tagName == 'IFRAME') {
		element.src = 'about:blank';
		element.onload = function() {
			element.onload = null;
			element.contentWindow.document.body.innerHTML = '<pre>' + tagLibEscape(text) + '</pre>';
		};
	} else {
		element.innerHTML = '<pre>' + tagLibEscape(text) + '</pre>';
	}
}

/* Renders report NAME into its location: an iframe gets the RenderReport URL as its source,
 * any other element gets the rendered HTML as its content. */
function tagLibRunReport(name, linkValues) {
	var location = tagLibReport(name).getAttribute('location');
	var element = tagLibPageWindow().document.getElementById(location);
	if (element == null) {
		alert(tagLibText('locationNotFound') + ' ' + location);
		return;
	}
	var isFrame = element.tagName == 'IFRAME';
	var params = tagLibRenderParams(name, linkValues, !isFrame);
	if (params == null) {
		return;
	}
	if (isFrame) {
		g_tagLibRequests[location] = (g_tagLibRequests[location] || 0) + 1;
		element.src = tagLibServletUrl() + '?' + tagLibQuery(params);
		return;
	}
	element.innerHTML = tagLibEscape(tagLibText('loading'));
	tagLibSend(location, 'POST', params, function(xhr) {
		if (xhr.status == 200) {
			element.innerHTML = xhr.responseText;
		} else {
			tagLibShowText(element, tagLibText('renderFailed') + ' (' + xhr.status + ')');
		}
	});
}

/* Shows the stored output OUTPUTID (RenderOutput) in the element LOCATION. */
function tagLibShowOutput(location, credentialName, outputId, partId) {
	var element = tagLibPageWindow().document.getElementById(location);
	if (element == null) {
		alert(tagLibText('locationNotFound') + ' ' + location);
		return;
	}
	var params = [['actionName', 'RenderOutput'], ['repositoryCredentialName', credentialName],
			['outputId', outputId], ['divContainer', 'true']];
	tagLibAdd(params, 'partId', partId);
	var url = tagLibServletUrl() + '?' + tagLibQuery(params);
	if (element.tagName == 'IFRAME') {
		g_tagLibRequests[location] = (g_tagLibRequests[location] || 0) + 1;
		element.src = url;
		return;
	}
	element.innerHTML = tagLibEscape(tagLibText('loading'));
	tagLibSend(location, 'GET', params, function(xhr) {
		var type = (xhr.getResponseHeader('Content-Type') || '').toLowerCase();
		if (xhr.status != 200 || xhr.responseText.length == 0) {
			tagLibShowText(element, tagLibText('requestFailed') + ' ' + outputId);
		} else if (type.indexOf('text/html') == 0) {
			element.innerHTML = xhr.responseText;
		} else if (type.indexOf('image/') == 0) {
			element.innerHTML = '<img src="' + tagLibEscape(url) + '" border="0"/>';
		} else if (type.indexOf('text/') == 0) {
			tagLibShowText(element, xhr.responseText);
		} else {
			element.innerHTML = '<a href="' + tagLibEscape(url) + '" target="_blank">' + tagLibEscape(tagLibText('download')) + '</a>';
		}
	});
}

/* JSExecuteMethod of jobs: posts the job's parameters and, for each outputLocation, its outputId
 * as artifactURI; shows each artifact in its outputLocation's location, or the error text. */
function executeJob(name, linkValues) {
	var report = tagLibReport(name);
	var doc = tagLibPageWindow().document;
	var outputs = report.getElementsByTagName('outputLocation');
	var params = tagLibRenderParams(name, linkValues, true);
	if (params == null) {
		return;
	}
	var shown = [];
	for (var i = 0; i < outputs.length; i++) {
		tagLibAdd(params, 'artifactURI', outputs[i].getAttribute('outputId'));
		var element = doc.getElementById(outputs[i].getAttribute('location'));
		if (element != null && element.tagName != 'IFRAME') {
			element.innerHTML = tagLibEscape(tagLibText('jobRunning'));
		}
	}
	var credentialName = report.getAttribute('repositoryCredentialName');
	tagLibSend('job:' + name, 'POST', params, function(xhr) {
		var text = xhr.status == 200 ? xhr.responseText : 'error:' + tagLibText('jobFailed') + ' (' + xhr.status + ')';
		if (text.length == 0) {
			text = 'error:' + tagLibText('noArtifacts');
		}
		if (text.indexOf('error:') == 0) {
			var message = text.substring('error:'.length);
			var element = doc.getElementById(report.getAttribute('location'));
			if (element == null && outputs.length > 0) {
				element = doc.getElementById(outputs[0].getAttribute('location'));
			}
			if (element != null) {
				tagLibShowText(element, message);
			} else {
				alert(message);
			}
			return;
		}
		var uris = text.split('#,delim,#');
		for (var i = 0; i < outputs.length && i < uris.length; i++) {
			var location = outputs[i].getAttribute('location');
			if (uris[i].indexOf('spsscr:') == 0) {
				tagLibShowOutput(location, credentialName, uris[i], outputs[i].getAttribute('partId'));
			} else if (doc.getElementById(location) != null) {
				// the job did not make this artifact: the answer holds the message
				tagLibShowText(doc.getElementById(location), uris[i]);
			}
		}
	});
}

/* JSExecuteMethod of stored items: shows each outputLocation's output in its location. */
function viewAllRepositoryItems(name) {
	var report = tagLibReport(name);
	var outputs = report.getElementsByTagName('outputLocation');
	for (var i = 0; i < outputs.length; i++) {
		tagLibShowOutput(outputs[i].getAttribute('location'), report.getAttribute('repositoryCredentialName'),
				outputs[i].getAttribute('outputId'), outputs[i].getAttribute('partId'));
	}
}

// ---------------------------------------------------------------------------------------------
// linking and action handlers

/* Re-runs each report linked to report SOURCENAME, with VALUES (column name -> value) given to
 * the parameters its sourceLinkVariables name. */
function tagLibRunLinkedReports(sourceName, values) {
	var reports = tagLibAllReports();
	for (var i = 0; i < reports.length; i++) {
		var links = reports[i].getElementsByTagName('sourceLinkReport');
		var linkValues = null;
		for (var j = 0; j < links.length; j++) {
			if (links[j].getAttribute('sourceReportName') != sourceName) {
				continue;
			}
			var variables = links[j].getElementsByTagName('sourceLinkVariable');
			for (var k = 0; k < variables.length; k++) {
				var column = variables[k].getAttribute('columnName');
				if (values[column] != null) {
					linkValues = linkValues || {};
					linkValues[variables[k].getAttribute('targetNameParameter')] = [values[column]];
				}
			}
		}
		if (linkValues != null) {
			tagLibExecute(reports[i].getAttribute('name'), linkValues);
		}
	}
}

/* The data row (tr with td cells) that EVENT happened in, or null. */
function tagLibEventRow(event) {
	var node = event.target || event.srcElement;
	while (node != null && node.tagName != 'TR') {
		node = node.parentNode;
	}
	if (node == null || node.getElementsByTagName('td').length == 0) {
		return null;
	}
	return node;
}

/* The row's values by column name (the renderer names the column of each cell). */
function tagLibRowValues(row) {
	var values = {};
	var cells = row.getElementsByTagName('td');
	for (var i = 0; i < cells.length; i++) {
		var column = cells[i].getAttribute('columnName');
		if (column != null) {
			values[column] = cells[i].textContent;
		}
	}
	return values;
}

function onClickReportTableHandler(event, reportName, mimeType) {
	var row = tagLibEventRow(event);
	if (row != null) {
		tagLibPageWindow().tagLibRunLinkedReports(reportName, tagLibRowValues(row));
	}
}

function onMouseOverReportTableHandler(event, reportName, mimeType) {
	var row = tagLibEventRow(event);
	if (row != null) {
		row.style.backgroundColor = '#dde6ff';
		row.style.cursor = 'pointer';
	}
}

function onMouseOutReportTableHandler(event, reportName, mimeType) {
	var row = tagLibEventRow(event);
	if (row != null) {
		row.style.backgroundColor = '';
	}
}

/* Splits an actionData text as ReportingActionHelper.splitCSV does:
 * event,function,partId,parameter... with 'quoted' values ('' inside for a quote). */
function tagLibSplitCSV(text) {
	var list = [];
	var regex = /'(''|[^'])*'|[^'\s,][^,]*/g;
	var m;
	while ((m = regex.exec(text)) != null) {
		var value = m[0];
		if (value.length >= 2 && value.charAt(0) == "'") {
			value = value.substring(1, value.length - 1).replace(/''/g, "'");
		}
		list.push(value);
	}
	return list;
}

/* Calls the page function of action handler PREFIX ("0_", "1_"..) of report REPORTNAME with
 * the values (column name -> value) of the handler's parameters, in their order. */
function tagLibCallActionHandler(reportName, prefix, values) {
	var report = tagLibReport(reportName);
	var handler = report.getElementsByTagName('actionHandler')[parseInt(prefix, 10)];
	var data = tagLibSplitCSV(handler.getAttribute('actionData'));
	var args = [];
	for (var i = 3; i < data.length; i++) {
		args.push(values[data[i]] != null ? values[data[i]] : '');
	}
	var w = tagLibPageWindow();
	w[data[1]].apply(w, args);
}

/* Div attribute of a report with action handlers: EVENT on a row calls the handler's function. */
function SPSSTableActHdlr(event, prefix, reportName, mimeType) {
	var row = tagLibEventRow(event);
	if (row != null) {
		tagLibPageWindow().tagLibCallActionHandler(reportName, prefix, tagLibRowValues(row));
	}
}

/* The location of the chart whose image map holds the area of EVENT ("LOCATION_map"). */
function tagLibEventMapLocation(event) {
	var node = event.target || event.srcElement;
	while (node != null && node.tagName != 'MAP') {
		node = node.parentNode;
	}
	return node == null ? null : node.getAttribute('name').replace(/_map$/, '');
}

/* Image map area of a chart with action handlers: SPSSActHdlr(event, prefix, {column: value}). */
function SPSSActHdlr(event, prefix, values) {
	var w = tagLibPageWindow();
	var reportName = w.tagLibReportNameAt(tagLibEventMapLocation(event));
	if (reportName != null) {
		w.tagLibCallActionHandler(reportName, prefix, values);
	}
}

/* Image map areas of a linked chart: (event, chart location, {column: value}). */
function onVISReportChartMouseClick(event, location, values) {
	var w = tagLibPageWindow();
	var reportName = w.tagLibReportNameAt(location);
	if (reportName != null) {
		w.tagLibRunLinkedReports(reportName, values);
	}
}

function onVISReportChartMouseOver(event, location, values) {
	var target = event.target || event.srcElement;
	target.style.cursor = 'pointer';
}

function onVISReportChartMouseOut(event, location, values) {
	var target = event.target || event.srcElement;
	target.style.cursor = '';
}

function onReportChartMouseClick(event, location, values) {
	onVISReportChartMouseClick(event, location, values);
}

function onReportChartMouseOver(event, location, values) {
	onVISReportChartMouseOver(event, location, values);
}

function onReportChartMouseOut(event, location, values) {
	onVISReportChartMouseOut(event, location, values);
}

// ---------------------------------------------------------------------------------------------
// cascading prompts

/* The select of cascading prompt VARIABLE among the prompt fields of report NAME that SELECT
 * belongs to: its prompt form, or its prompt tags with a promptId. */
function tagLibCascadingSelect(name, select, variable) {
	var controls;
	if (select.form != null && select.form.id == 'repositoryPromptsForm_' + name) {
		controls = select.form.elements;
	} else {
		controls = tagLibReportPromptControls(name);
	}
	for (var i = 0; i < controls.length; i++) {
		if (controls[i].name == variable && controls[i].tagName == 'SELECT') {
			return controls[i];
		}
	}
	return null;
}

/* Called by the selects of a cascading group (ReportingPrompts.xsl): fetches the values of the
 * prompt after SELECT (RetrieveCascadingPrompts) into its select, then refreshes the next one. */
function refreshCascadingPrompt(select, cascadingGroupName, listOfIdsStr, reportPromptId) {
	var reportName;
	if (reportPromptId) {
		var island = tagLibPageWindow().document.getElementById('reportPromptTag_' + reportPromptId);
		reportName = island.getElementsByTagName('prompt')[0].getAttribute('reportName');
	} else {
		reportName = select.form.id.substring('repositoryPromptsForm_'.length);
	}
	var report = tagLibReport(reportName);
	var ids = listOfIdsStr.split(',');
	var selected = [];
	for (var i = 0; i < ids.length; i++) {
		var s = tagLibCascadingSelect(reportName, select, ids[i]);
		selected.push(s != null ? s.value : '');
	}
	var params = [['actionName', 'RetrieveCascadingPrompts'],
			['repositoryCredentialName', report.getAttribute('repositoryCredentialName')],
			['reportDefinitionUri', report.getAttribute('reportDefinitionURI')],
			['selectedPrompt', select.name], ['defaultValuesStr', selected.join(',')],
			['listOfIdsStr', listOfIdsStr], ['cascadingGroupName', cascadingGroupName]];
	tagLibSend('cascade:' + reportName + ':' + select.name, 'POST', params, function(xhr) {
		if (xhr.status != 200 || xhr.responseXML == null) {
			return;
		}
		var lists = xhr.responseXML.getElementsByTagName('list');
		for (var i = 0; i < lists.length; i++) {
			var next = tagLibCascadingSelect(reportName, select, lists[i].getAttribute('id'));
			if (next == null) {
				continue;
			}
			next.options.length = 0;
			var options = lists[i].getElementsByTagName('option');
			for (var j = 0; j < options.length; j++) {
				next.options[next.options.length] = new Option(options[j].textContent, options[j].getAttribute('value'));
			}
			if (next.onchange) {
				next.onchange();
			}
		}
	});
}
