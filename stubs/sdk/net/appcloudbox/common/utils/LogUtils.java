// Replacement for the SDK's LogUtils: logs through CommonLogger.
package net.appcloudbox.common.utils;

public class LogUtils
{
    public static void log(String tag, String msg)
    {
        CommonLogger.log(tag, msg);
    }
}
