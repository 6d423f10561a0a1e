package com.qualara.report.taglib.validator;

import com.qualara.er.exception.ERException;
import com.qualara.er.extension.util.ResourceManager;
import com.qualara.er.extension.ws.ContentRepositoryWSClientWrapper;
import com.qualara.er.util.ERLogger;
import com.qualara.execution.xml.Node;
import com.qualara.execution.xml.NodeItem;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.report.taglib.ReportingTaglibConstants;
import com.qualara.report.taglib.RepositoryItemPromptTag;
import com.qualara.report.taglib.RepositoryItemTag;
import com.qualara.report.taglib.SourceLinkPromptTag;
import com.qualara.report.taglib.SourceLinkRepositoryItemTag;
import com.qualara.report.taglib.SourceLinkVariableTag;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.reporting.ws.schema.DataSet;
import com.qualara.reporting.ws.schema.ReportColumn;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ReportVariable;
import com.qualara.reporting.ws.schema.Resource;
import com.qualara.repository.ContentRepository;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.repository.schema.types.DeliveryType;
import com.qualara.repository.schema.types.HierarchyType;
import com.qualara.util.StreamHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.client.Stub;

/**
 * Provide methods to perform tag instance based validation 
 * of a single target report, prompt on target report, 
 * source report linked to target report, rows/columns 
 * in source report linked to a prompt on target report,
 * rows/columns in source report linked to rows/columns 
 * in target report.
 */

public final class TagValidator implements ReportingTaglibConstants {
    
    /**
     * SOURCE names are checked against data-set columns, TARGET names against report variables.
     */
    private enum ReportType {SOURCE, TARGET};

	protected static final String COPYRIGHT = "Copyright Example Corp. 2006";//$NON-NLS-1$

	private static ERLogger c_erLogger = new ERLogger(TagValidator.class.getName());

	/** the instance of the tag validator that is kept around */
	private static TagValidator c_tagValidator;

	/**
	 * Returns the instance of the tag validator
	 * 
	 * @return the tag validator object
	 */
	public static synchronized TagValidator getInstance() {
		// Created lazily under the class lock. The class keeps no per-call state, so one instance
		// serves all threads.
		if (c_tagValidator == null)
			c_tagValidator = new TagValidator();

		return c_tagValidator;
	}

	/**
	 * Validate the report prompt tag attributes and 
	 * whether the prompt on the target report is the same 
	 * as prompt in the tag 
	 * @param request http request
	 * @param response http response
	 * @param reportMetadata report metadata
	 * @param credentialMap credential Map
	 * @param messagesList messages list  
	 * @param reportTagList report tag list 
	 * @param promptTag prompt tag
	 * @param targetReportTag the target report tag
	 * @param locale locale
	 * @throws Exception exception
	 */
	public void validateReportPrompt(HttpServletRequest request,
	        HttpServletResponse response,
			ReportMetadata reportMetadata,
			Map credentialMap,
			List messagesList,
			List reportTagList,
			RepositoryItemPromptTag promptTag,
			RepositoryItemTag targetReportTag,
			Locale locale) throws Exception {
		if (!validateForReportExists(messagesList, targetReportTag, promptTag.getRepositoryItemName(), locale))
			return;
		// get the credential identified by the repository credential name
	    //of the target report
		Credential repositoryCredential =
		    (Credential)credentialMap.get(targetReportTag.getRepositoryCredentialName());
		// The service is obtained before the credential name is checked below, so a name missing
		// from credentialMap passes a null credential here.
		ServiceBase service = ReportingTagUtil.getInstance().getService (request, response, repositoryCredential, targetReportTag.getInputURI());
		// An attribute failure returns at once. The report and credential checks gate the rest.
		// The prompt check's result does not gate the parameter-name check, and a null or empty
		// parameter name skips that check.
		ServiceTagHelper validator = service.getServiceTagHelper();
		
        //validate prompt tag attribute
		if (!validator.validatePromptTagAttributes(messagesList, promptTag))
			return;
        
		//validate report name 
		if (validateForReportExists(messagesList, targetReportTag, promptTag.getRepositoryItemName(), locale)) {
    		//check report repository credential existence
    		if (validateRepositoryCredentialForReport(messagesList, credentialMap, targetReportTag.getRepositoryCredentialName(), locale)) {
    		    //validate prompt exists
    		    validator.validatePromptTag(messagesList, credentialMap, promptTag, reportTagList, reportMetadata, locale);
    		    //validate target parameter name of the prompt
    		    if (promptTag.getParameterName() != null && promptTag.getParameterName().length() > 0)
    		    	validateForColumnOrParameter(messagesList, reportMetadata, promptTag.getParameterName(), locale, ReportType.TARGET);
    		}
		}
	}
	
