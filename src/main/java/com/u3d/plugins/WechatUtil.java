package com.u3d.plugins;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

/**
 * Holds the app's one IWXAPI, created on first use with the game's running activity.
 */
public class WechatUtil {
    // The AppID this app is registered with on the WeChat open platform.
    public static final String APP_ID = "wx_hldzk_app_id";

    public static final String WX_CMD = "wx_callback";

    private static IWXAPI api;

    public static IWXAPI GetAPI() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, APP_ID, false);
        }
        return api;
    }
}
