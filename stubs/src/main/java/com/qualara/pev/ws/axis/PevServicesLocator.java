/*
 * Stand-in for the platform's PevServicesLocator: gives a Metadata service stub for an endpoint
 * URL. The stub works in-process over the stand-in repository (see MetadataStub).
 */
package com.qualara.pev.ws.axis;

import java.net.URL;

import com.qualara.pev.Metadata;

public class PevServicesLocator {

	public Metadata getMetadata(URL endpoint) {
		return new MetadataStub(endpoint);
	}
}
