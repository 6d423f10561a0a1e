// Stand-in for the platform's scheduler service (process management). It runs a job file of the
// repository, <job><parameter name default/><step report format output/></job>: each step
// renders its report through the renderer stand-in with the run's parameter values and stores
// the output in the repository at the step's output path, ${param} replaced. The run is done
// when executeJob returns; runs are kept in memory by execution id. Every call checks the
// caller's security token.
package com.qualara.process.scheduling;

import com.qualara.er.extension.actions.helper.ActionHelper;
import com.qualara.er.extension.ws.ReportingClient;
import com.qualara.er.util.ERLogger;
import com.qualara.process.scheduling.types.DeliveryType;
import com.qualara.process.scheduling.types.EventExecutionState;
import com.qualara.reporting.ws.schema.AttachmentOutput;
import com.qualara.reporting.ws.schema.OutputSpecification;
import com.qualara.reporting.ws.schema.Property;
import com.qualara.reporting.ws.schema.RenderSpecification;
import com.qualara.reporting.ws.schema.UriLocation;
import com.qualara.reporting.ws.schema.ValueDescription;
import com.qualara.reporting.ws.schema.VariableName;
import com.qualara.reporting.ws.schema.VariableValue;
import com.qualara.repository.RepositoryFiles;
import com.qualara.security.token.SecurityToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProcessManagement
{
	private static final ERLogger c_logger = new ERLogger(ProcessManagement.class.getName());
	private static final Pattern c_variable = Pattern.compile("\\$\\{([^\\}]+)\\}");

	/** Runs by execution id: [0] is the job's details, the rest its steps' details. */
	private static final Map<String, ExecutionDetails[]> c_executions = new ConcurrentHashMap<String, ExecutionDetails[]>();

	private final SecurityToken securityToken;

	public ProcessManagement(SecurityToken securityToken)
	{
		this.securityToken = securityToken;
	}

	/** The <job> element of the job file at the repository URI; checks the token. */
	public Element readJob(String jobUri) throws Exception
	{
		checkToken();
		String path = RepositoryFiles.pathOfUri(jobUri);
		File file = path == null ? null : RepositoryFiles.fileOf(path);
		if (file == null)
		{
			throw new RemoteException("Job not found: " + jobUri);
		}
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}

	/** Runs the job's steps with the parameter values (name to values) and returns the execution id. */
	public String executeJob(String jobUri, Map<String, String[]> values) throws Exception
	{
		NodeList steps = readJob(jobUri).getElementsByTagName("step");
		ExecutionDetails[] run = new ExecutionDetails[steps.getLength() + 1];
		ExecutionDetails job = run[0] = new ExecutionDetails();
		boolean success = true;
		for (int i = 0; i < steps.getLength(); i++)
		{
			ExecutionDetails step = run[i + 1] = new ExecutionDetails();
			if (success)
			{
				success = runStep((Element) steps.item(i), i + 1, values, step);
			}
			else
			{
				step.getLog().append("Step " + (i + 1) + " skipped");
			}
			step.setExecutionState(new EventExecutionState(EventExecutionState.COMPLETED));
			job.getLog().append(step.getLog().getLogAsString());
		}
		job.setExecutionSuccess(success);
		job.setExecutionState(new EventExecutionState(EventExecutionState.COMPLETED));
		String executionId = UUID.randomUUID().toString();
		c_executions.put(executionId, run);
		return executionId;
	}

	public ExecutionDetails getExecutionDetails(String executionId, DeliveryType deliveryType) throws RemoteException
	{
		return execution(executionId)[0];
	}

	public ExecutionDetails[] getJobStepExecutions(String executionId, DeliveryType deliveryType) throws RemoteException
	{
		ExecutionDetails[] run = execution(executionId);
		ExecutionDetails[] steps = new ExecutionDetails[run.length - 1];
		System.arraycopy(run, 1, steps, 0, steps.length);
		return steps;
	}

	private ExecutionDetails[] execution(String executionId) throws RemoteException
	{
		checkToken();
		ExecutionDetails[] run = executionId == null ? null : c_executions.get(executionId);
		if (run == null)
		{
			throw new RemoteException("No such execution: " + executionId);
		}
		return run;
	}

	private boolean runStep(Element stepElement, int number, Map<String, String[]> values, ExecutionDetails step)
	{
		String report = stepElement.getAttribute("report");
		try
		{
			String output = replaceVariables(stepElement.getAttribute("output"), values);
			String mimeType = ActionHelper.getInstance().getOutputType(stepElement.getAttribute("format"));

			UriLocation location = new UriLocation();
			location.setUri(new org.apache.axis.types.URI(report));
			OutputSpecification outputSpecification = new OutputSpecification();
			outputSpecification.setMimeType(mimeType);
			outputSpecification.setEncoding("UTF-8");
			outputSpecification.setOutputLocation(new AttachmentOutput());
			RenderSpecification renderSpecification = new RenderSpecification();
			renderSpecification.setReportLocation(location);
			renderSpecification.setOutputs(new OutputSpecification[] { outputSpecification });
			renderSpecification.setRenderProperties(new Property[0]);
			renderSpecification.setVariables(variableValues(values));

			InputStream in = new ReportingClient().renderSync(securityToken, renderSpecification);
			if (in == null)
			{
				throw new Exception("the renderer gave no output");
			}
			RepositoryFiles.store(output, readAll(in));
			step.setArtifactLocation(new String[] { new URI("spsscr", "", output, null, null).toString() });
			step.setExecutionSuccess(true);
			step.getLog().append("Step " + number + ": " + report + " stored as " + output);
			return true;
		}
		catch (Exception e)
		{
			String reason = e.getMessage();
			for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
			{
				reason += " (" + cause.getMessage() + ")";
			}
			step.getLog().append("Step " + number + ": " + report + " failed: " + reason);
			c_logger.logWarn("Job step " + number + " failed: " + reason);
			return false;
		}
	}

	private static VariableValue[] variableValues(Map<String, String[]> values)
	{
		List<VariableValue> list = new ArrayList<VariableValue>();
		for (Map.Entry<String, String[]> entry : values.entrySet())
		{
			VariableName name = new VariableName();
			name.setName(entry.getKey());
			ValueDescription[] descriptions = new ValueDescription[entry.getValue().length];
			for (int i = 0; i < descriptions.length; i++)
			{
				descriptions[i] = new ValueDescription(entry.getValue()[i], entry.getValue()[i]);
			}
			VariableValue value = new VariableValue();
			value.setVariableName(name);
			value.setValues(descriptions);
			list.add(value);
		}
		return list.toArray(new VariableValue[list.size()]);
	}

	private static String replaceVariables(String text, Map<String, String[]> values)
	{
		Matcher m = c_variable.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String[] value = values.get(m.group(1));
			String replacement = value != null && value.length > 0 ? value[0] : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
			{
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	private void checkToken() throws RemoteException
	{
		if (securityToken == null || !securityToken.isValid())
		{
			throw new RemoteException("The scheduler refused the security token");
		}
	}
}
