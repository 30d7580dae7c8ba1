/*
 * Checks, stores and reports a license key tied to this device. validateAndActivate splits a
 * dash-separated key and requires its device segment to equal getDeviceId. It then recomputes a
 * truncated MD5 checksum over the first three segments plus SECRET and checks the date segment.
 * Only after all of that does it write the key to the "LicensePrefs" file. isLicenseValid,
 * getRemainingDays and getExpiryDate read back the stored key and look only at its date segment.
 * Every failure, including parse errors and exceptions, comes back as false, 0 or "N/A" rather
 * than being thrown.
 */
package com.lorrinia.autoreply;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseManager {

    private static final String PREF_NAME = "LicensePrefs";

    private static final String KEY_LICENSE = "license_key";

    private static final String SECRET =
            "LICENSE_SECRET_PLACEHOLDER";

    // Key format: PREFIX-DEVICEID-yyyyMMdd-CHECKSUM
    public static boolean validateAndActivate(
            Context context,
            String licenseKey
    ) {
        try {

            // Because the key is split on "-", a prefix or device ID that contains a dash yields
            // more than four parts and is rejected.
            String[] parts =
                    licenseKey.split("-");

            if (parts.length != 4) {
                return false;
            }

            String prefix = parts[0];

            String deviceId = parts[1];

            String expiry = parts[2];

            String checksum = parts[3];

            String currentDeviceId =
                    getDeviceId(context);

            // getDeviceId upper-cases the platform ID, so the device segment of the key must be
            // upper-case too.
            if (!deviceId.equals(currentDeviceId)) {
                return false;
            }

            String expectedRaw =
                    prefix + "-" +
                            deviceId + "-" +
                            expiry + "-" +
                            SECRET;

            // The checksum is the first six characters of the upper-case hex MD5 digest. If md5
            // fails and returns an empty string, substring throws and the catch returns false.
            String expectedChecksum =
                    md5(expectedRaw)
                            .substring(0, 6)
                            .toUpperCase();

            if (!expectedChecksum.equals(checksum)) {
                return false;
            }

            SimpleDateFormat sdf =
                    new SimpleDateFormat(
                            "yyyyMMdd",
                            Locale.getDefault()
                    );

            // SimpleDateFormat parses the date in the default time zone, giving midnight at the
            // start of that day.
            Date expiryDate =
                    sdf.parse(expiry);

            if (expiryDate == null) {
                return false;
            }

            long today =
                    System.currentTimeMillis();

            // As a result, a key stops validating as soon as its expiry day begins, not when that
            // day ends.
            if (today > expiryDate.getTime()) {
                return false;
            }

            // This line is reached only after every check has passed, so a stored key always
            // satisfied them at activation time. The apply call updates the in-memory preferences
            // at once, so getSavedLicenseKey sees the new key immediately.
            context.getSharedPreferences(
                            PREF_NAME,
                            Context.MODE_PRIVATE
                    )
                    .edit()
                    .putString(
                            KEY_LICENSE,
                            licenseKey
                    )
                    .apply();

            return true;

        } catch (Exception e) {

            e.printStackTrace();

            return false;
        }
    }

    public static boolean isLicenseValid(
            Context context
    ) {
        try {

            String saved =
                    getSavedLicenseKey(context);

            // When nothing is stored, the read returns the empty default, which is treated as
            // having no license.
            if (saved.isEmpty()) {
                return false;
            }

            String[] parts =
                    saved.split("-");

            if (parts.length != 4) {
                return false;
            }

            String expiry = parts[2];

            SimpleDateFormat sdf =
                    new SimpleDateFormat(
                            "yyyyMMdd",
                            Locale.getDefault()
                    );

            Date expiryDate =
                    sdf.parse(expiry);

            if (expiryDate == null) {
                return false;
            }

            // Uses the same cutoff as activation: the key is valid up to and including midnight at
            // the start of the expiry date.
            return System.currentTimeMillis()
                    <= expiryDate.getTime();

        } catch (Exception e) {

            e.printStackTrace();

            return false;
        }
    }

    public static long getRemainingDays(
            Context context
    ) {
        try {

            String saved =
                    getSavedLicenseKey(context);

            if (saved.isEmpty()) {
                return 0;
            }

            String[] parts =
                    saved.split("-");

            // A stored key with fewer than three parts throws here, and the catch returns 0.
            String expiry = parts[2];

            SimpleDateFormat sdf =
                    new SimpleDateFormat(
                            "yyyyMMdd",
                            Locale.getDefault()
                    );

            Date expiryDate =
                    sdf.parse(expiry);

            if (expiryDate == null) {
                return 0;
            }

            long diff =
                    expiryDate.getTime()
                            -
                            System.currentTimeMillis();

            // Integer division truncates toward zero. For example, 36 hours left gives 1, and any
            // amount under a day on either side of expiry gives 0. Beyond a full day past expiry,
            // the result is negative.
            return diff / (1000L * 60 * 60 * 24);

        } catch (Exception e) {

            e.printStackTrace();

            return 0;
        }
    }

    public static String getExpiryDate(
            Context context
    ) {
        try {

            String saved =
                    getSavedLicenseKey(context);

            if (saved.isEmpty()) {
                return "N/A";
            }

            String[] parts =
                    saved.split("-");

            // Returns the raw yyyyMMdd segment without reformatting it.
            return parts[2];

        } catch (Exception e) {

            e.printStackTrace();

            return "N/A";
        }
    }

    public static String getSavedLicenseKey(
            Context context
    ) {
        return context.getSharedPreferences(
                        PREF_NAME,
                        Context.MODE_PRIVATE
                )
                .getString(
                        KEY_LICENSE,
                        ""
                );
    }

    public static String getDeviceId(
            Context context
    ) {
        String androidId =
                Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );

        // Upper-casing makes this value match the case used in the checksum input and in the
        // device segment comparison.
        return androidId.toUpperCase();
    }

    private static String md5(
            String input
    ) {
        try {

            MessageDigest md =
                    MessageDigest.getInstance(
                            "MD5"
                    );

            // getBytes uses the platform default charset, so for non-ASCII input the digest
            // depends on that charset.
            byte[] bytes =
                    md.digest(
                            input.getBytes()
                    );

            StringBuilder sb =
                    new StringBuilder();

            for (byte b : bytes) {

                // Formatting a byte with %02X prints it as two upper-case hex digits, negative
                // bytes included, so a 16-byte digest yields 32 characters.
                sb.append(
                        String.format(
                                "%02X",
                                b
                        )
                );
            }

            return sb.toString();

        } catch (Exception e) {

            e.printStackTrace();

            return "";
        }
    }
}
