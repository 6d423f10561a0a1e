// Stand-in for the platform's node item value: the text of a simple or password item.
package com.qualara.execution.xml;

public class NodeItemValue
{
	private final String value;

	public NodeItemValue(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
