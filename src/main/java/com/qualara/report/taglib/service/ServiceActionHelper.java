package com.qualara.report.taglib.service;

import com.qualara.er.extension.actions.helper.ActionHelper;
import com.qualara.er.extension.util.XSLUtil;
import com.qualara.report.taglib.ReportingTaglibConstants;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.reporting.ws.schema.AttachmentOutput;
import com.qualara.reporting.ws.schema.LinkProperties;
import com.qualara.reporting.ws.schema.OutputSpecification;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.ReportVariable;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Subclasses can have something of their own for particular MIME types.
 */

public abstract class ServiceActionHelper implements ReportingTaglibConstants
{
	protected String i_mime;
	protected ServiceBase i_service;

	public ServiceActionHelper()
	{
	}

	public ServiceActionHelper(String     mime,
							   ServiceBase service)
	{
		this.i_mime = mime;
		this.i_service = service;
	}

	public void setMime(String mime)
	{
		this.i_mime = mime;
	}

	public InputStream getStreamToInclude()
	{
		return null;
	}

	public abstract String getDivTag(String reportName,
									 HttpServletResponse response,
									 String reportMimeType,
									 LinkProperties[] linkProperties,
									 boolean actionHandler)
			throws IOException;

	/**
	 * Tells whether the result should be displayed. The default
	 * implementation always returns true.
	 */
	public boolean needToDisplay(String              outputMimeType,
								 HttpServletRequest  request,
								 HttpServletResponse response,
								 HttpSession         httpSession,
								 InputStream         resultStream)
			throws FileNotFoundException, IOException
	{
		return true;
	}

	public boolean validateTargetLocationType(String outputMimeType,
											  HttpServletRequest request,
											  String error)
	{
		return true;
	}

	public Vector<Object[]> getResultStream(Vector<Object[]> results)
	{
		return results;
	}

	public abstract void writePromptHTML(HttpServletRequest  request,
									 HttpServletResponse response) throws Exception;

	public abstract void updateRenderSpecification(RenderSpecification rs,
												   HttpServletRequest request) throws Exception;

	/**
	 * Create attributes for VD based on the data type of the ReportVariable.
	 * Locale-sensitive data is converted as part of conversion to right format on server side.
	 * So passing User locale info, required for the conversions.
	 * @param reportVariable ReportVariable object.
	 * @param userLocale user locale, the default locale is used when null.
	 * @return VD attributes string based on the data type of the ReportVariable.
	 */
	protected String getPromptAttributes(ReportVariable reportVariable,Locale userLocale)
	{
		String promptAttr = addKeyValue("dataType", reportVariable.getVariableDataType());
 
		promptAttr += addKeyValue("promptType", 
					reportVariable.getPromptProperties().getPromptType());
 
		if (reportVariable.getPromptProperties().getNullCapable() != null)
		{
			promptAttr += addKeyValue("nullCapable", 
						reportVariable.getPromptProperties().getNullCapable().toString());
		}

		promptAttr += addKeyValue("minValue", reportVariable.getPromptProperties().getMinValue());
        promptAttr += addKeyValue("maxValue", reportVariable.getPromptProperties().getMaxValue());
        
        if (reportVariable.getPromptProperties().getMinLength() != null)
        {
        	promptAttr += addKeyValue("minimumLength", 
        				reportVariable.getPromptProperties().getMinLength().toString());
        }

        if (reportVariable.getPromptProperties().getMaxLength() != null)
        {
        	promptAttr += addKeyValue("maximumLength", 
        				reportVariable.getPromptProperties().getMaxLength().toString());
        }

        if (reportVariable.getPromptProperties().getPrecision() != null)
        {
	    promptAttr += addKeyValue("precision", 
					reportVariable.getPromptProperties().getPrecision().toString());
        }

        if (reportVariable.getPromptProperties().getScale() != null)
        {
	    promptAttr += addKeyValue("scale", 
        				reportVariable.getPromptProperties().getScale().toString());
        }

		XSLUtil util = new XSLUtil();
		if(userLocale==null){
			userLocale = Locale.getDefault();
		}
		promptAttr += addKeyValue("dateFormat", util.getLocalizedDateFormat(userLocale.toString()));
		
		promptAttr += addKeyValue("timeFormat", util.getLocalizedTimeFormat(userLocale.toString()));
		
		promptAttr += addKeyValue("timeStampFormat", util.getLocalizedTimeStampFormat(userLocale.toString()));
		
		
		
		promptAttr += addKeyValue("validate", "true");

		return promptAttr;
	}
	
