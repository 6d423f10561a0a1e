// Stand-in for the platform scheduler's execution log: the messages an execution wrote.
package com.qualara.process.scheduling;

public class Log
{
	private final StringBuilder text = new StringBuilder();

	public void append(String message)
	{
		if (text.length() > 0)
		{
			text.append('\n');
		}
		text.append(message);
	}

	public String getLogAsString()
	{
		return text.toString();
	}
}
