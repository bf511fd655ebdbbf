/*
 * Provides the launch and preference helpers shared by the CameraBlock tests, plus one check of
 * the first screen. launch() resolves the launcher intent, confirms that it names CameraBlock, and
 * runs the activity through its setup lifecycle. The preference helpers open the two files the app
 * keeps its flags in, and answer presses a dialog button, then idles the main looper so the
 * handler has run.
 */
package com.sollavio.camerablock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraBlockStartTest {

    /** Starts the activity the way the launcher does: through the manifest's MAIN/LAUNCHER filter. */
    static ActivityController<CameraBlock> launch() {
        // The intent is looked up by package name, so a manifest with no MAIN/LAUNCHER entry fails
        // at the assert below with a message, not with a null dereference.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sollavio.camerablock");
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        assertEquals(CameraBlock.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the views are inflated
        // and visible when it returns.
        return Robolectric.buildActivity(CameraBlock.class, intent).setup();
    }

    /** CameraBlock's stored lock flag. */
    static SharedPreferences lockPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("camerablock", Context.MODE_PRIVATE);
    }

    /** The preferences whose "admin" flag says that admin rights are still to be asked for. */
    static SharedPreferences adminPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CameraPref", Context.MODE_PRIVATE);
    }

    /** Clicks a dialog's button; the dialog hands the click on through the main looper. */
    static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, a handler that the dialog posts to the looper would not yet have run
        // when the caller checks its effects.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsWithTheCameraFree() {
        CameraBlock activity = launch().get();
        // A checked toggle is the unlocked state at first launch.
        assertTrue(((ToggleButton) activity.findViewById(R.id.ToggleButton01)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        // The secure image is not shown on screen while the camera is free.
        assertFalse(activity.findViewById(R.id.secure).isShown());
        for (int id : new int[] {R.id.info, R.id.uninstall, R.id.maintain, R.id.close}) {
            // Each of the four buttons must carry some label text.
            assertFalse(((Button) activity.findViewById(id)).getText().toString().isEmpty());
        }
        // The ad footer view must be present in the inflated layout.
        assertNotNull(activity.findViewById(R.id.adView_footer));
    }
}