	/*
        attribute = key="value" 
	*/
	private String addKeyValue(String key, String value)
	{
		StringBuffer buf = new StringBuffer();

		if (value != null)
		{
			buf.append(key);
			buf.append("=");
			if (value != null)
			{
				buf.append("\"");
				buf.append(value);
				buf.append("\"");
			}
			buf.append(" ");
		}

		return buf.toString();
	}
	
	protected OutputSpecification getOutputLocation(String outputType)
	{
		OutputSpecification output = new OutputSpecification();

        output.setMimeType(outputType);
        output.setEncoding("UTF-8");
        output.setOutputLocation(new AttachmentOutput());
        
        return output;
	}
	
    protected void addPropertiesForLinking(ArrayList<Property> properties,
    									   String targetLocation)
	{
		Property property = new Property();

		property.setName("INCLUDE_HTML_HEADER");
        property.setValue("0");
        properties.add(property);

		property = new Property();
		property.setName("target_location");
		property.setValue(targetLocation);

		properties.add(property);
    }
	
	/*
	@param request HttpServletRequest
	@return Credential
	*/
	protected Credential getRepositoryCredential(HttpServletRequest request)
	{
		String repositoryCredentialName = request.getParameter(REPOSITORY_CREDENTIAL_NAME);
		HttpSession httpSession = request.getSession(false);
		// no session, or no credential map in it, gives no credential
		Map credentialMap = httpSession == null ? null : (Map)httpSession.getAttribute(CREDENTIALS_MAP);
		Credential repositoryCredential = credentialMap == null ? null : (Credential)credentialMap.get(repositoryCredentialName);
		return repositoryCredential;
	}
	
	/**
	 * Convert ReportVariable to VariableValue by extracting information 
	 * from the reportVariables.
	 * @param request HttpServletRequest holding the submitted values
	 * @param actionHelper ActionHelper used for date/time conversion
	 * @param reportVariables ReportVariable[]
	 * @return VariableValue[]
	 */	
	public VariableValue[] convertReportVariableToVariableValues(HttpServletRequest request,ActionHelper actionHelper,
								ReportVariable[] reportVariables)	
	{
		if (reportVariables != null)
        {
	        VariableValue[] variableValues = new VariableValue[reportVariables.length];
	        
	        /*
	        Extract the values from the reportVariables to the variableValues.
	        */
			
	        for (int i = 0; i < reportVariables.length; i++)
	        {
				if (reportVariables[i] != null)
				{
					VariableValue variableValue = new VariableValue();

					variableValue.setVariableName(reportVariables[i].getVariableName());
					
					/*
					 *Report parameters are of the form <parameter name>.
					 *Thus,to handle the report parameters,getParameterValues(<parameter name>)
					 *is called.
					 *
					 * */
					String[] vals =	request.getParameterValues(reportVariables[i].getVariableName().getName());
					ValueDescription[] valueDescriptions=null;
					if(vals!=null && vals.length>0){
							valueDescriptions =new ValueDescription[vals.length];
							for(int j=0;j<vals.length;j++){
								String value = vals[j];
								// convert Localized DateTime Format to ISO Format as VD returns values in local format.
								value = actionHelper.convertLocalizedDateTimeFormatToISOFormat(value,reportVariables[i].getVariableDataType(),request.getLocale());
								ValueDescription valueDescription = new ValueDescription(value,value);
								valueDescriptions[j]=valueDescription;
							}
					}else{//its suppressed so there is no value
						valueDescriptions =new ValueDescription[1];
						ValueDescription valueDescription = new ValueDescription("","");
						valueDescriptions[0]=valueDescription;
					}
					
					variableValue.setValues(valueDescriptions);
					variableValues[i] = variableValue;
				}
	        }
	
	        return variableValues;
        }
        else
        {
        	return null;
        }
    	
	}
	
	public static boolean isDiv(HttpServletRequest request)
	{
		String divContainer = request.getParameter("divContainer");
		boolean isDiv = false;
		if ((divContainer != null) && (divContainer.equals("true")))
		{
			isDiv = true;
		}
		
		return isDiv;
	}
}
