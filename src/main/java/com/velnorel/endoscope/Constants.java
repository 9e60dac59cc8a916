/*
 * Keeps the user's answer to the privacy policy as one boolean in the app's private "settings"
 * preferences, read and written through the same getPreferences helper.
 */
package com.velnorel.endoscope;

import android.content.Context;
import android.content.SharedPreferences;

public class Constants {

    private static final String PREFERENCES = "settings";
    private static final String IS_AGREE_PRIVACY_POLICY = "is_agree_privacy_policy";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getIsAgreePrivacyPolicy(Context context) {
        // Defaults to false, so a fresh install or cleared app data counts as not agreed.
        return getPreferences(context).getBoolean(IS_AGREE_PRIVACY_POLICY, false);
    }

    public static void setIsAgreePrivacyPolicy(Context context, boolean isAgree) {
        // apply() writes to disk in the background, but a following read sees the new value at
        // once.
        getPreferences(context).edit().putBoolean(IS_AGREE_PRIVACY_POLICY, isAgree).apply();
    }
}
