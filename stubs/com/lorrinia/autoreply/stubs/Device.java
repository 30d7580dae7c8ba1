package com.lorrinia.autoreply.stubs;

import android.content.Context;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Stand-in for what a device holds and Robolectric lacks: the device's ANDROID_ID and the SMS
 * service handle behind the default SmsManager. Sending itself is left to Robolectric's
 * ShadowSmsManager, which records each message.
 */
public final class Device {

    private Device() {}

    public static void setAndroidId(Context context, String androidId) {
        Settings.Secure.putString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** The SMS service answers with the default SMS subscription and refuses any prompt. */
    public static void installSmsService() throws Exception {
        Class<?> iSms = Class.forName("com.android.internal.telephony.ISms");
        Object service = Proxy.newProxyInstance(
                iSms.getClassLoader(),
                new Class<?>[]{iSms},
                (proxy, method, args) -> {
                    // Unlike a real SMS service, every call gets a fixed answer and does nothing
                    // else: the default SMS subscription for an int, false for a boolean, null for
                    // anything else.
                    Class<?> type = method.getReturnType();
                    if (type == int.class) return SubscriptionManager.getDefaultSmsSubscriptionId();
                    if (type == boolean.class) return false;
                    return null;
                });
        setStatic("sServiceHandleCacheEnabled", true);
        setStatic("sISms", service);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = TelephonyManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
