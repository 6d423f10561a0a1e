// Stand-in for the platform's repository version: a version marker and labels.
package com.qualara.repository.schema;

import java.util.ArrayList;
import java.util.List;

public class Version
{
	private String marker;
	private final List<String> labels = new ArrayList<String>();

	public String getMarker()
	{
		return marker;
	}

	public void setMarker(String marker)
	{
		this.marker = marker;
	}

	public List<String> getLabels()
	{
		return labels;
	}

	public void addLabel(String label)
	{
		labels.add(label);
	}
}
