package com.qualara.report.taglib.service.reporting;

import com.qualara.er.exception.ERException;
import com.qualara.er.extension.ws.ReportingClient;
import com.qualara.er.extension.ws.ReportingWSClient;
import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.bean.ReportBean;
import com.qualara.report.taglib.bean.ReportColumn;
import com.qualara.report.taglib.bean.ReportRow;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.reporting.ws.Reporting;
import com.qualara.reporting.ws.schema.AttachmentLocation;
import com.qualara.reporting.ws.schema.AttachmentOutput;
import com.qualara.reporting.ws.schema.DataSource;
import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.OutputSpecification;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.RenderedResult;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ValidateDataSourceResult;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableName;
import com.qualara.reporting.ws.schema.VariableValue;
import com.qualara.security.token.SSOSecurityToken;
import com.qualara.security.token.SecurityToken;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.soap.SOAPException;

import org.apache.axis.Message;
import org.apache.axis.client.Stub;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a SPSS Reporting service (com.qualara.reporting.ws.Reporting) client.
 * 
 */
public class ReportingService extends ServiceBase {

	private static final String COPYRIGHT = "Copyright Example Corp. 2006"; //$NON-NLS-1$
	
	/** ER logging class */
	private static ERLogger c_erLogger = new ERLogger(ReportingService.class.getName());    	
	
    /** ReportingClient object. */
	private ReportingClient reportingClient = new ReportingClient();

	/** ReportingWSClient object. */
	private ReportingWSClient reportingWSClient = new ReportingWSClient ();
	

	/**
	 * Gets metadata of RPT document for the supplied security token and report
	 * location.
	 * 
	 * @param reportLocation
	 *            the RPT document inputURI.
	 * @return the metadata object of report document.
	 * @throws ERException
	 *             the exception object
	 */
	@Override
	public ReportMetadata getMetadata(String reportLocation) throws ERException {
		// The location string becomes a LocationType through ReportingTagUtil. The request is
		// authenticated with the inherited securityToken, not with a token passed by the caller.
		ReportMetadata reportMetadata = reportingClient.getReportingMetadata(securityToken, ReportingTagUtil.getInstance().getReportLocation(reportLocation));

		return reportMetadata;
	}
			
	/**
     * <code>getSelectedMetadata</code> returns the selected report meta data.
	 * 
	 * @param reportLocation
	 *            the RPT document inputURI
	 * @return the metadata object of report document holding the selected metadata
	 * @throws ERException
	 *             the exception object
	 */
	@Override
	public ReportMetadata getSelectedMetadata(String reportLocation, String[] selectedMetadata) throws ERException, RemoteException{

		// A Reporting stub is fetched on every call and bound to the inherited token. A
		// RemoteException from the service reaches the caller unwrapped, unlike in getMetadata.
		Reporting reportingService = reportingClient.getReportingService(securityToken);
		
		ReportMetadata reportMetadata = 
					reportingService.getSelectedReportMetadata(ReportingTagUtil.getInstance().getReportLocation(reportLocation), selectedMetadata );

		return reportMetadata;
	}

	/**
	 * To get the ERTaglib equivalent Tag Helper for Reporting
	 */
	@Override
	public ServiceTagHelper getServiceTagHelper() {
		
		// A new helper is built on every call. It holds this service so its validation methods can
		// fetch metadata and datasource logins through it.
		ServiceTagHelper render = new ReportingTagHelper ( this );

		return render;		
	}

