package com.evrorex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission names built on the package prefix that the manifest declares for push delivery.
     */
    public static final String C2D_MESSAGE="com.evrorex.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE="com.evrorex.permission.RECEIVE_ADM_MESSAGE";
  }
}
