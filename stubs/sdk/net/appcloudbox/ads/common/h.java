// Stand-in of the ad service's error holder: c_2 is the error handed to failure callbacks (the stand-in never fails).
package net.appcloudbox.ads.common;

public class h {
    public static class c_2 {
    }
}
