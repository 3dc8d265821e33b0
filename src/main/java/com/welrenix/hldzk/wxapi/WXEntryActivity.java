/*
 * Receives callbacks from the WeChat SDK and passes each result to Unity as a JSON string. Each
 * launching or new intent is handed to the shared API from WechatUtil, which calls back onReq or
 * onResp on this activity. onResp turns the response's transaction tag into a numeric actiontype.
 * It then builds one of two messages: a mini-program message for launch responses, or a general
 * message with error fields, plus the auth code fields for login tags. The message goes out
 * through UnityAppInterface.SendMessageToUnity. Both callbacks call finish once they have handled
 * the response.
 */
package com.welrenix.hldzk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.u3d.plugins.UnityAppInterface;
import com.u3d.plugins.WechatUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static String TAG = "MicroMsg.WXEntryActivity";

    /**
     * A response whose transaction equals one of these tags gets the matching actiontype in
     * onResp; any other string leaves it at -1.
     */
    public static String transaction_Get_Auth = "Get_Auth";

    public static String transaction_Share_Text = "Share_Text";
    public static String transaction_Share_Image = "Share_Image";
    public static String transaction_Share_Music = "Share_Music";
    public static String transaction_Share_Video = "Share_Video";
    public static String transaction_Share_File = "Share_File";
    public static String transaction_Share_Emoji = "Share_Emoji";
    public static String transaction_Share_WebPage = "Share_WebPage";
    public static String transaction_on_login="transaction_on_login";
    

    // 避免handler导致的内存泄漏
    private static class MyHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep the activity reachable after it is destroyed.
         */
        private final WeakReference<WXEntryActivity> wxEntryActivityWeakReference;

        public MyHandler(WXEntryActivity activity){
            wxEntryActivityWeakReference = new WeakReference<WXEntryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception here is only printed; finish is called only from the callbacks, so in that
        // case the activity is not closed by this method.
        try {
            Intent intent = getIntent();
            WechatUtil.GetAPI().handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // launched the activity.
        setIntent(intent);
        WechatUtil.GetAPI().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:

                break;
            default:
                break;
        }
        // Every request, whatever its type, closes the activity without further handling.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {

        Log.e("wechat callback", resp.transaction);
        try {
            // The values 0 to 8 follow the order of the chain below, for example Share_Video gives
            // 3 and Share_Music gives 4; note that the order differs from the field declarations.
            int actiontype = -1;

            if (resp.transaction.equals(transaction_Get_Auth)) {
                actiontype = 0;
            } else if (resp.transaction.equals(transaction_Share_Text)) {
                actiontype = 1;
            } else if (resp.transaction.equals(transaction_Share_Image)) {
                actiontype = 2;
            } else if (resp.transaction.equals(transaction_Share_Video)) {
                actiontype = 3;
            } else if (resp.transaction.equals(transaction_Share_Music)) {
                actiontype = 4;
            } else if (resp.transaction.equals(transaction_Share_Emoji)) {
                actiontype = 5;
            } else if (resp.transaction.equals(transaction_Share_WebPage)) {
                actiontype = 6;
            } else if (resp.transaction.equals(transaction_Share_File)) {
                actiontype = 7;
            }else if (resp.transaction.equals(transaction_on_login)) {
                actiontype = 8;
            }
            Log.e("wechat callback", "actiontype = " + actiontype);
             // Launch responses skip actiontype, errCode and the other general fields and carry
             // only cmd and the extMsg text.
             if(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM==resp.getType()){
                WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
                String extraData =launchMiniProgramResp.extMsg; //对应小程序组件 <button open-type="launchApp"> 中的 app-parameter 属性
                JSONObject object=new JSONObject();
                object.put("cmd",UnityAppInterface.CMD_WX_LAUNCH_MINIPROGRAM);
                object.put("msg",extraData);
                Log.e("wechat callback", "json19 = " + object.toString());
                UnityAppInterface.SendMessageToUnity(object.toString());
            }
           else {
                JSONObject object = new JSONObject();
                object.put("cmd", WechatUtil.WX_CMD);
                object.put("type", resp.getType());
                object.put("errCode", resp.errCode);
                object.put("errStr", resp.errStr);
                object.put("transaction", resp.transaction);
                object.put("actiontype", actiontype);
                // Both the Get_Auth tag (0) and the login tag (8) are read as SendAuth responses;
                // if the cast fails, the catch prints the error and nothing is sent to Unity.
                if (actiontype == 0||actiontype==8) {
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    if (authResp != null) {
                        object.put("code", authResp.code);
                        object.put("url", authResp.url);
                        object.put("state", authResp.state);
                        object.put("lang", authResp.lang);
                        object.put("country", authResp.country);
                    }
                }
                UnityAppInterface.SendMessageToUnity(object.toString());
                Log.e("wechat callback", "jsonelse = " + object.toString());
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This sits outside the try, so the activity closes even when building or sending the JSON
        // threw.
        finish();
    }
}
