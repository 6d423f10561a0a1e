/*
 * Holds a named login for the reporting tags and keeps the secret in a SecurityToken. That is
 * either a UserNameToken for user name, password and provider, or an SSOSecurityToken built from
 * raw single sign-on bytes. The username, password and provider accessors read and write through
 * the token and return null when there is no token or it is of the SSO kind. Identity rests on the
 * name alone, so equals and hashCode treat two credentials with one name as the same map or set
 * entry.
 */
package com.qualara.report.taglib.bean;

import com.qualara.security.token.SSOSecurityToken;
import com.qualara.security.token.SecurityToken;
import com.qualara.security.token.UserNameToken;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class Credential implements Serializable {
	
	public static final String CONSUMERUI_USERNAME = "consumerUIUserName";
	public static final String CONSUMERUI_PASSWORD = "consumerUIPassword";
	public static final String CONSUMERUI_PROVIDER = "consumerUIProvider";

	final String _COPYRIGHT = "Copyright SPSS Inc. 2006" ;
	
	protected String name = null; 
	protected String credentialDefinitionName = null;
    protected SecurityToken securityToken;
    protected boolean valid = false;
    protected String validateDone = "";
    protected Map propertiesMap = null;
    protected boolean jdeDatasourceEnabled = false;
    protected byte[] byteSSOSecurityToken = null;
    protected boolean useSSO = false;

    public Credential(){
    }

    /**
     * The token is built only when name, provider and username are all non-null, and the password
     * may be null. Otherwise securityToken stays null and the user accessors return null.
     */
    public Credential(String name, String provider, String username, String password, Map propertiesMap){
		this.name = name;
    	this.propertiesMap = propertiesMap;
    	if(name!=null && provider!=null && username!=null)
    		securityToken = new UserNameToken(username, password, provider);
    }

    public Credential(String username, String password, String provider){
    	securityToken = new UserNameToken(username, password, provider);
    }

    /**
     * useSSO becomes true even when a null name or null bytes keep the token from being built. The
     * array is stored as given, so it is shared with the caller.
     */
    public Credential(String name, byte[] byteSSOToken, Map propertiesMap){
    	this.name = name;
    	byteSSOSecurityToken = byteSSOToken;
    	this.propertiesMap = propertiesMap; 
        if(name != null && byteSSOToken != null) {
			 SSOSecurityToken securityToken  = new SSOSecurityToken();
			 securityToken.setTokenElement(byteSSOToken);
			 this.securityToken = securityToken;
        } 
        this.useSSO = true;
    }

    public Credential(byte[] byteSSOToken){
    	byteSSOSecurityToken = byteSSOToken;
        if(byteSSOToken != null) {
			 SSOSecurityToken securityToken  = new SSOSecurityToken();
			 securityToken.setTokenElement(byteSSOToken);
			 this.securityToken = securityToken;
        } 
        this.useSSO = true;
    }

    public byte[] getBinarySecurityToken(){
    	return byteSSOSecurityToken;
    }
    
    /**
     * Only non-null bytes replace the token with an SSO one. Null clears the stored bytes but
     * keeps the previous token, and useSSO is not changed here.
     */
    public void setBinarySecurityToken(byte[] byteSSOToken){
        if(byteSSOToken != null) {
			 SSOSecurityToken securityToken  = new SSOSecurityToken();
			 securityToken.setTokenElement(byteSSOToken);
			 this.securityToken = securityToken;
        } 
    	byteSSOSecurityToken = byteSSOToken;
    }
    
    public boolean getUseSSO(){
    	return useSSO;
    }
    
    public void setUseSSO(boolean useSSO){
    	this.useSSO = useSSO;
    }
    
    public String getName(){
		return this.name;
	}
    
    public void setName(String name){
		this.name = name;
	}
    
    public String getCredentialDefinitionName(){
		return this.credentialDefinitionName;
	}
    
    public void setCredentialDefinitionName(String credentialDefinitionName){
		this.credentialDefinitionName = credentialDefinitionName;
	}
    
    public String getPassword(){
    	return (securityToken!=null && securityToken instanceof UserNameToken) ? 
    			((UserNameToken)securityToken).getCredential().getPassword() : null;
    }

	/**
	 * A null password is ignored. With no token, a UserNameToken with a null user name is created
	 * first. An SSO token is left untouched, so the password is not stored.
	 */
	public void setPassword(String password){
    	if(password == null){
    		return;
    	}
    	
		if(securityToken == null){
	    	securityToken = new UserNameToken(null, password);
		}
		
		if(securityToken instanceof UserNameToken){
			((UserNameToken)securityToken).getCredential().setPassword(password);
		}
	}
    
    public String getProvider(){
    	return (securityToken!=null && securityToken instanceof UserNameToken) ?
    			((UserNameToken)securityToken).getProvider() : null;
    }
    
	public void setProvider(String provider){
    	if(provider == null){
    		return;
    	}
    	
		// The provider goes straight into a new token, while an SSO token is left unchanged.
		if(securityToken == null){
	    	securityToken = new UserNameToken(null, null, provider);
		}else if(securityToken instanceof UserNameToken){
			((UserNameToken)securityToken).getCredential().setProvider(provider);
		}
	}
    
    public String getUsername(){
    	return (securityToken!=null && securityToken instanceof UserNameToken) ?
    			((UserNameToken)securityToken).getUsername() : null;
    }
    
    public void setUsername(String username){
    	if(username == null){
    		return;
    	}
    	
		// The token is built from a fresh credential that holds only the user name.
		if(securityToken == null){
			com.qualara.security.token.Credential credential = new com.qualara.security.token.Credential();
			credential.setUsername(username);
	    	securityToken = new UserNameToken(credential);
		}else if(securityToken instanceof UserNameToken){
			((UserNameToken)securityToken).getCredential().setUsername(username);
		}
	}

    public boolean isValid(){
		return this.valid;
	}
    
    public void setValid(boolean valid){
		this.valid = valid;
	}
    
    public String getValidateDone(){
		return this.validateDone;
	}
    
    public void setValidateDone(String validateDone){
		this.validateDone = validateDone;
	}
    
    public Map getPropertiesMap(){
		return this.propertiesMap;
	}
    
    public void setPropertiesMap(Map propertiesMap){
		this.propertiesMap = propertiesMap;
	}
    
    public boolean isJdeDatasourceEnabled(){
		return this.jdeDatasourceEnabled;
	}
    
    public void setJdeDatasourceEnabled(boolean jdeDatasourceEnabled){
		this.jdeDatasourceEnabled = jdeDatasourceEnabled;
	}
    
    /**
     * The argument must be an instance of this object's runtime class. Names are compared with
     * Objects.equals, so two unnamed credentials are equal.
     */
    public boolean equals(Object obj){
    	if(obj == null)
    		return false;
    	
    	if(!this.getClass().isInstance(obj))
    		return false;
    	
    	Credential temp = (Credential) obj;
    	return Objects.equals(name, temp.getName());
    }

    // equal credentials, those of one name, give one hash code
    public int hashCode(){
    	// A null name hashes to 0.
    	return Objects.hashCode(name);
    }

	public SecurityToken getSecurityToken() {
		return securityToken;
	}

	public void setSecurityToken(SecurityToken securityToken) {
		this.securityToken = securityToken;
	}
    
}
