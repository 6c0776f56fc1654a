/*
 * Lists the authentication schemes a login can use.
 */
package com.evrorex.auth;

public enum AuthType {
    Unknown,
    JsonToken,
    CAS,
    CASCookie,
    OAuth2AuthorizationCode,
    OAuth2ImplicitGrant,
    Joomla,
    PostCookie,
    PostJsonBool;

}
