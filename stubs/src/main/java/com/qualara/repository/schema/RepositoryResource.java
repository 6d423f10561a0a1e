// Stand-in for the platform's repository resource: an item found in the repository, with its path.
package com.qualara.repository.schema;

public class RepositoryResource
{
	private ResourcePath resourcePath;

	public ResourcePath getResourcePath()
	{
		return resourcePath;
	}

	public void setResourcePath(ResourcePath resourcePath)
	{
		this.resourcePath = resourcePath;
	}
}
