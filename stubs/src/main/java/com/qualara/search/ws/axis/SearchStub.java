/*
 * Stand-in for the platform's Search service stub. search25 checks the token set on the stub by
 * SecurityToken.updateServiceSecurity, evaluates the request's free-form query ('field'='value'
 * terms joined by and/or, with parentheses) over the files of the stand-in repository, and answers
 * the requested fields: title, parent folder, mime type and expiration as columns; author,
 * modified date, version marker and version label as child columns, in one child row per file
 * (each file has one version, marker 1, label LATEST). Rows are sorted by the sort field.
 */
package com.qualara.search.ws.axis;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.client.Stub;

import com.qualara.repository.RepositoryFiles;
import com.qualara.search.Search;
import com.qualara.search.schema.SearchRequest;
import com.qualara.search.schema.pager.Cell;
import com.qualara.search.schema.pager.ChildColumn;
import com.qualara.search.schema.pager.ChildRow;
import com.qualara.search.schema.pager.Column;
import com.qualara.search.schema.pager.PageResult;
import com.qualara.search.schema.pager.Row;
import com.qualara.search.schema.pager.Value;
import com.qualara.security.token.SecurityToken;

public class SearchStub extends Stub implements Search {

	static final String TITLE = "$$repository/title_field_name";
	static final String PARENT_FOLDER = "$$search/parentFolderPath";
	static final String MIME_TYPE = "$$search/mimetype";
	static final String EXPIRATION = "$$search/expiration";
	static final String AUTHOR = "$$repository/author_field_name";
	static final String MODIFIED_DATE = "$$repository/version_created_date_field_name";
	static final String VERSION_MARKER = "$$search/uriVersion";
	static final String VERSION_LABEL = "$$repository/version_label_field_name";

	private static final List<String> COLUMN_FIELDS = Arrays.asList(TITLE, PARENT_FOLDER, MIME_TYPE, EXPIRATION);
	private static final List<String> CHILD_COLUMN_FIELDS = Arrays.asList(AUTHOR, MODIFIED_DATE, VERSION_MARKER, VERSION_LABEL);

	public SearchStub(URL endpoint) {
		cachedEndpoint = endpoint;
	}

