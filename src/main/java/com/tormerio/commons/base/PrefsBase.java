/*
 * Exposes the library's preference helpers under this package, adding no members.
 */
package com.tormerio.commons.base;

import net.appcloudbox.common.utils.CommonPrefs;

public class PrefsBase extends CommonPrefs
{
}
