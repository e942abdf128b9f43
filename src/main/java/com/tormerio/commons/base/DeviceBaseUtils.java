/*
 * Exposes the library's device helpers under this package, adding no members.
 */
package com.tormerio.commons.base;

import net.appcloudbox.common.utils.CommonDeviceUtils;

public class DeviceBaseUtils extends CommonDeviceUtils
{

}
