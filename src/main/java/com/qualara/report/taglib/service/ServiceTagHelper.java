/*
 * Base for per-service tag helpers in which every method is an accepting default. Validation
 * methods return true, setMime and setPromptTagRequestAttributes do nothing, and both JavaScript
 * method getters return null. Subclasses override only what their service needs. i_service is set
 * by the one-argument constructor and stays null with the no-argument one.
 */
package com.qualara.report.taglib.service;

import com.qualara.report.taglib.ReportingTaglibConstants;
import com.qualara.report.taglib.RepositoryItemPromptTag;
import com.qualara.report.taglib.RepositoryItemTag;
import com.qualara.reporting.ws.schema.ReportMetadata;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Tag helper whose methods subclasses override for a particular service type.
 */

public abstract class ServiceTagHelper implements ReportingTaglibConstants
{
	protected ServiceBase i_service;
	
	public ServiceTagHelper(){
	}
	
	public ServiceTagHelper(ServiceBase service)
	{
		this.i_service = service;
	}
	
	/**
	 * Ignores its argument here. Only subclasses that override it record the MIME type.
	 */
	public void setMime(String mime){
		
	}
	
	public boolean validatePromptTag(List messagesList,
									 Map           credentialMap,
									 RepositoryItemPromptTag cloneReportTag,
									 List       reportTagList,
									 ReportMetadata reportMetadata,
									 Locale locale)
	{
		return true;
	}
	
	
	public boolean validateRepositoryItemTag(List                    messagesList,
											 Map           credentialMap,
											 RepositoryItemTag       cloneReportTag,
											 List                    reportTagList,
                                             Locale locale) throws Exception
	{
		return true;
	}
	
	
	public boolean validatePromptTagAttributes(List messagesList, RepositoryItemPromptTag reportPromptTag)
	{
		return true;
	}

	/**
	 * Does nothing here, so no request attributes are set unless a subclass adds them.
	 */
	public void setPromptTagRequestAttributes(HttpServletRequest request,
											  ReportMetadata     reportMetadata,
											  Map          credentialMap,
											  RepositoryItemTag  repItem)
	{
	}
	
	/**
	 * Returns null if there is no special method.
	 */
	public String getJSExecuteMethod()
	{
		return null;
	}	
	
    /**
     * Returns null by default, in the same way as getJSExecuteMethod.
     */
    public String getFormValidateMethod()
    {
    	return null;
    }
}
