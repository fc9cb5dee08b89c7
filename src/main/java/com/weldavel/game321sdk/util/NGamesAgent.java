/*
 * Static front through which the game reaches the account SDK, holding the login callback, the
 * Facebook share helper and the recharge payer in static fields that every caller shares. create
 * stores the callback that onLogin hands results to, and destroy clears it, so a result arriving
 * after destroy is dropped. toLogin reads the account NGameDefinition kept, picks one of three
 * server actions, and on success goes through NGameDefinition.onLoginSuccess, which stores the
 * account again and calls onLogin. The share methods other than activityResult use the helper
 * without a null check, so createFacebook must run before them.
 */
package com.weldavel.game321sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.facebook.FBShareHelper;
import com.weldavel.game321sdk.net.NetCallBack;
import com.weldavel.game321sdk.net.NetWork;
import com.weldavel.game321sdk.tools.NGameDefinition;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's entry to the account SDK: login, the payer for recharges, and Facebook sharing.
 */
public class NGamesAgent {
    public static final int REQUESTCODE_SHARE_PHOTOS = 3210;
    private static final String TAG = "NGamesAgent";

    /**
     * Off by default; it only gates the log line in onLogin.
     */
    private static boolean sDebug = false;
    /**
     * Set by create and cleared by destroy; while null, onLogin drops every result.
     */
    private static NGamesAgentCallBack sCallBack;
    /**
     * Set by createFacebook and cleared by destroy.
     */
    private static FBShareHelper sShareHelper;
    /** userId, rechargeUserType, serverId, roleName */
    static String[] sRechargeUserInfo;

    public interface NGamesAgentCallBack {
        void onLogin(UserInfo userInfo);
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void setConfigLang(Context context, String lang) {
        NGameDefinition.getPreferences(context).edit().putString("lang", lang).apply();
    }

    /**
     * Only the callback is kept, replacing any earlier one; the activity is ignored, so passing
     * null works.
     */
    public static void create(Activity activity, NGamesAgentCallBack callBack) {
        sCallBack = callBack;
    }

    /** Hands a finished login, bind or registration to the game. */
    public static void onLogin(UserInfo userInfo) {
        if (sDebug) {
            Log.d(TAG, "login " + userInfo.getId() + " type " + userInfo.getMessageType());
        }
        // Before create or after destroy there is no callback, and the result is at most logged.
        if (sCallBack != null) {
            sCallBack.onLogin(userInfo);
        }
    }

    /** Logs in the account kept by the last login, else the device's guest. */
    public static void toLogin(final Activity activity) {
        SharedPreferences prefs = NGameDefinition.getPreferences(activity);
        final String userName = prefs.getString("user_name", "");
        final String password = prefs.getString("password", "");
        final String facebookToken = prefs.getString("facebook_token", "");
        // The empty defaults send a device that never logged in down the guest branch; user type
        // "0" is the guest type.
        final String userType = prefs.getString("user_type", "0");
        HashMap<String, String> dataMap = new HashMap<String, String>();
        String action;
        // A kept password wins over a kept Facebook token: an account holding both, such as
        // password "secret" and token "t", logs in with game321Login.
        if (!"".equals(password)) {
            action = "game321Login";
            dataMap.put("username", userName);
            dataMap.put("password", password);
        } else if (!"".equals(facebookToken)) {
            action = "facebookLogin";
            dataMap.put("token", facebookToken);
        } else {
            action = "guestLogin";
            dataMap.put("guestId", NGameDefinition.getGuestID(activity));
        }
        // The wait cannot be dismissed by the user, so both branches of the callback cancel it
        // first.
        final ProgressDialog progress = ProgressDialogUtil.showProgressView(activity, R.string.com_weldavel_wait_login);
        NetWork netWork = new NetWork();
        netWork.asyncHttp(activity, action, dataMap);
        netWork.setNetCallBack(new NetCallBack() {
            @Override
            public void onResult(int resultCode, String msg, String result) {
                progress.cancel();
                if (resultCode == 0) {
                    try {
                        JSONObject data = new JSONObject(result).getJSONObject("data");
                        // A JSON null email is stored as "", the name falls back to the kept one,
                        // and optString gives "" for a missing token.
                        String email = data.isNull("email") ? "" : data.getString("email");
                        // The kept Facebook token, user type and password are written back
                        // unchanged, and message type 1 marks a plain login rather than a bind or
                        // register.
                        NGameDefinition.onLoginSuccess(activity, data.getString("id"), data.optString("name", userName), email,
                                facebookToken, data.optString("token"), userType, 1, password);
                    } catch (JSONException e) {
                        // A malformed reply is only printed: the wait has already closed, and the
                        // game hears nothing.
                        e.printStackTrace();
                    }
                } else {
                    // NET_WORK_FAULT shows the SDK's own network text; any other nonzero code
                    // shows the server's message.
                    String hint = resultCode == NetWork.NET_WORK_FAULT ? activity.getString(R.string.com_weldavel_net_work_fault) : msg;
                    ProgressDialogUtil.showDialog(activity, R.string.com_weldavel_hint, hint, R.string.com_weldavel_confirm);
                }
            }
        });
    }

    /** The payer type the recharge server knows: 2 for a Facebook account, 1 for a game321 account or guest. */
    public static int getRechargeUserType(String userType) {
        // Example: "0" and "1" give 1 and "2" gives 2; a null type gives 1, because equals is
        // called on the literal.
        return "2".equals(userType) ? 2 : 1;
    }

    /** Keeps the payer that recharges are credited to. */
    public static void setRechargeUserInfo(String userId, int rechargeUserType, String serverId, String roleName) {
        // The type is stored as text, so a guest payer appears as "1" at index 1.
        sRechargeUserInfo = new String[] { userId, String.valueOf(rechargeUserType), serverId, roleName };
    }

    public static void createFacebook(Activity activity, FBShareHelper.ShareCallBack shareCallBack,
            FBShareHelper.InvitationCallBack invitationCallBack) {
        sShareHelper = new FBShareHelper(activity, shareCallBack, invitationCallBack);
    }

    public static void facebookShare(Activity activity, String title, String description, String link, String imageUrl) {
        sShareHelper.shareLink(title, description, link, imageUrl);
    }

    public static void facebookSharePhotos(Activity activity, String path) {
        // The path becomes a file URI and is shared like any other photo URI.
        facebookSharePhotos(activity, Uri.fromFile(new File(path)));
    }

    public static void facebookSharePhotos(Activity activity, Uri uri) {
        sShareHelper.sharePhoto(uri);
    }

    public static void facebookInvitation(String appLinkUrl, String previewImageUrl) {
        sShareHelper.invite(appLinkUrl, previewImageUrl);
    }

    public static boolean canFacebookSharePhotos() {
        return sShareHelper.canSharePhotos();
    }

    public static void activityResult(int requestCode, int resultCode, Intent data) {
        // Null-checked, so results that arrive without createFacebook or after destroy are
        // ignored.
        if (sShareHelper != null) {
            sShareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    // The SDK keeps its account in preferences and holds no views of its own, so the game's
    // resume, pause, restart, configuration change and saved state need nothing from it.
    public static void resume() {
    }

    public static void pause() {
    }

    public static void restart() {
    }

    public static void configurationChanged(Configuration newConfig) {
    }

    public static void saveInstanceState(Bundle outState) {
    }

    /** The game is gone: a login still under way is no longer handed to it. */
    public static void destroy() {
        sCallBack = null;
        // After this, the share calls need createFacebook again.
        sShareHelper = null;
    }
}
