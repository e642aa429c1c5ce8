/*
 * Holds two permission name strings as constants in a nested permission class.
 */
package com.evneren.app;

public final class Manifest {
  public static final class permission {
    public static final String app = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.evneren.app";
    public static final String BROADCAST = "com.evneren.app.permission.BROADCAST";
  }
}
