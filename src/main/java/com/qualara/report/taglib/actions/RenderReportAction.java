package com.qualara.report.taglib.actions;

import com.qualara.configsys.contenttype.ContentTypesService;
import com.qualara.er.exception.ERException;
import com.qualara.er.extension.actions.helper.ActionHelper;
import com.qualara.er.extension.util.ResourceManager;
import com.qualara.er.htmlc.HtmlcInstance;
import com.qualara.er.util.Cache;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.session.SessionTimeoutIndicator;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.reporting.ws.schema.LinkProperties;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ReportVariable;
import com.qualara.reporting.ws.schema.VariableValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This action handles the rendering of the report based on the input parameters defined
 * and streams the rendered result back to the client.
 */

public class RenderReportAction extends BaseAction {

	private static final Logger log=Logger.getLogger( RenderReportAction.class);
	/**
	 * These two fields carry per-request state between the helper methods. doProcess closes them
	 * and resets them to null in its finally block, so each call starts with no stream.
	 */
	private BufferedInputStream bufferedInputStream = null;
	private TagOutputStream i_tagOutputStream; // keep track of the lazy constructed stream for convenience
	
	/*
	 * (non-Javadoc)
	 * @see com.qualara.report.taglib.actions.BaseAction#doProcess(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doProcess(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException,ERException 
	{
	   ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();
	    
	   String inputRepoCredentials = request.getParameter(REPOSITORY_CREDENTIAL_NAME);
	   String inputReportName = request.getParameter(REPORT_NAME);
	
		
		try 
		{
			// Passing false keeps an expired session from being replaced by a new, empty one. A
			// missing session is reported as expired instead.
			HttpSession session = request.getSession(false); // don't signal this method to create the session if it does not already exist
		
			if (session == null)
			{
				sendErrorMessage(request,response,inputReportName,SESSION_EXPIRED,"resources.reportTagLibError",null);
			}
			else
			{
				//Pull the cached credentials
				Map credentials = (Map) session.getAttribute(CREDENTIALS_MAP); 
				// If the session holds no "Credentials" map, this throws. The catch below turns
				// that into the render-failed message.
				Credential inputRepositoryCredential = (Credential) credentials.get(inputRepoCredentials);

				//Pull the Report Definition Uri
				String inputReportDefURI = request.getParameter("reportDefinitionUri");
				//Pull the MIME type for the report type connection.
				String reportMimeType = reportingTagUtil.getMimeType(inputRepositoryCredential, inputReportDefURI,request);
							
				//Pull the service for the connection
				ServiceBase service = reportingTagUtil.getService(request,response,inputRepositoryCredential, inputReportDefURI);
				//Pull the service side helper class for the service
				ServiceActionHelper serviceRender = service.getServiceActionHelper(reportMimeType);
				//Pull the location type for the report
				LocationType reportLocationType = reportingTagUtil.getReportLocation(inputReportDefURI);
				//Pull the report variables for the report 
				ReportMetadata reportDefMetaData = service.getSelectedMetadata(inputReportDefURI,null);
				ReportVariable[] variables = reportingTagUtil.getReportVariables(reportDefMetaData.getVariableGroups());
				//Convert the report to variable values from the request parameters
				ActionHelper actionHelper = ActionHelper.getInstance();
				VariableValue[] variableValues = serviceRender.convertReportVariableToVariableValues(request, actionHelper, variables);	
						
		
				request.getParameter(OUTPUT_TYPE);
				
				RenderSpecification renderSpec = new RenderSpecification();
				renderSpec.setReportLocation(reportLocationType);
				renderSpec.setLocale(request.getLocale().toString()); // set the locale on the render spec from this request
				renderSpec.setVariables(variableValues);				
				serviceRender.updateRenderSpecification(renderSpec,request);
				//If the RenderSpecifications is defined, then use that rendering spot, otherwise, its going to be empty.
			
				String finalMimeType = "";
				// With no outputs on the spec, an empty MIME type is passed to render.
				if (renderSpec.getOutputs() != null){
					finalMimeType = renderSpec.getOutputs(0).getMimeType();
				}

				Vector<Object[]> renderResult = service.render(renderSpec, finalMimeType);
				InputStream resultStream = null;
				
				// Only the first result entry is used: element 0 is its MIME type and element 1
				// its data stream. A null or empty result writes nothing to the response.
				if (renderResult!=null && renderResult.size() > 0 )
				{
					renderResult = serviceRender.getResultStream(renderResult);
					
					Object[] objArr = renderResult.get(0);
					finalMimeType = (String) objArr[0];
					resultStream = (InputStream) objArr[1];
					
					
                    String errMsg = null ;// hold intermittent error messages
                    
                    String[] hdnActionHandler = request.getParameterValues("actionhandler");
                    request.getParameterValues("linkedColumns");
                    
                    boolean determineIfDataOrIframe = ServiceActionHelper.isDiv(request);
                    String targetLocation = request.getParameter("targetLocation");
                    String titleForReport = request.getParameter("titleForReport");
                    
                    if (!serviceRender.validateTargetLocationType(finalMimeType, request, errMsg))
                    { 
                        errMsg = (String) request.getAttribute("targetLocationError");
                        sendErrorMessage(request,response,inputReportName,errMsg,"resources.reportTagLibError",null);
                    }
                    else  {
    					//then apply special logic that the serviceRender provides for mime types 
    					// e.g. this would be where you might prompt users to save a file if the mime type is detected to be
    					// csv or other binary file type
    					if (serviceRender.needToDisplay(finalMimeType, request, response, session, resultStream)){

    						
    						//MHT output can not be placed in a div target
    						if (determineIfDataOrIframe && finalMimeType.contains("multipart/related")){
    							sendErrorMessage(request,
    											 response, 
    											 inputReportName, 
    											 REPORT_LOCATION_DIV_NOT_VALID_FOR_MHT, 
    											"resources.reportTagLibError", 
    											null);
    						}else{
    							this.sendAnyData(request, 
    											 response, 
    											 session,
    											 finalMimeType, 
    											 inputReportName,
    											 targetLocation,
    											 titleForReport, 
    											 determineIfDataOrIframe,
    											 resultStream,
    											 renderSpec.getLinkSources(), 
    											 reportMimeType,
    											 (hdnActionHandler != null) ? true : false,
    											 serviceRender); // let the send data flush the result stream to the client.
    						}
    					}
                    }
					
				}
			}
		}
		catch(Exception ex)
		{
			log.error("Exception occurred in the method doProcess()", ex);
			// The error goes through the same lazily created stream. If output had already
			// started, its content type stays in force.
			sendErrorMessage(request,response,inputReportName,UNABLE_RENDER_REPORT,"resources.reportTagLibError",null);
		}
		finally {
		    try {
    		    if (bufferedInputStream != null) {
    		        bufferedInputStream.close();
    		    }
    		    if(i_tagOutputStream != null) {
    		        i_tagOutputStream.close();
    		    }
		    } catch(IOException iox) {
		        // can't throw exception from finally, just log it
		        log.error("IOException occurred in the finally statement", iox);
		    } finally {
		        // Resetting in an inner finally clears the fields even when a close throws, so the
		        // next doProcess builds a new output stream and sets the content type again.
		        bufferedInputStream = null;
		        i_tagOutputStream = null;
		    }
		}
	}
	
	/**
	 * Method used to send back a list of strings
	 * @param request
	 * @param response
	 * @param msgGroup
	 * @param exceptionDescription : Additional description
	 */
	private void sendErrorMessage(HttpServletRequest request,HttpServletResponse response,String msgGroup,String displayKey,String rsBundle, String exceptionDescription)
	{
		try
		{
			ArrayList<String> messages = new ArrayList<String>();
		
			//Pull the error message retriving it from the properties
			ResourceManager rsMgr = ResourceManager.getInstance();		
			String errorMessage = rsMgr.getProperty(displayKey,rsBundle,request.getLocale(),new Object[0]);
			
			//Appedd the exception description to the error message
			if(exceptionDescription!=null && exceptionDescription.length() > 0){
				errorMessage = errorMessage + "  " + exceptionDescription;
			}
			
			messages.add(errorMessage);
			String groupName = "";
			if(msgGroup != null)
			{
				groupName = msgGroup;
			}	
		
			TagOutputStream out = this.getTagOutputStream(response, "text/html");

			out.println(ReportingTagUtil.getInstance().generateHtmlForValidationErrors(messages, groupName));
		}
		catch(Exception ex)
		{
			log.error("Exception occurred in the method sendErrorMessage()", ex);
		}
	}

