package com.lorrinia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lorrinia.autoreply.stubs.Device;
import com.lorrinia.autoreply.stubs.DeviceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    private static final String CALLER = "+15550001111";

    private Context context;
    private SharedPreferences settings;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Device.setAndroidId(context, "a1b2c3d4e5f60718");
        Device.installSmsService();
        DeviceProvider.register();
        TestLicense.save(context, 30);
        settings = AutoReplyConfig.getPrefs(context);
        settings.edit().putBoolean("enable_auto_reply", true).commit();
        logCall("+15559990000", 1000);
        logCall(CALLER, 2000);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private void logCall(String number, long date) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, date);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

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

    private static ShadowSmsManager.TextMultipartParams sent(SmsManager manager) {
        return shadowOf(manager).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void missedCallTextsNewestCallerThreeSecondsAfterIdle() {
        String message = "Sorry, I missed your call. ".repeat(8);
        settings.edit().putString("missed_message", message).commit();

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowMainLooper().idleFor(Duration.ofMillis(2900));
        assertEquals(0, SmsHelper.getTodaySmsCount(context));
        shadowMainLooper().idleFor(Duration.ofMillis(100));

        ShadowSmsManager.TextMultipartParams params = sent(SmsManager.getDefault());
        assertEquals(CALLER, params.getDestinationAddress());
        assertEquals(2, params.getParts().size());
        assertEquals(message, String.join("", params.getParts()));
        assertEquals(1, SmsHelper.getTodaySmsCount(context));
    }
}
