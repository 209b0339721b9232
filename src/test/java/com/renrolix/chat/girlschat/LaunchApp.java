/*
 * Resolves the app's launcher activity through the package manager and starts it under Robolectric
 * with native graphics, so views really draw. It calls Backend.advance(100) before reading the
 * screen, then walks the decor view's visible tree to print each text view. Finally it draws the
 * same decor view into an ARGB bitmap and writes it out as PNG.
 */
package com.renrolix.chat.girlschat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would (README: mvn test -Dtest=LaunchApp), prints the text of its
 * first screen and saves a picture of it to target/launcher.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line then throws NullPointerException.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        // asSubclass throws ClassCastException if the launcher component is not an Activity, so a
        // wrong manifest entry fails here and not later.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, and the visible step
        // attaches the decor view to a window so it is measured and laid out.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        Backend.advance(100);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getSimpleName());
        print(root);
        // createBitmap throws IllegalArgumentException for a zero width or height, so this depends
        // on the layout pass that setup() triggered.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The relative path resolves against the working directory, which is the project folder
        // under Maven, and FileOutputStream fails if target does not exist yet.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launcher.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped with all its children, so only what the user could see
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested before ViewGroup, so an EditText or Button prints as a line of its
        // own; an empty field prints its hint in brackets, for example "EditText: (Username)", and
        // "(null)" if it has no hint.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
