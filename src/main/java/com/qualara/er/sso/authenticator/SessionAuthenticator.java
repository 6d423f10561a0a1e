/*
 * Declares one operation taking a servlet request and response and returning a string-to-string
 * map; implementations may throw any Exception.
 */
package com.qualara.er.sso.authenticator;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The interface for session authenticating
 */
public interface SessionAuthenticator {
    
    public Map<String,String> authenticate(ServletRequest req, ServletResponse resp) throws IOException, ServletException, Exception;

}
