/*
 * Answers a request for the next list of values in a cascading prompt group with an XML reply
 * wrapped in a lists element. doProcess takes the repository credential from the session's
 * credential map, fetches the report metadata and data-source logins through the reporting
 * service, converts the values already chosen from the request locale to ISO form, and asks the
 * service for the values that follow them. getVariableDataTypes gives the data type of each
 * variable in the named group, index-aligned with the prompt ids and chosen values. Any exception
 * is logged and becomes a 500 unless the response is already committed.
 */
package com.qualara.report.taglib.actions;

import com.qualara.er.exception.ERException;
import com.qualara.er.extension.actions.helper.ActionHelper;
import com.qualara.report.taglib.bean.Credential;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.reporting.ReportingService;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.reporting.ws.schema.DataSourceLogin;
import com.qualara.reporting.ws.schema.LocationType;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.ReportVariable;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableGroupType;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class RetrieveCascadingPrompts extends BaseAction {

	static final String COPYRIGHT = "Copyright SPSS Inc. 2006";
	
	private static final Logger c_logger = Logger
			.getLogger(RetrieveCascadingPrompts.class);
	
	public RetrieveCascadingPrompts() {
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ERException{
		
		HttpSession httpSession = request.getSession(false);
		
		// Without an existing session there is no credential map, so the request ends with an
		// empty response and no session is created.
		if(httpSession == null) {
			return;
		}
		
		try{
		Map credentialMap = (Map)httpSession.getAttribute(CREDENTIALS_MAP);	
		
		String strRepositoryCredentialName = request.getParameter(REPOSITORY_CREDENTIAL_NAME);
		String reportDefinitionUri = request.getParameter("reportDefinitionUri");
		String selectedPrompt = request.getParameter("selectedPrompt");
		

		// A missing credential map throws here and lands in the catch block below.
		Credential repositoryCredential = (Credential)credentialMap.get(strRepositoryCredentialName);

		ServiceBase service = ReportingTagUtil.getInstance().getService(request, response, repositoryCredential, reportDefinitionUri);
		ReportMetadata rptMetadata = service.getMetadata(reportDefinitionUri);
		LocationType repLocation =  ReportingTagUtil.getInstance().getReportLocation(reportDefinitionUri);
		// The cast expects the service to be a ReportingService; any other ServiceBase throws
		// ClassCastException, which is caught below.
		DataSourceLogin[] dataSourceLogins = ((ReportingService)service).getDataSourceLoginArray(rptMetadata, credentialMap);

		String selectedValues = request.getParameter("defaultValuesStr");
		
		String ids = request.getParameter("listOfIdsStr");
		String group= request.getParameter("cascadingGroupName");
		Locale locale = request.getLocale();
		
		String [] values = null;
		// No defaultValuesStr means nothing is chosen yet. split keeps inner empty entries but
		// drops trailing ones, so "a,,b" gives three values and "a,b," gives two.
		if(selectedValues==null){
			values = new String[0];
		}else{
			values = selectedValues.split(	",");
		}
		
		// Null when no group carries this name.
		String [] dataTypeArr = getVariableDataTypes(rptMetadata, group);
		
		String [] idsArr = null;
		String [] selectedValuesArr = null;
		String [] dataTypeCloneArr = null;
		
		// With ids, the chosen values fill the front of an array sized to the id count and the
		// rest stay null. For example, ids "p1,p2,p3" and values "x" give [x, null, null]. Without
		// ids, both arrays are cut to the value count, which must not exceed the number of
		// variables.
		if(ids != null){
			idsArr = ids.split(",");
			selectedValuesArr = new String[idsArr.length];
			dataTypeCloneArr = dataTypeArr;
		}else{
			selectedValuesArr = new String[values.length];
			dataTypeCloneArr = new String[values.length];	
			System.arraycopy(dataTypeArr, 0, dataTypeCloneArr, 0, values.length);
		}
		System.arraycopy(values, 0, selectedValuesArr, 0, values.length);
		
		
		String xmlOutput = "<lists>";
		// Locale support
		for (int i = 0; i < dataTypeCloneArr.length; i++) {
			// Only filled slots are converted. In the ids case the loop runs over every variable
			// in the group, so the group must not have more variables than there are ids.
			if (selectedValuesArr[i] != null) {
				selectedValuesArr[i] = ActionHelper.getInstance()
										.convertLocalizedDateTimeFormatToISOFormat(selectedValuesArr[i],
												dataTypeCloneArr[i], locale);
			}
		}
	
		boolean selectPromptFound = false;
		// Only the prompt right after the selected one is refreshed. With ids p1,p2,p3 and p1
		// selected, i=0 matches, then i=1 passes [v0] and writes the list for p2. A selected
		// prompt that is last or absent adds no list.
		if(selectedPrompt!=null){
			for(int i=0; i<idsArr.length; i++){
				if(selectPromptFound){
					String [] selectedVals = new String[i];
					System.arraycopy(selectedValuesArr, 0, selectedVals, 0, i);
					ValueDescription[] valDescs = ((ReportingService)service).retrieveCascadingPromptValues(repositoryCredential.getSecurityToken(), repLocation, dataSourceLogins, group, selectedVals);
					// An empty result ends the loop without adding a list for that prompt.
					if(valDescs == null || valDescs.length == 0){
						break;
					}
					selectedValuesArr[i] = valDescs[0].getValue();
					xmlOutput = xmlOutput + ReportingTagUtil.getInstance().getXmlOutput(valDescs,idsArr[i], dataTypeCloneArr[i], locale);
					break;
				}else if(idsArr[i].equals(selectedPrompt)){
					selectPromptFound = true;
				}
			}
		}else{
			// All chosen values are passed, and the list is written without an id and typed by the
			// variable after the last chosen one. With three variables and two values that is
			// index 2. The length check skips output once every variable has a value.
			ValueDescription[] valDescs = ((ReportingService)service).retrieveCascadingPromptValues(repositoryCredential.getSecurityToken(), repLocation, dataSourceLogins, group, selectedValuesArr);
			if(valDescs!=null && valDescs.length>0 && dataTypeArr.length>selectedValuesArr.length)
				xmlOutput = xmlOutput + ReportingTagUtil.getInstance().getXmlOutput(valDescs, null, dataTypeArr[selectedValuesArr.length], locale);	
		}
	
		xmlOutput = xmlOutput +"</lists>";
		response.setContentType("text/xml;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		PrintWriter out = response.getWriter();
		out.println(xmlOutput);
		out.close();
		}catch(Exception e){
			c_logger.warn("Trapping exception. ", e);
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * Every group is scanned, so if two groups share the name, the last one wins.
	 */
	private String[] getVariableDataTypes(ReportMetadata rdMetadata, String cascadingGp){

		VariableGroupType [] varGroup = rdMetadata.getVariableGroups();
		String [] dataType  = null;
		for(int i=0; i<varGroup.length; i++){
			if(varGroup[i].getName().equals(cascadingGp)){	
				ReportVariable[] repVars = varGroup[i].getReportVariables();
				dataType = new String[repVars.length];
				for(int j=0; j<repVars.length; j++)
					dataType[j] = repVars[j].getVariableDataType();
			}
		}
		return dataType;
	}
}
