// Stand-in for the QQ SDK (not served by any registry here): a share goes to the QQ app as an
// Intent started for result, and the app's answer comes back through onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent
{
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int REQUEST_QQ_SHARE = 10103;
    /** The extra in which the QQ app's answer carries the error's message. */
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    private final String appId;

    private Tencent(String appId)
    {
        this.appId = appId;
    }

    /**
     * The context is ignored in this stub, unlike the QQ SDK, which uses it.
     */
    public static Tencent createInstance(String appId, Context context)
    {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener)
    {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("appid", appId);
        activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener)
    {
        if (requestCode != REQUEST_QQ_SHARE)
        {
            return false;
        }
        if (resultCode == Activity.RESULT_OK)
        {
            listener.onComplete(data);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            listener.onCancel();
        }
        else
        {
            listener.onError(new UiError(resultCode, data == null ? null : data.getStringExtra(EXTRA_ERROR_MESSAGE)));
        }
        return true;
    }
}
