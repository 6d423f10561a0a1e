/*
 * Holds the metadata of one search result row and fills its fields by reflection from the pager's
 * column positions. SearchKey ties each search field name to an order number and a setter name.
 * getColumnPositionToInputOrder turns a page's columns and child columns into keys such as
 * "column2", each mapped to the order number of that column's field. setFieldValue looks up that
 * order, picks the setter from a table built once by init, and invokes it. The uri field is not
 * among the keys and is set directly.
 */
package com.qualara.report.taglib.bean;

import com.qualara.er.extension.util.ResourceManager;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.search.schema.pager.ChildColumn;
import com.qualara.search.schema.pager.Column;
import com.qualara.search.schema.pager.PageResult;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class SearchResultRecord {

	
	public enum ColumnHeirachyType {
		column, subColumn;
	}
	
	/**
	 * These field names are requested as return fields from the search service and are matched
	 * against the field names the pager reports for its columns.
	 */
	public static final String titleKey = "$$repository/title_field_name";
	public static final String parentFolderPathKey = "$$search/parentFolderPath";
	
	public static final String authorKey = "$$repository/author_field_name";
	public static final String modifiedDateKey = "$$repository/version_created_date_field_name";
	public static final String versionMarkerKey = "$$search/uriVersion";
	public static final String expirationDateKey = "$$search/expiration";
	public static final String versionLabelKey = "$$repository/version_label_field_name";
	public static final String mimeTypeKey = "$$search/mimetype";
	

	/**
	 * Each order doubles as an index into c_fields, so the orders must be distinct and run from 0
	 * up to one less than the number of constants.
	 */
	public enum SearchKey {
		// order of declaration matters
		titleKey (SearchResultRecord.titleKey, 0, "title", "setTitle"), 
		parentFolderPathKey (SearchResultRecord.parentFolderPathKey, 1, "parentFolder", "setParentFolder"),
		authorKey (SearchResultRecord.authorKey, 2, "author", "setAuthor"), 
		modifiedDateKey (SearchResultRecord.modifiedDateKey, 3, "modifiedDate", "setModifiedDate"), 
		versionMarkerKey (SearchResultRecord.versionMarkerKey, 4, "versionMarker", "setVersionMarker"), 
		expirationDateKey (SearchResultRecord.expirationDateKey, 5, "expirationDate", "setExpirationDate"), 
		versionLabelKey (SearchResultRecord.versionLabelKey, 6, "versionLabel", "setVersionLabel"), 
		mimeTypeKey (SearchResultRecord.mimeTypeKey, 7, "mimeType", "setMimeType");
		
		
		final String key;
		final int order;
		final String propertyName;
		final String methodName;
		
		// registers each key in the field name lookup map
		SearchKey(String key, int order, String propertyName, String methodName) {
			this.key = key;
			this.order = order;
			this.propertyName = propertyName;
			this.methodName = methodName;
			// The map is created by whichever constant is constructed first and filled as each of
			// the rest is constructed, so it stays null until SearchKey has been initialized.
			if ( fieldNameToKeyMap == null ) {
				fieldNameToKeyMap = new Hashtable<String, SearchKey>();
			}
			fieldNameToKeyMap.put(key, this);
		}
	}
	
	
	

	static Hashtable<String, SearchKey>  fieldNameToKeyMap ;
	
	/**
	 * Setter lookup entry for one SearchKey, resolved once so later field assignments skip the
	 * name lookup.
	 */
	static class FieldOrder {
		
		private String ivField;
		private String ivKey;
		private int ivOrder;
		private Method ivMethod;
		
		public FieldOrder( String field, String key, int order, String methodName) throws SecurityException, NoSuchMethodException
		{
			ivField = field;
			ivKey = key;
			ivOrder = order;
			// getMethod finds only public methods, so each setter named in SearchKey must be
			// public and take one String, or NoSuchMethodException is thrown here.
			ivMethod = SearchResultRecord.class.getMethod(methodName, String.class);
		}
		
		public Method getMethod () { return ivMethod; }
		public String getField () { return ivField; }
		public String getKey () { return ivKey; }
		public int getOrder () { return ivOrder; }
	}
	
	
	static FieldOrder[]   c_fields = null;
	
	
	/*
	 * Builds the setter lookup table indexed by each key's order, once.
	 */
	private static synchronized void init () throws Exception {
		if (c_fields == null) {
			c_fields = new FieldOrder[SearchKey. values().length];
			
			for (SearchKey s: SearchKey.values()) {
				c_fields[s.order] = new FieldOrder(s.name(), s.key, s.order, s.methodName);
			}
		} 
	}
	
	private String title;
	private String versionLabel;
	private String parentFolder;
	private String mimeType;
	private String uri;
	private String author;
	private String expirationDate;
	private String modifiedDate;
	private String versionMarker;
	
	/**
	 * The same map is shared by every record built from one page, since it describes the page's
	 * columns rather than a row.
	 */
	Hashtable<String, String> columnPositionToInputOrder;
	
	/**
	 * Returns a mapping of column and subcolumn positions in the pager to the order of their search key
	 * @param pageResult PageResult set
	 * @return mapping of column positions to a search key order
	 */
	public static Hashtable<String, String> getColumnPositionToInputOrder(PageResult pageResult){
		Hashtable<String, String> map = new Hashtable<String, String>();
		Column[] columns = pageResult.getColumn();
		for(int i = 0; i < columns.length; i++){
			String fieldName  = columns[i].getFieldName();
			
			// A column whose field name is not one of the SearchKey names leaves searchKey null,
			// and the next line then throws a NullPointerException.
			SearchKey searchKey = fieldNameToKeyMap.get(fieldName);
			// Example: a third column holding the modified date field stores "column2" mapped to
			// "3".
			map.put(ColumnHeirachyType.column.toString()+i, Integer.toString(searchKey.order));
		}
		
		ChildColumn[] childColumns = pageResult.getChildColumn();
		// Child columns get their own "subColumn" prefix, so their indexes can repeat those of the
		// top-level columns without clashing.
		for(int i = 0; i < childColumns.length; i++){
			String fieldName  = childColumns[i].getFieldName();
			
			SearchKey searchKey = fieldNameToKeyMap.get(fieldName);
			map.put(ColumnHeirachyType.subColumn.toString()+i, Integer.toString(searchKey.order));
		}
		
		return map;
	}
	
	public SearchResultRecord(Hashtable<String, String> ColumnPositionToInputOrder){
		columnPositionToInputOrder = ColumnPositionToInputOrder;
	}

	public String getVersionMarker() {
		return versionMarker;
	}

	public void setVersionMarker(String versionMarker) {
		this.versionMarker = versionMarker;
		if ( this.versionMarker != null ) {
			// Everything before the first "#m" is dropped, so "abc#m12" becomes "#m12". A value
			// without "#m" is kept as given.
			int index = this.versionMarker.indexOf("#m");
			if ( index != -1 ) {
				this.versionMarker = this.versionMarker.substring(index);
			}
		}
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	
	
	private FieldOrder[] getFieldOrderDefinition() throws Exception {
		// init is synchronized and builds the table only while c_fields is null, so calling it on
		// every lookup costs a lock but never rebuilds the table.
		init();
		return c_fields;
	}
	
	// Looks up the search key order mapped to the given column position and invokes the matching setter.
	// Throws if the position has no mapping in the column map.
	public void setFieldValue (ColumnHeirachyType columnHeirachyType, int position, String value, HttpServletRequest request ) throws Exception {
		
		int order = 0;
		// The key is the hierarchy name followed by the position, matching the keys built in
		// getColumnPositionToInputOrder.
		String orderMapped = columnPositionToInputOrder.get(columnHeirachyType.toString()+position);
		if ( orderMapped == null ) {
			String message = ResourceManager.getInstance().getProperty(
	                "ReportTaglib.SpssSyntaxDataSourcesBean.Field.Mismatch",
	                ReportingTagUtil.getInstance().getErrorFileCompleteBundleName() ,
	                request.getLocale(),
	                new Object[] { columnHeirachyType, position });
	        
	        throw new JspException(message);
		}
		order = Integer.parseInt(orderMapped);
	
		// Continuing the example, "column2" maps to "3", so c_fields[3] is the entry for the
		// modified date key and setModifiedDate receives the value.
		FieldOrder field = getFieldOrderDefinition()[order];
		
			Method m = field.getMethod();
			// Reflection exceptions raised by the setter, such as InvocationTargetException, pass
			// to the caller through the throws clause.
			m.invoke(this,new Object[]{ value} );
			
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @param mimeType the mimeType to set
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the versionLabel
	 */
	public String getVersionLabel() {
		return versionLabel;
	}

	/**
	 * @param versionLabel the versionLabel to set
	 */
	public void setVersionLabel(String versionLabel) {
		this.versionLabel = versionLabel;
	}

	/**
	 * @return the parentFolder
	 */
	public String getParentFolder() {
		return parentFolder;
	}

	/**
	 * @param parentFolder the parentFolder to set
	 */
	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}
	
	
	
	
	
	
}
