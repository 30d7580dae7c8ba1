/*
 * Reads the auto-reply settings that MainActivity's save button writes into the shared
 * "AutoReplyPrefs" file. Each getter supplies its own default when a key has never been stored.
 * Every call opens the preferences afresh, so a value saved elsewhere is seen on the next read.
 * isWithinWorkingHours combines the working-hours flag with the four stored time fields to decide
 * whether the current local time falls inside the configured window.
 */
package com.lorrinia.autoreply;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class AutoReplyConfig {

    private static final String PREF_NAME = "AutoReplyPrefs";

    /**
     * Uses the same file name and mode that MainActivity uses for writing; if either name changes,
     * this reader and that writer stop sharing data.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(
                PREF_NAME,
                Context.MODE_PRIVATE
        );
    }

    public static boolean isAutoReplyEnabled(Context context) {

        return getPrefs(context)
                .getBoolean("enable_auto_reply", false);
    }

    public static boolean isMissedCallEnabled(Context context) {

        // The defaults here repeat those in MainActivity.loadSettings, so the screen and this
        // reader agree before the first save.
        return getPrefs(context)
                .getBoolean("missed_calls", true);
    }

    public static boolean isReceivedCallEnabled(Context context) {

        return getPrefs(context)
                .getBoolean("received_calls", false);
    }

    public static boolean isUnknownOnlyEnabled(Context context) {

        return getPrefs(context)
                .getBoolean("unknown_only", false);
    }

    public static boolean isWorkingHoursEnabled(Context context) {

        return getPrefs(context)
                .getBoolean("working_hours", false);
    }

    public static String getMissedMessage(Context context) {

        return getPrefs(context)
                .getString(
                        "missed_message",
                        "Sorry, I missed your call."
                );
    }

    public static String getReceivedMessage(Context context) {

        return getPrefs(context)
                .getString(
                        "received_message",
                        "Thank you for your call."
                );
    }

    public static int getStartHour(Context context) {

        return getPrefs(context)
                .getInt("start_hour", 21);
    }

    public static int getStartMinute(Context context) {

        return getPrefs(context)
                .getInt("start_minute", 0);
    }

    public static int getEndHour(Context context) {

        return getPrefs(context)
                .getInt("end_hour", 6);
    }

    public static int getEndMinute(Context context) {

        return getPrefs(context)
                .getInt("end_minute", 0);
    }

    public static int getSelectedSimId(Context context) {

        return getPrefs(context)
                .getInt("selected_sim_id", -1);
    }

    public static boolean isWithinWorkingHours(Context context) {

        // With the flag off, every time counts as inside the window, so callers need no separate
        // flag check.
        if (!isWorkingHoursEnabled(context)) {
            return true;
        }

        int startHour = getStartHour(context);
        int startMinute = getStartMinute(context);

        int endHour = getEndHour(context);
        int endMinute = getEndMinute(context);

        Calendar calendar = Calendar.getInstance();

        // Times are compared as minutes since midnight, so 21:30 becomes 21 * 60 + 30 = 1290.
        int nowMinutes =
                calendar.get(Calendar.HOUR_OF_DAY) * 60
                        + calendar.get(Calendar.MINUTE);

        int startTotal =
                startHour * 60 + startMinute;

        int endTotal =
                endHour * 60 + endMinute;

        // Both ends are inclusive. With the defaults, start 21:00 is 1260 and end 06:00 is 360, so
        // the else branch runs: 23:30 (1410) passes and 12:00 (720) fails. When start equals end,
        // the else branch accepts every minute of the day.
        if (startTotal < endTotal) {

            return nowMinutes >= startTotal
                    && nowMinutes <= endTotal;

        } else {

            // Range wraps past midnight
            return nowMinutes >= startTotal
                    || nowMinutes <= endTotal;
        }
    }
}
