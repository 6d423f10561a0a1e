// Stand-in for the platform's job prompt utility: keeps the last prompt values a session sent
// for each job and writes a labelled text input per job parameter.
package com.qualara.peb.jobs.util;

import com.qualara.peb.jobs.bean.JobParameter;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PromptUIUtil
{
	private static final String SESSION_KEY = "jobPromptValues";

	/** Keeps the request's parameter values in the session as the job's last values. */
	public static void storePromptsInSession(HttpServletRequest request, String jobUri)
	{
		jobValues(request.getSession(), true).put(jobUri, new HashMap<String, String[]>(request.getParameterMap()));
	}

	/** The job's last values in this session (empty when none). */
	public static Map<String, String[]> getPromptsFromSession(HttpServletRequest request, String jobUri)
	{
		Map<String, Map<String, String[]>> all = jobValues(request.getSession(false), false);
		Map<String, String[]> values = all == null ? null : all.get(jobUri);
		return values != null ? values : new HashMap<String, String[]>();
	}

	/** One labelled input per parameter, holding its last value or else its default. */
	public static void writePromptOutput(Map<String, JobParameter> jobParameters, Map<String, String[]> values,
			PrintWriter out, HttpServletRequest request)
	{
		for (JobParameter parameter : jobParameters.values())
		{
			String[] last = values == null ? null : values.get(parameter.getName());
			String value = last != null && last.length > 0 ? last[0] : parameter.getDefaultValue();
			String name = escape(parameter.getName());
			out.print("<div class=\"jobPrompt\"><label>" + name + " <input type=\"text\" name=\"" + name
					+ "\" value=\"" + escape(value) + "\"/></label></div>");
		}
		out.flush();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, String[]>> jobValues(HttpSession session, boolean create)
	{
		if (session == null)
		{
			return null;
		}
		Map<String, Map<String, String[]>> all = (Map<String, Map<String, String[]>>) session.getAttribute(SESSION_KEY);
		if (all == null && create)
		{
			all = new HashMap<String, Map<String, String[]>>();
			session.setAttribute(SESSION_KEY, all);
		}
		return all;
	}

	private static String escape(String text)
	{
		if (text == null)
		{
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
