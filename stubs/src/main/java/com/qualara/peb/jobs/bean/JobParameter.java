// Stand-in for the platform's job parameter bean: one <parameter name default/> of a job file.
package com.qualara.peb.jobs.bean;

public class JobParameter
{
	private final String name;
	private final String defaultValue;

	public JobParameter(String name, String defaultValue)
	{
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName()
	{
		return name;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}
}
