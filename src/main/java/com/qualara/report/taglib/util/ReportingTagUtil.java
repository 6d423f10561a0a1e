package com.qualara.report.taglib.util;

import com.qualara.configsys.ConfigException;
import com.qualara.configsys.contenttype.ContentTypesService;
import com.qualara.configsys.contenttype.ContentTypesServiceFactory;
import com.qualara.er.exception.ERException;
import com.qualara.er.extension.actions.helper.ActionHelper;
import com.qualara.er.extension.util.ResourceManager;
import com.qualara.er.extension.ws.ContentRepositoryWSClientWrapper;
import com.qualara.er.extension.ws.ReportingClient;
import com.qualara.er.extension.ws.ReportingWSClient;
import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.ReportingTaglibConstants;
import com.qualara.report.taglib.RepositoryItemTag;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceRepositoryFactory;
import com.qualara.reporting.ws.schema.AttachmentLocation;
import com.qualara.reporting.ws.schema.CascadingVariableGroup;
import com.qualara.reporting.ws.schema.DefaultVariableGroup;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.ReportVariable;
import com.qualara.reporting.ws.schema.UriLocation;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableGroup;
import com.qualara.reporting.ws.schema.VariableGroupType;
import com.qualara.repository.ContentRepository;
import com.qualara.repository.RepositoryDatabaseException;
import com.qualara.repository.RepositoryException;
import com.qualara.repository.ResourceAuthorizationException;
import com.qualara.repository.ResourceNotFoundException;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.repository.schema.ResourceSpecifier;
import com.qualara.repository.schema.types.HierarchyType;
import com.qualara.setup.component.services.Services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerFactory;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.types.URI;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides utility methods used by the tags developed for reporting.
 *
 */
public final class ReportingTagUtil implements ReportingTaglibConstants
{
	private static final String COPYRIGHT = "Copyright SPSS Inc. 2006";
    private static ERLogger c_erLogger = new ERLogger(ReportingTagUtil.class.getName());
	private static ReportingTagUtil c_reportingUtil;
	private ReportingClient reportingClient = new ReportingClient();
    private ReportingWSClient reportingWSClient = new ReportingWSClient();
    
    /**
     * A single Xalan factory is created directly rather than looked up through
     * TransformerFactory.newInstance, and all callers share it.
     */
    private static TransformerFactory c_transformerFactoryImpl = new TransformerFactoryImpl();
    
	public static TransformerFactory getTransformerFactory()
	{
		return c_transformerFactoryImpl;
	}
	
