/*
 * Handles the client-side actions for jobs: it writes no div and leaves the render specification
 * unchanged, because JobService.render writes results straight to the response. Its only real work
 * is the prompt page. That page combines the job's parameter metadata with the values
 * JobService.render stored in the session under the job URI, so a repeated prompt shows the values
 * last submitted.
 */
package com.qualara.report.taglib.service.job;

import com.qualara.peb.jobs.bean.JobParameter;
import com.qualara.peb.jobs.util.ProcessMgmtUtil;
import com.qualara.peb.jobs.util.PromptUIUtil;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.reporting.ws.schema.LinkProperties;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.security.token.SecurityToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JobActionHelper extends ServiceActionHelper
{
    public JobActionHelper(String mime, ServiceBase service)
    {
        super(mime, service);
    }

    @Override
    public String getDivTag(String reportName, HttpServletResponse response, String reportMimeType,
            LinkProperties[] linkProperties, boolean actionHandler) throws IOException
    {
        // Do Nothing since the job service writes to the response directly
        return "";
    }
    
    @Override
    public void updateRenderSpecification(RenderSpecification renderSpecification, HttpServletRequest request) throws Exception
    {
        // nothing to do
    } 
    
    @Override
    public void writePromptHTML(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The job URI comes from a request attribute and serves both to fetch the parameter
        // metadata and as the session key for stored prompt values.
        String jobURI = (String) request.getAttribute(REPORT_LOCATION);
        SecurityToken securityToken = i_service.getSecurityToken();
        
        Map<String,JobParameter> jobParameters = ProcessMgmtUtil.getPromptMetadata(securityToken, jobURI);
        Map<String,String[]> defaultValues = PromptUIUtil.getPromptsFromSession(request, jobURI);
        
        // The content type is set before getWriter so that the UTF-8 charset governs the writer's
        // encoding.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        
        PromptUIUtil.writePromptOutput(jobParameters, defaultValues, out, request);
    }
}
