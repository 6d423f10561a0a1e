// Stand-in for the platform's schedule parameters node item: a simple or a password value.
package com.qualara.execution.xml;

public class NodeItem
{
	private final NodeItemValue simple;
	private final NodeItemValue password;

	public NodeItem(NodeItemValue simple, NodeItemValue password)
	{
		this.simple = simple;
		this.password = password;
	}

	public NodeItemValue getSimple()
	{
		return simple;
	}

	public NodeItemValue getPassword()
	{
		return password;
	}
}
