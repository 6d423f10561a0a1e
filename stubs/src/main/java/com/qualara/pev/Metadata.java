/*
 * Stand-in for the platform's variable-metadata service interface: answers the variables of the
 * data set at a query's location. Implemented by ws.axis.MetadataStub.
 */
package com.qualara.pev;

import java.rmi.RemoteException;

import com.qualara.pev.schema.MetadataQuery;
import com.qualara.pev.schema.PevMetaDataType;

public interface Metadata {

	PevMetaDataType getVariableMetadata(MetadataQuery query) throws RemoteException;
}