	/*
	 *  (non-Javadoc)
	 * @see com.qualara.report.taglib.service.ServiceBase#render(com.qualara.reporting.ws.schema.RenderSpecification, java.lang.String)
	 */
	@Override
    public Vector<Object[]> render(RenderSpecification renderSpecification, String outputType) throws  ERException, SOAPException, IOException 
	{
		// Each element is a two-item array {mime type, InputStream}. There is one element per
		// non-null result location, in the order the server returned them.
		Vector<Object[]>	v = new Vector<Object[]>() ;
		InputStream resultStream = null;
		Reporting reporting=reportingClient.getReportingService(securityToken);
		String tempOutputType = null;
		RenderedResult renderedResult = reporting.renderSync(renderSpecification);
		// Attachments are read from the same stub right after renderSync, because an Axis Stub
		// exposes the attachments of its last response. The cast requires the Reporting proxy to
		// be an Axis Stub.
		Object[] attachments=((Stub) reporting).getAttachments();
		LocationType[] resultLocations = renderedResult.getResultLocations();
		
		// A null location array gives an empty vector, not null.
		if (resultLocations != null){
		for (int i = 0; i < resultLocations.length; i++) {
			// Every location must be an AttachmentLocation; any other LocationType subtype throws
			// ClassCastException here.
			AttachmentLocation resultLocation = (AttachmentLocation)resultLocations[i];		
			if (resultLocation != null) { 
					resultStream = ReportingTagUtil.getInstance().getAttachment(resultLocation,attachments);
					tempOutputType = resultLocation.getMimeType();
					
					// A mime type reported by the server replaces outputType. Because the
					// parameter itself is reassigned, a later location with no mime type of its
					// own reuses the previous location's type, not the caller's. For example, with
					// types "text/html", "" and null, all three entries carry "text/html".
					if (tempOutputType != null && tempOutputType.length() > 0){
						outputType = tempOutputType;
					}
					
					v.add( new Object[] { outputType, resultStream } );
			}
		}}

		return v;
	}

	
	/** @param securityToken must be a valid login token 
	 * @param locationtype 
	 * @param cascadingGroupName the name of the cascading prompt group 
	 * @param dataSourceLogins the credentials used to access the datasources in the report
	 * @param precedingPromptValues The value selected in the previous cascading prompts of the promptGroup 
	 * @return a ValueDescription array representing all possible values for the cascading prompt 
	 *  @throws ERException
	 */
	public ValueDescription[] retrieveCascadingPromptValues(
				   SecurityToken securityToken,  
				   LocationType locationtype,
				   DataSourceLogin[] dataSourceLogins,
				   String cascadingGroupName, 
				   String[] precedingPromptValues) throws ERException {
		
		ValueDescription[] variables = null;
		Reporting reporting=reportingClient.getReportingService(securityToken);
        try
        {
			// The remote call takes the logins last, unlike this method's parameter order.
			variables = reporting.retrieveCascadingPromptValues(
							locationtype, cascadingGroupName, precedingPromptValues, dataSourceLogins);
		}
		catch (RemoteException e)
		{
			// Only RemoteException is logged and wrapped in an ERException under this message key.
			// Runtime exceptions pass through unchanged.
			c_erLogger.logError("RemoteException occurred in the method retrieveCascadingPromptValues()", e);
			throw new ERException("ERExtension.Ws.Remote.Exception.Error", e);
		}
		return variables;
	}

	
	/**
	 * <code>retrievePromptValue</code> retrieves prompt values from RPT document on the server
	 * @param securityToken must be a valid login token
     * @param reportLocation The location of the report. This must take the form of an InputURI, 
     *  as supplied by the under-pinning connection service 
	 * @param dataSourceLogins the credentials used to access the datasources in the report
	 * @return array of prompt values
	 * @throws ERException
	 */	
	public VariableValue[] retrievePromptValue (SecurityToken securityToken, String reportLocation, 
												VariableName[] variableName,
	  											DataSourceLogin[] dataSourceLogins) throws ERException	{
		// The client takes the logins before the variable names, the reverse of this method's
		// order.
		VariableValue[] variableValue = reportingClient.retrievePromptValues(securityToken, 
																			ReportingTagUtil.getInstance().getReportLocation(reportLocation), 
																			dataSourceLogins, variableName);

		return variableValue;
	}
	
