/*
 * Drives the call receiver through phone-state broadcasts and checks the text it sends to the
 * newest call-log number, as recorded by Robolectric's SmsManager shadow. setUp gives every test a
 * device ID, an SMS service, empty call log and contacts from DeviceProvider, a 30-day licence,
 * auto reply on and two logged calls, CALLER the newer. Each call runs the main looper after every
 * state and then three seconds on, since the reply goes out that long after the call ends.
 */
package com.lorrinia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrinia.autoreply.stubs.Device;
import com.lorrinia.autoreply.stubs.DeviceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    private static final String CALLER = "+15550001111";

    private Context context;
    private SharedPreferences settings;
    /**
     * Read when the test instance is built, before any test changes the default zone, so
     * restoreZone can put the real one back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Device.setAndroidId(context, "a1b2c3d4e5f60718");
        Device.installSmsService();
        DeviceProvider.register();
        TestLicense.save(context, 30);
        settings = AutoReplyConfig.getPrefs(context);
        // Only the master switch is set here: missed-call replies go out without their own switch
        // unless it is turned off, while answered-call replies must be switched on.
        settings.edit().putBoolean("enable_auto_reply", true).commit();
        logCall("+15559990000", 1000);
        // Logged with the larger date, so CALLER is the number a missed call gets answered to.
        logCall(CALLER, 2000);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets the local time of day through the default time zone, which Calendar reads. */
    private static void setClock(int hour, int minute) {
        // Picks the offset that makes local time equal the wanted time right now. Epoch time mod a
        // day is the UTC time of day, so with UTC at 10:00 and 12:30 wanted the offset is +2h30;
        // for 05:30 floorMod gives 19h30, which is over half a day and becomes -4h30, keeping the
        // zone within twelve hours either way.
        long day = 24 * 60 * 60 * 1000L;
        long offset = Math.floorMod(
                (hour * 60 + minute) * 60_000L - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    private void logCall(String number, long date) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, date);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /**
     * Idling after each state delivers that broadcast before the next one, so the receiver sees
     * the states in order; the final three seconds let the delayed reply run.
     */
    private void call(String... states) {
        for (String state : states) {
            context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state));
            shadowMainLooper().idle();
        }
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
    }

    private void missedCall() {
        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
    }

    /**
     * Null when nothing was sent; even the short default reply is recorded here as a multipart
     * send.
     */
    private static ShadowSmsManager.TextMultipartParams sent(SmsManager manager) {
        return shadowOf(manager).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void missedCallTextsNewestCallerThreeSecondsAfterIdle() {
        // 27 characters eight times is 216, more than one SMS holds, so the text goes out in two
        // parts that join back to the message.
        String message = "Sorry, I missed your call. ".repeat(8);
        settings.edit().putString("missed_message", message).commit();

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // Nothing at 2900 ms after idle and the reply at 3000 ms pin the delay to three seconds.
        shadowMainLooper().idleFor(Duration.ofMillis(2900));
        assertEquals(0, SmsHelper.getTodaySmsCount(context));
        shadowMainLooper().idleFor(Duration.ofMillis(100));

        ShadowSmsManager.TextMultipartParams params = sent(SmsManager.getDefault());
        assertEquals(CALLER, params.getDestinationAddress());
        assertEquals(2, params.getParts().size());
        assertEquals(message, String.join("", params.getParts()));
        assertEquals(1, SmsHelper.getTodaySmsCount(context));
    }

    @Test
    public void answeredCallTextsReceivedMessage() {
        settings.edit().putBoolean("received_calls", true).commit();
        // OFFHOOK with no RINGING before it is an outgoing call and gets no reply.
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("an outgoing call", 0, SmsHelper.getTodaySmsCount(context));

        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE);

        ShadowSmsManager.TextMultipartParams params = sent(SmsManager.getDefault());
        assertEquals(CALLER, params.getDestinationAddress());
        assertEquals("Thank you for your call.", String.join("", params.getParts()));
    }

    @Test
    public void chosenSimSendsThroughItsOwnSmsManager() {
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        settings.edit().putInt("selected_sim_id", 7).commit();

        missedCall();

        assertEquals(CALLER, sent(SmsManager.getSmsManagerForSubscriptionId(7)).getDestinationAddress());
        assertNull(sent(SmsManager.getDefault()));
    }

    @Test
    public void switchesAndLicenceHoldReplyBack() {
        // Five cases that would each otherwise send: switch off, no key, key expired yesterday,
        // missed calls off, and an answered call with received-call replies never switched on. The
        // zero count at the end shows none went out.
        settings.edit().putBoolean("enable_auto_reply", false).commit();
        missedCall();

        settings.edit().putBoolean("enable_auto_reply", true).commit();
        context.getSharedPreferences("LicensePrefs", Context.MODE_PRIVATE).edit().clear().commit();
        missedCall();
        TestLicense.save(context, -1);
        missedCall();

        TestLicense.save(context, 30);
        settings.edit().putBoolean("missed_calls", false).commit();
        missedCall();
        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE);

        assertEquals(0, SmsHelper.getTodaySmsCount(context));
    }

    @Test
    public void workingHoursWindowHoldsRepliesOutsideItIncludingPastMidnight() {
        settings.edit().putBoolean("working_hours", true).commit();
        int[][] cases = {
                // start hour, end hour, hour now, 1 when a reply goes out
                {21, 6, 12, 0}, {21, 6, 23, 1}, {21, 6, 5, 1}, {9, 17, 12, 1}, {9, 17, 18, 0}};
        // Each case logs its own newer number, so the assert checks this case's reply and not one
        // left from before. The hour-12 number comes twice; its first case sends nothing, so the
        // thirty-minute rule does not block the second.
        long date = 3000;
        for (int[] c : cases) {
            settings.edit().putInt("start_hour", c[0]).putInt("end_hour", c[1]).commit();
            // With no minutes saved, the half hour keeps each case clear of the edges: 05:30 falls
            // before a 6 o'clock end and 18:30 after a 17 o'clock end.
            setClock(c[2], 30);
            String number = "+1555000200" + c[2];
            logCall(number, date++);
            missedCall();
            ShadowSmsManager.TextMultipartParams params = sent(SmsManager.getDefault());
            assertEquals(c[0] + "-" + c[1] + " at " + c[2], c[3] == 1,
                    params != null && number.equals(params.getDestinationAddress()));
        }
    }

    @Test
    public void unknownOnlySkipsCallersFoundInContacts() {
        settings.edit().putBoolean("unknown_only", true).commit();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Ann");
        contact.put(ContactsContract.PhoneLookup.NUMBER, CALLER);
        // Goes into DeviceProvider's contacts table, which the receiver finds with a PhoneLookup
        // query on the caller's number.
        context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);

        missedCall();
        assertEquals(0, SmsHelper.getTodaySmsCount(context));

        settings.edit().putBoolean("received_calls", true).commit();
        logCall("+15550003333", 3000);
        // After a skipped call, an outgoing call must still not pass for an answered one and get
        // the received-call text.
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("an outgoing call after a skipped one", 0, SmsHelper.getTodaySmsCount(context));

        missedCall();
        assertEquals("+15550003333", sent(SmsManager.getDefault()).getDestinationAddress());
    }

    @Test
    public void emptyCallLogSendsNothing() {
        // Registering again swaps in fresh providers with empty tables, dropping the two calls
        // logged in setUp.
        DeviceProvider.register();

        missedCall();

        assertEquals(0, SmsHelper.getTodaySmsCount(context));
    }

    @Test
    public void oneReplyPerNumberEveryThirtyMinutes() {
        missedCall();
        missedCall();
        assertEquals(1, SmsHelper.getTodaySmsCount(context));

        // SmsHistory keeps, under each number, the time of its last reply in milliseconds; moving
        // it 31 minutes back puts the next call outside the thirty-minute window.
        context.getSharedPreferences("SmsHistory", Context.MODE_PRIVATE).edit()
                .putLong(CALLER, System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        missedCall();
        assertEquals(2, SmsHelper.getTodaySmsCount(context));
    }

    @Test
    public void hundredRepliesADayTurnAutoReplyOffUntilTheNextDay() {
        SmsHelper.resetDailyCountIfNeeded(context);
        settings.edit().putInt("total_sms_sent", 99).commit();

        missedCall();
        assertEquals(100, SmsHelper.getTodaySmsCount(context));
        assertTrue(AutoReplyConfig.isAutoReplyEnabled(context));

        logCall("+15550004444", 3000);
        // A new number, so the thirty-minute rule is not what stops this one: at 100 nothing is
        // sent and the master switch is turned off.
        missedCall();
        assertEquals(100, SmsHelper.getTodaySmsCount(context));
        assertFalse(AutoReplyConfig.isAutoReplyEnabled(context));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Daily Limit Reached: 100 / 100",
                ((TextView) screen.findViewById(R.id.txtQuota)).getText().toString());
        assertFalse(((CompoundButton) screen.findViewById(R.id.switchEnable)).isChecked());

        // An old day in sms_date makes the next send start the count over at 1; auto reply has to
        // be switched back on first.
        settings.edit().putString("sms_date", "20000101").putBoolean("enable_auto_reply", true).commit();
        missedCall();
        assertEquals(1, SmsHelper.getTodaySmsCount(context));
        assertEquals("+15550004444", sent(SmsManager.getDefault()).getDestinationAddress());
    }
}
