/*
 * Stand-in for the platform's SearchServiceLocator: gives a Search service stub for an endpoint
 * URL. The stub works in-process over the stand-in repository (see SearchStub).
 */
package com.qualara.search.ws.axis;

import java.net.URL;

import com.qualara.search.Search;

public class SearchServiceLocator {

	public Search getSearch(URL endpoint) {
		return new SearchStub(endpoint);
	}
}
