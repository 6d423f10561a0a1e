// Stand-in for the platform's repository mime type value of a file resource.
package com.qualara.repository.schema;

public class MimeType
{
	private String value;

	public MimeType(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
