/*
 * Stand-in for the platform's low-level reporting web service client. getReportMetadata checks the
 * caller's security token, reads the report definition named by a UriLocation (an XML file in the
 * stand-in repository, through ReportDefinition) and answers with the raw Axis Message of a
 * getReportMetadata response: the SOAP body holds the report's data sources, variable groups
 * (xsi:type VariableGroup, DefaultVariableGroup or CascadingVariableGroup, first child name),
 * their reportVariables (variableName/{name}, variableDataType, promptProperties/{promptType,
 * valueType, skipIfHasValue, defaultValues/{value}}, selectionValues/{value, description}), data
 * sets and resource, written without whitespace text nodes.
 */
package com.qualara.er.extension.ws;

import com.qualara.reporting.ws.ReportDefinition;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.security.token.SecurityToken;

import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;

public class ReportingWSClient {

	private static final String SCHEMA_NS = "http://www.qualara.com/reporting/ws/schema";

	public ReportingWSClient() {
	}

	public Message getReportMetadata(LocationType location, SecurityToken securityToken) throws Exception {
		if (securityToken == null || !securityToken.isValid()) {
			throw new AxisFault("The security token was not accepted by the reporting service.");
		}
		ReportDefinition report = ReportDefinition.load(location);

		StringBuilder xml = new StringBuilder();
		xml.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"")
			.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
			.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>")
			.append("<getReportMetadataResponse xmlns=\"").append(SCHEMA_NS).append("\"><reportMetadata>");
		for (ReportDefinition.Source source : report.sources) {
			xml.append("<reportDataSources>");
			text(xml, "name", source.name);
			text(xml, "isCredentialRequired", String.valueOf(source.credentialRequired));
			for (Map.Entry<String, String> property : source.properties.entrySet()) {
				xml.append("<properties>");
				text(xml, "name", property.getKey());
				text(xml, "value", property.getValue());
				xml.append("</properties>");
			}
			xml.append("</reportDataSources>");
		}
		for (ReportDefinition.Group group : report.groups) {
			xml.append("<variableGroups xsi:type=\"").append(escape(group.type)).append("\">");
			text(xml, "name", group.name);
			for (ReportDefinition.Variable variable : group.variables) {
				appendVariable(xml, variable);
			}
			xml.append("</variableGroups>");
		}
		for (ReportDefinition.Table table : report.tables) {
			xml.append("<dataSets>");
			text(xml, "name", table.name);
			for (int i = 0; i < table.columns.size(); i++) {
				xml.append("<selectedColumns>");
				text(xml, "name", table.columns.get(i));
				text(xml, "type", table.types.get(i));
				xml.append("</selectedColumns>");
			}
			xml.append("</dataSets>");
		}
		xml.append("<reportResource>");
		text(xml, "mimeType", report.mimeType);
		text(xml, "path", report.path);
		xml.append("</reportResource>");
		xml.append("</reportMetadata></getReportMetadataResponse></soapenv:Body></soapenv:Envelope>");
		return new Message(xml.toString());
	}

	/** One reportVariables element; elements whose text would be empty are left out. */
	private void appendVariable(StringBuilder xml, ReportDefinition.Variable variable) {
		xml.append("<reportVariables><variableName>");
		text(xml, "name", variable.name);
		xml.append("</variableName>");
		text(xml, "variableDataType", variable.dataType);
		xml.append("<promptProperties>");
		text(xml, "promptType", variable.promptType);
		text(xml, "valueType", variable.valueType);
		text(xml, "skipIfHasValue", String.valueOf(variable.skipIfHasValue));
		if (variable.defaultValue != null && variable.defaultValue.length() > 0) {
			xml.append("<defaultValues>");
			text(xml, "value", variable.defaultValue);
			xml.append("</defaultValues>");
		}
		xml.append("</promptProperties>");
		for (String[] value : variable.values) {
			xml.append("<selectionValues>");
			text(xml, "value", value[0]);
			text(xml, "description", value[1]);
			xml.append("</selectionValues>");
		}
		xml.append("</reportVariables>");
	}

	private static void text(StringBuilder xml, String name, String value) {
		if (value != null && value.length() > 0) {
			xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
