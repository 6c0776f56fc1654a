/*
 * Lists the OAuth 2 grant types, plus an Unknown fallback.
 */
package com.evrorex.auth;

public enum OAuth2TokenFlow {
    Unknown,
    AuthorizationCode,
    ImplicitGrant,
    ResourceOwnerPasswordCredentials,
    ClientCredentials;
}
