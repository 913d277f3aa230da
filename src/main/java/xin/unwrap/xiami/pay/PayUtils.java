/*
 * Holds one process-wide WeChat API handle, which is null until the activity's onCreate sets it.
 */
package xin.unwrap.xiami.pay;

import com.tencent.mm.opensdk.openapi.IWXAPI;

public class PayUtils
{
    /**
     * Made and registered by the hosting activity (MainActivity) in onCreate; ShareUtil sends its
     * WeChat requests through it.
     */
    public static IWXAPI wxApi;
}
