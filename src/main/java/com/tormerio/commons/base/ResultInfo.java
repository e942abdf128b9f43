/*
 * Carries an error code and message by passing both to the library base constructor.
 */
package com.tormerio.commons.base;

import net.appcloudbox.common.utils.CommonResultInfo;

public class ResultInfo extends CommonResultInfo
{
    public ResultInfo(int errorCode, String errMsg)
    {
        super(errorCode, errMsg);
    }
}
