// Stand-in for the platform's repository identifier: the common supertype of ResourceID and ResourcePath.
package com.qualara.repository.schema;

public abstract class ResourceIdentifier
{
	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
