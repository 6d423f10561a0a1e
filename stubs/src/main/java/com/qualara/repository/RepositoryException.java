// Stand-in for the platform's repository exception: the base of the content repository's failures.
package com.qualara.repository;

public class RepositoryException extends Exception
{
	public RepositoryException(String message)
	{
		super(message);
	}
}
