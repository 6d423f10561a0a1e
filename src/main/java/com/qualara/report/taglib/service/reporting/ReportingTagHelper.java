package com.qualara.report.taglib.service.reporting;

import com.qualara.er.exception.ERException;
import com.qualara.er.extension.util.ResourceManager;
import com.qualara.report.taglib.RepositoryItemPromptTag;
import com.qualara.report.taglib.RepositoryItemTag;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.reporting.ws.schema.DataSource;
import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ValidateDataSourceResult;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class has helper methods for validation and other purposes.<br>
 * This class utilizes the <code>ReportingTagUtil</code> class.
 * 
 * 
 */

public class ReportingTagHelper extends ServiceTagHelper
{	
	public ReportingTagHelper ()
	{
		super (); 
	}
	
	/**
	 * validateDatasource and setPromptTagRequestAttributes cast the service to ReportingService,
	 * so the service passed here must be one.
	 */
	public ReportingTagHelper (ServiceBase service)
	{
		super (service); 
	}

	////  Apis to validate Reporting specific tag parameters ////

	/**
     * Validates the Tag elements.
     * 
	 * @param cloneReportTag
	 * @return boolean validation result; validation messages are added to messagesList
	 * @throws ERException 
	 */
	@Override
	public boolean validateRepositoryItemTag(List messagesList, Map credentialMap, 
			RepositoryItemTag cloneReportTag, List reportTagList, Locale locale) throws Exception, ERException
	{
		// Metadata is fetched fresh from the server for the tag's InputURI on every validation.
		ReportMetadata reportMetadata = i_service.getMetadata(cloneReportTag.getInputURI());
		
		// Server-side validation runs only when every required credential is present. That step
		// adds messages but does not change the result, so true only means the credentials exist.
		if (validateDatasourceCredential( messagesList, credentialMap, 
				reportMetadata.getReportDataSources(), locale ))
		{
			validateDatasource( messagesList, credentialMap, reportMetadata,
					cloneReportTag, locale );
			return true;
		}
		return false;
	}
	
	
	/**
     * Validates the Report Prompt Tag elements.
     * 
	 * @param messagesList List used to collect validation messages
	 * @param credentialMap Datasource Credential map. This is required when the report prompt refers to a datasource
	 * @param cloneReportTag the prompt tag
	 * @param reportTagList the list of report tags
	 * @return boolean  validation result
	 */	
	@Override
	public boolean validatePromptTag (List messagesList, Map credentialMap,
			RepositoryItemPromptTag cloneReportTag, List reportTagList, ReportMetadata reportMetadata, Locale locale)
	{
		// No server call is made here. The result depends on the valid flags stored in the map by
		// an earlier report-tag validation.
		return validateDatasourceCredentialForReportPrompt (
				messagesList, credentialMap, reportMetadata.getReportDataSources(), locale);
	}

	
	/**
     * Validates the required Report Prompt Tag attributes.
     * 
	 * @param messagesList List used to collect validation messages
	 * @param reportPromptTag the prompt tag
	 * @return boolean  validation result
	 */	
      	public boolean validatePromptTagAttributes(List messagesList, RepositoryItemPromptTag reportPromptTag) {
      		final String tagNotDefined = ResourceManager.getInstance().
				getProperty("ReportTaglib.Report.Validation.PromptTag.ParameterName.Undefined", 
																		ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(),
																		i_service.getRequest().getLocale(), new Object[0]);



      		// Only a null parameter name fails; an empty name passes.
      		if (reportPromptTag.getParameterName() == null) {
      			messagesList.add(tagNotDefined);
      			return false;
      		}

      		return true;
      	}
	/**
	 * Validates the presence of Datasource credential for the datasources required by the report .
	 */
	private boolean validateDatasourceCredential (List messagesList, Map credentialMap,
			DataSource dataSourcesArray[], Locale locale)
	{
		boolean valid = true;
        
        // A null datasource array or a null map counts as valid and adds no messages.
        if (dataSourcesArray != null && credentialMap != null)
        {
   			final String credentialNotDefinedMessage = ResourceManager.getInstance().
				getProperty("ReportTaglib.Report.Validation.Credential.Undefined", 
																		ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(),
																		locale, new Object[0]);

       		for (int i = 0; i < dataSourcesArray.length; i++)
       		{
       			// Only datasources flagged as requiring credentials need an entry. A present key
       			// passes this check even when its value is null.
       			if (dataSourcesArray[i].isIsCredentialRequired() && 
       					credentialMap.containsKey(dataSourcesArray[i].getName()) == false)
       			{
       				messagesList.add(dataSourcesArray[i].getName() + " " + credentialNotDefinedMessage); 	 //$NON-NLS-1$
       				valid = false;
       			}
       		}
        }
		return valid;
	}
	
	
	/**
	 * Validates datasources and calls ERTaglib extension classes order to populate datasource login information.
	 * 
	 * @param messagesList
	 * @param credentialMap
	 * @param reportMetadata
	 * @param cloneReportTag
	 * @throws Exception
	 * @throws ERException
	 */
	private void validateDatasource(List messagesList, Map credentialMap,
			ReportMetadata reportMetadata, RepositoryItemTag cloneReportTag, Locale locale)
			throws Exception, ERException {
		
		
		final String validDatasourceMessage = ResourceManager.getInstance().getProperty("ReportTaglib.Report.Validation.DatasourceCredentials", 
				ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(),
				locale, new Object[0]);
		
               
		DataSourceLogin dataSourceLogins[];
               
		// The logins cover only the datasources that have an entry in credentialMap. The array may
		// be empty or null, following getDataSourceLoginArray's rules.
		ReportingTagUtil reportingTagUtil = ReportingTagUtil.getInstance();
 
                	// The datasource credential map is not compulsory in this case.
                	// dataSourceLogins API gets the array of Datasource objects with credentials
			
                dataSourceLogins = ((ReportingService) i_service)
					.getDataSourceLoginArray( reportMetadata, credentialMap );

		
		//Don't validate datasource if it is already been done
		if (isValidateDatasourceDone(dataSourceLogins, credentialMap) == false)
		{
			// Reached only when some mapped credential still lacks validateDone "true". Otherwise
			// the flags already stored in the session map are reused without calling the server.
			try
			{
				//validateDatasource process
				
				LocationType reportLocation = reportingTagUtil.getReportLocation(cloneReportTag.getInputURI());
				
				// The repository credential is looked up in the same map, under the tag's
				// repository credential name.
				Credential repositoryCredential = (Credential) credentialMap.get(cloneReportTag.getRepositoryCredentialName());
				
				// dataSourceLogins API gets the array of Datasource objects with credentials
				ValidateDataSourceResult[] validateDataSourceResults = ((ReportingService) i_service)
				.validateDataSource (repositoryCredential.getSecurityToken(), reportLocation, dataSourceLogins);
				
						for(int i = 0; i < validateDataSourceResults.length; i++)
				{
							Credential datasourceCredential = (Credential) credentialMap
							.get(validateDataSourceResults[i].getDataSourceLogin().getDataSource().getName());
						
						
					// The JDE flag is recorded for every result, whatever its status.
					datasourceCredential.setJdeDatasourceEnabled(isJDEDatasourceEnabled(validateDataSourceResults[i].getDataSourceLogin()));
						
						// Any status other than exactly "SUCCESS" adds a message and leaves the
						// valid flag as it was.
						if (validateDataSourceResults[i].getStatus().equals("SUCCESS") == false)
					{
										
						messagesList.add(validateDataSourceResults[i].getDataSourceLogin().getDataSource().getName() + " " + validDatasourceMessage);
					}
					else
					{
								{
								// This object holds valid username,password and the datasource is flagged as valid 
								datasourceCredential.setValid(true);
							}
							
						}
			
							// validateDone is set after success and after failure alike. The next
							// pass therefore skips the server and only checks the stored valid
							// flags.
							datasourceCredential.setValidateDone("true"); 
					credentialMap.put(validateDataSourceResults[i].getDataSourceLogin().getDataSource().getName(),
							datasourceCredential);
				}
			}
			catch (ERException e)
			{
				// When the server call fails, every login is marked done and invalid and gets a
				// message.
				updateDatasourceCredentials(messagesList, dataSourceLogins, credentialMap, validDatasourceMessage);
			} // catch
		} // if
		else
		{
			//Since in session credential-map is already validated,
			//just check whether the flag for each credential is enabled..
			validateDatasources(messagesList, dataSourceLogins, credentialMap, validDatasourceMessage);
		}
	}
	
