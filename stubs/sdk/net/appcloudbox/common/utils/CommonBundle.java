// Replacement for the SDK's CommonBundle: the event payload, a plain map.
package net.appcloudbox.common.utils;

import java.util.HashMap;

public class CommonBundle extends HashMap<String, Object>
{
}
