// Stand-in for the platform's schedule parameters node: a group of node items.
package com.qualara.execution.xml;

public class Node
{
	private final NodeItem[] nodeItems;

	public Node(NodeItem[] nodeItems)
	{
		this.nodeItems = nodeItems;
	}

	public NodeItem[] getNodeItem()
	{
		return nodeItems;
	}
}
