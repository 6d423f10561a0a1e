/*
 * Stand-in helper of the reporting platform (not a platform class): a report definition read
 * from its XML file in the repository, shared by the renderer stand-ins. The form is
 *
 * <report>
 *   <dataSource name user password credentialRequired><property name value/></dataSource>
 *   <variableGroup name type="VariableGroup|DefaultVariableGroup|CascadingVariableGroup">
 *     <variable name dataType promptType valueType="static|dynamic" skipIfHasValue default>
 *       <value description="..">..</value>
 *     </variable>
 *   </variableGroup>
 *   <dataSet name><column name type/><row><cell>..</cell></row></dataSet>
 *   <image src="/repository/path.png"/>
 * </report>
 *
 * A variable filters every data set that has a column of its name.
 */
package com.qualara.reporting.ws;

import com.qualara.reporting.ws.schema.CascadingVariableGroup;
import com.qualara.reporting.ws.schema.DataSet;
import com.qualara.reporting.ws.schema.DataSource;
import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.DefaultVariableGroup;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.PromptProperties;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.ReportColumn;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ReportVariable;
import com.qualara.reporting.ws.schema.Resource;
import com.qualara.reporting.ws.schema.UriLocation;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableGroup;
import com.qualara.reporting.ws.schema.VariableGroupType;
import com.qualara.reporting.ws.schema.VariableName;
import com.qualara.reporting.ws.schema.VariableValue;
import com.qualara.repository.RepositoryFiles;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportDefinition {

	public static class Source {
		public String name, user, password;
		public boolean credentialRequired;
		public Map<String, String> properties = new LinkedHashMap<String, String>();
	}

	public static class Variable {
		public String name, dataType, promptType, valueType, defaultValue;
		public boolean skipIfHasValue;
		/** declared values: {value, description} */
		public List<String[]> values = new ArrayList<String[]>();
	}

	public static class Group {
		public String name, type;
		public List<Variable> variables = new ArrayList<Variable>();
	}

	public static class Table {
		public String name;
		public List<String> columns = new ArrayList<String>();
		public List<String> types = new ArrayList<String>();
		public List<String[]> rows = new ArrayList<String[]>();

		public int indexOf(String column) {
			return columns.indexOf(column);
		}

		/** The column index of the last numeric column, or -1. */
		public int lastNumeric() {
			for (int i = types.size() - 1; i >= 0; i--) {
				if (isNumeric(types.get(i)))
					return i;
			}
			return -1;
		}
	}

	public String path;
	public String mimeType;
	public List<Source> sources = new ArrayList<Source>();
	public List<Group> groups = new ArrayList<Group>();
	public List<Table> tables = new ArrayList<Table>();
	public List<String> images = new ArrayList<String>();

	/** Reads the definition at a report location (a UriLocation naming a repository item). */
	public static ReportDefinition load(LocationType location) throws RemoteException {
		if (!(location instanceof UriLocation) || ((UriLocation) location).getUri() == null)
			throw new RemoteException("No report location given");
		String uri = ((UriLocation) location).getUri().toString();
		String path = RepositoryFiles.pathOfUri(uri);
		File file = path == null ? null : RepositoryFiles.fileOf(path);
		if (file == null)
			throw new RemoteException("Report definition not found: " + uri);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(file);
			ReportDefinition definition = new ReportDefinition();
			definition.path = path;
			definition.mimeType = RepositoryFiles.mimeTypeOf(path);
			definition.read(document.getDocumentElement());
			return definition;
		}
		catch (Exception e) {
			throw new RemoteException("Report definition cannot be read: " + path, e);
		}
	}

	private void read(Element report) {
		for (Element e : children(report, "dataSource")) {
			Source s = new Source();
			s.name = e.getAttribute("name");
			s.user = e.getAttribute("user");
			s.password = e.getAttribute("password");
			s.credentialRequired = "true".equals(e.getAttribute("credentialRequired"));
			for (Element p : children(e, "property"))
				s.properties.put(p.getAttribute("name"), p.getAttribute("value"));
			sources.add(s);
		}
		for (Element e : children(report, "variableGroup")) {
			Group g = new Group();
			g.name = e.getAttribute("name");
			g.type = e.hasAttribute("type") ? e.getAttribute("type") : "VariableGroup";
			for (Element v : children(e, "variable")) {
				Variable var = new Variable();
				var.name = v.getAttribute("name");
				var.dataType = v.hasAttribute("dataType") ? v.getAttribute("dataType") : "string";
				var.promptType = v.hasAttribute("promptType") ? v.getAttribute("promptType") : "textBox";
				var.valueType = v.hasAttribute("valueType") ? v.getAttribute("valueType") : "static";
				var.skipIfHasValue = "true".equals(v.getAttribute("skipIfHasValue"));
				var.defaultValue = v.hasAttribute("default") ? v.getAttribute("default") : null;
				for (Element value : children(v, "value")) {
					String text = value.getTextContent();
					var.values.add(new String[] { text, value.hasAttribute("description") ? value.getAttribute("description") : text });
				}
				g.variables.add(var);
			}
			groups.add(g);
		}
		for (Element e : children(report, "dataSet")) {
			Table t = new Table();
			t.name = e.getAttribute("name");
			for (Element c : children(e, "column")) {
				t.columns.add(c.getAttribute("name"));
				t.types.add(c.hasAttribute("type") ? c.getAttribute("type") : "string");
			}
			for (Element r : children(e, "row")) {
				String[] row = new String[t.columns.size()];
				List<Element> cells = children(r, "cell");
				for (int i = 0; i < row.length; i++)
					row[i] = i < cells.size() ? cells.get(i).getTextContent() : "";
				t.rows.add(row);
			}
			tables.add(t);
		}
		for (Element e : children(report, "image"))
			images.add(e.getAttribute("src"));
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				list.add((Element) n);
		}
		return list;
	}

	public static boolean isNumeric(String type) {
		return type != null && Arrays.asList("integer", "int", "long", "decimal", "double", "float", "number").contains(type.toLowerCase());
	}

	/** The metadata: one object per element of the definition, built anew on each call. */
	public ReportMetadata toMetadata() {
		ReportMetadata metadata = new ReportMetadata();
		VariableGroupType[] groupTypes = new VariableGroupType[groups.size()];
		for (int i = 0; i < groupTypes.length; i++) {
			Group g = groups.get(i);
			VariableGroupType type = "CascadingVariableGroup".equals(g.type) ? new CascadingVariableGroup()
					: "DefaultVariableGroup".equals(g.type) ? new DefaultVariableGroup() : new VariableGroup();
			type.setName(g.name);
			ReportVariable[] variables = new ReportVariable[g.variables.size()];
			for (int j = 0; j < variables.length; j++)
				variables[j] = toReportVariable(g.variables.get(j));
			type.setReportVariables(variables);
			groupTypes[i] = type;
		}
		metadata.setVariableGroups(groupTypes);

		DataSource[] dataSources = new DataSource[sources.size()];
		for (int i = 0; i < dataSources.length; i++)
			dataSources[i] = toDataSource(sources.get(i));
		metadata.setReportDataSources(dataSources);

		DataSet[] dataSets = new DataSet[tables.size()];
		for (int i = 0; i < dataSets.length; i++) {
			Table t = tables.get(i);
			DataSet dataSet = new DataSet();
			ReportColumn[] columns = new ReportColumn[t.columns.size()];
			for (int j = 0; j < columns.length; j++) {
				columns[j] = new ReportColumn();
				columns[j].setName(t.columns.get(j));
				columns[j].setType(t.types.get(j));
			}
			dataSet.setSelectedColumns(columns);
			dataSets[i] = dataSet;
		}
		metadata.setDataSets(dataSets);

		Resource resource = new Resource();
		resource.setMimeType(mimeType);
		metadata.setReportResource(resource);
		return metadata;
	}

	private static DataSource toDataSource(Source s) {
		DataSource dataSource = new DataSource();
		dataSource.setName(s.name);
		dataSource.setIsCredentialRequired(s.credentialRequired);
		Property[] properties = new Property[s.properties.size()];
		int i = 0;
		for (Map.Entry<String, String> e : s.properties.entrySet())
			properties[i++] = new Property(e.getKey(), e.getValue());
		dataSource.setProperties(properties);
		return dataSource;
	}

	private static ReportVariable toReportVariable(Variable v) {
		ReportVariable variable = new ReportVariable();
		VariableName name = new VariableName();
		name.setName(v.name);
		variable.setVariableName(name);
		variable.setVariableDataType(v.dataType);
		PromptProperties prompt = new PromptProperties();
		prompt.setPromptType(v.promptType);
		variable.setPromptProperties(prompt);
		return variable;
	}

	private static String describe(Variable v, String value) {
		for (String[] declared : v.values) {
			if (declared[0].equals(value))
				return declared[1];
		}
		return value;
	}

	public Source source(String name) {
		for (Source s : sources) {
			if (s.name.equals(name))
				return s;
		}
		return null;
	}

	public Variable variable(String name) {
		for (Group g : groups) {
			for (Variable v : g.variables) {
				if (v.name.equals(name))
					return v;
			}
		}
		return null;
	}

	/** True when the logins hold the right user and password for every data source needing one. */
	public boolean loginsAccepted(DataSourceLogin[] logins) {
		for (Source s : sources) {
			if (s.credentialRequired && !accepts(s, find(logins, s.name)))
				return false;
		}
		return true;
	}

	public static DataSourceLogin find(DataSourceLogin[] logins, String name) {
		for (int i = 0; logins != null && i < logins.length; i++) {
			if (logins[i] != null && logins[i].getDataSource() != null && name.equals(logins[i].getDataSource().getName()))
				return logins[i];
		}
		return null;
	}

	public static boolean accepts(Source s, DataSourceLogin login) {
		return s != null && login != null && login.getCredential() != null
				&& s.user.equals(login.getCredential().getUsername())
				&& s.password.equals(login.getCredential().getPassword());
	}

	/**
	 * The values given for each variable (empty values dropped); a variable given no value takes
	 * its default.
	 */
	public Map<String, Set<String>> valuesOf(VariableValue[] given) {
		Map<String, Set<String>> values = new LinkedHashMap<String, Set<String>>();
		for (Group g : groups) {
			for (Variable v : g.variables) {
				Set<String> set = new LinkedHashSet<String>();
				VariableValue value = null;
				for (int i = 0; given != null && i < given.length; i++) {
					if (given[i] != null && given[i].getVariableName() != null && v.name.equals(given[i].getVariableName().getName()))
						value = given[i];
				}
				if (value == null && v.defaultValue != null)
					set.add(v.defaultValue);
				for (int i = 0; value != null && value.getValues() != null && i < value.getValues().length; i++) {
					String s = value.getValues()[i] == null ? null : value.getValues()[i].getValue();
					if (s != null && s.length() > 0)
						set.add(s);
				}
				values.put(v.name, set);
			}
		}
		return values;
	}

	/** The rows of a table whose cells match every filter naming one of its columns. */
	public static List<String[]> filter(Table t, Map<String, Set<String>> filters) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : t.rows) {
			boolean keep = true;
			for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
				int c = t.indexOf(f.getKey());
				if (c >= 0 && !f.getValue().isEmpty() && !f.getValue().contains(row[c]))
					keep = false;
			}
			if (keep)
				rows.add(row);
		}
		return rows;
	}

	/** The first table that has all these columns, or null. */
	public Table tableWith(String... columns) {
		for (Table t : tables) {
			boolean all = true;
			for (String c : columns)
				all &= t.indexOf(c) >= 0;
			if (all)
				return t;
		}
		return null;
	}

	/** Distinct values of a column in these rows, in order of appearance. */
	public static List<String> distinct(Table t, List<String[]> rows, String column) {
		Set<String> values = new LinkedHashSet<String>();
		int c = t.indexOf(column);
		for (String[] row : rows)
			values.add(row[c]);
		return new ArrayList<String>(values);
	}

	/** The values offered for a variable: its declared values, or for dynamic ones its column's distinct values. */
	public ValueDescription[] promptValues(Variable v) {
		List<ValueDescription> list = new ArrayList<ValueDescription>();
		Table t = "dynamic".equals(v.valueType) ? tableWith(v.name) : null;
		if (t != null) {
			for (String value : distinct(t, t.rows, v.name))
				list.add(new ValueDescription(value, describe(v, value)));
		}
		else {
			for (String[] declared : v.values)
				list.add(new ValueDescription(declared[0], declared[1]));
		}
		return list.toArray(new ValueDescription[list.size()]);
	}
}
