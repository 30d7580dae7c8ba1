/*
 * Test helper that saves a licence key expiring a given number of days from today.
 */
package com.lorrinia.autoreply;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Writes a saved key into LicensePrefs as activation leaves it; it never passes activation. */
final class TestLicense {

    private TestLicense() {}

    /**
     * Builds the key from LicenseManager's device ID, so call it after the ANDROID_ID is set; 0
     * gives today's date and negative days a past one.
     */
    static void save(Context context, int daysFromToday) {
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, daysFromToday);
        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(expiry.getTime());
        context.getSharedPreferences("LicensePrefs", Context.MODE_PRIVATE).edit()
                .putString("license_key",
                        "PRO-" + LicenseManager.getDeviceId(context) + "-" + date + "-000000")
                .commit();
    }
}
