// Stand-in for the platform's repository file resource: a stored file with its mime type.
package com.qualara.repository.schema;

public class File extends RepositoryResource
{
	private MimeType mimeType;

	public MimeType getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(MimeType mimeType)
	{
		this.mimeType = mimeType;
	}
}
