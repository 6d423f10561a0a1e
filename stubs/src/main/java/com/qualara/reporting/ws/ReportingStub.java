/*
 * Stand-in for the reporting platform's Reporting web service proxy: an Axis Stub that works in
 * process over the report definitions in the repository (see ReportDefinition). Every call checks
 * the SecurityToken put on the stub by SecurityToken.updateServiceSecurity and throws a
 * RemoteException when it is missing or invalid. renderSync delivers each output as an
 * AttachmentLocation (href cid:N) whose bytes are the attachment with content id N, read back
 * through getAttachments().
 */
package com.qualara.reporting.ws;

import com.qualara.reporting.ws.schema.AttachmentLocation;
import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.RenderedResult;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ValidateDataSourceResult;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableName;
import com.qualara.reporting.ws.schema.VariableValue;
import com.qualara.security.token.SecurityToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;
import org.apache.axis.types.URI;

public class ReportingStub extends Stub implements Reporting {

	private Object[] lastAttachments = new Object[0];

	private void checkToken() throws RemoteException {
		SecurityToken token = SecurityToken.of(this);
		if (token == null || !token.isValid())
			throw new RemoteException("Access denied: no valid security token");
	}

	/** Reading rows needs accepted logins for every data source that requires a credential. */
	private static void checkLogins(ReportDefinition definition, DataSourceLogin[] logins) throws RemoteException {
		for (ReportDefinition.Source s : definition.sources) {
			if (s.credentialRequired && !ReportDefinition.accepts(s, ReportDefinition.find(logins, s.name)))
				throw new RemoteException("Data source login failed: " + s.name);
		}
	}

	public ReportMetadata getSelectedReportMetadata(LocationType reportLocation, String[] selectedMetadata) throws RemoteException {
		checkToken();
		return ReportDefinition.load(reportLocation).toMetadata();
	}

	public RenderedResult renderSync(RenderSpecification spec) throws RemoteException {
		checkToken();
		lastAttachments = new Object[0];
		ReportDefinition definition = ReportDefinition.load(spec.getReportLocation());
		checkLogins(definition, spec.getDataSources());
		ReportRenderer renderer = new ReportRenderer(definition, spec);
		int count = spec.getOutputs() == null ? 0 : spec.getOutputs().length;
		AttachmentLocation[] locations = new AttachmentLocation[count];
		Object[] attachments = new Object[count];
		try {
			for (int i = 0; i < count; i++) {
				String[] mime = { spec.getOutputs(i).getMimeType() };
				byte[] bytes = renderer.render(mime);
				AttachmentLocation location = new AttachmentLocation();
				location.setHref(new URI("cid:" + i));
				location.setMimeType(mime[0]);
				locations[i] = location;
				AttachmentPart part = new AttachmentPart(new DataHandler(new BytesDataSource(bytes, mime[0])));
				part.setContentId(String.valueOf(i));
				attachments[i] = part;
			}
		}
		catch (IOException e) {
			throw new RemoteException("Render failed", e);
		}
		lastAttachments = attachments;
		RenderedResult result = new RenderedResult();
		result.setResultLocations(locations);
		return result;
	}

	public ValueDescription[] retrieveCascadingPromptValues(LocationType reportLocation, String cascadingGroupName,
			String[] precedingPromptValues, DataSourceLogin[] dataSourceLogins) throws RemoteException {
		checkToken();
		ReportDefinition definition = ReportDefinition.load(reportLocation);
		checkLogins(definition, dataSourceLogins);
		ReportDefinition.Group group = null;
		for (ReportDefinition.Group g : definition.groups) {
			if (g.name.equals(cascadingGroupName))
				group = g;
		}
		int next = precedingPromptValues == null ? 0 : precedingPromptValues.length;
		if (group == null || next >= group.variables.size())
			return new ValueDescription[0];
		String[] columns = new String[next + 1];
		for (int i = 0; i <= next; i++)
			columns[i] = group.variables.get(i).name;
		ReportDefinition.Table table = definition.tableWith(columns);
		if (table == null)
			return new ValueDescription[0];
		Map<String, Set<String>> filters = new java.util.LinkedHashMap<String, Set<String>>();
		for (int i = 0; i < next; i++) {
			Set<String> set = new java.util.HashSet<String>();
			if (precedingPromptValues[i] != null && precedingPromptValues[i].length() > 0)
				set.add(precedingPromptValues[i]);
			filters.put(columns[i], set);
		}
		ReportDefinition.Variable variable = group.variables.get(next);
		List<ValueDescription> values = new ArrayList<ValueDescription>();
		for (String value : ReportDefinition.distinct(table, ReportDefinition.filter(table, filters), variable.name))
			values.add(new ValueDescription(value, value));
		return values.toArray(new ValueDescription[values.size()]);
	}

	public VariableValue[] retrievePromptValues(LocationType reportLocation, DataSourceLogin[] dataSourceLogins,
			VariableName[] variableNames) throws RemoteException {
		checkToken();
		ReportDefinition definition = ReportDefinition.load(reportLocation);
		List<VariableValue> result = new ArrayList<VariableValue>();
		for (int i = 0; variableNames != null && i < variableNames.length; i++) {
			ReportDefinition.Variable variable = variableNames[i] == null ? null : definition.variable(variableNames[i].getName());
			if (variable == null)
				continue;
			if ("dynamic".equals(variable.valueType))
				checkLogins(definition, dataSourceLogins);
			VariableValue value = new VariableValue();
			value.setVariableName(variableNames[i]);
			value.setValues(definition.promptValues(variable));
			result.add(value);
		}
		return result.toArray(new VariableValue[result.size()]);
	}

	public ValidateDataSourceResult[] validateDataSource(LocationType reportLocation, DataSourceLogin[] dataSourceLogins) throws RemoteException {
		checkToken();
		ReportDefinition definition = ReportDefinition.load(reportLocation);
		List<ValidateDataSourceResult> results = new ArrayList<ValidateDataSourceResult>();
		for (int i = 0; dataSourceLogins != null && i < dataSourceLogins.length; i++) {
			DataSourceLogin login = dataSourceLogins[i];
			ValidateDataSourceResult result = new ValidateDataSourceResult();
			result.setDataSourceLogin(login);
			ReportDefinition.Source source = definition.source(login.getDataSource().getName());
			result.setStatus(ReportDefinition.accepts(source, login) ? "SUCCESS" : "FAILURE");
			results.add(result);
		}
		return results.toArray(new ValidateDataSourceResult[results.size()]);
	}

	/** The attachments of the last renderSync: one AttachmentPart per output, content id = index. */
	@Override
	public Object[] getAttachments() {
		// Axis's own Stub.getAttachments returns the attachments of the last call's response and
		// then clears its list. This stub instead returns the same renderSync parts on every read.
		// Calls other than renderSync leave those parts in place, so they can still come from an
		// earlier render.
		return lastAttachments;
	}

	static class BytesDataSource implements javax.activation.DataSource {
		private final byte[] bytes;
		private final String type;

		BytesDataSource(byte[] bytes, String type) {
			this.bytes = bytes;
			this.type = type;
		}

		public String getContentType() {
			return type;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(bytes);
		}

		public String getName() {
			return "output";
		}

		public OutputStream getOutputStream() throws IOException {
			throw new IOException("read only");
		}
	}
}