	/**
	 * Copies until read returns -1. The buffer holds at least 8192 bytes, or more when available()
	 * reports more, e.g. 20000 available gives a 20000-byte buffer. The input is never closed
	 * here. The output is closed only when autoClose is true, so callers that still write
	 * afterwards pass false.
	 */
	private static void readWrite(InputStream is, OutputStream os, boolean autoClose) throws IOException {
	    // Copy the input stream to the output stream
	    byte [] b1; 
		int numRead;
		 
		b1 = new byte [ Math.max(is.available(), 8192) ]; 
		while ((numRead = is.read( b1 )) > 0 )
		     os.write( b1, 0, numRead );
		//Auto-close the stream
		if (autoClose == true) {
		    os.close();
		}
	}
	
	private void sendAnyData(HttpServletRequest request,
			                 HttpServletResponse response, 
			                 HttpSession session,
			                 String finalMimeType, 
			                 String inputReportName,
			                 String targetLocation,
			                 String titleForReport,
			                 boolean determineIfDataOrIframe,
			                 InputStream resultStream,
			                 LinkProperties[] linkProperties,
			                 String reportMimeType,
			                 boolean validateActionHandler,
			                 ServiceActionHelper serviceRender) 
					throws IOException  {
		
		if (finalMimeType.contains("multipart/related")){// MHT output
			// The header has to be set before any byte is written. This call comes before every
			// write in sendAnyData.
			this.addFileNameContentDisposition(inputReportName, response);
		}
		// see if this can present the always visible linkproperties support
		if (linkProperties != null && linkProperties.length > 0)
		{
                boolean noDiv = !determineIfDataOrIframe;

                if (noDiv){
                	// A full HTML document is opened only for an iframe target. A div target gets
                	// just the script tags, because it lands inside an existing page.
                	this.renderHTMLStart(request, response, titleForReport); 
                }else if (determineIfDataOrIframe){
                	// use the html data location so load it in a div. 
                	// include the javascript so that we will be able to search and style the CSS of the document .
                	this.includeScriptTags(request, response);
                }//determine iframe or not
	
                
		        // generate the required HTML and include it in the page
					String out = serviceRender.getDivTag(inputReportName,response, reportMimeType,linkProperties, validateActionHandler);
				
					// stream the data now
					TagOutputStream tagoutputStream ;
					final String DIV_AND_IFRAME_TYPE = "text/html";
					tagoutputStream = getTagOutputStream(response, DIV_AND_IFRAME_TYPE);
				
					//Write the HTML data to the client
					tagoutputStream.println(out);
		            // now send the data at the targeted location in the iframe/div
		            this.sendData(request, response,session, finalMimeType,resultStream,true,targetLocation);

		            // Extra content from the helper is copied without closing the stream, because
		            // renderHTMLEnd still writes after it. Both belong to the markup opened above.
		            if (serviceRender.getStreamToInclude() != null){
		            	this.includeStream(response, serviceRender.getStreamToInclude());
		            }
		            this.renderHTMLEnd(request, response, determineIfDataOrIframe);
		}else{
            // non action handler use. just flush it out. 
            this.sendData(request, response, session, finalMimeType,resultStream,determineIfDataOrIframe,null);

		}// end else 
	}// end sendAnyData
	private void includeStream(HttpServletResponse response, InputStream is) throws IOException {
		
		final String DIV_AND_IFRAME_TYPE = "text/html";
		TagOutputStream tagoutputStream; 
		if (is == null){
			return;
		}
		
		tagoutputStream =  getTagOutputStream(response, DIV_AND_IFRAME_TYPE);
		readWrite(is, tagoutputStream,
				false);
	}// end includeStream