    /**
     * Looks up the properties in data source to check if the
     * JDE_LIBRARYLIST_AVAILABLE property is present.
     * 
     * @param dataSourceLogin the dataSourceLogin
     * @return the boolean
     */
	private boolean isJDEDatasourceEnabled(DataSourceLogin dataSourceLogin) { 
    	    
		// Only the property name is checked and its value is ignored. The properties array must be
		// non-null.
		Property[] properties = dataSourceLogin.getDataSource().getProperties();
    	
    	for (int j = 0; j < properties.length; j++) 
    	{	    
    		String name = properties[j].getName(); 	
    		
    		if ("JDE_LIBRARYLIST_AVAILABLE".equals(name)) {
    			return true;
    		}
		}    	
		return false;
	}

	
	/**
	 * Updates the datasource credentials on session to reflect that the datasources are already validated and it failed
	 * @param messagesList
	 * @param dataSourceLogins
	 * @param credentialMap
	 * @param validDatasourceMessage
	 */
	private void updateDatasourceCredentials(List messagesList,
			DataSourceLogin[] dataSourceLogins, Map credentialMap,
			String validDatasourceMessage) {
		
		//while populating add the datasource name to the messageList
		for(int i = 0; i < dataSourceLogins.length; i++)
		{
			// Logins are built only for names that have a non-null credential in this map, so this
			// lookup finds one.
			Credential datasourceCredential = (Credential) credentialMap.get(dataSourceLogins[i].getDataSource().getName());
			datasourceCredential.setValidateDone("true");
			datasourceCredential.setValid(false);
			credentialMap.put(dataSourceLogins[i].getDataSource().getName(),
					datasourceCredential);
			
			messagesList.add(dataSourceLogins[i].getDataSource().getName() + " " + validDatasourceMessage);
		}
	}

