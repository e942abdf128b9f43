// Replacement for the SDK's CommonResultInfo: an error code and its message.
package net.appcloudbox.common.utils;

public class CommonResultInfo
{
    private final String message;

    public CommonResultInfo(int code, String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