	/**
	 * Validates datasources for the supplied security token and report
	 * @param securityToken the security token information.
	 * @param locationtype The location of the report. This must take the form of an InputURI, 
     *  as supplied by the under-pinning connection service 
	 * @param dataSourceLogins the credentials used to access the datasources in the report
	 * @throws ERException
	 */
	public ValidateDataSourceResult[] validateDataSource(SecurityToken securityToken, LocationType locationtype, 
																				DataSourceLogin[] dataSourceLogins) throws ERException
	{			
		// The location is passed through as given; unlike the String-based methods, it is not
		// converted here.
		return reportingClient.validateDataSource(securityToken, locationtype, dataSourceLogins);
	}

	/**
	 * For the purpose of detecting dependent (cascading) prompts,
	 * this method retrieves the Reporting Metadata XML document for the supplied security token and report
	 * location and returns a w3c XML Document object
	 * 
	 * @param securityToken must be a valid authentication token
	 * @param location the InputURI of the report
	 * @return an w3c XML Document
	 * @throws ERException
	 */
	public Document getReportingMetadata(SecurityToken securityToken,
			String location) throws ERException {
		try {
			// The lower-level WS client returns the raw Axis Message, so the whole SOAP envelope
			// can be handed back as a DOM instead of bound schema objects.
			Message message=reportingWSClient.getReportMetadata(ReportingTagUtil.getInstance().getReportLocation(location), securityToken);
			return message.getSOAPEnvelope().getAsDocument();
		}
		catch (Exception ee) {
			// Every exception, from the remote call or from the DOM conversion, ends up as one
			// ERException key. Callers cannot tell the two kinds of failure apart.
			c_erLogger.logError("Exception occurred while parsing the SOAP resposne to get the Document object.", ee);
			ERException  exception = new ERException("ERExtension.Ws.SOPA.GetAsDocument.Error",ee);
			throw exception;
		}
		
	}
	
	/** 
	 * Renders the supplied reporting formatting options
	 * @param repositoryCredential credentials to access the repository
     * @param renderSpecification The specification should always contain valid LocationID and a location type 
	 * @return w3c XML Document
	 * @throws SOAPException, IOException, ERException
	 */
	public Document renderSync(
		Credential repositoryCredential,
		RenderSpecification renderSpecification) throws SOAPException, ERException, IOException {		
		

		// The token comes from repositoryCredential, not from the inherited securityToken used by
		// getMetadata.
		InputStream resultStream = reportingClient.renderSync (repositoryCredential.getSecurityToken(), 
							renderSpecification);
		
		return ReportingTagUtil.getInstance().getDocument(resultStream);
	}
	
	
	/**	Gets the Report Document as a W3C Document object
	 * 
	 * @param reportDefinitionURI - inputURI of the report
	 * @param repositoryCredential - credentials to access the repository
	 * @param credentialMap -Datasource Credential map. This is required when the report refers one or more datasources
	 * @return w3c Document object
	 */
	public Document  getReportDocument(
			String reportDefinitionURI,
			Credential repositoryCredential,
			String dataSetName,
			Map credentialMap
			) throws Exception, SOAPException
	{
        Document document = null;  
        ReportMetadata reportMetadata = null;
        LocationType reportLocation = null;
        DataSourceLogin[] dataSourceLogins = null;
		
		try
		{						
			// Metadata is fetched first because its datasource list decides which logins are sent
			// with the render request.
			reportMetadata = getMetadata(reportDefinitionURI);
			reportLocation = ReportingTagUtil.getInstance().getReportLocation(reportDefinitionURI);
			// Only datasources named in credentialMap get a login. The result is null when the
			// report has datasources but the map matches none of them.
			dataSourceLogins = getDataSourceLoginArray(reportMetadata, credentialMap);
			AttachmentOutput outputlocation = new AttachmentOutput();
			
			OutputSpecification outputSpecification = new OutputSpecification();
			// Output is requested as UTF-8 XML, delivered as an attachment because the
			// AttachmentOutput is left empty. renderSync then parses that stream into a Document.
			outputSpecification.setMimeType("text/xml"); //$NON-NLS-1$
			outputSpecification.setEncoding("UTF-8"); //$NON-NLS-1$
			outputSpecification.setOutputLocation(outputlocation);
			
			OutputSpecification[] outputSpecifications = new OutputSpecification[1];
			outputSpecifications[0] = outputSpecification;
			// An empty properties array is sent rather than null.
			Property[] properties =  new Property[0];
			
			RenderSpecification renderSpecification = new RenderSpecification();
			renderSpecification.setReportLocation(reportLocation);
			renderSpecification.setDataSetName(dataSetName);
			renderSpecification.setDataSources(dataSourceLogins);
			renderSpecification.setOutputs(outputSpecifications);
			renderSpecification.setRenderProperties(properties);

			document = renderSync (
								repositoryCredential,
								renderSpecification);
			
			return document;
			
		}
		catch(ERException e)
		{
			// An ERException from any step is logged and passed on to the caller, as every other
			// exception is.
			c_erLogger.logError("ERException occurred.", e); //$NON-NLS-1$
			throw e;
		}
	}	// End of getReportDocument method

	
	
