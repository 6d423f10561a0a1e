// Stand-in for the platform's schedule parameters document: reads
// <scheduleParameters><node><nodeItem><simple>..</simple> or <password>..</password></nodeItem>..</node>..
// </scheduleParameters> (name attributes may label nodes and items), the form credential definitions are stored in.
package com.qualara.execution.xml;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ScheduleParameters
{
	private final Node[] nodes;

	private ScheduleParameters(Node[] nodes)
	{
		this.nodes = nodes;
	}

	public Node[] getNode()
	{
		return nodes;
	}

	public static ScheduleParameters unmarshalScheduleParameters(Reader reader) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
		List<Node> nodes = new ArrayList<Node>();
		for (Element node : children(root, "node")) {
			List<NodeItem> items = new ArrayList<NodeItem>();
			for (Element item : children(node, "nodeItem")) {
				items.add(new NodeItem(value(item, "simple"), value(item, "password")));
			}
			nodes.add(new Node(items.toArray(new NodeItem[items.size()])));
		}
		return new ScheduleParameters(nodes.toArray(new Node[nodes.size()]));
	}

	private static NodeItemValue value(Element item, String name)
	{
		List<Element> values = children(item, name);
		return values.isEmpty() ? null : new NodeItemValue(values.get(0).getTextContent());
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && name.equals(children.item(i).getNodeName())) {
				result.add((Element)children.item(i));
			}
		}
		return result;
	}
}
