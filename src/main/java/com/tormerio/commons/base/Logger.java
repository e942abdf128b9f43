/*
 * Exposes the library's logger under this package, adding no members.
 */
package com.tormerio.commons.base;

import net.appcloudbox.common.utils.CommonLogger;

public class Logger extends CommonLogger
{

}
