/*
 * Stand-in for the platform's Search service interface: runs a search request over the
 * repository and answers one page of results. Implemented by ws.axis.SearchStub.
 */
package com.qualara.search;

import java.rmi.RemoteException;

import com.qualara.search.schema.SearchRequest;
import com.qualara.search.schema.pager.PageResult;

public interface Search {

	PageResult search25(SearchRequest request) throws RemoteException;
}
