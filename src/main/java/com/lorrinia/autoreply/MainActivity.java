/*
 * Settings screen that edits the same "AutoReplyPrefs" values AutoReplyConfig reads, and shows
 * license status from LicenseManager. onCreate binds the views, asks for missing runtime
 * permissions, and copies stored settings into the widgets and the four time fields. It then
 * refreshes the license, SMS count and quota displays, wires up the listeners and fills the SIM
 * list. Edits, including picked times, stay in widgets and fields until the save button writes
 * them all in one batch. onResume refreshes only the counters and license state; the permission
 * callback rebuilds the SIM list once access may have been granted.
 */
package com.lorrinia.autoreply;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult does not check it and
     * reacts to any result.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    private SwitchMaterial switchEnable;
    private SwitchMaterial switchMissed;
    private SwitchMaterial switchReceived;
    private SwitchMaterial switchUnknownOnly;
    private SwitchMaterial switchWorkingHours;

    private EditText editMissedMsg;
    private EditText editReceivedMsg;

    private TextInputEditText editLicenseKey;

    private TextView txtStatus;
    private TextView txtExpiry;

    private TextView txtDeviceId;
    private TextView txtLicenseKey;

    private TextView txtWorkingHours;

    private TextView txtSmsCount;
    private TextView txtQuota;

    private Button btnRenew;
    private Button btnCopyDeviceId;
    private Button btnActivate;
    private Button saveBtn;

    private Button btnStartTime;
    private Button btnEndTime;

    private Spinner simSpinner;

    private SharedPreferences preferences;

    /**
     * Working-hour window being edited. These defaults match AutoReplyConfig's, and loadSettings
     * overwrites them before the first display.
     */
    private int startHour = 21;
    private int startMinute = 0;

    private int endHour = 6;
    private int endMinute = 0;

    /**
     * Subscription IDs in the same order as the spinner rows, so a spinner position indexes
     * straight into this list. It stays empty when no SIM is listed.
     */
    private final List<Integer> simIds =
            new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(
                R.layout.activity_main
        );

        preferences =
                getSharedPreferences(
                        "AutoReplyPrefs",
                        MODE_PRIVATE
                );

        // Must run first, because every later step reads the view fields it assigns.
        initViews();

        requestPermissionsIfNeeded();

        // Runs before updateWorkingHoursText so the label shows the stored window rather than the
        // field defaults.
        loadSettings();

        updateWorkingHoursText();

        updateLicenseUI();

        updateSmsCount();

        // Runs after loadSettings, so a reached daily limit unchecks the enable switch that was
        // just restored.
        updateQuotaUI();

        setupListeners();

        // Needs READ_PHONE_STATE. If the permission request just made is still pending, this
        // returns early, and onRequestPermissionsResult calls it again later.
        setupSimSpinner();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The count may have changed while the screen was hidden, so both counters and the license
        // state are recomputed each time the screen comes back.
        updateSmsCount();

        updateQuotaUI();

        updateLicenseUI();
    }

    private void initViews() {

        switchEnable =
                findViewById(R.id.switchEnable);

        switchMissed =
                findViewById(R.id.switchMissed);

        switchReceived =
                findViewById(R.id.switchReceived);

        switchUnknownOnly =
                findViewById(R.id.switchUnknownOnly);

        switchWorkingHours =
                findViewById(R.id.switchWorkingHours);

        editMissedMsg =
                findViewById(R.id.editMissedMsg);

        editReceivedMsg =
                findViewById(R.id.editReceivedMsg);

        editLicenseKey =
                findViewById(R.id.editLicenseKey);

        txtStatus =
                findViewById(R.id.txtStatus);

        txtExpiry =
                findViewById(R.id.txtExpiry);

        txtDeviceId =
                findViewById(R.id.txtDeviceId);

        txtLicenseKey =
                findViewById(R.id.txtLicenseKey);

        txtWorkingHours =
                findViewById(R.id.txtWorkingHours);

        txtSmsCount =
                findViewById(R.id.txtSmsCount);

        txtQuota =
                findViewById(R.id.txtQuota);

        btnRenew =
                findViewById(R.id.btnRenew);

        btnCopyDeviceId =
                findViewById(R.id.btnCopyDeviceId);

        btnActivate =
                findViewById(R.id.btnActivate);

        btnStartTime =
                findViewById(R.id.btnStartTime);

        btnEndTime =
                findViewById(R.id.btnEndTime);

        saveBtn =
                findViewById(R.id.saveBtn);

        simSpinner =
                findViewById(R.id.simSpinner);

        // Shown at startup so the user can copy it for a renewal request. The license label stays
        // empty until a key has been activated.
        txtDeviceId.setText(
                LicenseManager.getDeviceId(this)
        );

        txtLicenseKey.setText(
                LicenseManager.getSavedLicenseKey(this)
        );
    }

    private void setupSimSpinner() {

        try {

            // Without the permission, the spinner gets no adapter and simIds keeps whatever it
            // held before.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            SubscriptionManager sm =
                    (SubscriptionManager)
                            getSystemService(
                                    Context.TELEPHONY_SUBSCRIPTION_SERVICE
                            );

            List<SubscriptionInfo> subscriptions =
                    sm.getActiveSubscriptionInfoList();

            List<String> names =
                    new ArrayList<>();

            // Cleared before refilling so that a repeated call from the permission callback does
            // not duplicate entries.
            simIds.clear();

            if (subscriptions == null || subscriptions.isEmpty()) {

                // This placeholder row has no matching ID, so simIds stays empty and the save
                // handler skips storing a SIM.
                names.add("No SIM Found");

            } else {

                for (SubscriptionInfo info : subscriptions) {

                    int slot =
                            info.getSimSlotIndex();

                    int id =
                            info.getSubscriptionId();

                    // The slot index is zero-based, so slot 0 is labelled "SIM 1".
                    names.add(
                            "SIM "
                                    + (slot + 1)
                                    + " - "
                                    + info.getCarrierName()
                    );

                    simIds.add(id);
                }
            }

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(
                            this,
                            android.R.layout
                                    .simple_spinner_item,
                            names
                    );

            adapter.setDropDownViewResource(
                    android.R.layout
                            .simple_spinner_dropdown_item
            );

            simSpinner.setAdapter(adapter);

            int selectedSim =
                    preferences.getInt(
                            "selected_sim_id",
                            -1
                    );

            // Restore the previously saved subscription
            if (selectedSim != -1) {

                // If the stored ID is no longer among the active subscriptions, the spinner keeps
                // its first row, and a later save stores that row's ID instead.
                for (int i = 0; i < simIds.size(); i++) {

                    if (simIds.get(i) == selectedSim) {

                        simSpinner.setSelection(i);

                        break;
                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void setupListeners() {

        // Copies the label text, which is the upper-cased device ID set in initViews.
        btnCopyDeviceId.setOnClickListener(v -> {

            ClipboardManager clipboard =
                    (ClipboardManager)
                            getSystemService(
                                    CLIPBOARD_SERVICE
                            );

            ClipData clip =
                    ClipData.newPlainText(
                            "Device ID",
                            txtDeviceId.getText()
                                    .toString()
                    );

            clipboard.setPrimaryClip(clip);

            Toast.makeText(
                    this,
                    "Device ID copied",
                    Toast.LENGTH_SHORT
            ).show();
        });

        btnActivate.setOnClickListener(v -> {

            // String.valueOf turns a null Editable into "null" rather than throwing. trim removes
            // pasted whitespace before the checksum comparison.
            String key =
                    String.valueOf(
                                    editLicenseKey.getText()
                            )
                            .trim();

            if (key.isEmpty()) {

                Toast.makeText(
                        this,
                        "Enter license key",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            // Every rejection reason (wrong device, checksum, date or format) ends in the same
            // message. On success, the stored key makes updateLicenseUI lock the input.
            boolean success =
                    LicenseManager
                            .validateAndActivate(
                                    this,
                                    key
                            );

            if (success) {

                Toast.makeText(
                        this,
                        "License Activated",
                        Toast.LENGTH_LONG
                ).show();

                updateLicenseUI();

            } else {

                Toast.makeText(
                        this,
                        "Invalid license key",
                        Toast.LENGTH_LONG
                ).show();
            }
        });

        // The picked time only updates the fields and the label; nothing is persisted until save.
        // The false argument shows a 12-hour picker.
        btnStartTime.setOnClickListener(v ->

                new TimePickerDialog(
                        this,

                        (view,
                         hour,
                         minute) -> {

                            startHour = hour;

                            startMinute = minute;

                            updateWorkingHoursText();
                        },

                        startHour,
                        startMinute,
                        false
                ).show()
        );

        // Same pattern for the end of the window. An end earlier than the start is allowed, and
        // AutoReplyConfig reads it as a window that crosses midnight.
        btnEndTime.setOnClickListener(v ->

                new TimePickerDialog(
                        this,

                        (view,
                         hour,
                         minute) -> {

                            endHour = hour;

                            endMinute = minute;

                            updateWorkingHoursText();
                        },

                        endHour,
                        endMinute,
                        false
                ).show()
        );

        // Writes every setting through one editor, so a single apply commits them together. The
        // stored enable flag reflects any unchecking done earlier by the license or quota checks.
        saveBtn.setOnClickListener(v -> {

            SharedPreferences.Editor editor =
                    preferences.edit();

            editor.putBoolean(
                    "enable_auto_reply",
                    switchEnable.isChecked()
            );

            editor.putBoolean(
                    "missed_calls",
                    switchMissed.isChecked()
            );

            editor.putBoolean(
                    "received_calls",
                    switchReceived.isChecked()
            );

            editor.putBoolean(
                    "unknown_only",
                    switchUnknownOnly.isChecked()
            );

            editor.putBoolean(
                    "working_hours",
                    switchWorkingHours.isChecked()
            );

            editor.putString(
                    "missed_message",
                    editMissedMsg.getText()
                            .toString()
            );

            editor.putString(
                    "received_message",
                    editReceivedMsg.getText()
                            .toString()
            );

            editor.putInt("start_hour", startHour);
            editor.putInt("start_minute", startMinute);

            editor.putInt("end_hour", endHour);
            editor.putInt("end_minute", endMinute);

            // A SIM ID is written only when a real subscription row is selected, so an existing
            // stored ID survives when no SIM is listed.
            if (!simIds.isEmpty()) {

                int position =
                        simSpinner.getSelectedItemPosition();

                if (position >= 0
                        && position < simIds.size()) {

                    editor.putInt(
                            "selected_sim_id",
                            simIds.get(position)
                    );
                }
            }

            editor.apply();

            Toast.makeText(
                    this,
                    "Settings Saved",
                    Toast.LENGTH_SHORT
            ).show();
        });

        btnRenew.setOnClickListener(v -> {

            // %0A is already a percent-encoded line break, and the whole text is appended to the
            // link without further encoding.
            String msg =
                    "Hello, I need Auto Reply PRO renewal.%0A%0A"
                            + "Device ID:%0A"
                            + txtDeviceId.getText();

            Intent intent =
                    new Intent(Intent.ACTION_VIEW);

            String url =
                    "https://wa.me/910000000000?text="
                            + msg;

            intent.setData(
                    Uri.parse(url)
            );

            startActivity(intent);
        });
    }

    private void updateLicenseUI() {

        // Both validity and the day count come from the stored key's date, so a valid key shows 0
        // days left during its final 24 hours.
        boolean valid =
                LicenseManager
                        .isLicenseValid(this);

        long days =
                LicenseManager
                        .getRemainingDays(this);

        if (valid) {

            txtStatus.setText(
                    "✅ Active ("
                            + days
                            + " days left)"
            );

            txtStatus.setTextColor(
                    Color.parseColor(
                            "#1B8F3A"
                    )
            );

            txtExpiry.setText(
                    "Expiry: "
                            +
                            LicenseManager
                                    .getExpiryDate(this)
            );

            switchEnable.setEnabled(true);

            editLicenseKey.setEnabled(false);

            btnActivate.setEnabled(false);

            // The renew button appears only when one day or less remains: 2 days hides it, while 1
            // or 0 shows it.
            btnRenew.setVisibility(
                    days > 1
                            ? View.GONE
                            : View.VISIBLE
            );

        } else {

            txtStatus.setText(
                    "License Expired"
            );

            txtStatus.setTextColor(
                    Color.RED
            );

            txtExpiry.setText(
                    "Renew Required"
            );

            // Unchecking here only changes the screen. The stored enable flag changes only if the
            // user presses save afterward.
            switchEnable.setChecked(false);

            switchEnable.setEnabled(false);

            editLicenseKey.setEnabled(true);

            btnActivate.setEnabled(true);

            btnRenew.setVisibility(
                    View.VISIBLE
            );
        }
    }

    private void updateSmsCount() {

        // updateSmsCount and updateQuotaUI each call SmsHelper.getTodaySmsCount separately.
        int count =
                SmsHelper
                        .getTodaySmsCount(this);

        txtSmsCount.setText(
                "Today's SMS Sent: "
                        + count
        );
    }

    private void updateQuotaUI() {

        int count =
                SmsHelper
                        .getTodaySmsCount(this);

        txtQuota.setText(
                "Daily Limit: "
                        + count
                        + " / "
                        + SmsHelper.DAILY_LIMIT
        );

        // When the limit is reached, the text just set is replaced with the "reached" wording, and
        // the enable switch is unchecked without being saved.
        if (SmsHelper.isDailyLimitReached(this)) {

            switchEnable.setChecked(false);

            txtQuota.setText(
                    "Daily Limit Reached: "
                            + count
                            + " / "
                            + SmsHelper.DAILY_LIMIT
            );
        }
    }

    private void updateWorkingHoursText() {

        // Always shows 24-hour, two-digit values, for example 21:00 - 06:00, even though the
        // pickers use 12-hour mode.
        txtWorkingHours.setText(

                String.format(
                        Locale.getDefault(),

                        "%02d:%02d - %02d:%02d",

                        startHour,
                        startMinute,

                        endHour,
                        endMinute
                )
        );
    }

    private void loadSettings() {

        // Keys and defaults must match AutoReplyConfig's getters so the screen and the reader
        // agree before the first save.
        switchEnable.setChecked(

                preferences.getBoolean(
                        "enable_auto_reply",
                        false
                )
        );

        switchMissed.setChecked(

                preferences.getBoolean(
                        "missed_calls",
                        true
                )
        );

        switchReceived.setChecked(

                preferences.getBoolean(
                        "received_calls",
                        false
                )
        );

        switchUnknownOnly.setChecked(

                preferences.getBoolean(
                        "unknown_only",
                        false
                )
        );

        switchWorkingHours.setChecked(

                preferences.getBoolean(
                        "working_hours",
                        false
                )
        );

        editMissedMsg.setText(

                preferences.getString(
                        "missed_message",
                        "Sorry, I missed your call."
                )
        );

        editReceivedMsg.setText(

                preferences.getString(
                        "received_message",
                        "Thank you for your call."
                )
        );

        // Times go into fields rather than widgets because the pickers and the save handler read
        // them from these fields.
        startHour =
                preferences.getInt(
                        "start_hour",
                        21
                );

        startMinute =
                preferences.getInt(
                        "start_minute",
                        0
                );

        endHour =
                preferences.getInt(
                        "end_hour",
                        6
                );

        endMinute =
                preferences.getInt(
                        "end_minute",
                        0
                );
    }

    private void requestPermissionsIfNeeded() {

        List<String> permissions =
                new ArrayList<>();

        // Only permissions not yet granted are collected, so when everything is already granted
        // the request is skipped entirely.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
        ) != PackageManager.PERMISSION_GRANTED) {

            permissions.add(
                    Manifest.permission.READ_PHONE_STATE
            );
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.SEND_SMS
        ) != PackageManager.PERMISSION_GRANTED) {

            permissions.add(
                    Manifest.permission.SEND_SMS
            );
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALL_LOG
        ) != PackageManager.PERMISSION_GRANTED) {

            permissions.add(
                    Manifest.permission.READ_CALL_LOG
            );
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
        ) != PackageManager.PERMISSION_GRANTED) {

            permissions.add(
                    Manifest.permission.READ_CONTACTS
            );
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never ask
        // for it.
        if (Build.VERSION.SDK_INT >= 33) {

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {

                permissions.add(
                        Manifest.permission.POST_NOTIFICATIONS
                );
            }
        }

        if (!permissions.isEmpty()) {

            // The request is asynchronous, and its outcome arrives in onRequestPermissionsResult
            // after onCreate has already finished.
            ActivityCompat.requestPermissions(

                    this,

                    permissions.toArray(
                            new String[0]
                    ),

                    PERMISSION_REQUEST_CODE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {

        super.onRequestPermissionsResult(

                requestCode,

                permissions,

                grantResults
        );

        // Rebuilds the SIM list whatever permissions were granted; setupSimSpinner itself returns
        // early if READ_PHONE_STATE is still denied.
        setupSimSpinner();
    }
}