	private void addFileNameContentDisposition(String inputReportName,
			HttpServletResponse response) {
		// requires logic to handle inputreportname not being provided. 
		String filename = "Generated.mht";
		if (inputReportName != null && inputReportName.length() > 0){
			filename = inputReportName + "_" + filename;
			
		}
		
		String tempFinalName = null; 
		try{
			tempFinalName = java.net.URLEncoder.encode(filename, "UTF-8");

		}catch(UnsupportedEncodingException toe){
			log.error(null, toe);
			tempFinalName = filename;
		}
		// URLEncoder turns spaces into "+", which a file name header would show literally.
		// Replacing them gives e.g. "My Report" -> "My%20Report_Generated.mht".
		filename = tempFinalName.replaceAll("\\+", "%20");
		filename = "filename=" +  filename +  ";"; 
		response.setHeader("Content-Disposition", filename);
		
	}// end addFileNameContentDisposition

	private void renderHTMLStart(HttpServletRequest request,
			HttpServletResponse response, String titleForReport) throws IOException {
		
		final String DIV_AND_IFRAME_TYPE = "text/html";
		TagOutputStream tagoutputStream = getTagOutputStream(response, DIV_AND_IFRAME_TYPE);

    	tagoutputStream.print("<!DOCTYPE HTML PUBLIC \""); 
    	tagoutputStream.print("-//W3C//DTD HTML 4.01 Transitional//EN\" ");
    	tagoutputStream.print("\"http://www.w3.org/TR/html4/loose.dtd\"");
    	tagoutputStream.print(">");
        tagoutputStream.println("<html");
            tagoutputStream.print(" xmlns:v=\"urn:schemas-microsoft-com:vml\" ");
    	tagoutputStream.print(">"); 
        tagoutputStream.println("<head>");
        
			//Use the report name as the title
        if (titleForReport != null && titleForReport.length()>0){
    	    tagoutputStream.println("<title>");
    	    // The title comes from the request and is escaped before it is written.
    	    tagoutputStream.println(escapeHtml(titleForReport));
    	    tagoutputStream.println("</title>");
        }
    	tagoutputStream.print("<meta http-equiv=\"content-type\" ");
	    	tagoutputStream.print("content=\"text/html;charset=utf-8\" ");
    	tagoutputStream.print("/>");
    	
    	//Add reference to the script files
    	this.includeScriptTags(request, response);
		tagoutputStream.println("</head>"); 
        tagoutputStream.println("<body>");
        
	}// end renderHTMLStart

