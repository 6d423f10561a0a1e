/*
 * Stand-in for the platform's ActionHelper: output type names to MIME types, ISO <-> localized
 * date/time/timestamp values (java.text, patterns from XSLUtil), the JDE library list of a data
 * source, and the edits of the report metadata document that the prompt page asks for.
 */
package com.qualara.er.extension.actions.helper;

import com.qualara.er.extension.util.XSLUtil;
import com.qualara.er.extension.ws.ReportingClient;
import com.qualara.reporting.ws.schema.DataSource;
import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableName;
import com.qualara.reporting.ws.schema.VariableValue;
import com.qualara.security.token.SecurityToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionHelper {

	private static final ActionHelper INSTANCE = new ActionHelper();

	private static final Map<String, String> OUTPUT_TYPES = new HashMap<String, String>();
	static {
		OUTPUT_TYPES.put("HTML", "text/html");
		OUTPUT_TYPES.put("PDF", "application/pdf");
		OUTPUT_TYPES.put("XML", "text/xml");
		OUTPUT_TYPES.put("CSV", "text/csv");
		OUTPUT_TYPES.put("TEXT", "text/plain");
		OUTPUT_TYPES.put("PNG", "image/png");
		OUTPUT_TYPES.put("EXCEL", "application/vnd.ms-excel");
		OUTPUT_TYPES.put("WORD", "application/msword");
		OUTPUT_TYPES.put("PPT", "application/vnd.ms-powerpoint");
		OUTPUT_TYPES.put("POSTSCRIPT", "application/postscript");
		OUTPUT_TYPES.put("MHT", "multipart/related");
		OUTPUT_TYPES.put("RPTDOCUMENT", "application/vnd.birt-rptdocument");
	}

	private static final String ISO_DATE = "yyyy-MM-dd";
	private static final String ISO_TIME = "HH:mm:ss";
	private static final String ISO_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss";

	public static ActionHelper getInstance() {
		return INSTANCE;
	}

	/** The MIME type of an output type name (case ignored); HTML when none is given or known. */
	public String getOutputType(String outputType) {
		String mime = outputType == null ? null : OUTPUT_TYPES.get(outputType.trim().toUpperCase(Locale.ENGLISH));
		return mime != null ? mime : "text/html";
	}

	/** The ISO pattern and the localized pattern for a date, time or timestamp data type; null for other types. */
	private static String[] patterns(String dataType, Locale locale) {
		if (dataType == null)
			return null;
		String type = dataType.toLowerCase(Locale.ENGLISH);
		String l = (locale == null ? Locale.getDefault() : locale).toString();
		XSLUtil util = new XSLUtil();
		if (type.equals("date"))
			return new String[] { ISO_DATE, util.getLocalizedDateFormat(l) };
		if (type.equals("time"))
			return new String[] { ISO_TIME, util.getLocalizedTimeFormat(l) };
		if (Arrays.asList("datetime", "timestamp", "date_time").contains(type))
			return new String[] { ISO_TIMESTAMP, util.getLocalizedTimeStampFormat(l) };
		return null;
	}

	private static Date parse(String value, String pattern, Locale locale) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
		format.setLenient(false);
		try {
			return format.parse(value.trim().replace('\u202f', ' ').replace('\u00a0', ' '));
		}
		catch (ParseException e) {
			return null;
		}
	}

	private static String format(Date date, String pattern, Locale locale) {
		return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(date);
	}

	/** An ISO value of a date/time type in the locale's format; any other value unchanged. */
	public String convertISODateTimeFormatToLocalizedFormat(String value, String variableDataType, Locale locale) {
		String[] p = patterns(variableDataType, locale);
		if (p == null || value == null || value.length() == 0)
			return value;
		Date date = parse(value.replace(' ', 'T'), p[0], locale);
		if (date == null && p[0].equals(ISO_TIMESTAMP))
			date = parse(value, ISO_DATE, locale);
		return date == null ? value : format(date, p[1], locale);
	}

	/** A value of a date/time type in the locale's format as ISO; any other value unchanged. */
	public String convertLocalizedDateTimeFormatToISOFormat(String value, String variableDataType, Locale locale) {
		String[] p = patterns(variableDataType, locale);
		if (p == null || value == null || value.length() == 0)
			return value;
		Date date = parse(value, p[1], locale);
		return date == null ? value : format(date, p[0], locale);
	}

	/** Puts JDE_LIBRARYLIST_SELECTED=jdeLibValue among the data source's properties. */
	public void setJDELibraryList(String jdeLibValue, DataSource dataSource) {
		if (jdeLibValue == null || dataSource == null)
			return;
		Property[] properties = dataSource.getProperties() == null ? new Property[0] : dataSource.getProperties();
		for (int i = 0; i < properties.length; i++) {
			if ("JDE_LIBRARYLIST_SELECTED".equals(properties[i].getName())) {
				properties[i].setValue(jdeLibValue);
				return;
			}
		}
		Property[] more = Arrays.copyOf(properties, properties.length + 1);
		more[properties.length] = new Property("JDE_LIBRARYLIST_SELECTED", jdeLibValue);
		dataSource.setProperties(more);
	}

	// ---- metadata document edits for the prompt page ----

	public boolean checkForSkipIfHasValue(String skipIfHasValue, boolean defaultValuesPresent, Object arg3, Object arg4, Object arg5) {
		// a variable that says skipIfHasValue and has a default to take is not asked
		return "true".equalsIgnoreCase(skipIfHasValue) && defaultValuesPresent;
	}

	public void updateDocumentForSkipIfHasValue(NodeList childNodes, boolean skip) {
		// afterwards promptProperties/skipIfHasValue reads "true" only for a variable that is not asked
		for (int i = 0; childNodes != null && i < childNodes.getLength(); i++) {
			Element skipIfHasValue = child(childNodes.item(i), "skipIfHasValue");
			if ("promptProperties".equals(childNodes.item(i).getNodeName()) && skipIfHasValue != null)
				skipIfHasValue.setTextContent(String.valueOf(skip));
		}
	}

	public void internationalizeUserDefinedValues(NodeList reportVariables, String[] variableDataTypes, Locale locale) {
		// the declared selection values of a date/time variable are shown in the request locale
		for (int i = 0; reportVariables != null && i < reportVariables.getLength(); i++) {
			for (Node n = reportVariables.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("selectionValues".equals(n.getNodeName()))
					localize(n, dataType(variableDataTypes, i), locale);
			}
		}
	}

	public Hashtable<String, String> buildValueDescriptionHashtable(Node reportVariable) {
		// selection value -> its description (the value itself when it has none)
		Hashtable<String, String> pairs = new Hashtable<String, String>();
		for (Node n = reportVariable.getFirstChild(); n != null; n = n.getNextSibling()) {
			Element value = "selectionValues".equals(n.getNodeName()) ? child(n, "value") : null;
			if (value != null) {
				Element description = child(n, "description");
				pairs.put(value.getTextContent(), description != null ? description.getTextContent() : value.getTextContent());
			}
		}
		return pairs;
	}

	public void updateDocumentForDefaultValues(NodeList childNodes, Object arg2, Hashtable<String, String> valueDescriptionPairs,
			String variableDataType, Locale locale) {
		// each default is shown in the request locale, with the description of the selection value it names
		for (int i = 0; childNodes != null && i < childNodes.getLength(); i++) {
			if (!"promptProperties".equals(childNodes.item(i).getNodeName()))
				continue;
			for (Node n = childNodes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				Element value = "defaultValues".equals(n.getNodeName()) ? child(n, "value") : null;
				if (value == null)
					continue;
				localize(n, variableDataType, locale);
				String description = valueDescriptionPairs == null ? null : valueDescriptionPairs.get(value.getTextContent());
				Element element = child(n, "description");
				if (element == null)
					element = (Element) n.appendChild(create(n, "description"));
				element.setTextContent(description != null ? description : value.getTextContent());
			}
		}
	}

	public void updateDocumentForPromptValues(SecurityToken securityToken, LocationType reportLocation, NodeList reportVariables,
			DataSourceLogin[] dataSourceLogins, String[] variableNames, String[] valueTypes, String reportParameterName,
			String[] variableDataTypes, Locale locale) {
		// a dynamic variable (only the named parameter when one is given) offers the values the renderer finds
		for (int i = 0; reportVariables != null && i < reportVariables.getLength(); i++) {
			String name = variableNames != null && i < variableNames.length ? variableNames[i] : null;
			if (name == null || valueTypes == null || i >= valueTypes.length || !"dynamic".equals(valueTypes[i]))
				continue;
			if (reportParameterName != null && reportParameterName.length() > 0 && !reportParameterName.equals(name))
				continue;
			VariableName variableName = new VariableName();
			variableName.setName(name);
			VariableValue[] values;
			try {
				values = new ReportingClient().getReportingService(securityToken).retrievePromptValues(reportLocation, dataSourceLogins,
						new VariableName[] { variableName });
			}
			catch (Exception e) {
				throw new IllegalStateException("The values of " + name + " cannot be retrieved: " + e.getMessage(), e);
			}
			setSelectionValues(reportVariables.item(i), values != null && values.length > 0 ? values[0].getValues() : null,
					dataType(variableDataTypes, i), locale);
		}
	}

	public void updateCascadingPromptValues(SecurityToken securityToken, LocationType reportLocation, NodeList reportVariables,
			DataSourceLogin[] dataSourceLogins, VariableName[] variableNames, String[] valueTypes, String[] defaultValues,
			String groupName, String[] variableDataTypes, Locale locale) {
		// the group's first prompt offers its values; each next one offers those that go with the
		// defaults of the prompts before it, as long as those have defaults
		for (int i = 0; reportVariables != null && i < reportVariables.getLength(); i++) {
			if (i > 0 && (defaultValues == null || defaultValues[i - 1] == null))
				break;
			String[] preceding = new String[i];
			for (int k = 0; k < i; k++)
				preceding[k] = convertLocalizedDateTimeFormatToISOFormat(defaultValues[k], dataType(variableDataTypes, k), locale);
			ValueDescription[] values;
			try {
				values = new ReportingClient().getReportingService(securityToken).retrieveCascadingPromptValues(reportLocation, groupName,
						preceding, dataSourceLogins);
			}
			catch (Exception e) {
				throw new IllegalStateException("The values of the cascading group " + groupName + " cannot be retrieved: " + e.getMessage(), e);
			}
			setSelectionValues(reportVariables.item(i), values, dataType(variableDataTypes, i), locale);
		}
	}

	private static String dataType(String[] variableDataTypes, int i) {
		return variableDataTypes != null && i < variableDataTypes.length ? variableDataTypes[i] : null;
	}

	/** The first child element of this name, or null. */
	private static Element child(Node parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	/** A new element in the namespace of the node it goes into. */
	private static Element create(Node parent, String name) {
		return parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
	}

	/** Shows the value of a selectionValues or defaultValues element (and a description equal to it) in the locale. */
	private void localize(Node valueDescription, String dataType, Locale locale) {
		Element value = child(valueDescription, "value");
		if (value == null)
			return;
		String iso = value.getTextContent();
		String shown = convertISODateTimeFormatToLocalizedFormat(iso, dataType, locale);
		value.setTextContent(shown);
		Element description = child(valueDescription, "description");
		if (description != null && iso.equals(description.getTextContent()))
			description.setTextContent(shown);
	}

	/** Replaces a report variable's selectionValues by these values, shown in the locale. */
	private void setSelectionValues(Node reportVariable, ValueDescription[] values, String dataType, Locale locale) {
		for (Element old = child(reportVariable, "selectionValues"); old != null; old = child(reportVariable, "selectionValues"))
			reportVariable.removeChild(old);
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] == null || values[i].getValue() == null)
				continue;
			String shown = convertISODateTimeFormatToLocalizedFormat(values[i].getValue(), dataType, locale);
			String description = values[i].getDescription();
			Element selectionValues = (Element) reportVariable.appendChild(create(reportVariable, "selectionValues"));
			selectionValues.appendChild(create(reportVariable, "value")).setTextContent(shown);
			selectionValues.appendChild(create(reportVariable, "description")).setTextContent(
					description == null || description.length() == 0 || description.equals(values[i].getValue()) ? shown : description);
		}
	}
}
