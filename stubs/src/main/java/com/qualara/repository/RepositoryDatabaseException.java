// Stand-in for the platform's repository database exception: the repository's store could not be read.
package com.qualara.repository;

public class RepositoryDatabaseException extends RepositoryException
{
	public RepositoryDatabaseException(String message)
	{
		super(message);
	}
}
