/*
 * Robolectric tests that build intents shaped like the ones WeChat sends, deliver each to a
 * freshly set up WXEntryActivity, and then read what the activity passed to the game out of the
 * log recorded under the "UnityPlayer" tag. fromWeChat creates the intent, answer turns an SDK
 * response into one, deliver launches the activity with it, and toGame collects the resulting JSON
 * messages in order. The last test checks that the merged manifest agrees with BuildConfig.
 */
package com.welrenix.hldzk.wxapi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.*;
import com.u3d.plugins.UnityAppInterface;
import com.u3d.plugins.WechatUtil;
import com.unity3d.player.UnityPlayer;
import com.welrenix.hldzk.BuildConfig;
import com.welrenix.hldzk.Manifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Before
    public void startGame() {
        // WechatUtil.GetAPI passes UnityPlayer.currentActivity to WXAPIFactory, so a running
        // activity is put in place before any intent is delivered.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // An intent as the WeChat app makes it (the SDK's own sender, then WeChat's token).
    private static Intent fromWeChat(Bundle bundle) {
        // A one-element array lets the anonymous ContextWrapper hand back the intent it captures,
        // since a captured local variable must be effectively final.
        final Intent[] sent = new Intent[1];
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = BuildConfig.APPLICATION_ID;
        args.bundle = bundle;
        args.launchMode = 1;
        // Overriding getPackageName makes the SDK's sender label the intent as coming from
        // WeChat's package. Overriding startActivity keeps the intent instead of launching
        // anything.
        MMessageActV2.send(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            public String getPackageName() { return "com.tencent.mm"; }
            public void startActivity(Intent intent) { sent[0] = intent; }
        }, args);
        // If send never calls startActivity, sent[0] stays null and this line throws.
        return sent[0].putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    private static Intent answer(BaseResp resp, String transaction) {
        // The transaction has to be set before toBundle so that it is written into the bundle the
        // activity reads.
        resp.transaction = transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return fromWeChat(bundle);
    }

    private static WXEntryActivity deliver(Intent intent) {
        // setup drives the activity through create, start and resume, so the intent is handled
        // before the test inspects it.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    // What reached the game, in order.
    private static List<String> toGame() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Each log line has the form "AndroidCallback.OnAndroidMessage <- {...}", so cutting
            // at the first '{' leaves only the JSON. A message with no '{' gives indexOf -1, and
            // substring then throws.
            messages.add(item.msg.substring(item.msg.indexOf('{')));
        }
        return messages;
    }

    @Test
    public void loginAnswerSendsAuthFields() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = -4;
        resp.errStr = "denied";
        resp.code = "c0de";
        resp.url = "u";
        resp.state = "st";
        resp.lang = "zh_CN";
        resp.country = "CN";
        // This answer fills every field and expects each one in the JSON, with actiontype 0 for
        // "Get_Auth". The second answer sets only code, so errCode is 0, actiontype is 8, and the
        // unset fields do not appear.
        assertTrue(deliver(answer(resp, "Get_Auth")).isFinishing());
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "again";
        deliver(answer(login, "transaction_on_login"));
        String cmd = "{\"cmd\":\"" + WechatUtil.WX_CMD + "\",\"type\":1,";
        assertEquals(List.of(cmd + "\"errCode\":-4,\"errStr\":\"denied\",\"transaction\":\"Get_Auth\",\"actiontype\":0,"
                        + "\"code\":\"c0de\",\"url\":\"u\",\"state\":\"st\",\"lang\":\"zh_CN\",\"country\":\"CN\"}",
                cmd + "\"errCode\":0,\"transaction\":\"transaction_on_login\",\"actiontype\":8,\"code\":\"again\"}"),
                toGame());
    }

    @Test
    public void shareAnswersCarryTheirActionType() {
        // The order of this list matters: the first seven transactions map to actiontype i+1, so
        // Share_WebPage at index 5 gives 6, and Share_Unknown gives -1.
        String[] transactions = {"Share_Text", "Share_Image", "Share_Video", "Share_Music", "Share_Emoji",
                "Share_WebPage", "Share_File", "Share_Unknown"};
        for (String transaction : transactions) {
            deliver(answer(new SendMessageToWX.Resp(), transaction));
        }
        List<String> sent = toGame();
        assertEquals(transactions.length, sent.size());
        for (int i = 0; i < transactions.length; i++) {
            String tail = "\"transaction\":\"" + transactions[i] + "\",\"actiontype\":" + (i < 7 ? i + 1 : -1) + "}";
            assertTrue(sent.get(i), sent.get(i).endsWith(tail));
        }
    }

    @Test
    public void miniProgramAnswerSendsOnlyCmdAndExtMsg() {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "room=42";
        // Even with the "Get_Auth" transaction, a mini-program answer yields only cmd and msg,
        // with msg taken from extMsg.
        assertTrue(deliver(answer(resp, "Get_Auth")).isFinishing());
        assertEquals(List.of("{\"cmd\":\"" + UnityAppInterface.CMD_WX_LAUNCH_MINIPROGRAM + "\",\"msg\":\"room=42\"}"),
                toGame());
    }

    @Test
    public void requestFromWeChatFinishesAndSendsNothing() {
        Bundle bundle = new Bundle();
        // This is a request rather than a response, so nothing is forwarded to the game.
        new GetMessageFromWX.Req().toBundle(bundle);
        assertTrue(deliver(fromWeChat(bundle)).isFinishing());
        assertTrue(toGame().isEmpty());
    }

    @Test
    public void secondAnswerReachesRunningActivity() {
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class,
                answer(new SendMessageToWX.Resp(), "Share_Text")).setup();
        Intent second = answer(new SendMessageToWX.Resp(), "Share_Image");
        // newIntent hands the second answer to the same running instance, which matches the
        // singleTask launch mode checked below. The second message, at index 1, carries
        // Share_Image's actiontype, 2.
        controller.newIntent(second);
        assertSame(second, controller.get().getIntent());
        assertTrue(toGame().get(1).contains("\"actiontype\":2"));
    }

    @Test
    public void authTransactionOnOtherAnswerSendsNothingButFinishes() {
        // A share response carrying "Get_Auth" produces no message, so the transaction alone does
        // not decide what gets sent.
        assertTrue(deliver(answer(new SendMessageToWX.Resp(), "Get_Auth")).isFinishing());
        assertTrue(toGame().isEmpty());
    }

    @Test
    public void manifestMatchesConstants() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertEquals(BuildConfig.VERSION_CODE, info.versionCode);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        assertEquals(Manifest.permission.TT_PANGOLIN, info.permissions[0].name);
        ActivityInfo activity = pm.getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0);
        // The activity must be exported because WeChat launches it from another package.
        assertTrue(activity.exported);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, activity.launchMode);
    }
}
