/*
 * Drives CameraBlock's maintain, info, uninstall and close buttons and the back key, and checks
 * the dialogs they open, the activity they start and the state they leave behind. Each test
 * launches the activity through the launcher intent from CameraBlockStartTest, which also supplies
 * the two preference files these tests read and write. Dialog buttons are pressed through
 * answer(), so a click that is passed on through the main looper has run before the asserts. The
 * last test reads the manifest itself, through the package manager, to check the device admin
 * receiver and its camera policy.
 */
package com.sollavio.camerablock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.sollavio.camerablock.CameraBlockStartTest.adminPrefs;
import static com.sollavio.camerablock.CameraBlockStartTest.answer;
import static com.sollavio.camerablock.CameraBlockStartTest.lockPrefs;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The maintain, info, uninstall and close buttons, back, and the device admin. */
@RunWith(RobolectricTestRunner.class)
public class CameraBlockButtonsTest {

    /**
     * Returns the most recent dialog rather than one tied to this click, so the title and item
     * asserts that follow are what show that the right dialog opened.
     */
    private static AlertDialog clickForDialog(CameraBlock activity, int button) {
        activity.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Registers a package with the shadow package manager. The label is set on the ApplicationInfo
     * and the permissions on the PackageInfo, so the maintain dialog can both find the app and
     * name it.
     */
    private static void install(String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void maintainListsTheAppsThatAskForTheCamera() {
        CameraBlock activity = CameraBlockStartTest.launch().get();
        AlertDialog dialog = clickForDialog(activity, R.id.maintain);
        assertEquals("Apps with camera access:", shadowOf(dialog).getTitle().toString());
        // Before any package is registered, the list has no items.
        assertEquals(0, shadowOf(dialog).getItems().length);

        // Two packages ask for CAMERA, one of them alongside INTERNET, and one asks only for
        // INTERNET, so exactly two labels are expected.
        install("com.example.snap", "Snap", Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        install("com.example.scan", "Scan", Manifest.permission.CAMERA);
        install("com.example.notes", "Notes", Manifest.permission.INTERNET);
        // Clicking again opens a new dialog, so the list includes packages registered after
        // launch.
        dialog = clickForDialog(activity, R.id.maintain);
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) labels[i] = items[i].toString();
        // The labels are sorted so the test does not depend on the order the dialog lists them in.
        Arrays.sort(labels);
        assertArrayEquals(new String[] {"Scan", "Snap"}, labels);
    }

    @Test
    public void infoShowsTheDisclosureWithOneButton() {
        CameraBlock activity = CameraBlockStartTest.launch().get();
        AlertDialog dialog = clickForDialog(activity, R.id.info);
        assertEquals("Disclosure", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // The negative button is present but gone, so the disclosure from the info button can only
        // be acknowledged.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // Answering this disclosure starts nothing, whereas the one shown by the toggle goes on to
        // the device admin request.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uninstallRemovesTheAdminAndOpensTheUninstallScreen() {
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DemoDeviceAdminReceiver.class);
        // The setup is an active admin, an "admin" flag of false meaning admin rights are already
        // granted, and a stored lock of true.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        adminPrefs().edit().putBoolean("admin", false).commit();
        lockPrefs().edit().putBoolean("lock", true).commit();
        CameraBlock activity = CameraBlockStartTest.launch().get();

        // Answering No keeps the admin active and opens no uninstall screen.
        answer(clickForDialog(activity, R.id.uninstall), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(devicePolicyManager.isAdminActive(admin));
        assertNull(shadowOf(activity).getNextStartedActivity());

        AlertDialog dialog = clickForDialog(activity, R.id.uninstall);
        assertEquals("Uninstall", shadowOf(dialog).getTitle().toString());
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(devicePolicyManager.isAdminActive(admin));
        // Should the user cancel the uninstall, the next toggle asks for admin again.
        assertTrue(adminPrefs().getBoolean("admin", false));
        // The lock is read with a default of true, so this passes only if false was actually
        // written, not merely removed.
        assertFalse(lockPrefs().getBoolean("lock", true));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        // The delete intent targets the app's own package through a "package:" URI.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), started.getData());
    }

    @Test
    public void closeFinishesAndExitsWithZero() {
        CameraBlock activity = CameraBlockStartTest.launch().get();
        SecurityManager before = System.getSecurityManager();
        // The status starts at -1, so a recorded exit code of 0 cannot be confused with no exit
        // call at all.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the exit before the JVM ends and unwinds out of performClick.
                // Because of this, anything the handler did after System.exit would not run.
                throw new SecurityException("exit");
            }
        });
        try {
            activity.findViewById(R.id.close).performClick();
            // Reached only if the click returns normally, which means exit was never called.
            fail("System.exit was not called");
        } catch (SecurityException expected) {
        } finally {
            // The earlier manager is restored even if an assert fails, so later tests run without
            // the override.
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
        // Since exit is cut short by the throw, the handler must have called finish before calling
        // exit.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsIgnored() {
        CameraBlock activity = CameraBlockStartTest.launch().get();
        // Both the down and the up events are sent, so the back key is ignored whichever edge the
        // activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void manifestDeclaresTheDeviceAdminThatDisablesTheCamera() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setPackage(app.getPackageName());
        // GET_META_DATA is needed so that DeviceAdminInfo can find the policy XML attached to the
        // receiver.
        List<ResolveInfo> receivers =
                app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA);
        // Exactly one receiver in this package handles the admin-enabled broadcast.
        assertEquals(1, receivers.size());
        // Parsing the receiver's admin meta-data can throw a checked exception, so the test
        // declares throws Exception.
        DeviceAdminInfo info = new DeviceAdminInfo(app, receivers.get(0));
        assertEquals(new ComponentName(app, DemoDeviceAdminReceiver.class), info.getComponent());
        // The receiver must be protected by BIND_DEVICE_ADMIN.
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, info.getActivityInfo().permission);
        // The policy file has to list disable-camera, or the admin could not turn the camera off.
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_DISABLE_CAMERA));
    }
}
