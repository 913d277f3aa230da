/*
 * Starts the Unity host activity and creates the WeChat handle that share code reads from
 * PayUtils.wxApi. That handle stays null until onCreate has run, so no WeChat share can go out
 * before then. Every activity result goes first to the base class and then to the ShareUtil
 * singleton, which is how the QQ app's answer to a share comes back.
 */
package xin.unwrap.xiami;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayerActivity;

import xin.unwrap.xiami.pay.PayUtils;
import xin.unwrap.xiami.share.ShareUtil;

/**
 * The game's activity: Unity runs in it, the WeChat API is made here, and the QQ share result is
 * handed on to ShareUtil.
 */
public class MainActivity extends UnityPlayerActivity
{
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The handle is kept in a static field so code with no reference to this activity can
        // reach it. A second onCreate, as when the activity is recreated, replaces it.
        PayUtils.wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        PayUtils.wxApi.registerApp(WX_APP_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ShareUtil.instance().onActivityResult(requestCode, resultCode, data);
    }
}