	/**
	 * Validate for the existence of report
	 * @param messagesList		List of messages
	 * @param reportTag			Report tag	
	 * @param reportName	    The name of report on which the prompt is defined
	 * @param locale            Local object
	 */
	private boolean validateForReportExists(List messagesList, RepositoryItemTag reportTag, String reportName, Locale locale) {
		// A null tag means the name did not resolve to a report tag. The message is the name, a
		// space, then the localized text.
		if (reportTag == null) {
			String reportNotFoundMessage = reportName + " " + ResourceManager.getInstance().getProperty("ReportTaglib.ReportPrompt.Validation.ReportName", ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), locale, new Object[] {});
			messagesList.add(reportNotFoundMessage);
			return false;
		}
		return true;
	}

	/**
	 * Validate the target report's corresponding report tag:
	 * whether the repository credential name is defined, whether
	 * the report definition URI is valid, then the repository item
	 * tag and its source link child tags
	 * @param messagesList messages list
	 * @param credentialMap credential map
	 * @param cloneReportTag the target report tag
	 * @param reportTagList report tag list
	 * @param request http request
	 * @param response http response
	 */
	public void validateReport(List messagesList, Map credentialMap, RepositoryItemTag cloneReportTag, List reportTagList, 	javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
		// check report repository credential existence
        if (validateRepositoryCredentialForReport(messagesList, credentialMap, cloneReportTag.getRepositoryCredentialName(), request.getLocale())) {
            //get the credential identified by the repository credential name
            //of the target report
        	Credential repositoryCredential =
        	    (Credential)credentialMap.get(cloneReportTag.getRepositoryCredentialName());
        	//validate report definition URI
			try {
			    // The return value is unused; the call only tests whether the URI parses. A
			    // failure adds a message, but validation below still runs with the same URI.
			    ReportingTagUtil.getInstance().getReportLocation (cloneReportTag.getInputURI());
			} catch (ERException e) {
			    c_erLogger.logError("Bad URI: " + cloneReportTag.getInputURI(), e); //$NON-NLS-1$ 
				String uriNotValidMessage = cloneReportTag.getInputURI() + " " + ResourceManager.getInstance().getProperty("ReportTaglib.Report.Validation.ReportDefinitionURI", ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), request.getLocale(), new Object[] {});
				messagesList.add(uriNotValidMessage);
			}
			// Credential definitions are resolved first, so the credentials in the map carry
			// usernames and passwords before the service and the child-tag checks read them.
			try {
			    //Get named credential definitions
				this.processCredentialDefinitions(credentialMap, repositoryCredential);
	        
				ServiceBase service = ReportingTagUtil.getInstance().getService (request, response, repositoryCredential, cloneReportTag.getInputURI());
				ServiceTagHelper validator = service.getServiceTagHelper();
				ReportMetadata reportMetadata = service.getMetadata (cloneReportTag.getInputURI());
				if (validator.validateRepositoryItemTag (messagesList, credentialMap, cloneReportTag, reportTagList, request.getLocale())) {
					this.validateReportChildTags(credentialMap,
							messagesList, reportMetadata, cloneReportTag,
							reportTagList, service);
				}
			} catch (Exception e) {
			    // Any exception ends validation of this tag with one generic message followed by
			    // the exception message, or by toString when the message is null.
			    c_erLogger.logError ("Error validating tag. Location is " + cloneReportTag.getInputURI(), e); //$NON-NLS-1$ 
			    ResourceManager rm = ResourceManager.getInstance();
			    String bn = ReportingTagUtil.getInstance().getErrorFileCompleteBundleName();
			    String genericMsg = rm.getProperty("ReportTaglib.Report.Validation.Generic", bn, request.getLocale(), new Object[]{}); //$NON-NLS-1$
			    messagesList.add(genericMsg + " " + (e.getMessage()==null?e.toString():e.getMessage())); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Process the credential definitions
	 * @param credentialMap credential map
	 * @param repositoryCredential repository credential
	 * @throws Exception
	 */
	private void processCredentialDefinitions(Map credentialMap,
	        Credential repositoryCredential) throws Exception {
	    // Credential objects in the map are changed in place. An entry with no definition name, or
	    // with a username already set, is left as is. Each remaining entry makes its own
	    // repository call, even when several share a definition name.
	    Iterator i = credentialMap.keySet().iterator();
	    while( i.hasNext() ) {
	        Object key = i.next();
	        Credential credential =
	            (Credential)credentialMap.get( key );
	        if( credential.getCredentialDefinitionName() != null && credential.getUsername() == null )  {//username is only set if we are overriding username/password
	        	Credential credentialDefinition =
	                this.retrieveCredentialDefinition( credential.getCredentialDefinitionName(),
	                        repositoryCredential );
	            // All three fields are overwritten. Unless the definition's username is null, a
	            // later call skips this entry because its username is now set.
	            credential.setUsername( credentialDefinition.getUsername() );
	            credential.setPassword( credentialDefinition.getPassword() );
	            credential.setProvider( credentialDefinition.getProvider() );
	        }
	    }
	}

    /**
	 * Retrieve the credential definition
	 * @param credentialDefinitionName credential definition name
	 * @param repositoryCredential repository credential
	 * @return credential
	 * @throws Exception
	 */
	private Credential retrieveCredentialDefinition( String credentialDefinitionName,
	        Credential repositoryCredential ) throws Exception {
	    //Create a ResourcePath object with the HierarchyType on CREDENTIAL
	    ResourcePath rp = new ResourcePath();
	    // The definition is looked up by name in the CREDENTIAL hierarchy.
	    rp.setHierarchyType( HierarchyType.CREDENTIAL );
	    IdentificationSpecifier ids = new IdentificationSpecifier();
	    //Set the value of the ResourcePath to credentialDefinitionName
	    rp.setValue( credentialDefinitionName );
	    ids.setIdentifier( rp );
	    // create a Content Repository context
		ContentRepository cr =
		    new ContentRepositoryWSClientWrapper().
                getContentRepository(repositoryCredential.getUsername(),
		                repositoryCredential.getPassword(),
		                repositoryCredential.getProvider());
	
	    // the file content arrives as a MIME attachment
	    cr.getFile( ids, DeliveryType.MIME, null );
	    
	    // The content arrives only as an attachment on the Axis stub, so the repository returned
	    // by the wrapper must be a Stub. Only the first attachment is read; with none, indexing
	    // throws ArrayIndexOutOfBoundsException.
	    Object[] objects  = ((Stub)cr).getAttachments();
	    ByteArrayOutputStream outputStream = null;
	    InputStream inputStream = null;
	    
	    Credential namedCredential = new Credential();
	    
	    inputStream = ((AttachmentPart)objects[0]).getDataHandler().getInputStream();
        //read the stream
        outputStream = new ByteArrayOutputStream();
        try {
            StreamHelpers.copy(outputStream, inputStream);
        } finally {
            inputStream.close();
        }
        // The bytes are decoded as UTF-8 before unmarshalling, whatever the platform default
        // charset is.
        String streamData = new String(outputStream.toByteArray(), "UTF-8"); //$NON-NLS-1$
        ScheduleParameters schedParms = ScheduleParameters.unmarshalScheduleParameters(new StringReader(streamData));
        Node[] nodeArray = schedParms.getNode();
        // Only the first node is read. Its items 0, 2 and 3 supply username, password and
        // provider; item 1 is not read. Fewer than four items throws
        // ArrayIndexOutOfBoundsException.
        NodeItem[] nodeItems = nodeArray[0].getNodeItem();
        //get the credential definition
        namedCredential.setUsername(nodeItems[0].getSimple().getValue());
        namedCredential.setPassword(nodeItems[2].getPassword().getValue());
        namedCredential.setProvider(nodeItems[3].getSimple().getValue());
        return namedCredential;
	}
	
    
	/**
	 * Validate report child tags within report tag, 
	 * the source link reports and source link prompts 
	 * @param credentialMap credential map
	 * @param messagesList messages list
	 * @param reportMetadata report metadata
	 * @param cloneReportTag report tag
	 * @param reportTagList report tag list
	 * @param service service base
	 */
	private void validateReportChildTags(Map credentialMap,
			List messagesList, ReportMetadata reportMetadata,
			RepositoryItemTag cloneReportTag, List reportTagList, ServiceBase service) throws Exception {

		//validate source link report
		validateSourceLinkReport(credentialMap,
                messagesList, reportMetadata, cloneReportTag,
                reportTagList, service);
		//validate source link prompt
        validateSourceLinkPrompt(messagesList, reportMetadata, cloneReportTag,
                service);
	}

    /**
	 * Validate the source link prompt
	 * Verify that exactly one of the prompt id, the value and the
	 * value JS function is set
	 * The target name parameter must be valid against the target report
	 * @param messagesList messages list
	 * @param reportMetadata report meta data
	 * @param cloneReportTag report tag
	 * @param service service base
	 */
    private void validateSourceLinkPrompt(List messagesList,
            ReportMetadata reportMetadata, RepositoryItemTag cloneReportTag,
            ServiceBase service) {
        // The locale comes from the request held by the service, so messages use the client's
        // locale.
        Locale locale = service.getRequest().getLocale();
        List sourceLinkPrompts = cloneReportTag.getSourceLinkPrompts();
		if (sourceLinkPrompts != null) {
			Iterator itr = sourceLinkPrompts.iterator();
			while (itr.hasNext()) {
				SourceLinkPromptTag sourceLinkPromptTag = (SourceLinkPromptTag)itr.next();
				//Exactly one of the prompt id, the value and the value JS function must exist. Error message is added if the condition is not met.
				int attributeCount = 0;
		        // Only null counts as unset; an empty string counts as set. For example, a prompt
		        // id together with a value gives a count of 2 and adds one message naming the
		        // report tag.
		        if (sourceLinkPromptTag.getPromptId()!= null) attributeCount++;
		        if (sourceLinkPromptTag.getParameterValue() != null) attributeCount++;
		        if (sourceLinkPromptTag.getGetValueJSFunction() != null) attributeCount++;
		        if (attributeCount != 1) {
		            //none or more than one of them found
            		String promptIdOrValueNotFoundMessage = cloneReportTag.getName() + " " + ResourceManager.getInstance().getProperty("ReportTaglib.Report.Validation.PromptIdOrValue", ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), locale, new Object[] {});
				    messagesList.add(promptIdOrValueNotFoundMessage);
		        }
				//The target name parameter must be valid against the target report.
				validateForColumnOrParameter (messagesList, reportMetadata, sourceLinkPromptTag.getTargetNameParameter(), locale, ReportType.TARGET);
			}
		}
    }

    /**
	 * Validate source link report: the corresponding report tag exists,
	 * its repository credential is defined, its metadata can be read,
	 * the linked source columns and target parameters are found
	 * and have matching data type.
	 * @param credentialMap credential map
	 * @param messagesList messages list
	 * @param reportMetadata report metadata
	 * @param cloneReportTag report tag
	 * @param reportTagList report tag list
	 * @param service service base
	 * @throws Exception 
	 */
    private void validateSourceLinkReport(Map credentialMap,
            List messagesList, ReportMetadata reportMetadata,
            RepositoryItemTag cloneReportTag, List reportTagList,
            ServiceBase service) throws Exception {
        Locale locale = service.getRequest().getLocale();
        ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();
        List sourceLinkReports = cloneReportTag.getSourceLinkReports();
		if (sourceLinkReports != null) {
			Iterator itr = sourceLinkReports.iterator();
			while (itr.hasNext()) {
				SourceLinkRepositoryItemTag sourceLinkReportTag = (SourceLinkRepositoryItemTag)itr.next();
		        // The source report name must match another report tag in reportTagList.
		        RepositoryItemTag reportTag = reportingTagUtil.getReportTag(reportTagList, sourceLinkReportTag.getSourceReportName());
			    if (validateForReportExists(messagesList, reportTag, sourceLinkReportTag.getSourceReportName(), locale)) {
			    	ReportMetadata metadata = null;
					ServiceBase sourceReportService = null;
					// If the credential name fails the check, repositoryCredential stays null, yet
					// the service is still built and metadata is still requested.
					Credential repositoryCredential = null;
					String sourceRepositoryCredentialName = reportTag.getRepositoryCredentialName();
					//check source report repository credential existence
	        		if (validateRepositoryCredentialForReport(messagesList, credentialMap, sourceRepositoryCredentialName, locale)) {
	        		    //get the credential identified by the repository credential name
	        		    //of the source report
	        			repositoryCredential = (Credential)credentialMap.get(sourceRepositoryCredentialName);
	        		}
					sourceReportService = ReportingTagUtil.getInstance().getService (service.getRequest(), service.getResponse(), repositoryCredential, reportTag.getInputURI());
					try {
						// Only ERException is caught here. Any other exception propagates to
						// validateReport, which adds the generic message and skips the remaining
						// source links.
						metadata = sourceReportService.getMetadata (reportTag.getInputURI());
					} catch (ERException e) {
						messagesList.add(ResourceManager.getInstance().getProperty("ReportTaglib.RemoteException.GetReportMetadata", ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), locale, new Object[] {}));
					}
					if (metadata != null) {
						List sourceLinkVariables = sourceLinkReportTag.getSourceLinkVariables();
						if (sourceLinkVariables != null) {
							Iterator itrator = sourceLinkVariables.iterator();
							while (itrator.hasNext()) {
								SourceLinkVariableTag sourceLinkVariableTag = (SourceLinkVariableTag)itrator.next();
								boolean sourceColumnResult = validateForColumnOrParameter(messagesList, metadata, sourceLinkVariableTag.getColumnName(), locale, ReportType.SOURCE);
								boolean targetParameterResult = validateForColumnOrParameter(messagesList, reportMetadata, sourceLinkVariableTag.getTargetNameParameter(), locale, ReportType.TARGET);
								// Types are compared only when both names resolved, so a missing
								// name never also yields a type-mismatch message.
								if (sourceColumnResult && targetParameterResult)
								    validateColumnForDataTypes (messagesList, metadata, reportMetadata, sourceLinkVariableTag.getColumnName(), sourceLinkVariableTag.getTargetNameParameter(), locale);
							}
						}
					}
				}
			}
		}
    } 

	/* Verify that a source or target column exists within a source or target report 
	 * @param messagesList The list of messages. The messages will be added to this list
	 * @param sourceReportMetadata The metadata of the report to search
	 * @param columnName The name of data column or variable to be found in a report
	 * @param locale 
	 * @param rptType type of report.  Either SOURCE or TARGET
	 * @return true if the column is found i various ways else false
	 */
	private boolean validateForColumnOrParameter(List messagesList, ReportMetadata sourceReportMetadata, String columnName, Locale locale, ReportType rptType) {
		// A null name means the link does not use this field.
		if (columnName == null) return true;	//everything is valid if the columnName is null
		if (!validateReportColumn(sourceReportMetadata, columnName, rptType)) {
			//The column was not found as either a column or parameter in the source report.
			if (rptType==ReportType.SOURCE)
				messagesList.add(createLocalizedMessage(columnName, "ReportTaglib.ReportPrompt.Validation.ReportColumnName", locale)); //$NON-NLS-1$
			else
				if (rptType==ReportType.TARGET)
					messagesList.add(createLocalizedMessage(columnName, "ReportTaglib.ReportPrompt.Validation.ReportParameterName", locale)); //$NON-NLS-1$
			return false;
		}
		return true;
	}

    /**
	 * Create a localized message
	 * @param variable variable
	 * @param localizedMessage
	 * @param locale
	 * @return localizzed message
	 */
	private String createLocalizedMessage(String variable, String localizedMessage, Locale locale) {
	    // For example, "Region" becomes "Region " followed by the localized text for the key.
	    return variable + " " + ResourceManager.getInstance().getProperty(localizedMessage, ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), locale, new Object[] {}); //$NON-NLS-1$
	}

	
	/**
	 * Get a report column based on a column name
	 * @param sourceReportMetadata report metadata
	 * @param sourceColumnName report source column name
	 * @return a report column if exists
	 */
	private ReportColumn getReportColumn (ReportMetadata sourceReportMetadata, String sourceColumnName) {
		// Returns the first match across data sets in order; later duplicates are ignored. Returns
		// null when nothing matches or the metadata is null.
		if (sourceReportMetadata != null) {
			DataSet[] dataSets = sourceReportMetadata.getDataSets();
			if (dataSets != null) {
				for (int i = 0; i < dataSets.length; i++) {
					DataSet dataSet = dataSets[i];
					ReportColumn[] reportColumns = dataSet.getSelectedColumns();
					if (reportColumns != null) {
						for (int j = 0; j < reportColumns.length; j++) {
							// Matching is exact and case-sensitive, as in validateReportColumn.
							if ((reportColumns[j].getName() != null) && (reportColumns[j].getName().equals(sourceColumnName)))
								return reportColumns[j]; //if a column was found then return it
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Validate that the column you are trying to attach to 
	 * a prompt or a data set refers to a valid column of the 
	 * report in the report metadata.  
	 * @param reportMetadata report metadata
	 * @param colName column name
	 * @param rptType type of report.  Either SOURCE or TARGET
	 * @return true if the column is found i various ways else false
	 */
	private boolean validateReportColumn (ReportMetadata reportMetadata, String colName, ReportType rptType) {
		if (reportMetadata == null) return false;	//if there is no reportMetadata then this is an error
		if (rptType==ReportType.SOURCE) {
			// A name that is empty after trimming, such as "  ", fails for a source report.
			// colName is non-null because the caller returns early on null.
			if (colName.trim().equals("")) return false; //$NON-NLS-1$
	        //columns of a BIRT report design are not validated,
	        //simply pass validation
	        Resource reportResource = reportMetadata.getReportResource();
	        if(reportResource != null){
	            String reportMimeType = reportResource.getMimeType();
	            // Any non-blank column name passes for a BIRT design.
	            if(reportMimeType != null && reportMimeType.equals("application/vnd.birt-rptdesign")){//$NON-NLS-1$
	                return true;
	            }
	        }
			//get the data sets and selected columns
			DataSet[] dataSets = reportMetadata.getDataSets();
			// No data sets means failure. Data sets whose selected columns are all null mean
			// success, because inspectedDataSet stays false. A data set with an empty column array
			// means failure.
			if ((dataSets == null) || (dataSets.length == 0)) return false;
			//Loop through the data sets
			boolean inspectedDataSet = false;
			for (int i = 0; i < dataSets.length; i++) {
				DataSet dataSet = dataSets[i];
				ReportColumn[] reportColumns = dataSet.getSelectedColumns();
				if(reportColumns != null){
					//Loop through the columns
					inspectedDataSet = true;
					for (int j = 0; j < reportColumns.length; j++) {
						String name = reportColumns[j].getName();
						if (name != null && name.equals(colName)) {
							return true;
						}//end if the name of the column matches the colname
					}//end for j
				}
			}//end for i
			if (inspectedDataSet)
			    return false;
			//can't find valid selected columns from data set, simply pass validation
			return true;
		} else {	//for a target report, look for a report variable
			// No variable groups, or an empty variable array, passes any name. Once variables
			// exist, the name must match one of them exactly.
			if (reportMetadata.getVariableGroups() != null) {
				ReportVariable[] reportVariables = ReportingTagUtil.getInstance().getReportVariables(reportMetadata.getVariableGroups());
				if ((reportVariables != null) && (reportVariables.length > 0)) {
					//Loop through these report variables
					for (int i = 0; i < reportVariables.length; i++) {
						String name = reportVariables[i].getVariableName().getName();
						if (name != null)
							if (name.equals(colName)) return true;
					}//end for each ReportVariable
					return false;
				}
			}			
			//can't find valid report variables, simply pass validation.
			return true;
		}
	}
	
	/**
	 * Validate that the column of the source linked to
	 * and original column have the same data type; these
	 * columns are selected columns in a data set of their 
	 * respective report.  
	 * @param messagesList messages list
	 * @param sourceReportMetadata source report metadata
	 * @param targetReportMetadata target report metadata
	 * @param sourceColumnName source column name
	 * @param targetColumnName target column name
	 * @param locale locale
	 */
	private void validateColumnForDataTypes (List messagesList, ReportMetadata sourceReportMetadata, ReportMetadata targetReportMetadata, String sourceColumnName, String targetColumnName, Locale locale) {
		//Message for data type not matching, the column are both found but whose type do not match
		String dataTypeNotMatching = sourceColumnName + ", " + targetColumnName + " " + ResourceManager.getInstance().getProperty("ReportTaglib.Report.Validation.Columns.DataType", ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), locale, new Object[] {});
		// The target name is looked up among the target's data-set columns, not its variables. If
		// either lookup finds nothing, no message is added.
		ReportColumn sourceReportColumn = getReportColumn (sourceReportMetadata, sourceColumnName);
		ReportColumn targetReportColumn = getReportColumn (targetReportMetadata, targetColumnName);
        //Check the data type of the source report column and the original report column
        if (sourceReportColumn != null && targetReportColumn != null) {
        	// A null type on either side counts as a mismatch.
        	if (sourceReportColumn.getType()!= null && targetReportColumn.getType() != null) {
	            if (!sourceReportColumn.getType().equals(targetReportColumn.getType()))
	    		    messagesList.add(dataTypeNotMatching);
        	} else messagesList.add(dataTypeNotMatching);
        }
	}

	
    /**
	 * Validate report repository credential exists 
	 * @param messagesList messages list
	 * @param credentialMap credential map
	 * @param repositoryCredentialName repository credential name
	 * @param locale locale
	 * @return false if repository credential name does not exist
	 */
    private boolean validateRepositoryCredentialForReport(List messagesList, Map credentialMap, String repositoryCredentialName, Locale locale) {
	    // Check that credential defined in the credential tag that is referred
	    // to
	    // by repository item credential name does exist. This is a cheap check
	    // for the repository name
	    String credentialNotDefinedMessage = repositoryCredentialName + " " + ResourceManager.getInstance().getProperty("ReportTaglib.Report.Validation.Credential.Undefined", ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), locale, new Object[] {}); //$NON-NLS-1$
	    // A null map treats every credential name as undefined.
	    if(credentialMap != null){
    	    if (!credentialMap.containsKey (repositoryCredentialName)) {
    			messagesList.add(credentialNotDefinedMessage);
    			return false;
    	    }
	    }else{
	        messagesList.add(credentialNotDefinedMessage);
	        return false;
	    }
	    return true;
    }
}
