/*
 * Adapts report rendering to the report MIME type held in i_mime. It fills a RenderSpecification
 * from request parameters and session credentials: data source logins, outputs, render properties
 * and link event handlers. After rendering, it splits visualization results into the main output
 * and an image map, and redirects BIRT rptdocument output to a viewer instead of displaying it. It
 * also writes prompt markup, either as an XML list of values for cascading prompts or as an XSL
 * transform of the report's prompt metadata. The imageMapStream field is shared state:
 * getResultStream sets it and getStreamToInclude reads it, so the former must run first for each
 * render.
 */
package com.qualara.report.taglib.service.reporting;

import com.qualara.er.exception.ERException;
import com.qualara.er.extension.actions.helper.ActionHelper;
import com.qualara.er.extension.util.XSLUtil;
import com.qualara.report.taglib.actions.RenderReportAction;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.reporting.ws.schema.DataSource;
import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.LinkProperties;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.OutputSpecification;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ReportVariable;
import com.qualara.reporting.ws.schema.VariableGroupType;
import com.qualara.reporting.ws.schema.VariableName;
import com.qualara.reporting.ws.schema.VariableValue;
import com.qualara.security.token.SecurityToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  class ReportingActionHelper extends ServiceActionHelper {
	
	/**
	 * Image map stream taken from a two-part visualization result. It is reset to null at the
	 * start of every getResultStream call and stays null when neither part is an image map.
	 */
	private InputStream imageMapStream; 
	
	public ReportingActionHelper() {
		super();
	}

	public ReportingActionHelper(String mime, ServiceBase service) {
		super(mime, service);
	}		
	
	/**
	 * Builds the render request in a fixed order. It resolves metadata for reportDefinitionUri,
	 * turns the session CREDENTIALS_MAP into data source logins, and chooses the output type. It
	 * then collects render properties and, when linking is requested, builds link sources. Outputs
	 * are always set, but link sources only when a linking branch ran.
	 */
	@Override
	public void updateRenderSpecification(RenderSpecification renderSpecification, HttpServletRequest request) throws Exception {
		
		String reportDefinitionURI = request.getParameter("reportDefinitionUri");
        ReportMetadata reportMetadata = i_service.getSelectedMetadata(reportDefinitionURI, null);
		
        HttpSession httpSession = request.getSession(false);
		Map credentialMap = (Map) httpSession.getAttribute(CREDENTIALS_MAP);
        DataSourceLogin[] dataSourceLogins = ((ReportingService)i_service).getDataSourceLoginArray(reportMetadata,credentialMap);
				
        renderSpecification.setDataSources(dataSourceLogins);
        // Runs after setDataSources so the JDE library list is applied to the same login array the
        // specification will send.
        setJDELibraryList(renderSpecification.getDataSources(),credentialMap);

        String outputMimeType = null;
        String[] actionHandlers = request.getParameterValues("actionhandler");
        String[] linkedColumns = request.getParameterValues("linkedColumns");
        String targetLocation = request.getParameter("targetLocation");
        boolean isDiv = isDiv(request);
        
        String outputTypeText = request.getParameter(OUTPUT_TYPE);
        // Linking needs HTML output, so any action handler or non-empty linkedColumns overrides
        // OUTPUT_TYPE for every MIME type except visualization. Example: a BIRT design with
        // linkedColumns=["Region"] and OUTPUT_TYPE="PDF" still renders as "HTML".
        if (!"application/x-vnd.spss-visualization".equals(i_mime) && 
        		( (linkedColumns!=null && linkedColumns.length>0) ||
        		  (actionHandlers!=null)	)) {
        	outputTypeText = "HTML";
        }
        outputMimeType = ActionHelper.getInstance().getOutputType(outputTypeText);

        LinkProperties[] linkProperties = null; 
        OutputSpecification[] outputSpecifications = null;
        Property property;
        ArrayList<Property> properties = new ArrayList<Property>(5);  
           
        // WIDTH and HEIGHT are added as a pair only when WIDTH is present. If HEIGHT is absent,
        // its property carries a null value.
        if (request.getParameter(WIDTH)!=null) {
        	property = new Property();
        	property.setName(WIDTH);
        	property.setValue( request.getParameter(WIDTH) );
        	properties.add(property);
        	property = new Property();
        	property.setName(HEIGHT);
        	property.setValue( request.getParameter(HEIGHT) );
        	properties.add(property);
        }
        
        // Visualization asks for two outputs, the chosen type plus "text/x-imagemap".
        // getResultStream later separates them by MIME type.
        if ("application/x-vnd.spss-visualization".equals(i_mime)) {
        	outputSpecifications = new OutputSpecification[]{ getOutputLocation(outputMimeType), getOutputLocation("text/x-imagemap") };
        } else {
        	outputSpecifications = new OutputSpecification[]{getOutputLocation(outputMimeType)};
        }
        
        // The three branches are exclusive: action handlers win over linkedColumns, which win over
        // ScenarioFileId. Both linking branches add the linking properties for targetLocation.
        if (actionHandlers != null) {
        	addPropertiesForLinking( properties, targetLocation );
        	linkProperties = new LinkProperties[actionHandlers.length];
        	for (int i = 0; i < actionHandlers.length; i++) {
    	    	// Each handler is a CSV string read as: field 0 the event, field 2 the part ID,
    	    	// fields 3 onward the linked columns; field 1 is not read here. Example:
    	    	// "onclick,x,part1,colA,colB" gives event onclick, scope part1 and columns [colA,
    	    	// colB]. Fewer than three fields makes get(2) throw IndexOutOfBoundsException.
    	    	ArrayList<String> actionData = splitCSV(actionHandlers[i]);
    	    	String event = actionData.get(0);
    	    	String partID = actionData.get(2);
    	    	LinkProperties linkInfo = new LinkProperties();
    	    	linkProperties[i] = linkInfo;
    			
    	    	// An empty part ID leaves the scope unset rather than setting it to an empty
    	    	// string.
    	    	if (partID.length()>0) {
    	    		linkInfo.setScope(partID);
    	    	}
    	    	String[] linkedCols = toStringArray(actionData,3);
    	    	linkInfo.setLinkedColumnNames( linkedCols );
    	    	linkInfo.setEvent(event);
    	    	linkInfo.setFunction("SPSSActHdlr");
    	    	// The "i_" prefix keeps handlers apart. getDivTag passes the same prefix to
    	    	// SPSSTableActHdlr, so the order of actionHandlers must match the order of
    	    	// linkProperties there.
    	    	linkInfo.setPrefix(i+"_");
        	}
        }
        else if (linkedColumns!=null && linkedColumns.length>0) {
        	addPropertiesForLinking( properties, targetLocation );
        	// For visualization, only the click handler carries the linked columns. The mouse-over
        	// and mouse-out handlers carry targetLocation as their single column name.
        	if ("application/x-vnd.spss-visualization".equals(i_mime)) {	
                LinkProperties linkInfo = new LinkProperties();
            	linkInfo.setLinkedColumnNames( linkedColumns );
            	linkInfo.setEvent( "onclick" );
            	linkInfo.setFunction("onVISReportChartMouseClick");
            
            	linkProperties = new LinkProperties[] { linkInfo, 
            						getVisMouseOverParameter(targetLocation),
            						getVisMouseOutParameter(targetLocation) };
        	}
        	else {
                // For other MIME types, only the click link names columns. The over and out links
                // name only the event and the script function.
                LinkProperties linkClick = new LinkProperties();
            	linkClick.setLinkedColumnNames( linkedColumns );
            	linkClick.setEvent( "onclick" );
            	linkClick.setFunction("onReportChartMouseClick");
            
            	LinkProperties linkOver = new LinkProperties();
            	linkOver.setEvent( "onmouseover" );
            	linkOver.setFunction("onReportChartMouseOver");

            	LinkProperties linkOut = new LinkProperties();
            	linkOut.setEvent( "onmouseout" );
            	linkOut.setFunction("onReportChartMouseOut");
            
            	linkProperties = new LinkProperties[] { linkClick, linkOver, linkOut };
        	}
        }        
        else if (request.getParameter("ScenarioFileId")!=null) {
        	Property o = new Property();
        	o.setName("target_location");
        	o.setValue( targetLocation+"_"+request.getParameter("ScenarioFileId") );
        	properties.add(o);
        }
        renderSpecification.setOutputs(outputSpecifications);
        
        // The embeddable HTML flag is set only for a BIRT design rendered into a div with an HTML
        // output type.
        if ( "application/vnd.birt-rptdesign".equals(i_mime) && isDiv && outputMimeType.contains("text/html") ){
            Property propertyEmbeddableHTML = new Property();
            propertyEmbeddableHTML.setName("embeddableHTMLFlag");
            propertyEmbeddableHTML.setValue("true");
            properties.add(propertyEmbeddableHTML);               
        }
        
        //Ask for HTML content with images
        Property mimeHtmlWithImages = new Property();
        mimeHtmlWithImages.setName("MIME_HTML_WITH_IMAGES");
        mimeHtmlWithImages.setValue("application/x-vnd.spss-htmlc");
        properties.add(mimeHtmlWithImages);
        
        if (properties.size()>0) {
        	Property[] propertyArray = new Property[properties.size()];
        	properties.toArray(propertyArray);
        	renderSpecification.setRenderProperties(propertyArray);
        }

        // linkProperties stays null unless the action-handler branch or the linkedColumns branch
        // ran.
        if (linkProperties!=null) {
        	renderSpecification.setLinkSources(linkProperties);
        }
	}
	
	/**
	 * Each result is an Object[] with the MIME type at index 0 and an InputStream at index 1. For
	 * visualization with exactly two results, the image map result is stored in imageMapStream and
	 * only the other result is returned. If neither is "text/x-imagemap", an empty vector is
	 * returned. Any other count, or any other MIME type, returns the input vector unchanged.
	 */
	@Override
	public Vector<Object[]> getResultStream(Vector<Object[]> results) {
		imageMapStream = null;
		Vector<Object[]> resultData = new Vector<Object[]>();
		if ("application/x-vnd.spss-visualization".equals(i_mime)) {
			if (results.size()==2) {
				Object[] result1  = results.get(0);
				Object[] result2  = results.get(1);
				
				if ("text/x-imagemap".equals(result1[0])) {
					imageMapStream = (InputStream)result1[1];
					resultData.add(result2);
				}
				else {
					if ("text/x-imagemap".equals(result2[0])) {
						imageMapStream = (InputStream)result2[1];
						resultData.add(result1);
					}
				}
				
				return resultData;
			}
			else {
				return results;
			}
		}
		else {
			return results;
		}
	}
	
	/**
	 * Rejects an rptdocument output targeted at a div by storing
	 * REPORT_LOCATION_DIV_NOT_VALID_FOR_RPTDOCUMENT as the request attribute targetLocationError
	 * and returning false. Only the exact divContainer value "true" counts as a div.
	 */
	@Override
	public boolean validateTargetLocationType(String outputMimeType, HttpServletRequest request, String error){
		String divContainer = request.getParameter("divContainer");
		boolean isDiv = false;
		
		if (divContainer != null && divContainer.equals("true")){
			isDiv = true;
		}
		if ( outputMimeType.contains("application/vnd.birt-rptdocument") && isDiv ) {
			request.setAttribute("targetLocationError", REPORT_LOCATION_DIV_NOT_VALID_FOR_RPTDOCUMENT);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Complements validateTargetLocationType. An rptdocument output outside a div is stored and
	 * the browser is redirected to the BIRT viewer. It returns false so the caller does not also
	 * display the stream; all other outputs return true.
	 */
	@Override
	public boolean needToDisplay(String outputMimeType, HttpServletRequest request, HttpServletResponse response, HttpSession httpSession, InputStream resultStream) 
	throws FileNotFoundException, IOException {
		String divContainer = request.getParameter("divContainer");
		boolean isDiv = false; 
		
		if (divContainer!=null && divContainer.equals("true")){
			isDiv = true;
		}
		if ( outputMimeType.contains("application/vnd.birt-rptdocument") && !isDiv ) {
    		sendToBIRTViewer(request, response, httpSession, resultStream);
    		return false;
		}
		
		return true;
	}
	
	/**
	 * Has two modes. When REPOSITORY_CREDENTIAL_NAME is a request parameter, it answers a
	 * cascading prompt with an XML list of values. Otherwise it builds the prompt metadata
	 * document, updates it variable by variable and transforms it with ReportingPrompts.xsl. Any
	 * exception writes an HTML validation error to the response and is rethrown wrapped in an
	 * ERException.
	 */
	@Override
	public void writePromptHTML(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try{
			//call ActionHelper method to build the xml for the ReportingPrompt.xsl
			
			ActionHelper actionHelper = ActionHelper.getInstance();
			String reportLocationStr = (String)request.getAttribute(REPORT_LOCATION);
			
			SecurityToken securityToken = i_service.getSecurityToken();
			 
			String reportParameterName = (String)request.getAttribute(REPORT_PARAMETER_NAME);
			String repositoryCredentialName = request.getParameter(REPOSITORY_CREDENTIAL_NAME);
            // In the cascading mode, the report location and parameter name come from request
            // parameters and replace the request attributes read above.
            if (repositoryCredentialName != null) {
				//Handle output for the cascading prompt scenario
				HttpSession httpSession = request.getSession(false);
				// Without an existing session there are no credentials, so the method returns
				// without writing anything.
				if ( httpSession == null ){
					return;
				}
				Map credentialMap = (Map) httpSession.getAttribute(CREDENTIALS_MAP);
				
				reportLocationStr = request.getParameter("reportDefinitionUri");
				reportParameterName = request.getParameter(REPORT_PARAMETER_NAME);
				VariableName[] variableName = new VariableName[1];
				VariableName varName = new VariableName();
				varName.setName(reportParameterName);
				variableName[0] = varName;
				ReportMetadata reportMetadata = i_service.getMetadata(reportLocationStr);
				DataSourceLogin[] dataSourceLogins = ((ReportingService)i_service).getDataSourceLoginArray(reportMetadata,credentialMap);
				
				// Asks the service for the values of the single named prompt, using logins built
				// from the session credentials.
				VariableValue[] values = ((ReportingService)i_service).retrievePromptValue(securityToken, reportLocationStr, variableName, dataSourceLogins);

				String varDataType = getVariableDataType(reportMetadata, reportParameterName);
				Locale locale = request.getLocale();
 				
				// The XML is concatenated as "<lists>", one fragment per returned VariableValue,
				// then "</lists>". Null or empty values give "<lists></lists>".
				String xmlOutput = "<lists>";
				if (values!=null && values.length>0) {
					for (int i=0;i<values.length;i++) {
						xmlOutput = xmlOutput + ReportingTagUtil.getInstance().getXmlOutput(values[i].getValues(), null, varDataType, locale);
					}
				}
 				xmlOutput = xmlOutput + "</lists>";
				
				response.setContentType( "text/xml" );
		        response.setHeader("Cache-Control","no-cache");
		        response.setCharacterEncoding("UTF-8");
		        PrintWriter out = response.getWriter();
		        out.println( xmlOutput );
		        out.close();
				return;
            } else {
	            //create document
	            request.setAttribute("fileMimeType", i_mime);
	            
	            // The document mode reads the location from the REPORT_LOCATION attribute and the
	            // logins from the DATA_SOURCE_LOGINS attribute, both set by earlier request
	            // handling.
	            Document document = ((ReportingService)i_service).getReportingMetadata(securityToken,reportLocationStr);
	            
	            
	            DataSourceLogin[] dataSourceLogins = (DataSourceLogin[])request.getAttribute(DATA_SOURCE_LOGINS);
	            
	            LocationType reportLocation = ReportingTagUtil.getInstance().getReportLocation(reportLocationStr);
	            NodeList variableGroups = document.getElementsByTagName("variableGroups");
	            
	        	
	            //Need to handle the cascading prompts.
	            for (int l = 0; l<variableGroups.getLength(); l++){
	            	// groupName stays empty unless the group's first child element is "name". In
	            	// that case it takes that element's text.
	            	String groupName = "";
	            	NodeList reportVariables = ((Element)variableGroups.item(l)).getElementsByTagName("reportVariables");  	
	            	
	            	if (variableGroups.item(l).getFirstChild().getNodeName().equals("name")){
	            		groupName = variableGroups.item(l).getFirstChild().getFirstChild().getNodeValue();
	            	}
	            		
	            	// These arrays are indexed by variable position. Entries for a variable that
	            	// lacks the matching element stay null and are passed on as null.
	            	VariableName[] variableNamesArray = new VariableName[reportVariables.getLength()];
		            String[] variableArray = new String[reportVariables.getLength()];
		            String[] variableDataTypesArray = new String[reportVariables.getLength()];
		            String[] defaultValueArray = new String[reportVariables.getLength()];
		            String[] valueTypeArray = new String[reportVariables.getLength()];
		            boolean defaultValuesPresent = false;
		            if (reportVariables != null){
			            //Need to do all the ones that require changing first
		            	for (int i = 0; i<reportVariables.getLength(); i++){
		            		if (reportVariables.item(i) != null){
		            			// Reset for each variable so the flag reflects only that
		            			// variable's promptProperties.
		            			defaultValuesPresent = false;
		            			String variableName = "";
		            			String valueType = "";
		            			String skipIfHasValue = "";
		            			Node reportVariable = reportVariables.item(i);
		            			NodeList childNodes = reportVariable.getChildNodes();
		            			if(childNodes != null){
			            			for(int j = 0; j < childNodes.getLength(); j++) {
		            					Node childNode = childNodes.item(j);
		            					if("promptProperties".equals(childNode.getNodeName())){
		            						NodeList nodes = childNode.getChildNodes();
		            						if (nodes != null){
				            					for(int k = 0; k < nodes.getLength(); k++) {
													Node node = nodes.item(k);
					            					if("valueType".equals(node.getNodeName())) {					            						
					            						valueType = node.getFirstChild().getNodeValue();
					            						valueTypeArray[i] = valueType;
					            					}
					            					if("skipIfHasValue".equals(node.getNodeName())){
					            						skipIfHasValue = node.getFirstChild().getNodeValue();	
				            						}
					            					if("defaultValues".equals(node.getNodeName())){
					            						defaultValuesPresent = true;
				            						}
						        				}
				            				}
		            					}
		            					if("variableName".equals(childNode.getNodeName())) {
		            						if (childNode.getFirstChild()!= null){
			            						// The variableName element holds the name in its
			            						// first child's text. extractVarName also picks up
			            						// an optional scope from the next sibling.
			            						variableName = childNode.getFirstChild().getFirstChild().getNodeValue();
			            						variableArray[i] = variableName;
			            						variableNamesArray[i] = extractVarName(childNode);
		            						}
			            				}
		            					if("variableDataType".equals(childNode.getNodeName())) {
		            						if (childNode.getFirstChild()!= null){
			            						variableDataTypesArray[i] = childNode.getFirstChild().getNodeValue();  
		            						}
			            				}
			            			}
		            			}
			            		// Runs once per variable, after all its children are scanned, so
			            		// skipIfHasValue and the default-values flag are complete for that
			            		// variable.
			            		actionHelper.updateDocumentForSkipIfHasValue(childNodes, actionHelper.checkForSkipIfHasValue(skipIfHasValue, defaultValuesPresent, null,null, null));
				            }
		            	}
		            }
		            	// Uses the data types gathered in the first pass, so it must follow that
		            	// pass.
		            	actionHelper.internationalizeUserDefinedValues(reportVariables, variableDataTypesArray, request.getLocale() );
		            	XSLUtil xslUtil = new XSLUtil();
	            		// Non-cascading groups load prompt values here, before the second pass.
	            		// Cascading groups load theirs afterwards because that call needs
	            		// defaultValueArray, which only the second pass fills.
	            		if (!xslUtil.isCascadingVariableGroup(variableGroups.item(l).getAttributes().getNamedItem("xsi:type").getNodeValue())){
		            		actionHelper.updateDocumentForPromptValues(securityToken, reportLocation, reportVariables, dataSourceLogins, variableArray, valueTypeArray, reportParameterName, variableDataTypesArray, request.getLocale());
	            		}
		            	
	            		//Now do the rest of the calls
			            if (reportVariables != null){
			            	// The second pass re-reads each variable's fields, then updates its
			            	// default values with its value and description pairs, then records
			            	// its default value text.
			            	for (int i = 0; i<reportVariables.getLength(); i++){
			            		if (reportVariables.item(i) != null){
			            			defaultValuesPresent = false;
			            			int selectionValuesCount = 0;
			            			String variableName = "";
			            			String valueType = "";
			            			Node reportVariable = reportVariables.item(i);
			            			NodeList childNodes = reportVariable.getChildNodes();
			            			if(childNodes != null){
				            			for(int j = 0; j < childNodes.getLength(); j++) {
			            					Node childNode = childNodes.item(j);
			            					if("promptProperties".equals(childNode.getNodeName())){
			            						NodeList nodes = childNode.getChildNodes();
			            						if (nodes != null){
					            					for(int k = 0; k < nodes.getLength(); k++) {
														Node node = nodes.item(k);
						            					if("promptType".equals(node.getNodeName())){
						            						
						            					}
						            					if("valueType".equals(node.getNodeName())) {					            						
						            						valueType = node.getFirstChild().getNodeValue();
						            						valueTypeArray[i] = valueType;
						            					}
						            					if("skipIfHasValue".equals(node.getNodeName())){
						            						
					            						}
						            					if("defaultValues".equals(node.getNodeName())){
						            						defaultValuesPresent = true;
					            						}
							        				}
					            				}
			            					}
			            					if("variableName".equals(childNode.getNodeName())) {
			            						if (childNode.getFirstChild()!= null){
				            						variableName = childNode.getFirstChild().getFirstChild().getNodeValue();
				            						variableArray[i] = variableName;
				            						variableNamesArray[i] = extractVarName(childNode);
			            						}
				            				}
			            					if("variableDataType".equals(childNode.getNodeName())) {
			            						if (childNode.getFirstChild()!= null){
				            						variableDataTypesArray[i] = childNode.getFirstChild().getNodeValue();  
			            						}
				            				}
			            					if("selectionValues".equals(childNode.getNodeName())) {
			            						if (childNode.getFirstChild()!= null){
				            						selectionValuesCount++;  
			            						}
				            				}
				            			}
			            			}

			            			
				                	//Update selection values to internationalize them
				                	Hashtable<String,String> valueDescriptionPairs = actionHelper.buildValueDescriptionHashtable(reportVariable);
			            			// Uses this variable's own data type from
			            			// variableDataTypesArray, which may be null if the variable
			            			// had no variableDataType element.
			            			actionHelper.updateDocumentForDefaultValues(childNodes, null, valueDescriptionPairs, variableDataTypesArray[i], request.getLocale());
				            		
			            			// Runs after the default values update, so the text recorded
			            			// is the updated one. If several defaultValues elements exist,
			            			// the last one scanned wins.
			            			if(childNodes != null){
						            	
				            			for(int j = 0; j < childNodes.getLength(); j++) {
			            					Node childNode = childNodes.item(j);
			            					if("promptProperties".equals(childNode.getNodeName())){
			            						NodeList nodes = childNode.getChildNodes();
			            						if (nodes != null){
					            					for(int k = 0; k < nodes.getLength(); k++) {
														Node node = nodes.item(k);
						            					if("defaultValues".equals(node.getNodeName())){
						            						defaultValuesPresent = true;
						            						defaultValueArray[i] = node.getFirstChild().getFirstChild().getNodeValue();
						            						
					            						}
							        				}
					            				}
			            					}
				            			}
			            			}
			            		}
			            	}
			            }
		            	// Cascading groups get their values last, with names, value types, default
		            	// values and group name gathered above.
		            	if (xslUtil.isCascadingVariableGroup(variableGroups.item(l).getAttributes().getNamedItem("xsi:type").getNodeValue())){
		            		actionHelper.updateCascadingPromptValues(securityToken, reportLocation, reportVariables, dataSourceLogins, variableNamesArray, valueTypeArray, defaultValueArray, groupName, variableDataTypesArray, request.getLocale());
	            		}
		        }
	            
	            	// The stylesheet path is resolved under the component directory from
	            	// ReportingTagUtil.
	            	String XSLPATH = "/styles/ReportingPrompts.xsl";
					
					DOMSource source = new DOMSource(document);
			        
			        File xslFile = new File(ReportingTagUtil.getInstance().getComponentDirectory(), XSLPATH);
			        InputStream xslStream = new FileInputStream(xslFile);
			        // The finally block closes the stylesheet stream whether or not the transform
			        // succeeds.
			        try {
				        StreamSource xsl = new StreamSource(xslStream);
			        
				        // Create the new transformer by passing that stylesheet to the factory.
				        response.setContentType( "text/xml" );
				        StreamResult result = new StreamResult( response.getWriter() );
						Transformer transformer = ReportingTagUtil.getTransformerFactory().newTransformer(xsl);
					
				        // The parameters must be set before transform so the stylesheet sees
				        // locale, prompt ids, bundle name, context path and fileMimeType.
				        setParameters(transformer, request, response);
				        transformer.setOutputProperty("method", "html");
				        transformer.transform(source, result);
			        } finally {
				        xslStream.close();
			        }
					
			}
		}catch (Exception e) {
    		// The error HTML is written to the same response writer that prompt output would use,
    		// before the ERException is thrown to the caller.
    		ArrayList<String> messagesList = new ArrayList<String>();
    		messagesList.add( e.toString() );
    		PrintWriter out =  response.getWriter();
    		out.println( ReportingTagUtil.getInstance().generateHtmlForValidationErrors(messagesList, "RepositoryItemPromptTag") );
    		ERException exception = new ERException("ERExtension.Transformer.Exception.Error", e);
    		throw exception;
		} 	
	}	

	/**
	 * Builds the visualization mouse-over link. Its only linked column name is the target
	 * location, so the script function receives where to act.
	 */
	private LinkProperties getVisMouseOverParameter(String targetLocation) {
    	String[] targetLocationArray = new String[]{targetLocation}; 
        LinkProperties linkOver = new LinkProperties();
        linkOver.setLinkedColumnNames( targetLocationArray );
        linkOver.setEvent( "onmouseover" );
        linkOver.setFunction("onVISReportChartMouseOver");
		return linkOver;
	}
	
	/**
	 * Same as getVisMouseOverParameter, but for the mouse-out event and its own script function.
	 */
	private LinkProperties getVisMouseOutParameter(String targetLocation) {
    	String[] targetLocationArray = new String[]{targetLocation}; 
        LinkProperties linkOut = new LinkProperties();
        linkOut.setLinkedColumnNames( targetLocationArray );
        linkOut.setEvent( "onmouseout" );
        linkOut.setFunction("onVISReportChartMouseOut");
		return linkOut;
	}

	/**
	 * Adds viewer flags only for an explicit "false" (any case) and adds the title only when
	 * non-empty, URL-encoded as UTF-8. The file name joins the session id and the current time in
	 * milliseconds. Example: session "ABC" at 12345 ms gives "jsp_ABC12345.rptdocument". The
	 * stored path and the flags, each starting with "&", form the redirect query.
	 */
	private void sendToBIRTViewer(HttpServletRequest request, HttpServletResponse response, HttpSession httpSession, InputStream resultStream) 
	throws FileNotFoundException, IOException {
		String uniqueFileName;
		StringBuffer params = new StringBuffer();
		String showTitle = request.getParameter(SHOW_TITLE);
		String title = request.getParameter(TITLE);
		String showToolBar = request.getParameter(SHOW_TOOL_BAR);
		String showNavigationBar = request.getParameter(SHOW_NAVIGATION_BAR);
		
		if (showTitle!=null && showTitle.equalsIgnoreCase("false")) {
			params = params.append("&__showtitle=false");
		}
		
		if (title!=null && title.length()>0) {
			params = params.append("&__title="+URLEncoder.encode(title, "UTF-8"));
		}
		
		if (showToolBar!=null && showToolBar.equalsIgnoreCase("false")) {
			params = params.append("&__toolbar=false");
		}
		
		if (showNavigationBar!=null && showNavigationBar.equalsIgnoreCase("false")) {			
			params = params.append("&__navigationbar=false");
		}			
		
		String uniqueId = httpSession.getId()+new Date().getTime();
		uniqueFileName="jsp_"+uniqueId+".rptdocument";
		
		String documentPath = RenderReportAction.storeFile(resultStream,uniqueFileName, "rptcache", httpSession);
		response.sendRedirect("/birt-viewer/frameset?__document="+documentPath+params);
	}
	
	/**
	 * For each login, it looks up the Credential by data source name, so each name must have an
	 * entry in the map. The library list is applied only when that credential has a non-empty
	 * properties map and JDE enabled. The DataSource object is updated in place and set back on
	 * its login.
	 */
	private void setJDELibraryList(DataSourceLogin[] dataSourceLogins, Map credentialsMap) {
		Map propertiesMap;
		DataSource dataSource;
		Credential credential;
		
		if ( dataSourceLogins != null ) {			
			for (int i=0; i < dataSourceLogins.length; i++) {
				dataSource = dataSourceLogins[i].getDataSource();
				credential = (Credential)credentialsMap.get(dataSource.getName());
				propertiesMap = credential.getPropertiesMap();
				
				if (propertiesMap != null && !propertiesMap.isEmpty() && credential.isJdeDatasourceEnabled()) {
					String jdeLibValue = (String)propertiesMap.get("JDE_LIBRARYLIST_SELECTED");
					ActionHelper.getInstance().setJDELibraryList(jdeLibValue, dataSource);
					
					dataSourceLogins[i].setDataSource(dataSource);
				}
			}		
		}
	}

	/**
	 * Builds the opening div with event attributes that call the page scripts. In action-handler
	 * mode, each link property adds its event as an attribute calling SPSSTableActHdlr with its
	 * prefix, so linkProperties must not be null. Otherwise three fixed table handlers are added.
	 * For visualization, the result is just "<div >". Example: reportName "Q's" appears in scripts
	 * as "Q\&#39;s", which the browser reads back as Q\'s.
	 */
	@Override
	public String getDivTag(String reportName, HttpServletResponse response, String reportMimeType, LinkProperties[] linkProperties, boolean actionHandler) 
	throws IOException {
        
        String divTag = "<div ";
        String reportNameArg = escapeScriptString(reportName);
        String reportNameAttr = escapeHtmlAttribute(reportName);
        
        if (actionHandler) {
        	if (!"application/x-vnd.spss-visualization".equals(reportMimeType)) {
        		for (int i = 0; i < linkProperties.length; i++) {
        			divTag = divTag + linkProperties[i].getEvent()+"=\"SPSSTableActHdlr(event,'"+ linkProperties[i].getPrefix() +"','"+reportNameArg+"','"+reportMimeType+"')\" ";
        		}
				divTag = divTag + "reportName = \""+reportNameAttr+"\"";
        	}
        }
        else if (!"application/x-vnd.spss-visualization".equals(reportMimeType)) {
			divTag = divTag + "onclick=\"onClickReportTableHandler(event,'"+reportNameArg+"','"+reportMimeType+"')\" ";
			divTag = divTag + "onmouseover=\"onMouseOverReportTableHandler(event,'"+reportNameArg+"','"+reportMimeType+"')\" ";
			divTag = divTag + "onmouseout=\"onMouseOutReportTableHandler(event,'"+reportNameArg+"','"+reportMimeType+"')\" ";
			divTag = divTag + "reportName = \""+reportNameAttr+"\"";
        }
	    divTag = divTag + ">";
	    return divTag;
	}
	
	/**
	 * The ampersand is replaced first so the entities added by later replacements are not escaped
	 * again. A null text becomes "null" through String.valueOf.
	 */
	private String escapeHtmlAttribute(String text) {
		String value = String.valueOf(text);
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled. The result is then HTML-escaped because it sits inside a double-quoted
	 * attribute.
	 */
	private String escapeScriptString(String text) {
		String value = String.valueOf(text);
		return escapeHtmlAttribute(value.replace("\\", "\\\\").replace("'", "\\'"));
	}
	
	/**
	 * Returns the image map found by the last getResultStream call. Other MIME types always get
	 * null.
	 */
	@Override
	public InputStream getStreamToInclude() {
		if ("application/x-vnd.spss-visualization".equals(i_mime)){
			return imageMapStream;
		}
		else {
			return null;
		}
	}
	
	
	/**
	 * Each match is either a single-quoted field, where '' stands for one quote, or an unquoted
	 * field that starts with neither a quote, whitespace nor a comma and runs up to the next
	 * comma. Empty fields produce no entry, which shifts later positions: "a,,b" gives [a, b].
	 * Trailing spaces of unquoted fields are kept. Example: "'it''s', x" gives [it's, x].
	 */
	protected ArrayList<String> splitCSV(String text) {
		String regex = "'(''|[^'])*'|[^'\\s,][^,]*";
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(text);
		ArrayList<String> list = new ArrayList<String>();
		while (m.find()) {
	   		String splitP = m.group();
	   		splitP = stripExtraQuotes(splitP);
	   		list.add(splitP);
		}
		
		return list;
	}

	/**
	 * Only text that starts with a quote and has at least two characters is changed. The pattern
	 * guarantees that such a match also ends with a quote, so both ends are dropped and doubled
	 * quotes are collapsed.
	 */
	private String stripExtraQuotes(String text) {
		if(text.length() >= 2 && text.charAt(0) == '\'') {
			text = text.substring(1, (text.length()-1));
			text = text.replaceAll("''","'");
		}
		return text;
	}
	
	/**
	 * Copies the entries from startIndex to the end. Example: five entries from index 3 give a
	 * two-element array, and exactly three entries give an empty one. Fewer entries than
	 * startIndex make the array size negative and throw NegativeArraySizeException.
	 */
	protected String[] toStringArray(ArrayList<String> actionData, int startIndex) {
		String [] array = new String[actionData.size()-startIndex];
		
		for (int i=startIndex; i<actionData.size(); i++) {
			array[i-startIndex] = actionData.get(i);
		}
		
		return array;
	}
	
	/**
	 * Falls back to the JVM default locale when the request has none. The prompt name and id are
	 * passed only when their request attributes are set. fileMimeType comes from the attribute
	 * writePromptHTML sets before transforming.
	 */
	protected void setParameters(Transformer transformer, HttpServletRequest request, HttpServletResponse response) {
		Locale locale = request.getLocale();
		
		if (locale==null) {
			locale = Locale.getDefault();
		}
		
	    transformer.setParameter("locale", locale.toString() );
	    
		String reportParameterName = (String)request.getAttribute(REPORT_PARAMETER_NAME);
		String reportPromptId = (String)request.getAttribute(REPORT_PROMPT_ID);
		if (reportParameterName != null)
			transformer.setParameter(REPORT_PARAMETER_NAME, reportParameterName );
		if (reportPromptId != null)
			transformer.setParameter(REPORT_PROMPT_ID, reportPromptId );
		transformer.setParameter("localizedMessagesBundleName", ReportingTagUtil.getFileCompleteBundleName("resources.", "reportTagLib"));
		transformer.setParameter(APP_CONTEXT, request.getContextPath());
		transformer.setParameter("fileMimeType", request.getAttribute("fileMimeType"));	
	}
	
	/**
	 * Returns null when the node has no child. Otherwise the first child's text is the name, and
	 * the first child's next sibling, if it has a child, supplies the scope.
	 */
	private VariableName extractVarName(Node varNameNode){
		VariableName vName = null;
		
		if (varNameNode.getFirstChild()!= null){
			vName = new VariableName();
			String name = varNameNode.getFirstChild().getFirstChild().getNodeValue();
			vName.setName(name);
			
			Node scopeNode = varNameNode.getFirstChild().getNextSibling();
			
			if (scopeNode!=null && scopeNode.getFirstChild()!=null){
				String scope = scopeNode.getFirstChild().getNodeValue();
				vName.setScope(scope);
			}
		}

		
		return vName;
	}
	
	/**
	 * Scans groups and their variables in order and returns the data type of the first variable
	 * whose name equals variableName, or null when none matches. The metadata must have non-null
	 * group and variable arrays.
	 */
	private String getVariableDataType(ReportMetadata reportMetadata, String variableName){
		VariableGroupType[] variableGroup = reportMetadata.getVariableGroups();

		for (int i=0;i<variableGroup.length;i++) {
			ReportVariable[] vars = variableGroup[i].getReportVariables();
			for (int j=0;j<vars.length;j++) {
				if (vars[j].getVariableName().getName().equals(variableName)) {
					return vars[j].getVariableDataType();
				}
			}
		}
		
		return null;
	}
}
