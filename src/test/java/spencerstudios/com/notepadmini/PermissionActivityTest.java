/*
 * Tests of the launcher gate, which checks external storage state and the two storage permissions
 * before starting the editor. Each test sets the storage state and grants through Robolectric,
 * then builds the gate from the manifest's launcher intent. The outcome is one of three: the
 * editor starts, a permission request is made, or a quit dialog is shown. Permission answers are
 * fed back as an activity result carrying the same name and result extras that the system returns
 * for such a request.
 */
package spencerstudios.com.notepadmini;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * The order matters: the gate's request is compared with this array element by element, and
     * answer reports results in this order.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    private final Application application = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher activity. */
    private PermissionActivity launch(String storageState) {
        ShadowEnvironment.setExternalStorageState(storageState);
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return Robolectric.buildActivity(PermissionActivity.class, launcher).setup().get();
    }

    private static String nextStarted(PermissionActivity gate) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        // Gives null when the gate started nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Answers the gate's permission request as the system does. */
    private static void answer(PermissionActivity gate, Intent request, int... results) {
        // The request argument is the intent captured when the gate asked, so the result is routed
        // to the same pending request.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(gate).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void launcherWithBothPermissionsStartsEditor() {
        shadowOf(application).grantPermissions(STORAGE);
        assertEquals(MainActivity.class.getName(), nextStarted(launch(Environment.MEDIA_MOUNTED)));
    }

    @Test
    public void missingPermissionRequestsWholeSetUntilGranted() {
        // With only write granted, the gate asks for both permissions with code 100. That request
        // is its only started intent, so the editor does not start.
        shadowOf(application).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PermissionActivity gate = launch(Environment.MEDIA_MOUNTED);
        PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        Intent asked = shadowOf(gate).getNextStartedActivity();
        assertNull(shadowOf(gate).getNextStartedActivity());

        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        // The read permission is denied while its rationale flag is true, so the gate asks again
        // with a new started request.
        answer(gate, asked, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        request = shadowOf(gate).getLastRequestedPermission();
        asked = shadowOf(gate).getNextStartedActivity();
        assertNotNull(asked);
        assertNull(shadowOf(gate).getNextStartedActivity());

        // denied for good: the system would answer at once, so asking again would loop
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        answer(gate, asked, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // The last request is unchanged and nothing new starts, so the gate stops asking.
        assertSame(request, shadowOf(gate).getLastRequestedPermission());
        assertNull(shadowOf(gate).getNextStartedActivity());

        shadowOf(application).grantPermissions(STORAGE);
        answer(gate, asked, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // Once both are granted, the answer starts the editor.
        assertEquals(MainActivity.class.getName(), nextStarted(gate));
    }

    @Test
    public void noStorageShowsDialogWhoseButtonQuits() {
        shadowOf(application).grantPermissions(STORAGE);
        // Removed storage shows a dialog with title, message and a Quit App button instead of
        // starting anything; pressing the button finishes the gate.
        PermissionActivity gate = launch(Environment.MEDIA_REMOVED);
        assertTrue(Ui.dialog().isShowing());
        assertEquals("No External Storage Detected\nThis device does not seem to have workable external storage\nQuit App\n", Ui.dialogText());
        assertNull(nextStarted(gate));

        Ui.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(gate.isFinishing());
    }
}
