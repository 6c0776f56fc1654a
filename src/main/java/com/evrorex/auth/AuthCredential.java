/*
 * Holds one login's credential: its tokens, provider id, roles and user data, plus an expiry kept
 * as absolute epoch milliseconds. The expiration setters turn relative or second-based inputs into
 * that form, and isExpired compares it with the current clock. When no user name has been set, it
 * is derived lazily from the email entry in the user data.
 */
package com.evrorex.auth;

import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AuthCredential implements Serializable {

    private String accessToken;

    private String affinityToken;

    /**
     * Absolute epoch milliseconds. A value of 0 together with a non-null access token means the
     * credential never expires.
     */
    private long expiration;

    private CompactMap<String, Object> userData;

    private String providerId;

    private String refreshToken;

    private ArrayList<String> roles;

    private String tokenType;

    private String userName;

    public AuthCredential() {
    }

    public AuthCredential(String providerId) {
        this.providerId = providerId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAffinityToken() {
        return affinityToken;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public ArrayList<String> getRoles() {
        return roles;
    }

    /**
     * Builds a new list on each call, so changing it never touches the stored roles. Null roles
     * give an empty list, and ["Admin","User"] becomes ["admin","user"].
     */
    public ArrayList<String> getRolesLowerCase() {
        ArrayList<String> roles = new ArrayList<String>();
        if (getRoles() != null) {
            for (String role : getRoles()) {
                roles.add(role.toLowerCase());
            }
        }
        return roles;
    }

    public String getTokenType() {
        return tokenType;
    }

    public CompactMap<String, Object> getUserData() {
        return userData;
    }

    public String getUserName() {
        if (!ConvertHelper.isEmpty(userName))
            return userName;

        // Falls back to the user data's email entry and stores the result in userName. If the user
        // data or the email is missing, userName becomes an empty string rather than null.
        userName = userData != null && userData.containsKey("email") ? (String) userData.get("email") : null;
        if (ConvertHelper.isEmpty(userName))
            userName = "";

        return userName;
    }

    public boolean isExpired() {
        if (accessToken != null && expiration == 0)
            return false;
        // With expiration 0 and no access token, the current time is always greater than 0, so the
        // credential counts as expired.
        return (new Date().getTime() > expiration);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAffinityToken(String affinityToken) {
        this.affinityToken = affinityToken;
    }

    public void setExpirationInMillisFromNow(long milliseconds) {
        expiration = (new Date()).getTime() + milliseconds;
    }

    public void setExpirationInSecondsFromNow(long seconds) {
        // Example: 3600 seconds gives now plus 3,600,000 ms.
        expiration = (new Date()).getTime() + (seconds * 1000);
    }

    public void setExpirationTimeStampInMilliseconds(long date) {
        expiration = date;
    }

    public void setExpirationTimeStampInSeconds(long date) {
        expiration = date * 1000;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setRoles(ArrayList<String> roles) {
        this.roles = roles;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setUserData(CompactMap<String, Object> userData) {
        // When the map wraps its content under a "userData" key, that inner value is converted
        // with Jackson and stored instead. If the conversion throws, the outer map is kept. The
        // argument must not be null, because containsKey is called on it.
        if (userData.containsKey("userData")) {
            try {
                userData = new ObjectMapper().convertValue(userData.get("userData"), CompactMap.class);
            } catch (IllegalArgumentException ex) {

            }
        }
        this.userData = userData;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