	/** Populates the List with the information required to render the reporting tag into a AP table 
	 * <p>
	 * COLUMN NAME, DATA TYPE and REPORT ROWS is extracted out of the Document object retrieved from 
	 * the getReportDocument method
	 * </p>
	 * 
	 * @param reportBean - reportBean object to be populated.
	 * @param columnNames - Output list for Columns Names which will be used to render the table headers in AP
	 * @param columnDataTypes - Output list for the Column Data Type  
	 * @param rows - Output list used to populate the table body cells in AP
	 * @param reportDefinitionURI - inputURI of the report
	 * @param repositoryCredential - credentials to access the repository
	 * @param credentialMap - Datasource Credential map. This is required when the report refers one or more datasources
	 */
	public void populateRowsAndColumns(
			ReportBean reportBean,
			List columnNames, 
			List columnDataTypes,
			List rows,
			String reportDefinitionURI, 
			Credential repositoryCredential,			
			String dataSetName, 
			Map credentialMap ) throws Exception
	{
		
		// Column names and types are filled before the rows are, and they are filled even when
		// rows is null.
		Document document = getReportDocument (reportDefinitionURI, repositoryCredential, dataSetName, credentialMap);
		populateColumnNamesAndDataType ( columnNames, columnDataTypes, document);
		
		if (rows != null)
		{
			// <tables>
			NodeList tablesNodeList = document.getElementsByTagName("table"); //$NON-NLS-1$
			
			// Every "table" element is scanned in document order, and data rows from all tables go
			// into the same list.
			for (int i = 0; i < tablesNodeList.getLength(); i++) 
			{
				//<table>
				Element tableElement =  (Element) tablesNodeList.item(i);

				//<rows>
				NodeList rowsNodeList = tableElement.getElementsByTagName("row");  //$NON-NLS-1$
				
				for (int j = 0; j < rowsNodeList.getLength(); j++) 
				{	    				
					//Process each row
					//<row type="...">
					Node rowNode =  rowsNodeList.item(j);
				
					Node typeAttributeNode = rowNode.getAttributes().getNamedItem("type"); //$NON-NLS-1$
				
					// Only rows whose type attribute equals "data", ignoring case, become
					// ReportRow objects. Every other row type is skipped.
					if (typeAttributeNode.getNodeValue().equalsIgnoreCase("data")) //$NON-NLS-1$
					{
						//Process cells and populate all the column details for the row
						ReportRow reportRow = new ReportRow();
						List reportRowColumns = new ArrayList();
						//<cells>
						NodeList cellsNodeList = ((Element)rowNode).getElementsByTagName("cell");  //$NON-NLS-1$
				
						for (int k = 0; k < cellsNodeList.getLength(); k++) 
						{	    				
							//Process each cell
							//<cell>
							Node cellNode =  cellsNodeList.item(k);			
							// The zero-based cell position k is the column index given to
							// ReportColumn.
							ReportColumn reportColumn = new ReportColumn(reportBean, k);							
							NodeList cellChildNodeList = cellNode.getChildNodes();
							
							// setValue is called once for each direct text child. Text inside
							// child elements is not read, and CDATA sections are skipped because
							// their node type is CDATA_SECTION_NODE. A cell with no text child
							// still adds a column.
							for (int l = 0; l < cellChildNodeList.getLength(); l++) {
				    			
								if(cellChildNodeList.item(l) != null)
								{
									int type;
									type = cellChildNodeList.item(l).getNodeType();	
					
									if (type == Node.TEXT_NODE) 
										reportColumn.setValue(cellChildNodeList.item(l).getNodeValue());
								}
							}
							reportRowColumns.add(reportColumn);		
						}
						reportRow.setColumns(reportRowColumns);
						rows.add(reportRow);
						
					} // if
				}   //Row
			}  //Table
		}
	} // End of populateRowsAndColumns method  	
	
	
	/** Populates the List with the Column Names and Data types required to render the reporting in to AP. 
	 * This method extracts information from the Document object retrieved from 
	 * the getReportDocument method
	 * 
	 * @param columnNames - Output list for Columns Names which will be used to render the table headers in AP
	 * @param columnDataTypes - Output list for the Column Data Type  
	 * @param document - the Document object from which COLUMN NAME and DATA TYPE is extracted
	 */	
	private void populateColumnNamesAndDataType ( List columnNames, List columnDataTypes, 
					Document document ) {
		
		NodeList dataSetsNodeList = document.getElementsByTagName("dataSets"); //$NON-NLS-1$
		
		// Columns are appended in document order across every dataSets and dataSet element. A name
		// and its type therefore always sit at the same index in the two lists.
		for (int i = 0; i < dataSetsNodeList.getLength(); i++) {
			// Process Data Model query - Populate column names and data types 
			
			//<dataSets>
			Element dataSetsElement =  (Element) dataSetsNodeList.item(i);
			//<dataSet>
			NodeList dataSetNodeList = dataSetsElement.getElementsByTagName("dataSet"); //$NON-NLS-1$
		
			for (int j = 0; j < dataSetNodeList.getLength(); j++) 
			{	    				
				//Process each column
				//<column>
				NodeList columnNodeList = ((Element) dataSetNodeList.item(j)).getElementsByTagName("column");  //$NON-NLS-1$
                
				for (int k = 0; k < columnNodeList.getLength(); k++) 
				{	
					Node columnNode = columnNodeList.item(k);

					Node columnNameAttributeNode = columnNode.getAttributes().getNamedItem("columnName"); //$NON-NLS-1$
					columnNames.add(columnNameAttributeNode.getNodeValue());
				
					Node columnTypeAttributeNode = columnNode.getAttributes().getNamedItem("columnType"); //$NON-NLS-1$
					columnDataTypes.add(columnTypeAttributeNode.getNodeValue());		
				}   //Columns
			}  //dataSet
		} //dataSets
	} // End of populateColumnNamesAndDataType method

	
	
