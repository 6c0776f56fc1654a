/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.evrorex.service.util;

public class FBSSLSocketFactory {
}