	private void includeScriptTags(HttpServletRequest request,	HttpServletResponse response) throws IOException {
		//Add reference to the script files
		final String DIV_AND_IFRAME_TYPE = "text/html";
			TagOutputStream tagoutputStream;
			// The script path and the application context given to setTagLibApplicationContext
			// both use the request's context path, so links work under any deployment path.
			String jsSourceFile = "<script language=\"JavaScript\" src=\"" + request.getContextPath() + "/js/reportTagLib.js\"></script>"; 
			tagoutputStream = getTagOutputStream(response, DIV_AND_IFRAME_TYPE);
			tagoutputStream.println(jsSourceFile);
					
			tagoutputStream.println("<script language=\"JavaScript\">");		 
		    tagoutputStream.println("    setTagLibApplicationContext(\"" + request.getContextPath() + "\");");                                
		    tagoutputStream.println("</script>"); 
		
		
	}// end includeScriptTags

	/**
	 * "</div>" is always written. body and html are closed only when not in div mode, matching the
	 * document opened by renderHTMLStart.
	 */
	private void renderHTMLEnd(HttpServletRequest request,
			HttpServletResponse response, boolean determineIfDataOrIframe) throws IOException {
		
		
		final String DIV_AND_IFRAME_TYPE = "text/html";
		TagOutputStream tagoutputStream = getTagOutputStream(response, DIV_AND_IFRAME_TYPE);
			
        //need to close the div tag
	    tagoutputStream.println("</div>");
	    if (!determineIfDataOrIframe){
			tagoutputStream.println("</body>");
			tagoutputStream.println("</html>");
	    }
	}// end renderHTMLEnd