	/**
	 * This is the singleton method,
	 * used not to create multiple instances of this class
	 * @return the shared instance of this class
	 */
	public static synchronized ReportingTagUtil getInstance()
	{
		// The first call creates the shared instance and registers the mime type adapters. Later
		// calls return the same instance without reading the configuration again. The instance is
		// assigned before loading, so after an IOException the services registered so far stay in
		// place and loading is never retried.
		if (c_reportingUtil == null)
		{
			c_reportingUtil = new ReportingTagUtil();
			
			try 
			{
			    // getResources returns every copy of tagLibService.properties visible to the
			    // context class loader, so each jar on the classpath can contribute entries. Each
			    // key is a mime type and each value the adapter passed to
			    // ServiceRepositoryFactory.addService.
			    Enumeration<URL> serviceConfigurations = Thread.currentThread().getContextClassLoader().getResources("com/qualara/report/taglib/config/tagLibService.properties");
			    while (serviceConfigurations.hasMoreElements())
			    {
			        URL configFile  = serviceConfigurations.nextElement();
			        
			        InputStream in = configFile.openStream();
			        Properties p = new Properties();
			        p.load(in);
			        in.close();
			        
			        Enumeration keys = p.keys();
			        while (keys.hasMoreElements())
			        {
			            Object mimetype = keys.nextElement();
			            String adapter = p.get(mimetype).toString();
			            ServiceRepositoryFactory.addService(mimetype.toString(), adapter);
			        }
			    }
			} catch (IOException e) 
		    {
		    		e.printStackTrace();
		    }
		}
		return c_reportingUtil;
	}
	
	
    /**
     * This will generate HTML to display Server side error messages
     * @param messagesList list of error messages
     * @param tagName name of the tag
     * @return Returns a String containing HTML to be displayed incase of
     * 			validation errors
     */
    public String generateHtmlForValidationErrors(List messagesList, String tagName)
    {
    	StringBuffer messageHtml = new StringBuffer();
        messageHtml.append("<table id=\"");
        messageHtml.append("messages");
        messageHtml.append("_table\" name=\"");
        messageHtml.append("messages");
        messageHtml.append("_table\" style=\"background-color: #fff;\" ");
        messageHtml.append("cellpadding=\"0\" cellspacing=\"0\">");
        messageHtml.append("\r\n\t\t");
        messageHtml.append("<tr style=\"background-color: #fff;\">");
        messageHtml.append("\r\n\t\t\t");
        messageHtml.append("<td style = \"font-family:Verdana;font-weight:");
        messageHtml.append("bold;font-size:7pt;color:#CC0000;\">");
        messageHtml.append("[[ ");
        messageHtml.append(tagName);
        messageHtml.append(" ]]");
        messageHtml.append("</td>\r\n\t\t");
        messageHtml.append("</tr>\r\n\t\t");
        messageHtml.append("<tr style=\"background-color: #fff;\">");
        messageHtml.append("\r\n\t\t\t");
        messageHtml.append("<td align=\"left\" ");
        messageHtml.append("style=\"padding-left :");
        messageHtml.append("0px");
        messageHtml.append(";padding-right : 0px\">\r\n\t\t\t\t");
        messageHtml.append("<div id=\"");
        messageHtml.append("messages");
        messageHtml.append("_div\" style=\"height:100%;overflow-y: auto; ");
        messageHtml.append("scrollbar-base-color :#fff\">\r\n\t\t\t\t\t");
        messageHtml.append("<table>\r\n\t\t\t\t\t\t");
        if(messagesList != null)
        {
        	Iterator iterator = messagesList.iterator();
        	int counter = 1;
        	while(iterator.hasNext())
            {
        		String message = (String)iterator.next();
        		messageHtml.append("<tr><td style = \"font-family:Verdana;");
	        	messageHtml.append("font-weight:bold;font-size:7pt;");
	        	messageHtml.append("color:#CC0000;\">");
	        	messageHtml.append("<div id=\"oDiv\" style=\"width:");
	            messageHtml.append("700px");
	            messageHtml.append(";overflow-x: ");
	            messageHtml.append("hidden;height:");
	            messageHtml.append("100%");
	            messageHtml.append(";overflow-y: hidden;");
	            messageHtml.append("word-wrap:break-word;\">");
	            // Messages are numbered only when there is more than one. Two messages render as
	            // "[1] ..." and "[2] ...", while a single one has no prefix. A null list renders
	            // the frame with an empty inner table. Every element must be a String.
	            if (messagesList.size() > 1) {
	            	messageHtml.append("[" + counter + "] ");
	            } 
	            counter ++;
	            messageHtml.append(message + " ");
	            messageHtml.append("</div></td></tr>");
            }
        }
        messageHtml.append("\r\n\t\t\t\t\t</table>");
        messageHtml.append("\r\n\t\t\t\t</div>");
        messageHtml.append("\r\n\t\t\t</td>");
        messageHtml.append("\r\n\t\t</tr>");
        messageHtml.append("\r\n\t</table>");

        return messageHtml.toString();
    }	
    
    
	/**
	 * This will get document node for report.xml and Sets the Attribute values in the
	 * Node.
	 * @param valuesMap key: Attribute name, Value: Attribute values.
	 * @return XML Document for report.xml with the values.
	 */
	public Document generateXMLForReport(Map valuesMap)
	{
	    Document document = getXMLDocument("report.xml.template");

		// Every "xml" element in the template, together with all its descendants, gets its
		// matching attributes filled from valuesMap.
		NodeList nodeList = document.getElementsByTagName("xml");
		for (int i=0; i < nodeList.getLength(); i++)
		{
		    Node node = nodeList.item(i);
		    setAttributeValuesForXMLNodes(valuesMap, node);				
		}
		
		return document;
	}
	

	/**
	 * This will get document node for prompt data model and Sets the Attribute values in the
	 * Node.
	 * @param valuesMap key: Attribute name, Value: Attribute values.
	 * @return XML Document for prompt data model with the values.
	 */
	public Document generateXMLForPrompt(Map valuesMap)
	{
	    Document document = getXMLDocument("prompt.xml.template");

		NodeList nodeList = document.getElementsByTagName("xml");
		for (int i=0; i < nodeList.getLength(); i++)
		{
		    Node node = nodeList.item(i);
		    setAttributeValuesForXMLNodes(valuesMap, node);				
		}
		
		return document;
	}

	/**
	 * This will get document node for Variable model and Sets the Attribute values in the
	 * Node.
	 * @param valuesMap key: Attribute name, Value: Attribute values.
	 * @return XML Document for Variable model with the values.
	 */
	public Document generateXMLForSourceLinkVariable(Map valuesMap)
	{
		Document document = getXMLDocument("sourceLinkVariable.xml.template");

		NodeList nodeList = document.getElementsByTagName("sourceLinkVariable");
		for (int i=0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			setAttributeValuesForXMLNodes(valuesMap, node);
		}

		return document;
	}
	
