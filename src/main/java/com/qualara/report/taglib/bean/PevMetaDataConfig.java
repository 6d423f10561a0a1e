/*
 * Looks up variable metadata for a dataset URI through the remote Metadata web service and keeps
 * the results per session. getAllVariables first checks a Hashtable stored under a session
 * attribute. On a miss it locates the service endpoint, applies the security token of the named
 * credential from the session's credential map, queries by location and stores the returned
 * qualifiers under the URI. Without a session it returns generated metadata and makes no service
 * call.
 */
package com.qualara.report.taglib.bean;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.pev.Metadata;
import com.qualara.pev.schema.MetadataQuery;
import com.qualara.pev.schema.PevMetaDataType;
import com.qualara.pev.schema.QualifierMetaType;
import com.qualara.pev.schema.VariableMetaType;
import com.qualara.pev.schema.types.MeasurementLevel;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.pev.ws.axis.PevServicesLocator;
import com.qualara.security.token.SecurityToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;

public class PevMetaDataConfig {
	
	/**
	 * Session attribute holding the name-to-Credential map that getSecurityToken reads.
	 */
	private static final String CREDENTIALS_MAP = "Credentials";
	
	private HttpSession i_Session = null;
	private HttpServletRequest i_Request = null;
	private String i_credentialName = null;
	
	private static Logger c_Logger = Logger.getLogger(PevMetaDataConfig.class) ;
	
	/**
	 * Session attribute key for the per-session cache, which maps dataset URI to qualifier array.
	 */
	private static final String VARIABLE_CACHE = "spd_variable_metadata_cache"; // $NON-NLS-1$

	public PevMetaDataConfig(HttpSession session, HttpServletRequest request, String credentialName) {
		this.i_Session = session;
		this.i_Request = request;
		this.i_credentialName = credentialName;
	}
	
	/*****************************************************************
	 * 
	 * private getService
	 * ------------------
	 * 
	 * Locates and obtains a reference to the 
	 * "Metadata" service.
	 * 
	 ****************************************************************/
	private Metadata getService() 
	  throws com.qualara.security.core.SecurityException, 
	  MalformedURLException, 
	  ServiceException
	{
		PevServicesLocator locator = 
			new PevServicesLocator();
		
		// The endpoint URL is resolved from its logical id on every call, and a new locator is
		// made each time, so nothing is kept between lookups.
		URL aURL = ServiceServices.getURL("pev/MetadataEndpointId");
		Metadata service = locator.getMetadata(aURL) ;

		return service ;
	}

	public void setCredentialName(String credentialName) {
		this.i_credentialName = credentialName;
	}

	public QualifierMetaType[] getAllVariables(String datasetURI) throws Exception{
		if(i_Session == null){
			return generateDummyData();
		}
			
		//
		// Check for locally cached variable metadata
		//
		Hashtable<String,QualifierMetaType[]> cache = (Hashtable) i_Session.getAttribute (VARIABLE_CACHE);
		// Created on first use in a session. Hashtable's own methods are synchronized.
		if (cache == null) { // create session reference for table on first usage
			cache = new Hashtable<String,QualifierMetaType[]>();
			i_Session.setAttribute (VARIABLE_CACHE, cache);
		}
		
		QualifierMetaType[] qualList = cache.get(datasetURI);
		// Entries never expire within the session. Hashtable rejects null keys and values, so a
		// null dataset URI, or a service reply with no qualifiers, throws NullPointerException.
		if(qualList == null) {
 			Metadata service = getService();
			SecurityToken securityToken = getSecurityToken();
			// The credential's token must be applied to the service stub before the query is sent.
			securityToken.updateServiceSecurity(service);
				
			MetadataQuery query = new MetadataQuery();
			query.setLocation(datasetURI);
			PevMetaDataType metadata = service.getVariableMetadata(query);
			qualList = metadata.getQualifier();
			
			cache.put(datasetURI, qualList);
		}
		return qualList;
	}
	
	QualifierMetaType[] generateDummyData(){

		PevDataType[] dataTypes = new PevDataType[]{PevDataType.DOUBLE, PevDataType.INTEGER, PevDataType.STRING, PevDataType.DATE, PevDataType.BOOLEAN, PevDataType.DAYTIME, PevDataType.DECIMAL, PevDataType.FLOAT, PevDataType.LONG, PevDataType.TIMESTAMP};
		MeasurementLevel[] levels = new MeasurementLevel[]{MeasurementLevel.NOMINAL, MeasurementLevel.ORDINAL, MeasurementLevel.SCALE};
		String[] namePrefix = new String[]{"VarA", "VarX", "VarM", "VarB"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String[] displayPrefix = new String[]{"DspM", "DspB", "DspW", "DspA", null}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		// Twelve variables are made by cycling each array by index. For example, i=4 gives name
		// "VarA_5" (4%4=0), no display name (4%5 hits the null), type BOOLEAN (index 4) and level
		// ORDINAL (4%3=1). All twelve go into a single qualifier.
		int MAX = 12;
		VariableMetaType[] varList = new VariableMetaType[MAX];
		for(int i=0; i< varList.length; i++){
			varList[i] = new VariableMetaType();
			varList[i].setName(namePrefix[i%namePrefix.length]+"_"+(i+1)); //$NON-NLS-1$
			if(displayPrefix[i%displayPrefix.length] != null)
				varList[i].setDisplayName(displayPrefix[i%displayPrefix.length]+"_"+(i+1)); //$NON-NLS-1$
			varList[i].setDataType(dataTypes[i%dataTypes.length]);
			varList[i].setMeasurementLevel(levels[i%levels.length]);
		}
		QualifierMetaType[] qualData = new QualifierMetaType[1];
                qualData[0] = new QualifierMetaType();
		qualData[0].setVariableMetaData(varList);
		return qualData;
	}

	private SecurityToken getSecurityToken() throws Exception {

		Map credentialMap =
            (Map)i_Session.getAttribute(CREDENTIALS_MAP);
		
		// The credential map and the named entry must both exist. Otherwise a NullPointerException
		// reaches the caller of getAllVariables.
		Credential repositoryCredential = (Credential)credentialMap.get(i_credentialName);
		
		return repositoryCredential.getSecurityToken();
	}


	
}
