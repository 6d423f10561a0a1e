// Stand-in for the platform's repository identification specifier: an identifier and an optional version.
package com.qualara.repository.schema;

public class IdentificationSpecifier
{
	private ResourceIdentifier identifier;
	private Version version;

	public ResourceIdentifier getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(ResourceIdentifier identifier)
	{
		this.identifier = identifier;
	}

	public Version getVersion()
	{
		return version;
	}

	public void setVersion(Version version)
	{
		this.version = version;
	}
}
