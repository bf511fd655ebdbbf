/*
 * Checks how CameraBlock enters and leaves the locked state: a saved lock restored at launch, the
 * disclosure and admin request on the first toggle, the result of that request, lock and unlock
 * with admin held, a policy call refused while no admin is active, and a device without a camera.
 * Locked means the camera image hides and the secure image shows at a translation of -100 once the
 * 300 ms timer has run. The policy is read back from the device policy manager, and the lock and
 * admin flags from the preference helpers.
 */
package com.sollavio.camerablock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static com.sollavio.camerablock.CameraBlockStartTest.adminPrefs;
import static com.sollavio.camerablock.CameraBlockStartTest.answer;
import static com.sollavio.camerablock.CameraBlockStartTest.lockPrefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The locked state restored, the disclosure, the activation result, lock and unlock. */
@RunWith(RobolectricTestRunner.class)
public class CameraPolicyTest {
    private Context app;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Looked up fresh in each test, so every test sees its own policy manager state.
        devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The component CameraBlock names in its admin request, and the one the shadow marks as
        // active.
        admin = new ComponentName(app, DemoDeviceAdminReceiver.class);
    }

    /** What the system does once the user grants admin, on a device with or without a camera. */
    private void grantAdmin(boolean withCamera) {
        // Acts as the system after the user grants admin: the receiver becomes active, and
        // FEATURE_CAMERA is set to the value given.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, withCamera);
    }

    /** The camera policy as the system applies it, whichever admin set it. */
    private boolean cameraDisabled() {
        // Passing null asks for the combined policy across every admin.
        return devicePolicyManager.getCameraDisabled(null);
    }

    private static void toggle(Activity activity) {
        activity.findViewById(R.id.ToggleButton01).performClick();
    }

    private static AlertDialog disclosure() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes a missing dialog, or some other dialog, fail here instead of in
        // a later step.
        assertEquals("Disclosure", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** Runs the main looper past the 300 ms timer that hides the camera image and the animations. */
    private static void waitPastTimer() throws InterruptedException {
        // Sleeping covers the 300 ms in real time and idling covers it in looper time, so the
        // timer has fired whichever clock it runs on.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, SECONDS);
    }

    private static void assertLocked(Activity activity) throws InterruptedException {
        // Straight after the toggle, the camera image is still shown; it hides only once the timer
        // has run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        waitPastTimer();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secure).getVisibility());
        // The translation is compared with zero tolerance, so it must end at exactly -100.
        assertEquals(-100f, activity.findViewById(R.id.secure).getTranslationY(), 0f);
    }

    @Test
    public void lockedStateIsRestoredWithoutPolicyCallOrDialog() throws Exception {
        // A lock flag stored before launch stands for a lock set in an earlier session.
        lockPrefs().edit().putBoolean("lock", true).commit();
        ActivityController<CameraBlock> controller = CameraBlockStartTest.launch();
        CameraBlock activity = controller.get();
        // Lets any work posted during start-up run before the views are checked.
        ShadowLooper.idleMainLooper(1, SECONDS);

        assertFalse(((ToggleButton) activity.findViewById(R.id.ToggleButton01)).isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secure).getVisibility());
        assertEquals(-100f, activity.findViewById(R.id.secure).getTranslationY(), 0f);
        // Restoring reads only the stored flag, so no camera policy is set at launch.
        assertFalse(cameraDisabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The lock is carried in the saved instance state under "lock".
        assertTrue(saved.getBoolean("lock"));
    }

    @Test
    public void toggleBeforeAdminAsksForAdminAfterDisclosure() throws Exception {
        CameraBlock activity = CameraBlockStartTest.launch().get();
        ShadowActivity shadow = shadowOf(activity);

        toggle(activity);
        // Answering No to the disclosure requests nothing.
        answer(disclosure(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivity());

        // A second toggle shows the disclosure again, since admin has still not been asked for.
        toggle(activity);
        answer(disclosure(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.getAction());
        assertEquals(admin, started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(started.intent.hasExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // The request code 47 is what the activation result is later matched against.
        assertEquals(47, started.requestCode);
        // Nothing is disabled until the system answers the request.
        assertFalse(cameraDisabled());
    }

    /** Toggles, says Yes to the disclosure, and lets the system answer the activation request. */
    private CameraBlock activate(int resultCode) {
        CameraBlock activity = CameraBlockStartTest.launch().get();
        toggle(activity);
        answer(disclosure(), DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers the system's answer to the activity's result handler, with no data intent.
        shadowOf(activity).receiveResult(request, resultCode, null);
        return activity;
    }

    @Test
    public void grantedActivationLocksTheCamera() throws Exception {
        // The admin must be active before the result arrives, or the policy call that follows
        // would be refused.
        grantAdmin(true);
        CameraBlock activity = activate(Activity.RESULT_OK);

        // Read with a default of true, so false must have been written, meaning the admin request
        // is not asked for again.
        assertFalse(adminPrefs().getBoolean("admin", true));
        assertTrue(cameraDisabled());
        assertTrue(lockPrefs().getBoolean("lock", false));
        assertLocked(activity);
    }

    @Test
    public void cancelledActivationChangesNothingAndAsksAgain() {
        CameraBlock activity = activate(Activity.RESULT_CANCELED);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // Read with a default of true, so the flag is either still true or was never written.
        assertTrue(adminPrefs().getBoolean("admin", true));
        assertFalse(cameraDisabled());
        // A cancelled activation writes no lock flag at all.
        assertFalse(lockPrefs().contains("lock"));
        toggle(activity);
        // The later toggle opens a new disclosure instead of reusing the earlier dialog.
        assertNotSame(first, disclosure());
    }

    @Test
    public void lockAndUnlockWithAdminGranted() throws Exception {
        // With the flag already false, a toggle skips the disclosure and goes straight to the
        // camera policy.
        adminPrefs().edit().putBoolean("admin", false).commit();
        grantAdmin(true);
        CameraBlock activity = CameraBlockStartTest.launch().get();

        toggle(activity);
        assertTrue(cameraDisabled());
        assertTrue(lockPrefs().getBoolean("lock", false));
        assertLocked(activity);

        toggle(activity);
        assertFalse(cameraDisabled());
        // Read with a default of true, so unlocking must write false, not remove the flag.
        assertFalse(lockPrefs().getBoolean("lock", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        waitPastTimer();
        // On unlock, the camera image stays visible after the timer has run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        assertEquals(0f, activity.findViewById(R.id.secure).getTranslationY(), 0f);
        // No disclosure or other dialog appears in this flow.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedPolicyCallLeavesLockAsItWas() throws Exception {
        // The flag claims admin rights, but no admin is made active, so the device policy manager
        // refuses the camera call.
        adminPrefs().edit().putBoolean("admin", false).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraBlock activity = CameraBlockStartTest.launch().get();

        toggle(activity);
        // The field keeps its old value when the policy call fails.
        assertFalse(activity.lock);
        assertFalse(lockPrefs().contains("lock"));
        waitPastTimer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        assertFalse(activity.findViewById(R.id.secure).isShown());
    }

    @Test
    public void noCameraFeatureShowsToastAndCallsNoPolicy() {
        // Admin is granted, but the device reports no camera.
        grantAdmin(false);
        CameraBlock activity = activate(Activity.RESULT_OK);
        // Activation on a camera-less device shows this toast instead of setting the policy.
        assertEquals("No camera on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(cameraDisabled());

        // Clearing the toasts makes sure the next check sees a toast from the toggle, not the one
        // left by activation.
        ShadowToast.reset();
        toggle(activity);
        assertEquals("No camera on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(cameraDisabled());
        // No lock is stored, and the camera image stays shown.
        assertFalse(lockPrefs().contains("lock"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
    }
}
