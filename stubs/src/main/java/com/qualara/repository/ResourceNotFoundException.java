// Stand-in for the platform's resource not found exception: no item (or no such version) in the repository.
package com.qualara.repository;

public class ResourceNotFoundException extends RepositoryException
{
	public ResourceNotFoundException(String message)
	{
		super(message);
	}
}
