// Stand-in for the platform's content repository client wrapper: hands out the repository service
// stub for a security token, or for a user name, password and provider.
package com.qualara.er.extension.ws;

import com.qualara.repository.ContentRepository;
import com.qualara.repository.ContentRepositoryStub;
import com.qualara.security.token.SecurityToken;
import com.qualara.security.token.UserNameToken;

public class ContentRepositoryWSClientWrapper
{
	public ContentRepository getContentRepository(SecurityToken token)
	{
		return new ContentRepositoryStub(token);
	}

	public ContentRepository getContentRepository(String username, String password, String provider)
	{
		return getContentRepository(new UserNameToken(username, password, provider));
	}
}
