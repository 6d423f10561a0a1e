/*
 * Runs a scheduled job synchronously for a report tag and writes its outcome as text to the
 * response. render saves the submitted prompts in the session, starts the job, then waitForJob
 * polls once a second until checkStatus no longer reports running. On success,
 * writeArtifactResults matches each requested artifact path against the paths of the artifacts the
 * job steps produced and prints the matching URIs. On failure, the job log follows a translated
 * error message, and metadata requests return empty objects.
 */
package com.qualara.report.taglib.service.job;

import com.qualara.er.exception.ERException;
import com.qualara.er.extension.util.ResourceManager;
import com.qualara.er.extension.ws.ContentRepositoryWSClientWrapper;
import com.qualara.peb.jobs.bean.JobParameter;
import com.qualara.peb.jobs.util.ProcessMgmtUtil;
import com.qualara.peb.jobs.util.PromptUIUtil;
import com.qualara.process.scheduling.ExecutionDetails;
import com.qualara.process.scheduling.Log;
import com.qualara.process.scheduling.ProcessManagement;
import com.qualara.process.scheduling.types.DeliveryType;
import com.qualara.process.scheduling.types.EventExecutionState;
import com.qualara.report.taglib.service.ServiceActionHelper;
import com.qualara.report.taglib.service.ServiceBase;
import com.qualara.report.taglib.service.ServiceTagHelper;
import com.qualara.report.taglib.util.ReportingTagUtil;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.ReportMetadata;
import com.qualara.reporting.ws.schema.UriLocation;
import com.qualara.repository.ContentRepository;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.ResourceSpecifier;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

public class JobService extends ServiceBase
{
    private static final String JOB_ERROR_KEY = "ReportTaglib.job.JobFailed";
    private static final String ARTIFACT_ERROR_KEY = "ReportTaglib.job.ArtifactMissing";
    
    /**
     * Outcome that checkStatus derives from an execution state; running also covers every state
     * type it does not recognise.
     */
    private enum JobStatus
    {
        running, success, failed
    };
    
    /** Api logger */
    private static Logger c_logger = Logger.getLogger(JobService.class);
    /**
     * Matches a ${name} placeholder with at least one character between the braces.
     */
    private static final Pattern c_Pattern = Pattern.compile("\\$\\{[^\\}]+\\}");

    @Override
    public ReportMetadata getMetadata(String reportLocation) throws ERException
    {
        // jobs do not support metadata
        return new ReportMetadata();
    }
    
    @Override
    public ReportMetadata getSelectedMetadata(String reportLocation, String[] selectedMetadata) throws ERException, RemoteException
    {
        // jobs do not support metadata
        return new ReportMetadata();
    }
    
    @Override
    public ServiceTagHelper getServiceTagHelper()
    {
        ServiceTagHelper render = new JobTagHelper(this);
        return render;
    }

    @Override
    public Vector<Object[]> render(RenderSpecification renderSpecification, String outputType) throws ERException, SOAPException, IOException
    {
        // The cast assumes a UriLocation; its URI string identifies the job in every later call
        // and is also the session key for the prompts.
        UriLocation reportLocation = (UriLocation) renderSpecification.getReportLocation();
        String reportURIString = reportLocation.getUri().toString();

        // Stored before execution, so a later prompt page for the same URI can pre-fill these
        // values even if the job then fails.
        PromptUIUtil.storePromptsInSession(request, reportURIString);
        
        response.setContentType(RENDER_CONTENT_TYPE);
        PrintWriter writer = response.getWriter();

        try
        {
            Map<String,JobParameter> jobParms = ProcessMgmtUtil.getPromptMetadata(getSecurityToken(), reportURIString);

            String executionId = ProcessMgmtUtil.executeJob(reportURIString, getSecurityToken(), true, jobParms,
                    request);

            // Blocks the request thread until the job leaves the running state.
            ExecutionDetails details = waitForJob(executionId);

            if (checkStatus(details) == JobStatus.success)
            {
                writeArtifactResults(writer, executionId);
            }
            else
            {
                writeExecutionErrorPage(writer, details);
            }
        }
        catch (Exception e)
        {
            // Any failure while fetching metadata, executing, polling or writing ends up here as
            // one error line: the prefix, the translated message, a space and the exception
            // message.
            String msg = getTranslation(JOB_ERROR_KEY);              
            writer.print(RENDER_ERROR_PREFIX + msg + " " + e.getMessage());
        }

        // Output has already gone to the response writer, so the returned vector is always empty.
        return new Vector<Object[]>();
    }
    
