package com.weldavel.game321sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldavel.game321sdk.util.NGamesAgent;
import com.weldavel.game321sdk.util.UserInfo;

import java.util.Arrays;
import java.util.Locale;

/**
 * The SDK's settings and the account last logged in, kept in its preferences.
 */
public class NGameDefinition {
    private static final String PREFS = "com_weldavel_game321";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The language the game set with NGamesAgent.setConfigLang. */
    public static String getAppLang(Context context) {
        return getPreferences(context).getString("lang", "en");
    }

    /** The SDK's own language code: en, fr, th, zh_cn or zh_tw; en for any other. */
    public static String getNGameLang(Context context) {
        String lang = getAppLang(context).toLowerCase(Locale.US).replace('-', '_');
        return Arrays.asList("en", "fr", "th", "zh_cn", "zh_tw").contains(lang) ? lang : "en";
    }

    public static String getGuestID(Context context) {
        return DBTools.getGuestId(context);
    }

    /** Keeps the account for the next NGamesAgent.toLogin and hands it to the game. */
    public static void onLoginSuccess(Context context, String id, String userName, String email, String facebookToken,
            String serviceToken, String userType, int messageType, String password) {
        getPreferences(context).edit()
                .putString("id", id)
                .putString("user_name", userName)
                .putString("email", email)
                .putString("facebook_token", facebookToken)
                .putString("service_token", serviceToken)
                .putString("user_type", userType)
                .putString("password", password)
                .apply();
        NGamesAgent.onLogin(new UserInfo(id, userName, userType, serviceToken, email, messageType));
    }
}
