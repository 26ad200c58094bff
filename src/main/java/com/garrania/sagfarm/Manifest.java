/*
 * Holds the app's custom permission name as a string constant for use in code.
 */
package com.garrania.sagfarm;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.garrania.sagfarm.permission.JPUSH_MESSAGE";
  }
}
