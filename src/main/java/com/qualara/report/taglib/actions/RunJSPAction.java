package com.qualara.report.taglib.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RunJSPAction extends BaseAction {

	public RunJSPAction() {
	}
	
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

		String resourceURL = request.getParameter("name");
		
		// WEB-INF and META-INF stay hidden, as the container keeps them from a client
		if (isProtectedResource(resourceURL)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		forwardToURL(request, response, resourceURL);
	}
	
}
