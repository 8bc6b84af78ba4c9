/*
 * Holds two custom permission names in the nested permission class, both built around the
 * cn.selrilia.android.reslib package name.
 */
package cn.selrilia.android.reslib;

public final class Manifest {
  public static final class permission {
    public static final String PUSHER_BROADCAST_PERMISSION="cn.selrilia.android.reslib.permission.PUSHER_BROADCAST_PERMISSION";
    public static final String reslib="getui.permission.GetuiService.cn.selrilia.android.reslib";
  }
}