	/**
	 * search25 never sends a SOAP call to the endpoint that the constructor keeps in
	 * cachedEndpoint, unlike an Axis client stub, which posts each request to that endpoint; here
	 * the query is evaluated in-process over the files listed by RepositoryFiles.paths(), then
	 * sorted and cut to the page size.
	 */
	public PageResult search25(SearchRequest request) throws RemoteException {
		SecurityToken token = SecurityToken.of(this);
		if (token == null || !token.isValid())
			throw new RemoteException("Search: the caller is not authenticated");

		List<String> columns = new ArrayList<String>();
		List<String> childColumns = new ArrayList<String>();
		for (String field : request.getReturnField()) {
			if (COLUMN_FIELDS.contains(field))
				columns.add(field);
			else if (CHILD_COLUMN_FIELDS.contains(field))
				childColumns.add(field);
			else
				throw new RemoteException("Search: unknown return field " + field);
		}
		String query = request.getSearchRequestChoice().getInitialSearch().getInitialSearchChoice()
				.getStructured().getFreeFormQueryItem().getValue();
		Query condition = new Query(query);

		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (String path : RepositoryFiles.paths()) {
			Map<String, String> fields = fieldsOf(path);
			if (condition.matches(fields))
				found.add(fields);
		}
		final String sortField = request.getSortField();
		if (sortField != null && !COLUMN_FIELDS.contains(sortField) && !CHILD_COLUMN_FIELDS.contains(sortField))
			throw new RemoteException("Search: unknown sort field " + sortField);
		Collections.sort(found, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				int order = sortField == null ? 0 : a.get(sortField).compareToIgnoreCase(b.get(sortField));
				return order != 0 ? order : a.get("uri").compareTo(b.get("uri"));
			}
		});
		if (request.getPageSize() > 0 && found.size() > request.getPageSize())
			found = found.subList(0, request.getPageSize());

		Row[] rows = new Row[found.size()];
		for (int i = 0; i < rows.length; i++) {
			Map<String, String> fields = found.get(i);
			rows[i] = new Row(fields.get("uri"), cells(fields, columns),
					new ChildRow[] { new ChildRow(cells(fields, childColumns)) });
		}
		Column[] columnArray = new Column[columns.size()];
		for (int i = 0; i < columnArray.length; i++)
			columnArray[i] = new Column(columns.get(i));
		ChildColumn[] childColumnArray = new ChildColumn[childColumns.size()];
		for (int i = 0; i < childColumnArray.length; i++)
			childColumnArray[i] = new ChildColumn(childColumns.get(i));
		return new PageResult(columnArray, childColumnArray, rows);
	}

	private static Cell[] cells(Map<String, String> fields, List<String> names) {
		Cell[] cells = new Cell[names.size()];
		for (int i = 0; i < cells.length; i++)
			cells[i] = new Cell(new Value(fields.get(names.get(i))));
		return cells;
	}

	/** The searchable fields of the file at this repository path, plus its URI under "uri". */
	private static Map<String, String> fieldsOf(String path) {
		File file = RepositoryFiles.fileOf(path);
		String uri = "spsscr://" + path;
		String mimeType = RepositoryFiles.mimeTypeOf(path);
		String author;
		try {
			author = Files.getOwner(file.toPath()).getName();
		} catch (IOException e) {
			author = "";
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("uri", uri);
		fields.put(TITLE, file.getName());
		int slash = path.lastIndexOf('/');
		fields.put(PARENT_FOLDER, slash == 0 ? "/" : path.substring(0, slash));
		fields.put(MIME_TYPE, mimeType == null ? "" : mimeType);
		fields.put(EXPIRATION, "");
		fields.put(AUTHOR, author);
		fields.put(MODIFIED_DATE, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(file.lastModified())));
		fields.put(VERSION_MARKER, uri + "#m.1");
		fields.put(VERSION_LABEL, "LATEST");
		return fields;
	}

	/**
	 * A parsed free-form query: 'field'='value' terms joined by and/or (and binds closer),
	 * with parentheses. An empty query matches every file.
	 */
	static class Query {

		private final List<String> tokens = new ArrayList<String>();
		private int next;
		private final Node root;

		Query(String text) throws RemoteException {
			tokenize(text == null ? "" : text);
			if (tokens.isEmpty()) {
				root = null;
			} else {
				root = or();
				if (next < tokens.size())
					throw new RemoteException("Search: unexpected " + tokens.get(next) + " in query " + text);
			}
		}

		boolean matches(Map<String, String> fields) {
			return root == null || root.matches(fields);
		}

		interface Node {
			boolean matches(Map<String, String> fields);
		}

		private Node or() throws RemoteException {
			final Node left = and();
			if (!accept("or"))
				return left;
			final Node right = or();
			return new Node() {
				public boolean matches(Map<String, String> fields) {
					return left.matches(fields) || right.matches(fields);
				}
			};
		}

		private Node and() throws RemoteException {
			final Node left = term();
			if (!accept("and"))
				return left;
			final Node right = and();
			return new Node() {
				public boolean matches(Map<String, String> fields) {
					return left.matches(fields) && right.matches(fields);
				}
			};
		}

		private Node term() throws RemoteException {
			if (accept("(")) {
				Node inner = or();
				expect(")");
				return inner;
			}
			final String field = quoted();
			if (!COLUMN_FIELDS.contains(field) && !CHILD_COLUMN_FIELDS.contains(field))
				throw new RemoteException("Search: unknown query field " + field);
			expect("=");
			final String value = quoted();
			return new Node() {
				public boolean matches(Map<String, String> fields) {
					return value.equals(fields.get(field));
				}
			};
		}

		private boolean accept(String token) {
			if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(token)) {
				next++;
				return true;
			}
			return false;
		}

		private void expect(String token) throws RemoteException {
			if (!accept(token))
				throw new RemoteException("Search: expected " + token + " in query at " + (next < tokens.size() ? tokens.get(next) : "end"));
		}

		private String quoted() throws RemoteException {
			if (next >= tokens.size() || !tokens.get(next).startsWith("'"))
				throw new RemoteException("Search: expected a quoted text in query at " + (next < tokens.size() ? tokens.get(next) : "end"));
			String token = tokens.get(next++);
			return token.substring(1).replace("''", "'");
		}

		/** Splits into ( ) = words and quoted texts; a quoted token keeps its opening quote only. */
		private void tokenize(String text) throws RemoteException {
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '(' || c == ')' || c == '=') {
					tokens.add(String.valueOf(c));
					i++;
				} else if (c == '\'') {
					int end = i + 1;
					while (true) {
						end = text.indexOf('\'', end);
						if (end < 0)
							throw new RemoteException("Search: unterminated quote in query " + text);
						if (end + 1 < text.length() && text.charAt(end + 1) == '\'')
							end += 2;
						else
							break;
					}
					tokens.add(text.substring(i, end));
					i = end + 1;
				} else if (Character.isLetter(c)) {
					int end = i;
					while (end < text.length() && Character.isLetter(text.charAt(end)))
						end++;
					tokens.add(text.substring(i, end));
					i = end;
				} else {
					throw new RemoteException("Search: unexpected " + c + " in query " + text);
				}
			}
		}
	}
}