	/**
	 * This will get document node for Link model and Sets the Attribute values in the
	 * Node.
	 * @param valuesMap key: Attribute name, Value: Attribute values.
	 * @return XML Document for Link model with the values.
	 */
	public Document generateXMLForSourceLinkReport(Map valuesMap)
	{
		Document document = getXMLDocument("sourceLinkReport.xml.template");

		NodeList nodeList = document.getElementsByTagName("sourceLinkReport");
		for (int i=0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			setAttributeValuesForXMLNodes(valuesMap, node);
		}

		return document;
	}
	/**
	 * This method will return the Service Properties
	 * It will return the map after adding the values to it
	 *
	 */
	public static Map getServicesMap()
	{
		// Any failure, including a missing bundle, is swallowed and yields an empty or partial
		// map. Each pair is also printed to standard output.
		Map returnMap = new HashMap();
		try
		{
			ResourceBundle resourceBundle =  ResourceBundle.getBundle(getServiceFileCompleteBundleName());
			if(resourceBundle != null)
			{
			    Enumeration enumKeys = resourceBundle.getKeys();
			    while(enumKeys.hasMoreElements())
			    {
			    		String mimeType = (String)enumKeys.nextElement();
			    		String adapter = resourceBundle.getString(mimeType);
			    		System.out.println(mimeType + adapter);
			    		returnMap.put(mimeType, adapter);
			    }
			}
		}
		catch (Exception e) {}
		return returnMap;
	}
	
