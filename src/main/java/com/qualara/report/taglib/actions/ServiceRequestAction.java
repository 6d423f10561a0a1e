/*
 * Runs the ServiceBase subclass named by the INVOKE_SERVICE_CLASS request parameter. It loads the
 * class through this class's loader without initializing it, makes a fresh instance per request
 * with the no-argument constructor, and hands it the request and response. An unknown class, a
 * class that is not a ServiceBase, a failed construction or a service error is logged and rethrown
 * as a ServletException.
 */
package com.qualara.report.taglib.actions;

import com.qualara.er.util.ERLogger;
import com.qualara.report.taglib.service.ServiceBase;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceRequestAction extends BaseAction {

	private static ERLogger c_erLogger = new ERLogger(ServiceRequestAction.class.getName());

	public ServiceRequestAction() {
	}

	@Override
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			
			String serviceClassName = request.getParameter(INVOKE_SERVICE_CLASS);
			Class<? extends ServiceBase> c = Class.forName(serviceClassName, false,
					ServiceRequestAction.class.getClassLoader()).asSubclass(ServiceBase.class);
			
			ServiceBase service = c.newInstance();

			service.processRequest(request, response);

		} catch (Exception se) {
			String message = "Error invoking service to process request.";
			
			c_erLogger.logError(message, se);
			throw new ServletException(message, se);
		}
	}
	
}
