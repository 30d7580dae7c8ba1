/*
 * Sends one reply text under two limits kept in SharedPreferences. Per-number cooldown times live
 * in "SmsHistory", keyed by phone number, and the daily count lives in AutoReplyPrefs under a
 * yyyyMMdd date stamp. sendSms checks input, resets the count on a new day, checks the daily cap
 * and then the cooldown. Only then does it pick a SIM-specific or default SmsManager, send the
 * text as multipart and record the time and count.
 */
package com.lorrinia.autoreply;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SmsHelper {

    private static final String TAG = "SmsHelper";
    static final int DAILY_LIMIT = 100;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which fits in int arithmetic before widening to long.
     */
    private static final long SMS_COOLDOWN = 30 * 60 * 1000;

    public static boolean canSendSms(Context context, String phone) {
        SharedPreferences prefs = context.getSharedPreferences("SmsHistory", Context.MODE_PRIVATE);
        long lastTime = prefs.getLong(phone, 0);
        // A number never texted reads 0, so it always passes. Sent at T, the same number is still
        // blocked at T + 1,800,000 because the check is strictly greater, and passes one
        // millisecond later.
        return (System.currentTimeMillis() - lastTime) > SMS_COOLDOWN;
    }

    public static void saveLastSmsTime(Context context, String phone) {
        SharedPreferences prefs = context.getSharedPreferences("SmsHistory", Context.MODE_PRIVATE);
        prefs.edit().putLong(phone, System.currentTimeMillis()).apply();
    }

    public static void resetDailyCountIfNeeded(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("AutoReplyPrefs", Context.MODE_PRIVATE);

        String lastDate = prefs.getString("sms_date", "");
        // Uses the device's local date; a stored empty string never matches, so the first call
        // initialises the date and count.
        String today = new SimpleDateFormat(
                "yyyyMMdd",
                Locale.getDefault()
        ).format(new Date());

        if (!today.equals(lastDate)) {
            prefs.edit()
                    .putString("sms_date", today)
                    .putInt("total_sms_sent", 0)
                    .apply();
        }
    }

    public static int getTodaySmsCount(Context context) {
        resetDailyCountIfNeeded(context);

        return context.getSharedPreferences(
                "AutoReplyPrefs",
                Context.MODE_PRIVATE
        ).getInt("total_sms_sent", 0);
    }

    public static boolean isDailyLimitReached(Context context) {
        // With a limit of 100, a send is allowed at a count of 99, and the count then becomes 100,
        // which blocks every later send that day.
        return getTodaySmsCount(context) >= DAILY_LIMIT;
    }

    public static void increaseSmsCount(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("AutoReplyPrefs", Context.MODE_PRIVATE);

        // getTodaySmsCount resets first, so the first send after a date change writes 1, not the
        // previous day's count plus one.
        int count = getTodaySmsCount(context);
        prefs.edit().putInt("total_sms_sent", count + 1).apply();
    }

    public static void disableAutoReply(Context context) {
        context.getSharedPreferences("AutoReplyPrefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enable_auto_reply", false)
                .apply();
    }

    public static void sendSms(Context context, String number, String message) {

        try {

            if (number == null || number.trim().isEmpty()) return;
            if (message == null || message.trim().isEmpty()) return;

            resetDailyCountIfNeeded(context);

            if (isDailyLimitReached(context)) {

                // This turns off the same enable_auto_reply switch the receiver checks, so all
                // replies stop until it is switched back on, not just for the rest of the day.
                disableAutoReply(context);
                Log.d(TAG, "Daily SMS limit reached");

                return;
            }

            if (!canSendSms(context, number)) {

                Log.d(TAG, "SMS blocked for 30 mins");
                return;
            }

            SmsManager smsManager;

            // ===== SIM 1 / SIM 2 SUPPORT =====

            int subId = AutoReplyConfig.getSelectedSimId(context);

            // -1 means no SIM subscription is selected, so the default manager is used.
            if (subId != -1) {

                smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);

            } else {

                smsManager = SmsManager.getDefault();
            }

            // ===== SEND MULTIPART SMS =====

            ArrayList<String> parts =
                    smsManager.divideMessage(message);

            // No sent or delivery PendingIntents are passed, so any send that returns without
            // throwing is counted; a multipart message counts as one in the daily total.
            smsManager.sendMultipartTextMessage(
                    number,
                    null,
                    parts,
                    null,
                    null
            );

            saveLastSmsTime(context, number);
            increaseSmsCount(context);

            Log.d(TAG, "SMS sent successfully");

        } catch (Exception e) {
            // On an exception neither the cooldown time nor the count is recorded.
            e.printStackTrace();
        }
    }
}
