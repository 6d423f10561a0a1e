// Stand-in for the platform's content repository service interface: looks up items and delivers
// their content as an attachment of the call.
package com.qualara.repository;

import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceSpecifier;
import com.qualara.repository.schema.types.DeliveryType;

import java.rmi.RemoteException;

public interface ContentRepository
{
	ResourceSpecifier getResource(IdentificationSpecifier specifier) throws RepositoryException, RemoteException;

	void getFile(IdentificationSpecifier specifier, DeliveryType deliveryType, Object options) throws RepositoryException, RemoteException;
}
