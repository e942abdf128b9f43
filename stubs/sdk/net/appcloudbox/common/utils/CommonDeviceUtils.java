// Replacement for the SDK's CommonDeviceUtils: a base that adds nothing.
package net.appcloudbox.common.utils;

public class CommonDeviceUtils
{
}
