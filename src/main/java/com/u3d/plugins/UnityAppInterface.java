package com.u3d.plugins;

import com.unity3d.player.UnityPlayer;

/**
 * Hands JSON messages from the Android side to the game.
 */
public class UnityAppInterface {
    public static final String CMD_WX_LAUNCH_MINIPROGRAM = "wx_launch_miniprogram";

    // The game object and its method that receive every message.
    public static final String UNITY_GAME_OBJECT = "AndroidCallback";
    public static final String UNITY_METHOD = "OnAndroidMessage";

    public static void SendMessageToUnity(String message) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, message);
    }
}