	private void sendData(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, String outputType, 
			InputStream resultStream,
			boolean determineIfDataOrIframe,
			String targetLocation) throws FileNotFoundException, IOException {
		InputStream in = null;

		if ("application/x-vnd.spss-htmlc".equalsIgnoreCase(outputType)){
			
			//Pull the parameters
			request.getParameter("charset");
			String uri = request.getParameter("reportDefinitionUri");
			
			//pull the parameters
			Cache<String, HtmlcInstance> htmlcCache =  getCache(request);
			HtmlcInstance htmlcInstance = null;
			
			//generate a unique key
			uri = uri + Thread.currentThread().getId() + "-" + (new Date() ).getTime();
			
			//pull the result if its cached
			if (htmlcCache.get(uri) != null){
				
				htmlcInstance = htmlcCache.get(uri);
			}else{
				
				htmlcInstance = new HtmlcInstance(resultStream);
				//cache it
				htmlcCache.put(uri, htmlcInstance, 60000L);
			}//end else
			//clean the cache
			htmlcCache.clean();
		
			//get the input stream with replacements
			in = null;
			String prefix = request.getScheme() + "://" + 
							request.getServerName() + ":" +
							request.getServerPort() +  
							request.getContextPath() + 
							request.getServletPath() + "/";
			String suffix = "?actionName=RetrieveHtmlcPart&uri=" + URLEncoder.encode(uri, "UTF-8");
			
			in = htmlcInstance.getReplacedHtml(prefix,suffix);			
			
			// From here htmlc output is treated as plain HTML, so it takes the text/html branches
			// below.
			resultStream = in;
			outputType = "text/html";
		}
		TagOutputStream tagoutputStream; // used in either path of logic 
		
		// Div target: text content is written inline into the page. PDF, images and other binary
		// types are saved to a temp file and referenced through the file-viewer action.
		if (determineIfDataOrIframe){
			// if determineIfDataOrIframe is true - then that means its a div tag - so non text content is referenced through an actual file location
			
			final String DIV_AND_IFRAME_TYPE = "text/html";
			tagoutputStream = getTagOutputStream(response, DIV_AND_IFRAME_TYPE);
			
			String documentPath ="";

            String embedStr = null; 
            String imgStr = null; 
            String anchorStr = null;
            
	        if ("application/pdf".equalsIgnoreCase(outputType)){
	            String fileSuffix = "pdf"; 
	            
	            // write the data out to an actual path
                //Pull the file path where the generated file has been placed. 
                String prefixFileName = "PDF";
				documentPath = storeFile(resultStream, prefixFileName + session.getId()  + (new Date() ).getTime() + "." + fileSuffix, "pdfcache", session);
                
                embedStr = "<EMBED src=\"" +
                request.getContextPath() +
                "/reportingTaglib?actionName=file-viewer&path=" + 
                java.net.URLEncoder.encode(documentPath, "UTF-8") 
                + "&mime=" + outputType + 
                "\"></EMBED>";

				tagoutputStream.println(embedStr);

	        }// end PDF type
	        else if ("image/x-emf".equalsIgnoreCase(outputType) ||
	        		 "image/png".equalsIgnoreCase(outputType) ||
	        		 "image/jpeg".equalsIgnoreCase(outputType)){
	            // The extension is the MIME subtype, e.g. "image/png" -> "png" and "image/x-emf"
	            // -> "x-emf".
	            String filesuffix = outputType.split("/")[1];
	            String prefixFileName = "IMG";
        
				documentPath = storeFile(resultStream,prefixFileName + session.getId()  + (new Date() ).getTime() + "." + filesuffix, "imgcache", session);

				String useMapText = "";
	            // targetLocation comes from the request and is escaped before it goes into the
	            // attribute. The map and id names are "<target>_map" and "<target>_img".
	            if (targetLocation != null){
	                useMapText = " usemap=\"#" + escapeHtml(targetLocation) + "_map\"";
	            }
	            String imgIdText = "";
	            if (targetLocation != null){
	                imgIdText = " id=\"" + escapeHtml(targetLocation) + "_img\"";
	            }
	            
	            // this is a direct post back via the file-viewer
	            //automatically use img tag and post it into the corresponding tag
	            imgStr = "<img src=\"" +
	                           request.getContextPath() +
	                           "/reportingTaglib?actionName=file-viewer&path=" +                                                                                  
	                           java.net.URLEncoder.encode(documentPath, "UTF-8") 
	                           + "&mime=" + outputType + 
	                           "\"" +
	                           useMapText +
	                           imgIdText + 
	                           " border=\"0\"" +
	                           " />";
				tagoutputStream.println(imgStr);

	        }// end else PNG Type
	        else if ("text/html".equalsIgnoreCase(outputType)){
	                        if (bufferedInputStream == null) {
	                            bufferedInputStream = new BufferedInputStream(resultStream);
	                        }

	                        this.readWrite(bufferedInputStream, tagoutputStream,
	                                       false); // transmit the content to the browser now; renderHTMLEnd may still write
	        } else if (outputType != null && outputType.contains("text/")){ // other text content is streamed directly
	            if (bufferedInputStream == null) {
	                bufferedInputStream = new BufferedInputStream(resultStream);
	            }
	            this.readWrite(bufferedInputStream, tagoutputStream,
	                           false); // transmit the content to the browser now; renderHTMLEnd may still write
	        }
	        else{// end else for other file types. 
	            //Pull the file path where the generated file has been placed. 
	            String fileSuffix = this.getFileSuffix(request, outputType); 
	            String prefixFileName = "FILE";
				documentPath = storeFile(resultStream, prefixFileName + session.getId()  + (new Date() ).getTime() + "." + fileSuffix, "filecache", session);                
	            
	            // hand the file off to the file viewer for download
	            anchorStr = "<a type=\"" + outputType +  "\"" +  " href=\"" +
	                                          request.getContextPath() +
	                                          "/reportingTaglib?actionName=file-viewer&path=" + 
	                                          java.net.URLEncoder.encode(documentPath, "UTF-8") + 
	                                          "&mime=" + outputType + 
	                                          "\"" + "/>Download File</a>";
				tagoutputStream.println(anchorStr);
	        }
	        
		}else {// otherwise it is an iframe target - stream the content with its own type
			
			// Iframe target: the content is streamed with its own type, but only if nothing was
			// written earlier in this request. Otherwise the type already set stays. The stream is
			// left open for the finally block in doProcess.
			tagoutputStream = getTagOutputStream(response, outputType);
			
			if (bufferedInputStream == null) {
			    bufferedInputStream = new BufferedInputStream(resultStream);
			}
			this.readWrite(bufferedInputStream, tagoutputStream,
			               false);
        }
            
	}
	
