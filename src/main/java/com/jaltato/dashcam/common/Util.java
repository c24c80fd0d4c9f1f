/*
 * Static helpers for a dashcam companion app that parse numbers with fallbacks, unpack integers
 * into IPv4 and version strings, hash files with MD5, prepare quoted SSIDs and WPA Wi-Fi
 * configurations, and style or build views. The methods are independent of one another, except
 * that the colour-highlighting path feeds per-locale ranges into the span builder and the WPA
 * builder quotes through the SSID helpers. The only mutable state is the atomic counter behind
 * generated view ids, so the other methods can be called from any thread in any order.
 */
package com.jaltato.dashcam.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaConnection;
import com.jaltato.dashcam.common.Definition.ErrorCode;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.MessageDialog;
import com.jaltato.dashcam.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class Util
{
    public static final String TAG = "Util";

    public static final int NETWORK_TYPE_MOBILE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;

    /**
     * Holds the next id that generateViewId will hand out; it starts at 1 so the first id returned
     * is 1, and it never holds 0.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static void releaseSingletons()
    {
    }

    /* **************
        * Parsing
        * ******************/
    public static int parseInt(String input, int defValue)
    {
        // Starts as the fallback so any unparsable input, including null (which Integer.parseInt
        // reports as NumberFormatException), yields defValue; for example "12a" logs a warning and
        // returns defValue.
        int res = defValue;
        try
        {
            res = Integer.parseInt(input, 10);
        }
        catch (NumberFormatException e)
        {
            Logger.w(TAG, "Numberformatexception input=" + input + ", returns default value");
        }
        return res;
    }

    public static long parseLong(String input, long defValue)
    {
        // Same fallback scheme as parseInt but for the long range, so "9999999999" parses here
        // while it would fall back in parseInt.
        long res = defValue;
        try
        {
            res = Long.parseLong(input, 10);
        }
        catch (NumberFormatException e)
        {
            Logger.w(TAG, "NumberFormatException input=" + input + ", returns default value");
        }
        return res;
    }

    public static int getIndexByValue(int[] arr, int value)
    {
        // Linear scan returning the first matching position, so duplicates report their earliest
        // index; -1 means absent, including for an empty array.
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    public static void sortWifiLevel(List<ScanResult> wifiScanResults)
    {
        try
        {

            // sort by signal strength
            Collections.sort(wifiScanResults, new Comparator<ScanResult>()
            {
                @Override
                public int compare(ScanResult lhs, ScanResult rhs)
                {
                    int result = 0;
                    if (lhs.level == rhs.level)
                    {
                        result = 0;
                    }
                    else if (lhs.level < rhs.level)
                    {
                        result = 1;
                    }
                    else
                    {
                        result = -1;
                    }
                    return result;
                }
            });
        }
        catch (IllegalArgumentException e)
        {
            // A sort can throw IllegalArgumentException when it detects an inconsistent
            // comparator; the list is then left in whatever order the sort reached.
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    public static String formatIpv4(int ip)
    {
        int b0, b1, b2, b3;
        b0 = ip & 0x000000FF;
        b1 = (ip & 0x0000FF00) >> 8;
        b2 = (ip & 0x00FF0000) >> 16;
        // An unsigned shift is used because masking 0xFF000000 keeps the sign bit, and a signed
        // shift would turn an octet of 128 or more into a negative number.
        b3 = (ip & 0xFF000000) >>> 24;
        return String.format("%d.%d.%d.%d", b0, b1, b2, b3);
    }
    /* ****************************
    * Data processing
    * **************************** */
    public static void updateUIEvent()
    {
        // Called on user interaction so the device session's timeout is pushed back through the
        // shared connection singleton.
        AmbaConnection.getInstance().extendTimeout();
    }


    public static String getFilename(String file)
    {
        // Takes the segment after the last '/': "a/b/c.mp4" gives "c.mp4", and a string without
        // '/' comes back whole; split drops trailing empty segments, so "a/b/" gives "b".
        String[] filenames = file.split("/");
        return filenames[filenames.length - 1];
    }

    /**
     * Streams the file through the digest and returns 32 lowercase hex characters, or "" when the
     * algorithm is unavailable or the file cannot be opened or read.
     */
    public static String getMD5(String targetFile)
    {
        MessageDigest digest = null;
        StringBuffer md5 = new StringBuffer();
        FileInputStream fin = null;

        try
        {
            digest = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[512];
            int size = 0;

            fin = new FileInputStream(targetFile);
            // read returns -1 at end of file, which ends the loop; each pass digests only the
            // bytes actually read, not the whole 512-byte buffer.
            while ((size = fin.read(buffer)) > 0)
            {
                digest.update(buffer, 0, size);
            }

        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.e(TAG, e.getLocalizedMessage());
            return "";
        }
        catch (IOException e)
        {
            Logger.e(TAG, e.getLocalizedMessage());
            return "";
        }
        finally
        {
            // Closing happens in finally so the stream is released on the error returns too; a
            // failure while closing is ignored because the digest is already complete.
            if (fin != null)
            {
                try
                {
                    fin.close();
                }
                catch (IOException e)
                {

                }
            }
        }

        byte[] digestBytes = digest.digest();
        for (int i = 0; i < digestBytes.length; i++)
        {
            // Masking with 0xff turns the signed byte into 0..255 before formatting, so a byte of
            // -1 becomes "ff" rather than a sign-extended value.
            md5.append(String.format("%02x", 0xff & digestBytes[i]));
        }

        String result = md5.toString();
        Logger.d(TAG, "Generated MD5=" + result);
        return result;
    }

    public static String getVersionString(int versionNum)
    {
        int high, mid, low, build;
        high = (versionNum & 0xFF000000) >> 24;
        mid = (versionNum & 0x00FF0000) >> 16;
        low = (versionNum & 0x0000FF00) >> 8;
        build = versionNum & 0x000000FF;

        return String.format("%d.%02d.%02d.%02d", high, mid, low, build);
    }

    public static String addDoubleQuota(String ssid)
    {
        // Stripping first stops the quotes from doubling, so both abc and "abc" become "abc".
        return "\"" + removeDoubleQuota(ssid) + "\"";
    }

    public static String removeDoubleQuota(String ssid)
    {
        // Removes at most one leading and one trailing quote; null and "" are returned unchanged.
        if (ssid != null && ssid.length() > 0)
        {
            if (ssid.charAt(0) == '\"')
            {
                ssid = ssid.substring(1);
            }
            if (ssid.charAt(ssid.length() - 1) == '\"')
            {
                ssid = ssid.substring(0, ssid.length() - 1);
            }
            return ssid;
        }
        return ssid;
    }

    public static void moveToWifiSetting(Context context)
    {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(intent);
    }

    public static void applyTypefaceRecursive(ViewGroup parent, Typeface typeface)
    {
        // Recurses depth-first into nested layouts; only TextView leaves (including subclasses
        // such as buttons) get the typeface, and other views are skipped.
        for (int i = 0, amount = parent.getChildCount(); i < amount; i++)
        {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup)
            {
                applyTypefaceRecursive((ViewGroup) child, typeface);
            }
            else if (child instanceof TextView)
            {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    public static WifiConfiguration createWifiConfigurationWPA(String ssid, String pwd)
    {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects an ASCII SSID and passphrase inside double quotes, hence both
        // are quoted.
        config.SSID = Util.addDoubleQuota(ssid);
        config.preSharedKey = Util.addDoubleQuota(pwd);
        // Marked hidden so the network is probed directly by name even when it does not broadcast
        // its SSID.
        config.hiddenSSID = true;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // Both WPA and RSN (WPA2) are allowed, with TKIP and CCMP for group and pairwise ciphers,
        // so the same config matches either security mode.
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        return config;
    }

    public static void showErrorDialog(Context context, int errCode)
    {
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setTitle(R.string.error);
        messageDialog.setButtonText(DialogBase.ButtonIndex.BUTTON_1, R.string.btn_confirm);
        // The second button is hidden, leaving a single confirm button.
        messageDialog.getButton(DialogBase.ButtonIndex.BUTTON_2).setVisibility(View.GONE);

        // map the device error code to its message
        int strId = R.string.undefined;
        // Device and network codes map to fixed message resources; any code not listed keeps the
        // undefined message.
        switch (errCode)
        {
            case ErrorCode.Amba.UNKNOWN_ERROR:
                strId = R.string.error_1;
                break;
            case ErrorCode.Amba.SESSION_START_FAIL:
                strId = R.string.error_3;
                break;
            case ErrorCode.Amba.INVALID_TOKEN:
                strId = R.string.error_4;
                break;
            case ErrorCode.Amba.REACH_MAX_CLNT:
                strId = R.string.error_5;
                break;
            case ErrorCode.Amba.JSON_PACKAGE_ERROR:
                strId = R.string.error_7;
                break;
            case ErrorCode.Amba.JSON_PACKAGE_TIMEOUT:
                strId = R.string.error_8;
                break;
            case ErrorCode.Amba.JSON_SYNTAX_ERROR:
                strId = R.string.error_9;
                break;
            case ErrorCode.Amba.INVALID_OPTION_VALUE:
                strId = R.string.error_13;
                break;
            case ErrorCode.Amba.INVALID_OPERATION:
                strId = R.string.error_14;
                break;
            case ErrorCode.Amba.HDMI_INSERTED:
                strId = R.string.error_16;
                break;
            case ErrorCode.Amba.NO_MORE_SPACE:
                strId = R.string.error_17;
                break;
            case ErrorCode.Amba.CARD_PROTECTED:
                strId = R.string.error_18;
                break;
            case ErrorCode.Amba.NO_MORE_MEMORY:
                strId = R.string.error_19;
                break;
            case ErrorCode.Amba.PIV_NOT_ALLOWED:
                strId = R.string.error_20;
                break;
            case ErrorCode.Amba.SYSTEM_BUSY:
                strId = R.string.error_21;
                break;
            case ErrorCode.Amba.APP_NOT_READY:
                strId = R.string.error_22;
                break;
            case ErrorCode.Amba.OPERATION_UNSUPPORTED:
                strId = R.string.error_23;
                break;
            case ErrorCode.Amba.INVALID_TYPE:
                strId = R.string.error_24;
                break;
            case ErrorCode.Amba.INVALID_PARAM:
                strId = R.string.error_25;
                break;
            case ErrorCode.Amba.INVALID_PATH:
                strId = R.string.error_26;
                break;
            case ErrorCode.Network.NET_IO_ERROR:
                strId = R.string.error_io;
                break;

            case ErrorCode.Network.JSON_ERROR:
                strId = R.string.error_json;
                break;
        }

        messageDialog.setMainText(strId);
        messageDialog.show();
    }

    public static int generateViewId()
    {
        while (true)
        {
            // Compare-and-set loop: if another thread changed the counter between get and set, the
            // attempt is retried, so two callers never receive the same id.
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            // Ids stay within 1..0x00ffffff; after 0x00ffffff is returned the counter wraps to 1.
            if (newValue > 0x00ffffff)
            {
                newValue = 1; // Roll over to 1, not 0.
            }
            if (sNextGeneratedId.compareAndSet(result, newValue))
            {
                return result;
            }
        }
    }

    public static SpannableString getSpannableString(String originString, String mainColorString, int[][] highLightRange)
    {
        SpannableString spannableString = null;
        // Only the first range is validated: its start must lie inside the text and its end
        // between start and length; otherwise, or when either string is empty, the method returns
        // null.
        if (TextUtils.isEmpty(originString) == false && TextUtils.isEmpty(mainColorString) == false &&
            (highLightRange[0][0] >= 0 && highLightRange[0][0] < originString.length() &&
                highLightRange[0][1] >= highLightRange[0][0] && highLightRange[0][1] <= originString.length()))
        {
            spannableString = new SpannableString(originString);
            for (int i = 0; i < highLightRange.length; i++)
            {
                // Each range gets its own span object with end exclusive, so {4, 10} colours
                // characters 4 through 9; the colour string is parsed once per range.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(mainColorString)),
                    highLightRange[i][0], highLightRange[i][1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    public static SpannableString getPointColorString(Context context, int stringId, String mainColorString)
    {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The position of the UI language in this list selects the row of highlight ranges; an
        // unlisted language falls back to row 0.
        ArrayList<String> localeList = new ArrayList<>(Arrays.asList("en", "ko", "de", "es", "fr", "it", "ja", "pt", "ru", "th"));

        int index = 0;
        if (localeList.contains(language))
        {
            index = localeList.indexOf(language);
        }
        else if (TextUtils.equals(language, Locale.CHINA.getLanguage()))
        {
            if (TextUtils.equals(country, Locale.TRADITIONAL_CHINESE.getCountry()))
            {
                // Chinese rows follow the listed languages: traditional (country matching
                // TRADITIONAL_CHINESE) takes row 11, any other Chinese row 10.
                index = localeList.size() + 1;
            }
            else
            {
                index = localeList.size();
            }
        }


        int[][] range = null;
        // Only this string has ranges; for any other id, range stays null and the method returns
        // null.
        if (stringId == R.string.permission_description_2)
        {
            range = new int[][] {
                new int[]{4, 10}, new int[]{3, 7}, new int[]{15, 21},
                new int[]{6, 17}, new int[]{8, 17}, new int[]{6, 14},
                new int[]{9, 13}, new int[]{9, 16}, new int[]{8, 15},
                new int[]{7, 14}, new int[]{2, 7}, new int[]{3, 8},
            };
        }

        SpannableString result = null;

        // A locale index past the last row also yields null rather than an exception.
        if ((range != null) && (range.length > index))
        {

            // Each row is a flat list of start,end pairs turned into two-column ranges, e.g. row 1
            // {3, 7} becomes one range [3, 7).
            int[][] specificRange = new int[range[index].length / 2][2];
            for (int i = 0; i < specificRange.length; i++)
            {
                specificRange[i][0] = range[index][2 * i];
                specificRange[i][1] = range[index][2 * i + 1];
            }

            result = getSpannableString(context.getString(stringId), mainColorString, specificRange);
        }
        return result;
    }

    public static boolean checkAllPermissionGranted(Context context)
    {
        boolean result = true;

        // Runtime permissions exist only from API 23, so on older versions the four permissions
        // are treated as granted; the first missing one returns false at once.
        if (Build.VERSION.SDK_INT > 22)
        {
            String[] applicationPermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            for (int i = 0; i < applicationPermission.length; i++)
            {
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context.getApplicationContext(), applicationPermission[i]))
                {
                    return false;
                }
            }
        }

        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // From API 23 the app must also be exempt from battery optimizations to count as fully
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean isBatteryIgnore = powerManager.isIgnoringBatteryOptimizations(context.getApplicationContext().getPackageName());
            result = result && isBatteryIgnore;
        }

        return result;
    }

    public static boolean isMobileConnected(Context context)
    {
        try
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            // No active network means not connected on mobile.
            if (info == null)
            {
                return false;
            }
            int type = info.getType();
            // Only an active mobile network counts, so a device on Wi-Fi returns false even if
            // mobile data is also available.
            if (type != ConnectivityManager.TYPE_MOBILE)
            {
                return false;
            }

            return info.isConnected();
        }
        catch (Exception e1)
        {
            Logger.e(TAG, "Exception during isMobileEnabled(). - " + e1.getLocalizedMessage());
            return false;
        }
    }

    public static boolean isPasswordCode(int code)
    {
        // [0]0~9 [1]a~z [2]A~Z [3]-

        if (code >= 0x30 && code <= 0x39)
        {
            return true;
        }
        else if (code >= 97 && code <= 122)
        {
            return true;
        }
        else if (code >= 65 && code <= 90)
        {
            return true;
        }
        else if (code == 45)
        {
            return true;
        }

        return false;
    }
}