	/**
	 * @param reportMetadata Report Meta data object describing the report
	 * @param credentialMap credential map representing datasource password information
	 * @return DataSourceLogin array containing the SSO user or the user name and password of each credentialed datasource
	 */
public DataSourceLogin[] getDataSourceLoginArray(ReportMetadata reportMetadata, Map credentialMap) {
			
	   	// The array is created only when the first matching credential appears, sized for every
	   	// datasource, and trimmed afterwards. For example, with 3 datasources and credentials for
	   	// 2, it is created with 3 slots, filled to a count of 2, and copied to length 2.
	   	DataSourceLogin[] dataSourceLoginArray = null;
    	int dataSourceLoginArrayElemCount = 0;
    	    	
        DataSource dataSourcesArray[] = reportMetadata.getReportDataSources();
        
        // A report with no datasources gives an empty array. One whose datasources all lack
        // credentials gives null. Otherwise the result holds the matched datasources in report
        // order.
        if (dataSourcesArray == null)
        	return new DataSourceLogin[0];
        
    	for(int i=0; i<dataSourcesArray.length ; i++) {
			com.qualara.reporting.ws.schema.Credential credential = null;
    		// The credentials are keyed by datasource name. credentialMap must be non-null
    		// whenever the report has datasources.
    		Credential datasourceCredential = (Credential)credentialMap.get(dataSourcesArray[i].getName());
    		String user=null, password=null;
    		if (datasourceCredential != null) {
				if (dataSourceLoginArray == null) {
					dataSourceLoginArray = new DataSourceLogin[dataSourcesArray.length];
				}
	    		//Use the SSO token user if the credential holds an SSO security token
	    		SecurityToken securityToken = datasourceCredential.getSecurityToken();    
	    		// For an SSO token, the token's user name is sent with a fixed marker string in
	    		// place of a password. Any other credential sends its stored user name and
	    		// password.
	    		if (securityToken instanceof SSOSecurityToken) {
	    			user = securityToken.getUsername();
	    			password = "PASW_SSO_SPSS";
	    		}
	    		else { 
			    	user = datasourceCredential.getUsername();
			    	password = datasourceCredential.getPassword();
	   	        }
	    		credential = new com.qualara.reporting.ws.schema.Credential(user, password);
	    		
	    		// pass the properties map stored in ERT credential object
	    		// along with credentials that are already set into datasource object
	    		mergeProperties(dataSourcesArray[i], datasourceCredential.getPropertiesMap());
		    	dataSourceLoginArray[dataSourceLoginArrayElemCount++] = new DataSourceLogin(dataSourcesArray[i],credential);
	    	}
    	}
    	// drop the unused slots of datasources without credentials
    	if (dataSourceLoginArray != null && dataSourceLoginArrayElemCount < dataSourceLoginArray.length) {
    		dataSourceLoginArray = Arrays.copyOf(dataSourceLoginArray, dataSourceLoginArrayElemCount);
    	}
		return dataSourceLoginArray;
	}
    