	/**
	 * Known types map to fixed extensions. Any other type takes the first extension from the
	 * content types service, and falls back to "" when there is no service or no extension. An
	 * empty suffix leaves the stored file name ending in ".".
	 */
	private String getFileSuffix(HttpServletRequest request, String mimeType) {
		
		String fileSuffix = "";
		
		// show a standard extension
		if ("application/msword".equalsIgnoreCase(mimeType)) {
			fileSuffix = "doc";
		}
		else if ("application/vnd.ms-excel".equalsIgnoreCase(mimeType)) {
			fileSuffix =  "xls";
		}
		else if ("application/vnd.ms-powerpoint".equalsIgnoreCase(mimeType)) {
			fileSuffix =  "ppt";
		}
		else if ("text/csv".equalsIgnoreCase(mimeType)) {
			fileSuffix =  "csv";
		}
		else if ("text/plain".equalsIgnoreCase(mimeType)) {
			fileSuffix =  "txt";
		}
		else if ("text/xml".equalsIgnoreCase(mimeType)) {
			fileSuffix =  "xml";
		}
		else if ("application/postscript".equalsIgnoreCase(mimeType)) {
			fileSuffix =  "ps";
		}
        else {
            //check with content types
            ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();
            ContentTypesService contentTypesService = reportingTagUtil.getContentTypesService(request);

            if (contentTypesService != null)
            {
                String[] fileExtensions = contentTypesService.getExtensions(mimeType);
                if ( (fileExtensions != null) && (fileExtensions.length > 0) )
                {
                    fileSuffix = fileExtensions[0];
                }
            }
	
        }
		return fileSuffix;
	}// end getFileSuffix
	
