/*
 * Exposes the library's bundle type under this package, adding no members.
 */
package com.tormerio.commons.base;

import net.appcloudbox.common.utils.CommonBundle;

public class HSBundle extends CommonBundle
{

}
