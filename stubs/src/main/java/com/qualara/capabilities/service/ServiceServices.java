/*
 * Stand-in for the platform's ServiceServices: gives the endpoint URL of a service id.
 * The base address comes from the system property qualara.services.url
 * (default http://localhost:8080/services); the id is appended as a path.
 */
package com.qualara.capabilities.service;

import java.net.MalformedURLException;
import java.net.URL;

public class ServiceServices {

	public static final String SERVICES_URL_PROPERTY = "qualara.services.url";

	public static URL getURL(String endpointId) throws MalformedURLException {
		String base = System.getProperty(SERVICES_URL_PROPERTY, "http://localhost:8080/services");
		return new URL(base.endsWith("/") ? base + endpointId : base + "/" + endpointId);
	}
}
