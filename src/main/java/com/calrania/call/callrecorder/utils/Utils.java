/*
 * Static helpers for a call recorder. They check whether the recording service is running, create
 * the default recording directory on external storage, and format timestamps and durations as
 * strings. They also look up a contact's name by phone number and a contact's photo by id, strip a
 * string down to its digits, and check for any connected network. No state is shared between the
 * methods, only the constant strings and numbers declared at the top.
 */
package com.calrania.call.callrecorder.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.calrania.call.callrecorder.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
    public final static String ACTION_RECORDER_SERVICE_STARTED = "coderhouse.intent.action.ACTION_RECORDER_SERVICE_STARTED";
    public static final String PERMISSION_PHONECALL_APP = "coderhouse.permission.phonecall_app";

    public static final String DEFAULT_CLOUD_DIR_NAME = "coderhouseCallStorer";
    /**
     * Name of the directory created directly under the external storage root by getDefaultDir.
     */
    private static final String DEFAULT_DIR_NAME = "CallRecorder";
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    /**
     * Scans every running service the ActivityManager reports and compares each class name with a
     * fixed, fully qualified string. Moving or renaming the service class makes this return false
     * without any error.
     */
    public static boolean isPhoneCallRecordServiceStarted(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager
                .getRunningServices(Integer.MAX_VALUE);
        String serviceName = "com.calrania.call.callrecorder.phonecallrecorder.PhoneCallRecordService";
        for (int i = 0; i < mServiceList.size(); i++) {
            if (serviceName.equals(mServiceList.get(i).service.getClassName())) {
                Log.d("TEST", "isPhoneCallRecordServiceStarted true");
                return true;
            }
        }
        Log.d("TEST", "isPhoneCallRecordServiceStarted false");
        return false;
    }

    /**
     * mkdir creates only this last level and its result is ignored, so the returned File may not
     * exist if creation failed.
     */
    public static File getDefaultDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), DEFAULT_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static String formatDateToStr(final long date) {
        // Uses the default locale and time zone, with underscores that suit file names; for
        // example 1000 ms after the epoch in a UTC zone gives "1970_01_01_00_00_01".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        return dateFormat.format(new Date(date));
    }

    public static String queryContactsNameByNumber(Context context, String number) {
        // The filter URI matches contacts by phone number; only the display name of the first
        // matching row is used.
        Uri uri = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, number);

        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                }, null, null, null);

        String name;
        // Both an empty result and a blank name fall back to the localized "unknown" string.
        if (!cursor.moveToFirst()) {
            name = context.getResources().getString(R.string.unknown);
        } else {
            name = cursor.getString(1);
            if (name == null || "".equals(name))
                name = context.getResources().getString(R.string.unknown);
        }
        cursor.close();
        return name;
    }

    /**
     * Returns the contact's stored photo bytes wrapped in a stream. It returns null when there is
     * no row or no blob, or on Android M and later when READ_CONTACTS is not granted. Below M,
     * permissions are granted at install time, so that branch queries without checking.
     */
    public static InputStream openContactsPhoto(Context context, long contactId) {
        InputStream inputStream = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                final ContentResolver cr = context.getContentResolver();
                final Uri u1 = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                final Uri u2 = Uri.withAppendedPath(u1, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                final String[] projection = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};
                final Cursor cursor = cr.query(u2, projection, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getBlob(0);
                            if (data != null)
                                inputStream = new ByteArrayInputStream(data);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } else {

            final ContentResolver cr = context.getContentResolver();
            final Uri u1 = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            final Uri u2 = Uri.withAppendedPath(u1, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            final String[] projection = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};
            final Cursor cursor = cr.query(u2, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        byte[] data = cursor.getBlob(0);
                        if (data != null)
                            inputStream = new ByteArrayInputStream(data);
                    }
                } finally {
                    cursor.close();
                }
            }

        }

        return inputStream;
    }

    public static String changeLongToTimeStr(long time) {
        // Milliseconds below one second are truncated. Example: 3725000 ms gives 3725 s, then 62
        // min and 5 s, then 1 h and 2 min, which prints "01:02:05".
        int second = (int) (time / 1000l);
        int min = 0, hours = 0;
        if (second >= 60) {
            min = second / 60;
            second = second - min * 60;
            if (min >= 60) {
                hours = min / 60;
                min = min - hours * 60;
            }
        }

        StringBuilder str = new StringBuilder();
        // Each field is padded to two digits and a zero prints "00"; hours above 99 print in full,
        // since only one leading zero is ever added.
        str.append(hours > 0 ? (hours > 9 ? hours : "0" + hours) : "00").append(":")
                .append(min > 0 ? (min > 9 ? min : "0" + min) : "00").append(":")
                .append(second > 0 ? (second > 9 ? second : "0" + second) : "00");

        return str.toString();
    }

    /**
     * Creates an empty file only when it is missing; an IOException is printed and swallowed, so
     * callers cannot tell whether creation failed.
     */
    public static void touch(File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Find only numbers from the string and return
     */
    public static String findNumberFromStr(String str) {
        // A null or blank input yields an empty string. Otherwise only ASCII digits are kept in
        // order, so " +1 (555) 0100 " becomes "15550100".
        StringBuilder strBuilder = new StringBuilder();
        if (str == null || "".equals(str.trim())) {
            return strBuilder.toString();
        }
        str = str.trim();
        char temp;
        for (int i = 0; i < str.length(); i++) {
            temp = str.charAt(i);
            if (temp >= '0' && temp <= '9') {
                strBuilder.append(str.charAt(i));
            }
        }
        return strBuilder.toString();
    }

    /**
     * Logs each network's state and type to standard output, and returns true at the first network
     * reporting CONNECTED. It returns false when the service is missing or no network is
     * connected.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    System.out.println(i + "===\u05f4\u032c===" + info[i].getState());
                    System.out.println(i + "===\ufffd\ufffd\ufffd\ufffd===" + info[i].getTypeName());
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
