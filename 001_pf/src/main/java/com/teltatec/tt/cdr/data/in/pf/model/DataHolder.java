/*
 * Holds one data holder's identity together with the values read from its discovery document. The
 * issuer, client ID and local base URL are fixed at construction. The discovery values and the
 * active flag are filled in afterwards through setters. Because instances are Serializable for the
 * session, every field must stay serializable; Strings, String arrays and booleans are.
 */
package com.teltatec.tt.cdr.data.in.pf.model;

import java.io.Serializable;

/**
 * A data holder known to the adapter, with what its discovery document says. It is kept in the HTTP session.
 */
public class DataHolder implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized session copies readable after compatible class
	 * changes, which a computed value would reject.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These three identify the holder and cannot change after construction.
	 */
	private final String issuer;
	private final String clientId;
	private final String localBaseUrl;
	private String[] acrValuesSupported;
	/**
	 * Discovery values start as null and stay null until their setter is called, so getters for
	 * unset values return null.
	 */
	private String authorizationEndpoint;
	private String cdrArrangementEndpoint;
	private boolean claimsParameterSupported;
	private String[] grantTypesSupported;
	private String[] idTokenEncryptionAlgValuesSupported;
	private String[] idTokenEncryptionEncValuesSupported;
	private String[] idTokenSigningAlgSupported;
	private String introspectionEndpoint;
	private String jwksEndpoint;
	private String pushedAuthorizationRequestEndpoint;
	private String registrationEndpoint;
	private String[] requestObjectSigningAlgValuesSupported;
	/**
	 * Null rather than an empty array when no setter call has supplied it.
	 */
	private String[] scopesSupported;
	private String tokenEndpoint;
	private String[] tokenEndpointAuthMethodsSupported;
	private String[] tokenEndpointSigningAlgsSupported;
	private String userinfoEndpoint;
	/**
	 * A new instance reads as inactive until setActive(true) is called.
	 */
	private boolean active = false;

	/**
	 * All three values are stored as given, null included; nothing here checks or normalizes them.
	 */
	public DataHolder(String issuer, String clientId, String localBaseUrl)
	{
		this.issuer = issuer;
		this.clientId = clientId;
		this.localBaseUrl = localBaseUrl;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getLocalBaseUrl()
	{
		return localBaseUrl;
	}

	public String[] getAcrValuesSupported()
	{
		return acrValuesSupported;
	}

	/**
	 * Stores the array reference without copying it, so a later change to the caller's array also
	 * shows through getAcrValuesSupported.
	 */
	public void setAcrValuesSupported(String[] acrValuesSupported)
	{
		this.acrValuesSupported = acrValuesSupported;
	}

	public String getAuthorizationEndpoint()
	{
		return authorizationEndpoint;
	}

	public void setAuthorizationEndpoint(String authorizationEndpoint)
	{
		this.authorizationEndpoint = authorizationEndpoint;
	}

	public void setCdrArrangementEndpoint(String cdrArrangementEndpoint)
	{
		this.cdrArrangementEndpoint = cdrArrangementEndpoint;
	}

	public void setClaimsParameterSupported(boolean claimsParameterSupported)
	{
		this.claimsParameterSupported = claimsParameterSupported;
	}

	public void setGrantTypesSupported(String[] grantTypesSupported)
	{
		this.grantTypesSupported = grantTypesSupported;
	}

	public void setIdTokenEncryptionAlgValuesSupported(String[] idTokenEncryptionAlgValuesSupported)
	{
		this.idTokenEncryptionAlgValuesSupported = idTokenEncryptionAlgValuesSupported;
	}

	public void setIdTokenEncryptionEncValuesSupported(String[] idTokenEncryptionEncValuesSupported)
	{
		this.idTokenEncryptionEncValuesSupported = idTokenEncryptionEncValuesSupported;
	}

	public void setIdTokenSigningAlgSupported(String[] idTokenSigningAlgSupported)
	{
		this.idTokenSigningAlgSupported = idTokenSigningAlgSupported;
	}

	public void setIntrospectionEndpoint(String introspectionEndpoint)
	{
		this.introspectionEndpoint = introspectionEndpoint;
	}

	public void setJwksEndpoint(String jwksEndpoint)
	{
		this.jwksEndpoint = jwksEndpoint;
	}

	/**
	 * Returns null when no pushed authorization request endpoint was set.
	 */
	public String getPushedAuthorizationRequestEndpoint()
	{
		return pushedAuthorizationRequestEndpoint;
	}

	public void setPushedAuthorizationRequestEndpoint(String pushedAuthorizationRequestEndpoint)
	{
		this.pushedAuthorizationRequestEndpoint = pushedAuthorizationRequestEndpoint;
	}

	public void setRegistrationEndpoint(String registrationEndpoint)
	{
		this.registrationEndpoint = registrationEndpoint;
	}

	public void setRequestObjectSigningAlgValuesSupported(String[] requestObjectSigningAlgValuesSupported)
	{
		this.requestObjectSigningAlgValuesSupported = requestObjectSigningAlgValuesSupported;
	}

	public String[] getScopesSupported()
	{
		return scopesSupported;
	}

	public void setScopesSupported(String[] scopesSupported)
	{
		this.scopesSupported = scopesSupported;
	}

	public String getTokenEndpoint()
	{
		return tokenEndpoint;
	}

	public void setTokenEndpoint(String tokenEndpoint)
	{
		this.tokenEndpoint = tokenEndpoint;
	}

	public void setTokenEndpointAuthMethodsSupported(String[] tokenEndpointAuthMethodsSupported)
	{
		this.tokenEndpointAuthMethodsSupported = tokenEndpointAuthMethodsSupported;
	}

	public void setTokenEndpointSigningAlgsSupported(String[] tokenEndpointSigningAlgsSupported)
	{
		this.tokenEndpointSigningAlgsSupported = tokenEndpointSigningAlgsSupported;
	}

	public void setUserinfoEndpoint(String userinfoEndpoint)
	{
		this.userinfoEndpoint = userinfoEndpoint;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * Only this setter changes the flag; nothing in the class derives it from the other fields.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}
}
