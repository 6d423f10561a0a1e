package com.qualara.report.taglib.service;

import com.qualara.report.taglib.service.pebview.PebViewService;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Maps MIME type to a ServiceBase subclass.
 * If there is not a ServiceBase subclass for a MIME type, the PebViewService
 * is used.
 */

public class ServiceRepositoryFactory 
{
    // log4j Logger
    private static final Logger c_log = Logger.getLogger(ServiceRepositoryFactory.class);

    // Service classes registered per MIME type
	private static Hashtable<String,Class<?>> serviceList = new Hashtable<String, Class<?>>();
    
    /**
     * Load the service class itself, so that you can create an instance if
     * you ever need it.
     */
    public static void addService(String mime, String adapterClassName)
    {
        try {
	        Class<?> service = Class.forName(adapterClassName);
	        serviceList.put(mime,service);
        } catch (ClassNotFoundException cnfe) {
        	// A missing service class is not an error.
        	c_log.info("Service not found for " + adapterClassName + ". This is normal and just means " +
        			   "taglib processing for " + mime + " is not available in this application.");
    	}
    }

    /**
     * Get a service for the given mime type.  If there is no custom service
     * defined, use the default PebViewService.
     * @return service Implementation of ServiceBase
     */
    public static ServiceBase getService(String mime) throws Exception
    {
    	ServiceBase service = null;
        Class<?> serviceClass = serviceList.get(mime);
        if (serviceClass != null) {
            service = (ServiceBase)serviceClass.newInstance();
        } else {
            c_log.debug("Taglib service not found. Using default service for " + mime);
            service = new PebViewService();
        }
        
        return service;
    }
}