    @Override
    public ServiceActionHelper getServiceActionHelper(String mime)
    {
        ServiceActionHelper render = new JobActionHelper(mime, this);
        return render;
    }
    
    /**
     * Writes the error prefix, the translated job-failure message and a space, then the log text,
     * but only when the execution has a log that yields a non-null string.
     */
    private void writeExecutionErrorPage(PrintWriter writer, ExecutionDetails details) throws Exception
    {
    	writer.print(RENDER_ERROR_PREFIX);
    	String msg = getTranslation(JOB_ERROR_KEY);
    	writer.print(msg);
    	writer.print(" ");

    	Log log = details.getLog();
    	if( log != null )
    	{
    	    String logMessages = log.getLogAsString();
    	    if( logMessages != null )
    	    {
    	    	writer.print(logMessages);
    	    }
    	}
    }

    /**
     * Fetches the details once, then re-fetches them every second while checkStatus reports
     * running; the loop ends only when the status becomes success or failed, and those details are
     * returned.
     */
    public ExecutionDetails waitForJob(String eventId) throws Exception
    {
        ProcessManagement prms = ProcessMgmtUtil.getProcessService(getSecurityToken());
        ExecutionDetails details = prms.getExecutionDetails(eventId, DeliveryType.STRING);
        JobStatus runningState = checkStatus(details);
    
        // Job state change check
        while (runningState == JobStatus.running)
        {
            final long POLLING_DELAY_SECONDS = 1;
            Thread.sleep(POLLING_DELAY_SECONDS * 1000);
    
            details = prms.getExecutionDetails(eventId, DeliveryType.STRING);
            runningState = checkStatus(details);
        }
    
        return details;
    }
    
    /**
     * State type 4 yields success when either the success flag or the warning flag is set, and
     * failed when both are clear. Types 6 and 7 yield failed. Any other type keeps the default of
     * running, so waitForJob keeps polling.
     */
    public JobStatus checkStatus(ExecutionDetails details)
    {
        JobStatus status = JobStatus.running;
        EventExecutionState state = details.getExecutionState();
    
        switch( state.getType() )
        {
            case 4:
                if (!details.getExecutionSuccess() && !details.getExecutionWarning())
                {
                    status = JobStatus.failed;
                }
                else
                    status = JobStatus.success;
                break;
            case 6:
            case 7:
                status = JobStatus.failed;
                break;
        }
    
        return status;        
    }

    //Return localized message for the particular key
    private String getTranslation(String key)
    {
        // Looks up the key in the error bundle for the request's locale, with no message
        // arguments.
        String msg = ResourceManager.getInstance().getProperty(key,
                ReportingTagUtil.getInstance().getErrorFileCompleteBundleName(), request.getLocale(), new Object[0]);
        return msg;
    }
    
    /**
     * Writes one entry per value of the artifact request parameter, in request order, separated by
     * RENDER_ARTIFACT_DELIM. Each entry is either the produced URI whose path matches, or the
     * translated missing-artifact message followed by the requested text as given.
     */
    private void writeArtifactResults(PrintWriter writer, String executionId) throws Exception
    {
        String[] desiredArtifacts = request.getParameterValues(RENDER_ARTIFACT_PARAMETER);
        if (desiredArtifacts == null)
        {
            // no artifact was asked for, so none is written
            return;
        }

        HashMap<String, String> actualArtifacts = getArtifactInfo(executionId);

        for (int i = 0; i < desiredArtifacts.length; i++)
        {
            if (i > 0)
            {
                // write out a delimiter
                writer.print(RENDER_ARTIFACT_DELIM);
            }

            String clientSpecifiedPath = extractPath(relaceVariables(desiredArtifacts[i]));
            String actualURI = actualArtifacts.get(clientSpecifiedPath);
            
            if (actualURI != null)
            {
            	writer.print(actualURI);
            }
            else
            {
	            String msg = getTranslation(ARTIFACT_ERROR_KEY) + " " + desiredArtifacts[i];              
	            writer.print(msg);
            }
        }
    }

