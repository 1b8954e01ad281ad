/*
 * Keeps a few app flags and an install timestamp in one private SharedPreferences file, through
 * static setter and getter pairs that each open that file by the name in PREFS. Every setter
 * writes with commit, so the value is on disk before the call returns. Each getter gives its own
 * default while its key is absent. The class holds no state of its own, so a getter returns that
 * default until the matching setter has run once.
 */
package com.calrania.call.callrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPreferences {
    /**
     * These two keys are public while the others are private, yet all five live in the same
     * preferences file.
     */
    public static final String IS_ADS_NEEDS_TO_SHOW = "is_ads_needs_to_show";
    public static final String REMOVE_ADS = "remove_ads";
    /**
     * Every key shares this one file, so changing its name leaves all values stored under the old
     * name unreachable.
     */
    private static final String PREFS = "video_pref";
    private static final String IS_FIRST = "is_first";
    private static final String IS_ADS_FETCH = "is_ads_fetch";
    private static final String CURRENT_INSTALL = "current_install";

    public static void setCurrentInstallTime(Context context, long status) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong(CURRENT_INSTALL, status);
        // commit blocks the calling thread until the write finishes; its boolean result is ignored
        // here.
        prefEditor.commit();
    }

    public static long getCurrentInstallTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Returns 0 until setCurrentInstallTime has been called.
        return prefs.getLong(CURRENT_INSTALL, 0);
    }

    public static void setFirstTimeUser(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(IS_FIRST, status);
        prefEditor.commit();
    }

    public static boolean isFirstTimeUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install counts as first-time until
        // setFirstTimeUser(context, false) is stored.
        return prefs.getBoolean(IS_FIRST, true);
    }

    public static void setSponserAdsFetch(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(IS_ADS_FETCH, status);
        prefEditor.commit();
    }

    public static boolean isSponserAdsFetch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to true when nothing has been stored yet.
        return prefs.getBoolean(IS_ADS_FETCH, true);
    }

    public static void setBannerAdsNeedToShow(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(IS_ADS_NEEDS_TO_SHOW, status);
        prefEditor.commit();
    }

    public static boolean isBannerAdsNeedToShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to true, so banners count as needed until this is set to false.
        return prefs.getBoolean(IS_ADS_NEEDS_TO_SHOW, true);
    }

    public static void setRemoveAds(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(REMOVE_ADS, status);
        prefEditor.commit();
    }

    public static boolean isRemoveAds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Unlike the other flags this defaults to false, so ads are kept until
        // setRemoveAds(context, true) is stored.
        return prefs.getBoolean(REMOVE_ADS, false);
    }
}
