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
		
		forwardToURL(request, response, resourceURL);
	}
	
}
