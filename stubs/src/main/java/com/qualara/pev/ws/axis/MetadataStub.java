/*
 * Stand-in for the platform's variable-metadata service stub. getVariableMetadata checks the token
 * set on the stub by SecurityToken.updateServiceSecurity, reads the data file at the query's
 * repository URI (a .sav here holds CSV text: a header of variable names, then one line per case)
 * and answers one QualifierMetaType with a VariableMetaType per column. The data type is the
 * narrowest one all the column's values fit (BOOLEAN, INTEGER, LONG, DOUBLE, DATE, TIMESTAMP,
 * DAYTIME, else STRING); the measurement level is NOMINAL for text and booleans, ORDINAL for whole
 * numbers from 0 to 10 (ratings, ranks), SCALE for the rest. An unknown file fails.
 */
package com.qualara.pev.ws.axis;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.client.Stub;

import com.qualara.pev.Metadata;
import com.qualara.pev.schema.MetadataQuery;
import com.qualara.pev.schema.PevMetaDataType;
import com.qualara.pev.schema.QualifierMetaType;
import com.qualara.pev.schema.VariableMetaType;
import com.qualara.pev.schema.types.MeasurementLevel;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.repository.RepositoryFiles;
import com.qualara.security.token.SecurityToken;

public class MetadataStub extends Stub implements Metadata {

	public MetadataStub(URL endpoint) {
		cachedEndpoint = endpoint;
	}

	public PevMetaDataType getVariableMetadata(MetadataQuery query) throws RemoteException {
		SecurityToken token = SecurityToken.of(this);
		if (token == null || !token.isValid())
			throw new RemoteException("Metadata: the caller is not authenticated");
		String location = query.getLocation();
		File file = location == null ? null : RepositoryFiles.fileOf(RepositoryFiles.pathOfUri(location));
		if (file == null)
			throw new RemoteException("Metadata: no data set at " + location);

		List<List<String>> records;
		try {
			records = parseCsv(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RemoteException("Metadata: cannot read " + location, e);
		}
		if (records.isEmpty())
			throw new RemoteException("Metadata: the data set at " + location + " has no header");
		List<String> header = records.get(0);
		VariableMetaType[] variables = new VariableMetaType[header.size()];
		for (int column = 0; column < variables.length; column++) {
			List<String> values = new ArrayList<String>();
			for (List<String> record : records.subList(1, records.size())) {
				if (column < record.size() && record.get(column).trim().length() > 0)
					values.add(record.get(column).trim());
			}
			PevDataType type = typeOf(values);
			variables[column] = new VariableMetaType();
			variables[column].setName(header.get(column).trim());
			variables[column].setDataType(type);
			variables[column].setMeasurementLevel(levelOf(type, values));
		}
		QualifierMetaType qualifier = new QualifierMetaType();
		qualifier.setVariableMetaData(variables);
		PevMetaDataType metadata = new PevMetaDataType();
		metadata.setQualifier(new QualifierMetaType[] { qualifier });
		return metadata;
	}

	private static final PevDataType[] CANDIDATES = { PevDataType.BOOLEAN, PevDataType.INTEGER, PevDataType.LONG,
			PevDataType.DOUBLE, PevDataType.DATE, PevDataType.TIMESTAMP, PevDataType.DAYTIME };

	/** The first candidate type that every value fits; STRING when none does or there are no values. */
	static PevDataType typeOf(List<String> values) {
		if (values.isEmpty())
			return PevDataType.STRING;
		for (PevDataType type : CANDIDATES) {
			boolean all = true;
			for (String value : values) {
				if (!fits(type, value)) {
					all = false;
					break;
				}
			}
			if (all)
				return type;
		}
		return PevDataType.STRING;
	}

	private static boolean fits(PevDataType type, String value) {
		switch (type) {
		case BOOLEAN:
			return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
		case INTEGER:
		case LONG:
			if (!value.matches("[-+]?\\d+"))
				return false;
			try {
				long number = Long.parseLong(value.startsWith("+") ? value.substring(1) : value);
				return type == PevDataType.LONG || (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE);
			} catch (NumberFormatException e) {
				return false;
			}
		case DOUBLE:
			return value.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
		case DATE:
			return value.matches("\\d{4}-\\d{2}-\\d{2}");
		case TIMESTAMP:
			return value.matches("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?");
		case DAYTIME:
			return value.matches("\\d{1,2}:\\d{2}(:\\d{2})?");
		default:
			return true;
		}
	}

	static MeasurementLevel levelOf(PevDataType type, List<String> values) {
		if (type == PevDataType.STRING || type == PevDataType.BOOLEAN)
			return MeasurementLevel.NOMINAL;
		if (type == PevDataType.INTEGER) {
			boolean small = true;
			for (String value : values) {
				int number = Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
				small &= number >= 0 && number <= 10;
			}
			if (small)
				return MeasurementLevel.ORDINAL;
		}
		return MeasurementLevel.SCALE;
	}

	/** Records of CSV text: fields split by commas, double quotes around a field, "" for a quote. */
	static List<List<String>> parseCsv(String text) {
		List<List<String>> records = new ArrayList<List<String>>();
		List<String> record = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean empty = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				empty = false;
			} else if (c == ',') {
				record.add(field.toString());
				field.setLength(0);
				empty = false;
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
					i++;
				if (!empty) {
					record.add(field.toString());
					records.add(record);
				}
				record = new ArrayList<String>();
				field.setLength(0);
				empty = true;
			} else {
				field.append(c);
				empty = false;
			}
		}
		if (!empty) {
			record.add(field.toString());
			records.add(record);
		}
		return records;
	}
}