	//Merge the datasource properties stored in ERT into the datasource object
	private void mergeProperties(DataSource source, Map userProps) {
		// A null or empty map leaves the datasource's properties untouched.
		if (userProps == null || userProps.size() == 0) return;
		
		// create a property object using properties stored in the datasource
		Property[] predefined = source.getProperties();
		// Predefined values are added only for names the user map lacks, so user-supplied values
		// win. The additions are written into the caller's map and stay there afterwards.
		for (int i=0; predefined!=null && i<predefined.length;i++) {
			if (!userProps.containsKey(predefined[i].getName())) {
				userProps.put(predefined[i].getName(), predefined[i].getValue());
			}
		}
		
		// The merged array replaces the datasource's properties in map iteration order. Its size
		// equals the map size once the predefined names have been added.
		Property[] merged = new Property[userProps.size()];
		Iterator<Map.Entry<String, String>> itr = userProps.entrySet().iterator();
		int i = 0;
		while (itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			Property prop = new Property(entry.getKey(),entry.getValue()); 
			merged[i] = prop;
			i++;
		}
		source.setProperties(merged);
	}
	/**
	 * To get the ERTaglib equivalent Action Helper for Reporting, based on mime type derived from the input URI.
	 */
	@Override
	public ServiceActionHelper getServiceActionHelper(String mime) {
		
		// A new helper is built on every call and holds the mime type given by the caller.
		ServiceActionHelper render = new ReportingActionHelper ( mime, this );

		return render;		
	}	
}
