package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Authentication step settings held as plain properties. Every String starts as "" and fields
 * starts as an empty list, so a new instance never returns null from its getters until a setter
 * passes null in.
 */
public class AuthAction implements Serializable {
	private static final long serialVersionUID = 2360103426983331937L;
	private String title = "";
	private String url = "";
	private String methodType = "";
	private String message = "";
	private String backgroundImage = "";

	private List<AuthFieldSettings> fields = new ArrayList<AuthFieldSettings>();

	private String failAction = "";
	private String successAction = "";
	private String authType = "";
	
	/**
	 * Zero until set. This class does not read the value or give it a unit.
	 */
	private long timeout = 0;
	private String tokenFetchUrl = "";
	
	private String cookieDomain ="";
	private String cookieNameToMatch = "";
	private String loggedInStringToFindOnPage  = "";
	private String usernameParameter = "";
	
	/**
	 * Settings with no dedicated property. The getter returns this same map, so callers can change
	 * it in place.
	 */
	private CompactMap<String, Object> extraSettings = new CompactMap<String, Object>();
	
	
 	

 	/**
	 * Gets the value of the title property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * Sets the value of the title property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setTitle(String value) {
		this.title = value;
	}
	/**
	 * Gets the value of the url property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * Sets the value of the url property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setUrl(String value) {
		this.url = value;
	}
	/**
	 * Gets the value of the methodType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getMethodType() {
		return methodType;
	}
	/**
	 * Sets the value of the methodType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setMethodType(String value) {
		this.methodType = value;
	}
	/**
	 * Gets the value of the message property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * Sets the value of the message property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setMessage(String value) {
		this.message = value;
	}
	/**
	 * Gets the value of the backgroundImage property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getBackgroundImage() {
		return backgroundImage;
	}
	/**
	 * Sets the value of the backgroundImage property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setBackgroundImage(String value) {
		this.backgroundImage = value;
	}
	public List<AuthFieldSettings> getFields() {
		// Returns the list itself, not a copy. Adding to it changes what getField searches.
		return fields;
	}
	public void setFields(List<AuthFieldSettings> value) {
		// A null here makes getField throw when it starts looping over the list.
		this.fields = value;
	}
	/**
	 * Gets the value of the failAction property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getFailAction() {
		return failAction;
	}
	/**
	 * Sets the value of the failAction property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFailAction(String value) {
		this.failAction = value;
	}
	/**
	 * Gets the value of the successAction property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getSuccessAction() {
		return successAction;
	}
	/**
	 * Sets the value of the successAction property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setSuccessAction(String value) {
		this.successAction = value;
	}
	/**
	 * Gets the value of the authType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getAuthType() {
		return authType;
	}
	/**
	 * Sets the value of the authType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setAuthType(String value) {
		this.authType = value;
	}

	/**
	 * Finds the first field whose form name matches fieldName, ignoring case. With duplicate names
	 * the earlier entry wins. A null fieldName, an empty list or no match gives null.
	 */
	public AuthFieldSettings getField(String fieldName)
	{
		AuthFieldSettings settings = null;
		for (AuthFieldSettings setting:fields)
		{
			// The null check sits inside the loop, so a null name still walks the whole list and
			// then returns null.
			if (fieldName!=null &&
				fieldName.equalsIgnoreCase(setting.getFormName()))
			{
				settings = setting;
				break;
			}
		}
		return settings;
	}
	public long getTimeout() {
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public String getTokenFetchUrl() {
		return tokenFetchUrl;
	}
	public void setTokenFetchUrl(String tokenFetchUrl) {
		this.tokenFetchUrl = tokenFetchUrl;
	}
	public String getCookieDomain() {
		return cookieDomain;
	}
	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
	}
	public String getCookieNameToMatch() {
		return cookieNameToMatch;
	}
	public void setCookieNameToMatch(String cookieNameToMatch) {
		this.cookieNameToMatch = cookieNameToMatch;
	}
	public String getLoggedInStringToFindOnPage() {
		return loggedInStringToFindOnPage;
	}
	public void setLoggedInStringToFindOnPage(String loggedInStringToFindOnPage) {
		this.loggedInStringToFindOnPage = loggedInStringToFindOnPage;
	}
	public String getUsernameParameter() {
		return usernameParameter;
	}
	public void setUsernameParameter(String usernameParameter) {
		this.usernameParameter = usernameParameter;
	}

	public CompactMap<String, Object> getExtraSettings() {
		return extraSettings;
	}
	public void setExtraSettings(CompactMap<String, Object> extraSettings) {
		this.extraSettings = extraSettings;
	}

}