    /**
     * Maps the repository path of every artifact from every step of the execution to its URI; when
     * two artifacts resolve to the same path, the one seen last wins.
     */
    private HashMap<String, String> getArtifactInfo(String executionId) throws Exception
    {
        HashMap<String, String> actualArtifacts = new HashMap<String, String>();

        ProcessManagement prms = ProcessMgmtUtil.getProcessService(getSecurityToken());
        ExecutionDetails[] steps = prms.getJobStepExecutions(executionId, DeliveryType.STRING);

        ContentRepository cr = new ContentRepositoryWSClientWrapper().getContentRepository(getSecurityToken());

        for (int stepIndex = 0; stepIndex < steps.length; stepIndex++)
        {
            String[] artifacts = steps[stepIndex].getArtifactLocation();
            for (int artIndex = 0; artIndex < artifacts.length; artIndex++)
            {
                String uri = artifacts[artIndex];
                String path = getPath(cr, uri);
                actualArtifacts.put(path, uri);
            }
        }
        
        return actualArtifacts;
    }
    
    /**
     * Only spsscr: URIs are resolved. With an extractable object id, the repository supplies the
     * resource's path; otherwise the URI's own path is used unless it is null, empty or "/". A
     * malformed URI without an object id throws URISyntaxException to the caller, and other
     * strings come back unchanged.
     */
    private String getPath(ContentRepository cr, String uriString) throws Exception
    {
        String path = uriString;

        if (uriString.startsWith("spsscr:"))
        {
            String objectId = ReportingTagUtil.extractObjectID(uriString);

            if (objectId != null)
            {
                ResourceID id = new com.qualara.repository.schema.ResourceID();
                id.setValue(objectId);

                IdentificationSpecifier idSpec = new com.qualara.repository.schema.IdentificationSpecifier();
                idSpec.setIdentifier(id);
                ResourceSpecifier rs = cr.getResource(idSpec);

                path = rs.getResource().getResourcePath().getValue();
            }
            else
            {
                String tempPath = new URI(uriString).getPath();

                if (tempPath != null && !tempPath.equals("/") && tempPath.length() > 0)
                {
                    path =  tempPath;
                }
            }
        }

        return path;
    }

    /**
     * Replaces each ${name} with the request parameter called name, quoting the value so a dollar
     * sign or backslash in it is copied literally. A placeholder with no such parameter stays in
     * place, because the skipped text is carried along by the next appendReplacement or by
     * appendTail.
     */
    private String relaceVariables(String original)
    {
        Matcher m = c_Pattern.matcher(original);
        StringBuffer sb = new StringBuffer();
        
        while (m.find())
        {
            String varSyntax = m.group();
            String varName = varSyntax.substring(2, varSyntax.length() - 1);
            String varValue = request.getParameter(varName);
            if (varValue != null)
            {
                m.appendReplacement(sb, Matcher.quoteReplacement(varValue));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Cuts an spsscr: URI down to its path. It falls back to the whole string when the URI is
     * opaque and has no path, or when it cannot be parsed, which also logs a warning; any other
     * string is returned as is.
     */
    private String extractPath(String uriString) throws Exception
    {
        String path = uriString;

        if (uriString.startsWith("spsscr:"))
        {
            try
            {
                URI uri = new URI(uriString);
                path = uri.getPath();
                if (path == null)
                {
                    path = uriString;
                }
            }
            catch (URISyntaxException e)
            {
                c_logger.warn("Invalid URI " + uriString + ". URI will be treated as a path.");
            }
        }

        return path;
    }

}