	private Document getXMLDocument(String propertyName)
	{
	    // The template text comes from the reportTagLibConfig bundle and is parsed as UTF-8 bytes.
	    // getDocument returns null when the text does not parse, and the generateXMLFor methods
	    // call getElementsByTagName on the result, so every template must be well-formed XML.
	    String xmlTemplate = ResourceManager.getInstance().getProperty(propertyName, getConfigFileCompleteBundleName(),null,false);
	    
	    //Getting the bytes of the value so as to convert it into InputStream object and passing it to getDocument method for creating the xml document.
        byte[] bytes = null;   
        try 
        {
            // Java platforms always support UTF-8, so this catch does not fire in practice.
            bytes = xmlTemplate.getBytes("UTF-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            c_erLogger.logError("UnsupportedEncodingException occurred while converting String to Bytes", e);
        }

        InputStream inputStream = new ByteArrayInputStream(bytes);
        
        //get the actual templates for report xml and prompt xml
        Document document = getDocument(inputStream);
        
        return document;
	}
    
    /**
     * This method will return the complete name of the bundle file
     * @return the complete bundle name
     */
    public String getConfigFileCompleteBundleName()
    {
        return getFileCompleteBundleName("com/qualara/report/taglib/config/", "reportTagLibConfig");
    }
	
    /**
     * This method will return the complete name of the bundle file
     * @return the complete bundle name
     */
    public String getErrorFileCompleteBundleName()
    {
        return getFileCompleteBundleName("resources.", "reportTagLibError");
    }

    /**
     * This method will return the complete name of the bundle file
     * @return the complete bundle name
     */
    public static String getServiceFileCompleteBundleName()
    {
        return getFileCompleteBundleName("com/qualara/report/taglib/config/", "tagLibService");
    }

    /**
     * Specify the path and the name of the bundle file
     * @param path path of the bundle
     * @param file name of the bundle
     * @return the complete path and the name of the file
     */
    public static String getFileCompleteBundleName(String path, String file)
    {
        // Path and file are joined with no separator, so path must end in its own separator. For
        // example ("resources.", "reportTagLibError") gives "resources.reportTagLibError".
        StringBuffer completeBundleName = new StringBuffer();
        completeBundleName.append(path);
        completeBundleName.append(file);
       
        return completeBundleName.toString();
    }
   
    /**
	 * This will Iterate over child nodes and set the Attribute values in the
	 * Node.
	 * 
	 * @param valuesMap
	 *            key: Attribute name, Value: Attribute values.
	 * @param rootNode
	 *            Node
	 */
    public void setAttributeValuesForXMLNodes(Map valuesMap, Node rootNode){    

        // This is a depth-first walk of the whole subtree. Only element nodes get attributes set;
        // other nodes are just descended into.
        int type = rootNode.getNodeType();
        if(type == Node.ELEMENT_NODE && rootNode.hasAttributes())
        {
            setAttributes(valuesMap, rootNode);
        }
        
        //Getting the child nodes of the current node.
        if(rootNode.hasChildNodes())
        {
            NodeList children = rootNode.getChildNodes();
            for (int j = 0; j < children.getLength(); j++)
            {
                Node childNode = children.item(j);
                //Recursive call of the current method of each of the child node.
                setAttributeValuesForXMLNodes(valuesMap, childNode);
            }// end of for loop
        }// end of if
    }


    /**
     * Sets the Attributes in the Node
	 * @param valuesMap
	 *            key: Attribute name, Value: Attribute values.
     * @param node the element whose attributes are set
     */
    public void setAttributes(Map valuesMap, Node node)
    {
        //Setting the Attribute values.
        NamedNodeMap namedNodeMap = node.getAttributes();
        // Only attributes already present in the template are replaced. Map keys with no matching
        // attribute are ignored, and no attribute is added. Names are matched with getNodeName, so
        // a prefixed attribute needs its prefix in the key. A key mapped to null passes null to
        // setNodeValue.
        for (int k = 0; k < namedNodeMap.getLength(); k++)
        {
            Node tempnode = namedNodeMap.item(k);
            if (valuesMap.containsKey(tempnode.getNodeName()))
            {
                Object value = valuesMap.get(tempnode.getNodeName());
                String strValue = null;
                if(value != null)
                    strValue = value.toString();

                //Set the value corresponding to the name of the attribute.
                tempnode.setNodeValue(strValue);
            }
        }
    }
    /**
    * Returns the document generated from the InputStream.
    * @param inputStream InputStream object
    * @return Document object
    */
    public Document getDocument(InputStream inputStream)
    {
        try {
            // A new factory is built on every call. External general and parameter entities,
            // external DTD loading and entity expansion are all switched off, so parsing a
            // template or property string never fetches outside content. A parser that does not
            // recognise one of these features throws ParserConfigurationException, which is logged
            // and gives a null return, as parse errors do.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or external DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(inputStream);
            return document;
        }//end of try
        catch (SAXException e)
        {
            c_erLogger.logError("SAXException occurred in the method getDocument()",e);
        } 
        catch (IOException e)
        {
            c_erLogger.logError("IOException occurred in the method getDocument()",e);
        }
        catch (ParserConfigurationException e)
        {
            c_erLogger.logError("ParserConfigurationException occurred in the method getDocument()",e);
        }
        return null;
    }
    
    
    /**
     * Returns UriLocation object, given a location as string.
     * @param location String object
     * @return LocationType object
     * @throws ERException 
     */
    public LocationType getReportLocation(String location) throws ERException
    {
        LocationType reportLocation = new UriLocation();
        // Only the space is escaped, so "reports/Income Analysis.spv" becomes
        // "reports/Income%20Analysis.spv". Any other character the Axis URI rejects still throws
        // MalformedURIException, which is reported as ERException. A null location throws
        // NullPointerException.
        try
        {
        	 ((UriLocation)reportLocation).setUri(new URI(location.replaceAll("[ ]","%20")));
        	 return reportLocation;
        }//end of try
        catch (URI.MalformedURIException e)
        {
        	c_erLogger.logError("MalformedURIException occurred in the method getReportLocation()",e);
        	throw new ERException("ERExtension.Ws.MalformedURL.Error",e);
        }		
    }
    
    /**
     * Returns report location, given LocationType.
     * @param location LocationType object
     * @return report location as String. 
     * @throws ERException 
     */
    public String getLocationString(LocationType location) throws ERException
    {
        try 
        {
            // Only UriLocation is handled. Any other LocationType fails the cast, and the generic
            // catch reports it under the same malformed URL key.
            String loc = ((UriLocation)location).getUri().toString();
        	 return getDecodedURLString(loc);
        } catch (URI.MalformedURIException e) 
        {
        	c_erLogger.logError("MalformedURIException occurred in the method getReportLocation()",e);
        	throw new ERException("ERExtension.Ws.MalformedURL.Error",e);
        } 
        catch (Exception e)
        {
        	c_erLogger.logError("MalformedURIException occurred in the method getReportLocation()",e);
        	throw new ERException("ERExtension.Ws.MalformedURL.Error",e);
        }
    }
    
    /**
    * This method returns the report variables' array, 
    * incase of different report specs like VariableGroup, DefaultVariableGroup and CascadingVariableGroup
    * Typecasting is needed as there is array of VariableGroupType and not array of VariableGroup etc. 
    * @param variableGroup array of VariableGroupType
    * @return array of variables
    */
    public ReportVariable[] getReportVariables(VariableGroupType[] variableGroup)
    {
        if ( variableGroup == null ) {
          return null;
        }
        
        ReportVariable[] reportVariable = null;
      
        //variable group array to hold the report variables uniforly for cases of variableGroup and CascadingVariableGroup
        ReportVariable[][] reportVariablesGroup = new ReportVariable[variableGroup.length][];
      
        int num_reportVariable = 0; //no of report variables
        for (int i = 0; i < variableGroup.length; i++)
        {
            //Typecasting the variable group as per the object
            VariableGroupType iterVariableGroup = variableGroup[i];
            ReportVariable[] iterReportVariable = null;
            // A group of any other type, or a null entry, contributes no variables.
            if (iterVariableGroup instanceof VariableGroup){
                iterReportVariable =  ((VariableGroup)iterVariableGroup).getReportVariables();
            }
            
            if (iterVariableGroup instanceof DefaultVariableGroup) {
            	iterReportVariable =  ((DefaultVariableGroup)iterVariableGroup).getReportVariables();
            }
            
            if (iterVariableGroup instanceof CascadingVariableGroup){
              iterReportVariable = ((CascadingVariableGroup)iterVariableGroup).getReportVariables();
            }
             
          if ( iterReportVariable != null && iterReportVariable.length > 0 )
          {
            num_reportVariable += iterReportVariable.length;
            reportVariablesGroup[i] = iterReportVariable;
          }
          else
          {
            reportVariablesGroup[i] = new ReportVariable[0]; 
          }
        }
      
        //Add all to a list and then to an array
        List<ReportVariable> reportVariableList = new LinkedList<ReportVariable>();
        // Groups are concatenated in order and null variables dropped, so groups [a, b] and [null,
        // c] give [a, b, c]. The result is never null for a non-null input array, but it may be
        // empty.
        for(int i=0; i < reportVariablesGroup.length; i++ )
        {
          // Check whether ReportVariable is null or not.
          for ( int j=0; j < reportVariablesGroup[i].length; j++ )
          {
              if(reportVariablesGroup[i][j] != null)
                  reportVariableList.add(reportVariablesGroup[i][j]);
          }
        }
      
        // Get array represenatation from list.
        reportVariable = reportVariableList.toArray(new ReportVariable[reportVariableList.size()]);
      
        return reportVariable;
    }    
    
    
    
    /**
     * Returns the report tag object after searching the report list for a given name.
     * @param reportTagList List object
     * @param reportName Name of the report
     * @return RepositoryItemTag object
     */
    public RepositoryItemTag getReportTag(List reportTagList, String reportName)
    {
        if(reportTagList != null)
        {
            Iterator itr = reportTagList.iterator();
            while(itr.hasNext())
            {
                RepositoryItemTag reportTag = (RepositoryItemTag)itr.next();					
    
                // The first tag whose name equals reportName wins. A null list gives null.
                // reportName must not be null, and every element must be a RepositoryItemTag.
                if(reportName.equals(reportTag.getName()))
                {
                    return reportTag;
                }
    
            }//end of while loop
    
        }//end of if loop
        return null;
    }
    
    public File getComponentDirectory()
    {
    	File componentDir = Services.getComponentDirectory("c850dd50-7c8c-11db-9fe1-0800200c9a66");
    	// File(File, String) resolves the child against the parent even with its leading slash, so
    	// the result is the paswTagLib folder inside the component directory.
    	File claimedDir = new File(componentDir, "/paswTagLib");
    	return claimedDir;
    }
    
    
    
	/**
	 * This will set the Properties tag values in the
	 * Node. 
	 * 
	 * @param propertiesTagsStr String
	 *            Value Properties tag data.
	 * @param propertiesMap
	 *           to set the properties tag values.	            
	 */    
  public void setProperties(String propertiesTagsStr, Map propertiesMap)
    {
        //Getting the bytes of the value so as to convert it into InputStream object and passing it to getDocument method for creating the xml document.
        byte[] bytes = null;   
        try 
        {
            bytes = propertiesTagsStr.getBytes("UTF-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            c_erLogger.logError("UnsupportedEncodingException occurred while converting String to Bytes", e);
        }

        InputStream inputStream = new ByteArrayInputStream(bytes);
        
        //parse the properties tag data
        Document document = getDocument(inputStream);
        
        /**
         *         <properties >
	                <property name="AA_RATTACH_STR" value="full"/>
	                <property name="AA_VIEWER_PATH" value="/AdapterForSVR/pages/report.do"/>
	            </properties>
         */
        NodeList propertiesNodeList = document.getElementsByTagName("properties");
        // Every property element below any properties element is read, at any depth. Each property
        // needs both a name and a value attribute. A later property with the same name overwrites
        // the earlier one in propertiesMap.
        for (int i=0; i < propertiesNodeList.getLength(); i++){
            Element element_properties = (Element)propertiesNodeList.item(i);
            NodeList propertyNodeList = element_properties.getElementsByTagName("property");
            for (int j=0; j < propertyNodeList.getLength(); j++){
                Node propertyNode = propertyNodeList.item(j);
                Node nameAttributeNode = propertyNode.getAttributes().getNamedItem("name");
                Node valueAttributeNode = propertyNode.getAttributes().getNamedItem("value");
                propertiesMap.put(nameAttributeNode.getNodeValue(), valueAttributeNode.getNodeValue());                
            }
        }    
    }
    
  
    /**
     * This method will gets the localized error message from properties file.
     * and it will format this message with the simple name of the specified class.
     * @param locale request locale
     * @param clazz class of the tag
     * @return localized error message
     */
    public static String getTagWrongLocationErrorMessage(Locale locale, Class<?> clazz)
    {
        ResourceManager errorMessages = ResourceManager.getInstance();
        String message = errorMessages.getProperty("ReportTaglib.Cannot.Find.Tag.Ancestor", getInstance().getErrorFileCompleteBundleName(),locale ,new Object[0]);
        return formatTagWrongLocationErrorMessage(clazz, message);
    }
    
    
  /**
   * Format the specified message with the simple name of the class.
   * @param clazz clazz
   * @param message ResurceMessage
   */
  private static String formatTagWrongLocationErrorMessage(Class<?> clazz, String message)
  {
	  	String result = new String();
	  	try
	  	{
	  		// The simple class name fills placeholder {0}, so a pattern containing {0} and a class
	  		// named ReportTag gets "ReportTag" there. MessageFormat treats single quotes as
	  		// quoting. If formatting throws, the unformatted message is returned, which may be
	  		// null.
	  		MessageFormat mf = new MessageFormat(message);
	  		result = mf.format(new String[] {clazz.getSimpleName()});
	  	}
	  	catch(Exception e)
	  	{
	  		c_erLogger.logError("Format Exception occurred.", e);
	  		result = message;
	  	}
	  	return result;
  }
	
  /**
   * Returns the mime type of the specified item. 
   * @param repositoryCredential - credential object to access the items on the repository
   * @param String - uri of a single item for which the mimetype has to be evaluated
   */
  public String getMimeType(Credential repositoryCredential, String uri, HttpServletRequest request) throws ERException
  {
      String mime = null;
      URI urlLoc;
      
      // replaceAll whitespace with %20 for web service interaction
      try
      {
          urlLoc = new URI(uri.replaceAll("[ ]","%20"));
      }
      // Catch our custom MalformedURIException
      catch(URI.MalformedURIException e)
      {
      	// The mimetype cannot be determined for an invalid URI.
      	c_erLogger.logError("Unable to determine mimetype for: " + uri, e);
        // An unparsable uri is logged and yields null instead of an exception, unlike the
        // repository failures below.
        return null;	
      }
      
      
      // Only the spsscr, file and scoring schemes produce a mime type. Any other scheme returns
      // null without error.
      if ("spsscr".equals(urlLoc.getScheme()))
      {
          ContentRepository cr = null;

          try
          {
              //ContentRepositoryWSClientWrapper content WS wrapper
              ContentRepositoryWSClientWrapper crClientWrapper = new ContentRepositoryWSClientWrapper();
              // Get the Content Repository Web Service.
              cr = crClientWrapper.getContentRepository(repositoryCredential.getSecurityToken());
          }
          catch(Exception ex)
          {
              //Unable to Obtain CR web service to get resource .
              c_erLogger.logError("Unable to Obtain CR web service to get resource", ex);
              throw new ERException("ERExtension.Ws.Remote.Exception.Error", ex);
          }
          
          /**
           * The following 'urlLoc' examples illustrate how to specify a Content Repository object.
           * Each example illustrates how to access 'reports/Income Analysis.spv'
           * 
           * SPSS protocol and id (i.e. the URL needs to contain a reference to id=XXXX )
           * spsscr://unused_stuff?id=996d709099004946839b1eaf38ca4c98&prop1=X
           * 
           * SPSS protocol and path
           * spsscr://reports/Income Analysis.spv
           **/
          
          
          IdentificationSpecifier spec = new IdentificationSpecifier();
          // try to extract objectID
          String objectId = extractObjectID(uri);
          if (objectId != null) {
        	  ResourceID id = new ResourceID();
        	  id.setValue(objectId);          
        	  spec.setIdentifier(id);
          }
          else {
	          // If the scheme is spsscr and the id is absent the content will contain a 
	          // path to the item in the ContentRepository and therefore we will resort to using that.
	          // Creating a ResourcePath
	          ResourcePath resourcePath = new ResourcePath();
	          
	          // Setting the resource path's hierachy type
	          resourcePath.setHierarchyType(HierarchyType.FOLDER);
	          
	          // The URI path is quoted, so it is decoded before being set on the resource path.
	          try
	          {
	              // The Axis URI keeps the path escaped, so it is decoded before lookup:
	              // "Income%20Analysis.spv" becomes "Income Analysis.spv". A '+' is kept, as a path
	              // does not use it for a space.
	              resourcePath.setValue(URLDecoder.decode(urlLoc.getPath().replace("+", "%2B"), "UTF-8"));
	          }
	          catch (UnsupportedEncodingException e) 
	          {
	              c_erLogger.logError("UnsupportedEncodingException occurred", e);          
	          }
	          spec.setIdentifier(resourcePath);
          }
          
          //Creating a ResourceSpecifier
          ResourceSpecifier resource = null;
          // Each repository failure is logged and rethrown as ERException with its own message
          // key, so callers can tell missing, unauthorised, database and remote errors apart.
          try {
              resource = cr.getResource(spec);
          }
          catch(ResourceNotFoundException e)
          {
              c_erLogger.logError("The specified resource not found in the content repository",e);
              throw new ERException("ER.Ws.ResourceNotFound.Exception.Error", e);
          }
          catch(RepositoryDatabaseException e)
          {
              c_erLogger.logError("Database Exception occurred while accessing content repository", e);
              throw new ERException("ER.Ws.RepositoryDatabase.Exception.Error", e);
          }
          catch(ResourceAuthorizationException e)
          {
              c_erLogger.logError("ResourceAuthorizationException occurred while retrieving the resource from repository",e);
              throw new ERException("ER.Ws.ResourceAuthorization.Exception.Error", e);
          }
          catch(RepositoryException e)
          {
              c_erLogger.logError("RepositoryException occurred in content repository",e);
              throw new ERException("ER.Ws.Repository.Exception.Error", e);
          }
          catch (RemoteException e) {
              c_erLogger.logError("RemoteExcpetion occurred while connecting to webservice",e);
              throw new ERException("ER.Ws.Remote.Exception.Error",e);
          }
          // Checking if the resource we want is a File resource
          if (resource != null && resource.getResource() instanceof com.qualara.repository.schema.File) 
          {
              // Reached only for a File resource. A folder or any other resource leaves mime null.
              com.qualara.repository.schema.File fileResource = (com.qualara.repository.schema.File)resource.getResource();
              // Obtaining the mime type
              mime = fileResource.getMimeType().getValue();
          }
          
      }
      else if ("file".equals(urlLoc.getScheme())) 
      {
          try 
          {
            java.net.URI javaUri = new java.net.URI(uri.replaceAll("[ ]","%20"));
            File f = new File(javaUri);
            if (f.isFile())
            {
              String name = f.getName();
              if (name.lastIndexOf(".") > -1)
              {
                  // The extension keeps its leading dot, and only the last dot counts, so
                  // "archive.tar.gz" is looked up as ".gz". When several mime types are registered
                  // for it, the first is used.
                  String extension = name.substring(name.lastIndexOf("."));                  
                  ContentTypesService contentTypesService = getContentTypesService(request);    
                  List mimetypesForExtension = contentTypesService.getMimetypesForExtension(extension);
                  if (mimetypesForExtension.size() > 0)
                  {
                	  mime = mimetypesForExtension.get(0).toString();
                  } else {
                	  c_erLogger.logWarn("Unable to determine mimetype because a match could not be found for extension. The uri is: " + uri);
                  }
              } else {
                  c_erLogger.logWarn("Unable to determine mimetype because file has no extension. The uri is: " + uri);
              }
            } else {
                c_erLogger.logWarn("Unable to determine mimetype because URI is not a file. The uri is: " + uri);
            }
          } catch (Exception e) {
              // Any failure in this branch is logged and yields null rather than an ERException.
              // This includes a uri that java.net.URI or File cannot accept, or a missing
              // ContentTypesService.
              c_erLogger.logError("Unable to determine mimetype for uri: " + uri, e);
              return null;
          }
      } // This block manages documents of type scoring (PMS Models)
      else if ("scoring".equals(urlLoc.getScheme())) {
          // The mimetype for scoring documents is hard coded
          mime = "application/x-vnd.pasw-model-configuration";
      }
      return mime;
  }

  /**
   * Constructs a ContentTypesService object only if it has not yet been
   * created for this user's session. This allows for the user to add types
   * throughout the session and have them pop up.
   * @param request Request in which the session object is stored.
   * @return A ContentTypesService object.
   */
  public ContentTypesService getContentTypesService(HttpServletRequest request)
  {
      ContentTypesService typesService = null;
      // getSession(false) never creates a session. Without one, a fresh local ContentTypesService
      // is built on every call and not kept. When the factory throws ConfigException, null is
      // returned.
      HttpSession httpSession = request.getSession(false);

      if (httpSession != null)
      {
          // The service is cached per session under "content_types_service", so types added during
          // the session are seen by later lookups.
          typesService = (ContentTypesService) httpSession
                  .getAttribute(CONTENT_TYPES_SERVICE);
      }

      // If there was not one in the session, construct a local one now.
      // We only ever want to open a local one so that the user see's changes dynamically through
      // their session.
      if (typesService == null)
      {
          try
          {
              typesService = ContentTypesServiceFactory.getLocalInstance();
              if(httpSession != null)
                  httpSession.setAttribute(CONTENT_TYPES_SERVICE, typesService);
          }
          catch (ConfigException ce)
          {
          }
      }

      return typesService;

  }	
  
  /**
   * Extracts the 'id' property value from the URI part.
   * If 'id' is not found null will be returned.
   * @param uri URL part of CR
   * @return returns the id or null if not present
   */
  public static String extractObjectID(String uri)
  {
      final String IDKEY = "id=";
      String objectId = null;
      try {
      	String parms = new java.net.URI(uri).getQuery();
	      if (parms != null) {
      	    if (parms.indexOf(IDKEY) >= 0 ) {
      	    	// The value runs from after the first "id=" up to the next '&' or the end of the
      	    	// query, so query "id=996d&prop1=X" gives "996d". getQuery returns the decoded
      	    	// query. A uri with no query or no "id=" gives null, and "id=" with nothing after
      	    	// it gives an empty string.
      	    	int startPos = parms.indexOf(IDKEY)+IDKEY.length();
      	    	int endPos = parms.indexOf('&', startPos);
      	    	if (endPos < 0) {
      	    		endPos = parms.length();
      	    	}
      	    	objectId = parms.substring( startPos , endPos ) ;
      	    }
          }
	} catch (URISyntaxException e) {
		// A uri that java.net.URI rejects is logged and treated as having no id.
		c_erLogger.logWarn("Unable to parse URI: '" + uri + "'. Reason: " + e.toString());
		return null;
	}
      	return objectId;
    }
  
    /**
     * Builds xml of the List of enumeration list and returns it
     * @param values ValueDescription[]
     * @param listId String
     * @param variableDataType String
     * @param locale locale used to format date and time values
     * @return xmlOutput String
     */
    public String getXmlOutput(ValueDescription[] values, String listId, String variableDataType, Locale locale){
    	String xmlOutput = "<list";
    	// The id attribute is written only when listId is not null. Entries whose value is null
    	// are skipped.
    	if(listId != null){
    		xmlOutput += " id=\"" + escapeXml(listId) + "\"";
    	}
    	xmlOutput += ">";
    	for(int i=0; i<values.length; i++){
    		if(values[i].getValue() != null){
        		String description = values[i].getDescription();
        		//Here if the variable datatype is date,time,datetime then we are converting iso date format to required locale format.
    			String value = ActionHelper.getInstance().convertISODateTimeFormatToLocalizedFormat(values[i].getValue(), variableDataType, locale);
        		if(description == null || description.equalsIgnoreCase("")){
        			description = value;
        		}
        		xmlOutput += "<option value=\""+ escapeXml(value) + "\">";
        		xmlOutput += escapeXml(description) + "</option>";
        	}
    	}
    	xmlOutput += "</list>";
    	return  xmlOutput;
    }

    private static String escapeXml(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // This covers the five characters that are special in XML text and attribute values. A
            // null input stays null.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Fetches the input stream of respective content ID from the attachments array.
     * @param location AttachmentLocation.
     * @param attachments Object []
     * @return stream InputStream
     * @throws SOAPException
     * @throws IOException
     */
    public InputStream getAttachment(AttachmentLocation location,Object [] attachments) throws SOAPException, IOException{
    	//Fetch InputStream of ValuesSet attachment
    	InputStream stream = null;
    	String attachmentLocation = location.getHref().getPath();
    	if(attachments != null){
    		AttachmentPart foundAttachemnt = null;
    		// The attachment whose content id equals the href path is used, and the first match
    		// wins. A null array or no match returns null rather than throwing. Every element must
    		// be an AttachmentPart.
    		for(int i=0; i<attachments.length; i++){
    			AttachmentPart attachment = (AttachmentPart)attachments[i];
        		if(attachment.getContentId().equals(attachmentLocation)){
        			foundAttachemnt = attachment;
        			break;
        		}
        	}
    		
    		if(foundAttachemnt != null){
	        	DataHandler dh = foundAttachemnt.getDataHandler();
				stream = dh.getInputStream();
    		}
			
    	}
    	return stream;
    }
    
    protected String getDecodedURLString(String str) throws Exception {
    	java.net.URI jlocation = new java.net.URI(str); // to properly split location up into its parts.
    	//Use the format scheme:schemeSpecificPart for webservice compatibility
    	String decodeUri = jlocation.getScheme()+":"+jlocation.getSchemeSpecificPart();
    	if (jlocation.getFragment() != null) decodeUri += "#"+jlocation.getFragment();
	    
	    return decodeUri;
	}
    
    public ServiceBase getService(HttpServletRequest request, Credential repositoryCredential, String reportLocation) throws Exception 
    {
        return null;
    }

    public ServiceBase getService(HttpServletRequest request, HttpServletResponse response, Credential repositoryCredential, String reportLocation) throws Exception
    {
        // The adapter is chosen by the report's mime type. The factory holds the services
        // registered from tagLibService.properties when getInstance first runs. Request, response
        // and security token are set on the returned service for this call.
        String reportMimeType = getMimeType(repositoryCredential, reportLocation, request);
        ServiceBase service = ServiceRepositoryFactory.getService(reportMimeType);
        service.setRequest(request);
        service.setResponse(response);
        service.setSecurityToken(repositoryCredential.getSecurityToken());
        
        return service;
    }
}
