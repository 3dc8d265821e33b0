/*
 * Declares the app's custom permission name as a string constant.
 */
package com.welrenix.hldzk;

public final class Manifest {
  public static final class permission {
    public static final String TT_PANGOLIN = "com.welrenix.hldzk.openadsdk.permission.TT_PANGOLIN";
  }
}
