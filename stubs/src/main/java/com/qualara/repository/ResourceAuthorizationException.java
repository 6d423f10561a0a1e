// Stand-in for the platform's resource authorization exception: the caller's security token was refused.
package com.qualara.repository;

public class ResourceAuthorizationException extends RepositoryException
{
	public ResourceAuthorizationException(String message)
	{
		super(message);
	}
}