	/**
	 * Validates the datasources has previously validated and adds message to messageList accordingly
	 * @param messagesList
	 * @param dataSourceLogins
	 * @param credentialMap
	 * @param validDatasourceMessage
	 */
	private void validateDatasources(List messagesList, 
			DataSourceLogin[] dataSourceLogins,
			Map credentialMap,String validDatasourceMessage) 
			{
		if(dataSourceLogins != null)
			
		{
		for (int i = 0; i < dataSourceLogins.length; i++)
		{
			//verify for all the datasources , validation is successful or not
			Credential datasourceCredential = (Credential) credentialMap
					.get(dataSourceLogins[i].getDataSource().getName());
			
			// A datasource gets a message whenever its stored flag is not valid, including when it
			// was never set true.
			if (datasourceCredential.isValid() == false)
			{				
				messagesList.add(dataSourceLogins[i].getDataSource().getName() + " " +validDatasourceMessage);				
			} // if ends
		} // for ends		
		}
	}//validateDatasources ends

	/**
	 * Verifies if the validate datasource request has already been called or not 
	 * @param dataSourceLogins
	 * @param credentialMap
	 * @return boolean
	 */
	private boolean isValidateDatasourceDone(DataSourceLogin[] dataSourceLogins, Map credentialMap)
	{
		// This returns true for a null or empty logins array. Datasources missing from the map are
		// ignored, and the comparison with "true" is case-sensitive. For example, flags "true" and
		// "true" give true, but "true" and null give false.
		boolean validateDone = true;

		if(dataSourceLogins != null)
		for (int i = 0; i < dataSourceLogins.length; i++)
		{
			Credential datasourceCredential = (Credential) credentialMap.get(dataSourceLogins[i].getDataSource().getName());
			
			if (datasourceCredential != null && 
					(datasourceCredential.getValidateDone() == null || 
					datasourceCredential.getValidateDone().equals("true") == false))
			{
				validateDone = false;
			}
		}
		return validateDone;
	}


	
	/**
	 * Verifies if the datasource information is provided by user for ReportPrompt tag
	 * @return boolean
	 */
	private boolean validateDatasourceCredentialForReportPrompt(List messagesList, Map credentialMap,
			DataSource dataSourcesArray[], Locale locale)
	{
		boolean valid = true;
        
        // The same null rules apply as in validateDatasourceCredential: a null array or null map
        // is valid.
        if (dataSourcesArray != null && credentialMap != null)
        {
    		final String credentialNotDefinedMessage = ResourceManager.getInstance().
			getProperty("ReportTaglib.Report.Validation.Credential.Undefined", 
																	ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(),
																	locale, new Object[0]);

        	
       		for (int i = 0; i < dataSourcesArray.length; i++)
       		{
       			// A required datasource fails with the not-defined message when it is missing, or
       			// with the credentials message when its credential is not valid. An optional
       			// datasource is checked only if a credential was supplied. Each datasource adds at
       			// most one message.
       			if (dataSourcesArray[i].isIsCredentialRequired())
       			{
       				if (credentialMap.containsKey(dataSourcesArray[i].getName()) == false)
       				{
       					messagesList.add(dataSourcesArray[i].getName() + " " + credentialNotDefinedMessage); //$NON-NLS-1$
       					valid = false;
       				}
       				else
       				{
       					//Check for validation of username and password for datasource credentials,
       					//and get error message if validation fails for user-provided credentials
       					final String validDatasourceMessage = ResourceManager.getInstance().
							getProperty("ReportTaglib.Report.Validation.DatasourceCredentials", 
																					ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(),
																					locale, new Object[0]);

       					Credential datasourceCredential = (Credential) credentialMap.get(dataSourcesArray[i].getName());
       					if (datasourceCredential.isValid() == false)
       					{
       						messagesList.add(dataSourcesArray[i].getName() + " " + validDatasourceMessage); //$NON-NLS-1$
       						valid = false;
       					}
       				}
       			}        			
       			else
       			{
       				if (credentialMap.containsKey(dataSourcesArray[i].getName()))
   					{
       					final String validDatasourceMessage = ResourceManager.getInstance().
							getProperty("ReportTaglib.Report.Validation.DatasourceCredentials", 
																					ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(),
																					locale, new Object[0]);       				
       					Credential datasourceCredential = (Credential) credentialMap.get(dataSourcesArray[i].getName());
       					if (datasourceCredential.isValid() == false)
       					{
       						messagesList.add(dataSourcesArray[i].getName() + " " + validDatasourceMessage); //$NON-NLS-1$
       						valid = false;
       					}
   					}
       			}
       		}
        }
		return valid;
	}




	@Override
	public void setPromptTagRequestAttributes(HttpServletRequest request,
			ReportMetadata reportMetadata, Map credentialMap, RepositoryItemTag repItem) {
		
      	// The logins are exposed under the request attribute "dataSourceLogins" and may be null.
      	// Computing them also merges credential properties into the metadata's datasources.
      	request.setAttribute(DATA_SOURCE_LOGINS,((ReportingService)i_service).getDataSourceLoginArray(reportMetadata, credentialMap));
	}
}
