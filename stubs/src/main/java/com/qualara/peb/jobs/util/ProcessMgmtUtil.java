// Stand-in for the platform's job utility: reaches the scheduler service for a token, reads a
// job's parameters and starts a job run with the request's parameter values (the defaults
// where the request has none).
package com.qualara.peb.jobs.util;

import com.qualara.peb.jobs.bean.JobParameter;
import com.qualara.process.scheduling.ProcessManagement;
import com.qualara.security.token.SecurityToken;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProcessMgmtUtil
{
	public static ProcessManagement getProcessService(SecurityToken securityToken)
	{
		return new ProcessManagement(securityToken);
	}

	/** The job's parameters by name, in the job file's order. */
	public static Map<String, JobParameter> getPromptMetadata(SecurityToken securityToken, String jobUri) throws Exception
	{
		Map<String, JobParameter> parameters = new LinkedHashMap<String, JobParameter>();
		NodeList list = getProcessService(securityToken).readJob(jobUri).getElementsByTagName("parameter");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element parameter = (Element) list.item(i);
			String name = parameter.getAttribute("name");
			parameters.put(name, new JobParameter(name, parameter.getAttribute("default")));
		}
		return parameters;
	}

	/** Runs the job now (runNow is always true here) and returns its execution id. */
	public static String executeJob(String jobUri, SecurityToken securityToken, boolean runNow,
			Map<String, JobParameter> jobParameters, HttpServletRequest request) throws Exception
	{
		Map<String, String[]> values = new LinkedHashMap<String, String[]>();
		for (JobParameter parameter : jobParameters.values())
		{
			String[] value = request.getParameterValues(parameter.getName());
			values.put(parameter.getName(), value != null ? value : new String[] { parameter.getDefaultValue() });
		}
		return getProcessService(securityToken).executeJob(jobUri, values);
	}
}
