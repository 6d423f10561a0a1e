// Stand-in for the platform's repository resource specifier: the answer of getResource.
package com.qualara.repository.schema;

public class ResourceSpecifier
{
	private RepositoryResource resource;

	public ResourceSpecifier(RepositoryResource resource)
	{
		this.resource = resource;
	}

	public RepositoryResource getResource()
	{
		return resource;
	}
}
