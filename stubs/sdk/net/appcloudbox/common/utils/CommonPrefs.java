// Replacement for the SDK's CommonPrefs: a base that adds nothing.
package net.appcloudbox.common.utils;

public class CommonPrefs
{
}
