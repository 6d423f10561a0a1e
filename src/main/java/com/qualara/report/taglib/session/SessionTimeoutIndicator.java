package com.qualara.report.taglib.session;

import com.qualara.er.util.ERLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Deletes the temporary files of a session when it is unbound.
 */
public class SessionTimeoutIndicator implements HttpSessionBindingListener {

	private static final String COPYRIGHT = "Copyright Example Corp. 2007"; //$NON-NLS-1$
	
	private static ERLogger c_erLogger = new ERLogger(SessionTimeoutIndicator.class.getName());   
	
	/**
	 * temp file list
	 */
	private List<String> tempFilesList = new ArrayList<String>();
	
	/**
	 * Getter method for temp file list
	 * @return temp files list
	 */
	public List<String> getTempFilesList() {
		// Returns the live list, not a copy, so paths added through it are also deleted on unbind.
		return tempFilesList;
	}

	/**
	 * Setter method for temp file list 
	 * @param tempFilesList file name list
	 */
	public void setTempFilesList(List<String> tempFilesList) {
		// Replaces the whole list; a null here makes addTempFile and valueUnbound throw
		// NullPointerException.
		this.tempFilesList = tempFilesList;
	}

	/**
	 * Adding file name to list
	 * @param filePath file name
	 */
	public void addTempFile (String filePath) {
		tempFilesList.add(filePath);
		c_erLogger.logDebug("New termporary file created: " + filePath); //$NON-NLS-1$
	}
	
    /**
     * Override method 
     * @param event HttpSessionBindingEvent
     */
    public void valueBound(HttpSessionBindingEvent event) {
        //Do nothing
    }
    
    /**
     * Override method 
     * @param event HttpSessionBindingEvent
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        // The container calls this when the attribute is removed or the session is invalidated or
        // times out. Each path is tried once and failures are only logged. The list is not
        // cleared, so a second unbind tries the same paths again.
        c_erLogger.logDebug("Session Expired: Performing cleanup"); //$NON-NLS-1$
		//kill all the temp files for this session
		Iterator<String> i = tempFilesList.iterator();
		while (i.hasNext()) {
			String filePath = i.next();
			this.delete(filePath);
		}        
    }
    

	/**
	 * Delete file with the input full path name
	 * @param filePath file name
	 */
	private void delete (String filePath) {
		c_erLogger.logDebug ("Deleteing Temporary File: " + filePath); //$NON-NLS-1$ - log debug
		File f = new File(filePath); // Get File object to work with
	    // Make sure the file or directory exists and isn't write protected
	    if (!f.exists()) { // if doesn't exist
			c_erLogger.logDebug ("Unable to delete temporary file: no such file or directory: " + filePath); //$NON-NLS-1$ - log debug
	    	return;
	    }
	    // A read-only entry is skipped, and delete is never attempted on it.
	    if (!f.canWrite()) { // if write protected
			c_erLogger.logDebug ("Unable to delete temporary file: write protected file or directory: " + filePath); //$NON-NLS-1$ - log debug
	    	return;
	    }
	    // If it is a directory, make sure it is empty
	    if (f.isDirectory()) {
			c_erLogger.logDebug ("Temporary file specified is a directory: " + filePath); //$NON-NLS-1$ - log debug
	        String[] saFiles = f.list();
	        // A non-empty directory is left in place; its contents are not removed recursively.
	        if (saFiles.length > 0) {
	        	// directory not empty
				c_erLogger.logDebug ("Unable to delete temporary file: directory not empty: " + filePath); //$NON-NLS-1$ - log debug
	        	return;
	        }
	    }
	    // Attempt to delete it
	    boolean success = f.delete();
	    if (!success) { // delete failed
			c_erLogger.logDebug ("Unable to delete temporary file: deletion failed:" + filePath); //$NON-NLS-1$ - log debug
	    }
	}
}
