/*
 * Sends an automatic text reply after a phone call ends, choosing a "missed" or "received" message
 * from the call states it saw. Each state broadcast first passes three gates: the enable switch in
 * AutoReplyPrefs, LicenseManager and AutoReplyConfig working hours. RINGING and OFFHOOK only set
 * two static flags. IDLE schedules processCall, which reads the newest call-log number, optionally
 * skips saved contacts, picks a message from the flags, hands it to SmsHelper.sendSms and then
 * clears the flags.
 */
package com.lorrinia.autoreply;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateReceiver extends BroadcastReceiver {

    private static final String TAG = "AutoReplyReceiver";

    /**
     * Static so the flags outlive this receiver object and carry from one broadcast to the next
     * within the same process; only onReceive sets them and only processCall clears them.
     */
    private static boolean isRinging = false;
    private static boolean isAnswered = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent or a missing state extra is ignored, leaving the flags exactly as they
        // were.
        if (intent == null) return;

        try {

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (state == null) return;

            SharedPreferences prefs =
                    context.getSharedPreferences("AutoReplyPrefs", Context.MODE_PRIVATE);

            boolean enabled =
                    prefs.getBoolean("enable_auto_reply", false);

            // The gates run for every state, not just IDLE, so a RINGING rejected here never sets
            // isRinging. The later IDLE then finds both flags false, sends nothing and only clears
            // them.
            if (!enabled) {

                Log.d(TAG, "Auto reply disabled");

                return;
            }

            // ===== LICENSE CHECK =====

            if (!LicenseManager.isLicenseValid(context)) {

                Log.d(TAG, "License invalid");

                return;
            }

            // ===== WORKING HOURS =====

            if (!AutoReplyConfig.isWithinWorkingHours(context)) {

                Log.d(TAG, "Outside working hours");

                return;
            }

            Log.d(TAG, "State: " + state);

            // ===== RINGING =====

            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {

                // Clearing isAnswered drops any OFFHOOK left over from an earlier call, so each
                // ring starts as unanswered until an OFFHOOK follows.
                isRinging = true;
                isAnswered = false;

                Log.d(TAG, "RINGING");

                return;
            }

            // ===== OFFHOOK =====

            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {

                // Only an OFFHOOK after RINGING is an answered call; one with no RINGING before it
                // is an outgoing call and gets no reply.
                isAnswered = isRinging;

                Log.d(TAG, "OFFHOOK");

                return;
            }

            // ===== IDLE =====

            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {

                Log.d(TAG, "IDLE");

                // processCall runs on the main thread 3000 ms after IDLE and reads the newest
                // call-log row, so the call that just ended must be logged by then. goAsync keeps
                // the broadcast, and so the process, alive until then.
                PendingResult result = goAsync();

                // The lambda keeps the same context and prefs captured at IDLE time; the result is
                // finished only after processCall returns.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    processCall(context, prefs);

                    result.finish();

                }, 3000);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void processCall(Context context, SharedPreferences prefs) {

        try {

            // Returns an empty string when there is no call-log row or the query fails, and can
            // return null if the number column holds null; both end here as "No number".
            String number = getLastCallNumber(context);

            if (number == null || number.isEmpty()) {

                Log.d(TAG, "No number");

                return;
            }

            // ===== UNKNOWN ONLY =====

            boolean onlyUnknown =
                    prefs.getBoolean("unknown_only", false);

            if (onlyUnknown) {

                // A failed contact lookup also counts as unknown, so the reply still goes out when
                // unknown_only is on.
                boolean unknown =
                        isUnknownNumber(context, number);

                if (!unknown) {

                    Log.d(TAG, "Known contact skipped");

                    return;
                }
            }

            Log.d(TAG, "Number: " + number);

            // ===== MISSED CALL =====

            if (isRinging && !isAnswered) {

                // Traces: RINGING then IDLE gives isRinging true and isAnswered false, so this
                // missed branch runs, and this setting defaults to on. RINGING, OFFHOOK, IDLE sets
                // isAnswered true and takes the received branch, which defaults to off. OFFHOOK
                // then IDLE matches neither branch.
                boolean missed =
                        prefs.getBoolean("missed_calls", true);

                if (missed) {

                    String message =
                            prefs.getString(
                                    "missed_message",
                                    "Sorry, I missed your call."
                            );

                    SmsHelper.sendSms(
                            context,
                            number,
                            message
                    );

                    Log.d(TAG, "Missed SMS processed");
                }

            }

            // ===== RECEIVED CALL =====

            else if (isAnswered) {

                boolean received =
                        prefs.getBoolean("received_calls", false);

                if (received) {

                    String message =
                            prefs.getString(
                                    "received_message",
                                    "Thank you for your call."
                            );

                    SmsHelper.sendSms(
                            context,
                            number,
                            message
                    );

                    Log.d(TAG, "Received SMS processed");
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            // Every exit clears the flags, a call skipped for having no number or being a known
            // contact included, so no later call is taken for this one.
            isRinging = false;
            isAnswered = false;
        }
    }

    private boolean isUnknownNumber(Context context, String number) {

        try {

            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number)
            );

            Cursor cursor = context.getContentResolver()
                    .query(
                            uri,
                            new String[]{
                                    ContactsContract.PhoneLookup.DISPLAY_NAME
                            },
                            null,
                            null,
                            null
                    );

            // PhoneLookup matches the number against saved contacts; any returned row means a
            // known contact, and no row or a null cursor means unknown.
            boolean unknown = true;

            if (cursor != null && cursor.moveToFirst()) {

                unknown = false;
            }

            if (cursor != null) {

                cursor.close();
            }

            return unknown;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return true;
    }

    private String getLastCallNumber(Context context) {

        Cursor cursor = null;

        try {

            // A null projection returns every column, and sorting by DATE descending makes the
            // first row the most recent entry of any call type. The newest entry is not always the
            // call that just ended.
            cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    null,
                    null,
                    null,
                    CallLog.Calls.DATE + " DESC"
            );

            if (cursor != null && cursor.moveToFirst()) {

                int index =
                        cursor.getColumnIndex(
                                CallLog.Calls.NUMBER
                        );

                // getColumnIndex gives -1 when the column is absent, which falls through to the
                // empty-string return.
                if (index >= 0) {

                    return cursor.getString(index);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (cursor != null) cursor.close();
        }

        return "";
    }
}
