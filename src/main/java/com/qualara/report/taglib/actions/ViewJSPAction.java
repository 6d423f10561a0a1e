/*
 * Shows the source text of the web application resource named by the name parameter as an HTML
 * page, inside a pre block. The name is escaped before it goes into the title or the not-found
 * message, protected resources are reported as not found, and the resource is read as UTF-8.
 */
package com.qualara.report.taglib.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewJSPAction extends BaseAction {
	
	public ViewJSPAction() {
	}
	
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

		String resourceName = request.getParameter("name");
		// HTML-escaped form of the name for writing into the page
		String safeName = resourceName == null ? null
				: resourceName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		
		String contentType = "text/html; charset=utf-8" ;
		response.setContentType(contentType);
		ServletContext context = (request.getSession()).getServletContext();

		InputStreamReader is = null ;
		// WEB-INF and META-INF stay hidden, as the container keeps them from a client
		InputStream strm = isProtectedResource(resourceName) ? null : context.getResourceAsStream(resourceName);
		if (strm != null) is = new InputStreamReader(strm, "UTF-8") ;

		PrintWriter writer = response.getWriter() ;
		writer.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">") ;
		writer.println("<title>"+safeName+"</title>");
		writer.println("<html><body><pre>") ;
		
		if (is != null) {
			char [] b = new char[4000];
			int len;
			while ((len = is.read(b)) > 0){
				String str = new String(b, 0, len);
				// Each "<" becomes "&lt;", so tags in the resource show as text instead of being
				// parsed. Reading goes in chunks of up to 4000 characters.
				str = str.replaceAll("<", "&lt;");
				writer.write(str);
			}
			is.close();
		}
		else {
			writer.println("Unable to locate resource '"+safeName+"'.");
		}
		writer.println("</pre></body></html>") ;
	}
	
}
