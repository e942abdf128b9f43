/*
 * Exposes the library's map helpers under this package, adding no members.
 */
package com.tormerio.commons.base;

import net.appcloudbox.common.utils.MapUtils;

public class AppSettings extends MapUtils
{

}
