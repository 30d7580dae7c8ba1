package com.lorrinia.autoreply.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for a device's launcher: starts the app under Robolectric, the Android host here.
 * It gives the device an ANDROID_ID, launches the activity that the manifest names as launcher,
 * prints what the screen shows and saves it as target/screen.png. It writes no licence.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h880dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.setAndroidId(context, "9f3c2a71b8d4e605");

        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(
                launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Unlike a real launch, setup() runs the whole start-up on the test thread and no
        // permission dialog appears; the request is only recorded and printed below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " ==");
        print(screen);
        System.out.println("Asks for: " + String.join(", ",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        Bitmap bitmap = Bitmap.createBitmap(
                screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static void print(View view) {
        // Hidden views are skipped with all their children, and a TextView with no text prints
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            System.out.println(text.getText()
                    + (view instanceof CompoundButton
                            ? (((CompoundButton) view).isChecked() ? "  [on]" : "  [off]") : "")
                    + (text.isEnabled() ? "" : "  (disabled)"));
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println("SIM: " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
