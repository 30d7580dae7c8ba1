/*
 * Drives MainActivity under Robolectric the way a launcher would, and checks its screen against
 * saved state. Each test seeds the preferences that AutoReplyConfig reads, and often a licence
 * through TestLicense, before calling open(), because the activity reads them while it is set up;
 * anything changed afterwards only shows on a newly opened screen. The tests then click buttons,
 * confirm pickers or call the permission callback. They read back views, toasts, the clipboard,
 * started intents or the saved settings.
 */
package com.lorrinia.autoreply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrinia.autoreply.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept in upper case while setUp stores it lower-cased as the ANDROID_ID, so every assert
     * comparing shown text or key parts with it proves the app upper-cases the ID.
     */
    private static final String DEVICE_ID = "5A6B7C8D9E0F1A2B";

    private Context context;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Device.setAndroidId(context, DEVICE_ID.toLowerCase());
        // These are the preferences AutoReplyConfig reads, so values written here before open()
        // are what the screen shows, and what Save writes can be read back through
        // AutoReplyConfig.
        settings = AutoReplyConfig.getPrefs(context);
    }

    /**
     * Launches through the package's launch intent instead of naming the class, so the assert
     * fails if the manifest stops making MainActivity the launcher; setup() takes the activity
     * through create, start and resume, so its views hold the loaded state on return.
     */
    private MainActivity open() {
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(MainActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Grants READ_PHONE_STATE and makes two active subscriptions, id 11 in slot 0 and id 12 in
     * slot 1; the spinner test shows each listed as slot plus one and carrier, so id 12 becomes
     * SIM 2 - Beta.
     */
    private void grantPhoneStateWithSims() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder()
                        .setId(11).setSimSlotIndex(0).setCarrierName("Alpha").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder()
                        .setId(12).setSimSlotIndex(1).setCarrierName("Beta").buildSubscriptionInfo());
    }

    @Test
    public void openShowsDeviceSettingsAndCountsAndAsksForPermissions() {
        TestLicense.save(context, 30);
        // Run before the count is seeded so the count's day is today; a count stamped with another
        // day starts over, as the daily-limit test in PhoneStateReceiverTest shows.
        SmsHelper.resetDailyCountIfNeeded(context);
        // received_message is left unset, so the screen falls back to its default text; hours and
        // minutes are stored apart and shown zero-padded, 8 and 30 becoming 08:30.
        settings.edit()
                .putBoolean("received_calls", true)
                .putBoolean("missed_calls", false)
                .putString("missed_message", "Busy now")
                .putInt("start_hour", 8).putInt("start_minute", 30)
                .putInt("end_hour", 17).putInt("end_minute", 5)
                .putInt("total_sms_sent", 3)
                .commit();

        MainActivity activity = open();

        assertEquals(DEVICE_ID, text(activity, R.id.txtDeviceId));
        assertEquals(LicenseManager.getSavedLicenseKey(context), text(activity, R.id.txtLicenseKey));
        assertFalse(checked(activity, R.id.switchMissed));
        assertTrue(checked(activity, R.id.switchReceived));
        assertEquals("Busy now", text(activity, R.id.editMissedMsg));
        assertEquals("Thank you for your call.", text(activity, R.id.editReceivedMsg));
        assertEquals("08:30 - 17:05", text(activity, R.id.txtWorkingHours));
        assertEquals("Today's SMS Sent: 3", text(activity, R.id.txtSmsCount));
        assertEquals("Daily Limit: 3 / 100", text(activity, R.id.txtQuota));
        // All five permissions go out in one request, in this order.
        assertArrayEquals(new String[]{
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                        Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void copyPutsDeviceIdOnClipboard() {
        MainActivity activity = open();

        activity.findViewById(R.id.btnCopyDeviceId).performClick();

        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(DEVICE_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Device ID copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activateRefusesEmptyAndFailingKeysAndSavesNothing() {
        MainActivity activity = open();
        EditText field = activity.findViewById(R.id.editLicenseKey);
        View activate = activity.findViewById(R.id.btnActivate);

        activate.performClick();
        assertEquals("Enter license key", ShadowToast.getTextOfLatestToast());

        // Three refused shapes: a key for another device ID, this device's ID with a fourth part
        // that does not match, and a key with no fourth part. The date is far ahead, so expiry is
        // not what refuses them.
        for (String key : new String[]{
                "PRO-0000000000000000-20991231-ABCDEF",
                "PRO-" + DEVICE_ID + "-20991231-ABCDEF",
                "PRO-" + DEVICE_ID + "-20991231"}) {
            // Cleared each round so the assert reads this key's toast and not one left from the
            // round before.
            ShadowToast.reset();
            field.setText(key);
            activate.performClick();
            assertEquals(key, "Invalid license key", ShadowToast.getTextOfLatestToast());
        }
        // The saved key reads as empty when none was stored, and with no key the status shows
        // expired.
        assertEquals("", LicenseManager.getSavedLicenseKey(context));
        assertEquals("License Expired", text(activity, R.id.txtStatus));
    }

    @Test
    public void savedUnexpiredKeyShowsActiveStatus() {
        // A key 30 days ahead is shown below as 29 days left, and in the next test 2 days ahead
        // shows 1: in both the count shown is one under the gap set here.
        TestLicense.save(context, 30);
        // The third dash-separated part of PRO-id-date-check is the yyyyMMdd expiry date, shown
        // as-is on the expiry line.
        String expiry = LicenseManager.getSavedLicenseKey(context).split("-")[2];

        MainActivity activity = open();

        TextView status = activity.findViewById(R.id.txtStatus);
        assertEquals("✅ Active (29 days left)", status.getText().toString());
        assertEquals(Color.parseColor("#1B8F3A"), status.getCurrentTextColor());
        assertEquals("Expiry: " + expiry, text(activity, R.id.txtExpiry));
        assertTrue(activity.findViewById(R.id.switchEnable).isEnabled());
        assertFalse(activity.findViewById(R.id.editLicenseKey).isEnabled());
        assertFalse(activity.findViewById(R.id.btnActivate).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRenew).getVisibility());
    }

    @Test
    public void renewShowsOnlyWithOneDayLeftAndExpiredOrMissingKeyShowsExpired() {
        // Two days ahead is where Renew appears; with 30 days it stays hidden, as the test above
        // checks.
        TestLicense.save(context, 2);
        MainActivity activity = open();
        assertEquals("✅ Active (1 days left)", text(activity, R.id.txtStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRenew).getVisibility());

        // Switched on in the settings so the expired screens below prove an expired licence forces
        // the switch off and disables it, whatever was saved.
        settings.edit().putBoolean("enable_auto_reply", true).commit();
        // 0 means the key expires today, which already counts as expired, just like a date five
        // days past.
        for (int days : new int[]{0, -5}) {
            TestLicense.save(context, days);
            // Reopened each round because the licence is read when the screen is set up.
            activity = open();
            TextView status = activity.findViewById(R.id.txtStatus);
            assertEquals("License Expired", status.getText().toString());
            assertEquals(Color.RED, status.getCurrentTextColor());
            assertEquals("Renew Required", text(activity, R.id.txtExpiry));
            assertFalse(checked(activity, R.id.switchEnable));
            assertFalse(activity.findViewById(R.id.switchEnable).isEnabled());
            assertTrue(activity.findViewById(R.id.btnActivate).isEnabled());
        }

        // LicensePrefs is where TestLicense writes the key; clearing it shows that a missing key
        // is treated like an expired one.
        context.getSharedPreferences("LicensePrefs", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("License Expired", text(open(), R.id.txtStatus));
    }

    @Test
    public void renewOpensWhatsAppLinkWithDeviceId() {
        MainActivity activity = open();

        activity.findViewById(R.id.btnRenew).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://wa.me/"));
        // The link ends with the device ID on a new line of its message text, the line break
        // percent-encoded.
        assertTrue(intent.getDataString().endsWith("Device ID:%0A" + DEVICE_ID));
    }

    @Test
    public void timePickersUpdateWorkingHours() {
        MainActivity activity = open();

        activity.findViewById(R.id.btnStartTime).performClick();
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; pressing the positive button is what calls the
        // activity's time-set listener with 7 and 45.
        start.updateTime(7, 45);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.btnEndTime).performClick();
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(18, 15);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("07:45 - 18:15", text(activity, R.id.txtWorkingHours));
    }

    @Test
    public void simSpinnerListsActiveSimsOncePermittedAndRestoresSavedChoice() {
        settings.edit().putInt("selected_sim_id", 12).commit();
        MainActivity activity = open();
        Spinner spinner = activity.findViewById(R.id.simSpinner);
        // Without READ_PHONE_STATE the activity leaves the spinner with no adapter at all.
        assertNull(spinner.getAdapter());

        grantPhoneStateWithSims();
        // Calls the callback the system would, with request code 100; the activity then fills the
        // spinner from the active subscriptions it can now see.
        activity.onRequestPermissionsResult(100,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(2, spinner.getCount());
        assertEquals("SIM 1 - Alpha", spinner.getItemAtPosition(0));
        assertEquals("SIM 2 - Beta", spinner.getItemAtPosition(1));
        // Position 1 holds id 12, so the saved id was matched to its entry rather than used as a
        // position.
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void simSpinnerSaysNoSimFoundWithoutActiveSims() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // The permission is granted before opening, so the spinner is filled during setup; with no
        // active subscriptions it gets one placeholder entry.
        Spinner spinner = open().findViewById(R.id.simSpinner);

        assertEquals(1, spinner.getCount());
        assertEquals("No SIM Found", spinner.getItemAtPosition(0));
    }

    @Test
    public void saveWritesScreenToSettingsThatTheReplyReads() {
        // SIMs and a 30-day licence come first so the spinner has entries and the screen opens in
        // its active state.
        grantPhoneStateWithSims();
        TestLicense.save(context, 30);
        MainActivity activity = open();

        ((CompoundButton) activity.findViewById(R.id.switchEnable)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.switchMissed)).setChecked(false);
        ((CompoundButton) activity.findViewById(R.id.switchReceived)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.switchUnknownOnly)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.switchWorkingHours)).setChecked(true);
        ((EditText) activity.findViewById(R.id.editMissedMsg)).setText("Call you back");
        ((EditText) activity.findViewById(R.id.editReceivedMsg)).setText("Nice talking");
        ((Spinner) activity.findViewById(R.id.simSpinner)).setSelection(1);
        // Only the end time changes; the start hour asserted below is 21, which nothing in this
        // test set, so the saved window runs from 21:00 past midnight to 07:15.
        activity.findViewById(R.id.btnEndTime).performClick();
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(7, 15);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.saveBtn).performClick();

        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(AutoReplyConfig.isAutoReplyEnabled(context));
        assertFalse(AutoReplyConfig.isMissedCallEnabled(context));
        assertTrue(AutoReplyConfig.isReceivedCallEnabled(context));
        assertTrue(AutoReplyConfig.isUnknownOnlyEnabled(context));
        assertTrue(AutoReplyConfig.isWorkingHoursEnabled(context));
        assertEquals("Call you back", AutoReplyConfig.getMissedMessage(context));
        assertEquals("Nice talking", AutoReplyConfig.getReceivedMessage(context));
        assertEquals(21, AutoReplyConfig.getStartHour(context));
        assertEquals(7, AutoReplyConfig.getEndHour(context));
        assertEquals(15, AutoReplyConfig.getEndMinute(context));
        assertEquals(12, AutoReplyConfig.getSelectedSimId(context));
    }
}