	/**
	 * The file name joins prefix, session id, milliseconds and suffix, e.g. "PDF" + "ABC" + 12345
	 * + ".pdf" -> "PDFABC12345.pdf". An existing file of that name is truncated by
	 * FileOutputStream. The path is marked for delete on JVM exit and also registered with the
	 * session's SessionTimeoutIndicator, created here on first use.
	 */
	public static String storeFile(InputStream data,String fileName, String tempFileStorage, HttpSession session ) throws IOException, FileNotFoundException {

		OutputStream out = null;
		//Create a file that we can write to.
		File rptDocument = new File(getWorkingDir(tempFileStorage), fileName);
		if (!rptDocument.exists()){
		    rptDocument.createNewFile();
		}
		// Grab the file contents
		out = new FileOutputStream(rptDocument);
		
		try {
			readWrite(data, out,
				               true);
		} finally {
			out.close();
		}

		//need to delete the file on exit
		rptDocument.deleteOnExit();
		SessionTimeoutIndicator tempFilesHandler = (SessionTimeoutIndicator)session.getAttribute(TEMP_FILES_HANDLER);
		if (tempFilesHandler == null)
		{
			tempFilesHandler = new SessionTimeoutIndicator();
			session.setAttribute(TEMP_FILES_HANDLER, tempFilesHandler);
		}
		tempFilesHandler.addTempFile(rptDocument.getAbsolutePath());
		  
		return rptDocument.getAbsolutePath();
	}
	
	static File getWorkingDir(String tempFileStorage) {
        //Create a working file to write and read to.
        String workingDirName = System.getProperty("java.io.tmpdir");
        // Adds a trailing separator only when java.io.tmpdir lacks one, so "/tmp" and "/tmp/" both
        // give "/tmp/pdfcache/".
        if (File.separatorChar != workingDirName.charAt(workingDirName.length() - 1)) {
            workingDirName = workingDirName + File.separatorChar;
        }
        
        workingDirName = workingDirName + tempFileStorage + File.separator;
        
        File workingDir = new File(workingDirName);
        if (workingDir.exists() == false) {
            workingDir.mkdirs();
        }
        
        return workingDir;
    }
	
	// escape text taken from the request before it is written into the html
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. "a<b" -> "a&lt;b". null is returned unchanged.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
    /**
     * println writes the line end straight to the servlet stream. FilterOutputStream keeps no
     * buffer, so the order of text and line ends is preserved. print always encodes as UTF-8
     * whatever charset the content type names.
     */
    protected static class TagOutputStream extends FilterOutputStream {
        ServletOutputStream i_outStream;
        
        public TagOutputStream(ServletOutputStream outStream) {
            super(outStream);
            i_outStream = outStream;
        }
        
        public void print(String output) throws IOException {
            byte[] bytesUTF8 = output.getBytes("UTF-8");
            this.write(bytesUTF8);
        }
        public void println(String output) throws IOException {
            print(output);
            i_outStream.println();
        }
    }        
    
    /**
     * The stream is created once per doProcess, and the content type is set only on that first
     * call. Later calls return the same stream and ignore their mimeType, so whichever helper
     * writes first fixes the response type. A text type without a charset gets UTF-8 appended,
     * e.g. "text/html" becomes "text/html;charset=UTF-8", which matches the bytes
     * TagOutputStream.print writes.
     */
    private TagOutputStream getTagOutputStream(HttpServletResponse response, String mimeType) throws IOException {
        if(i_tagOutputStream == null) {
            // append charset if not already specified
            if(mimeType.toLowerCase().startsWith("text") && !mimeType.contains("charset=")) {
                mimeType = mimeType+";"+  
                UTF_ENCODING;
            }
            response.setContentType(mimeType);
            ServletOutputStream outStream = response.getOutputStream();        
            i_tagOutputStream = new TagOutputStream(outStream);
        }
        return i_tagOutputStream;
    }

	
}
