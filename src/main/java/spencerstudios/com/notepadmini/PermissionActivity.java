/*
 * Checks that external storage is mounted, makes sure both write and read external-storage
 * permissions are granted, and then starts MainActivity; without mounted storage it shows a dialog
 * whose only button quits. requestStoragePermissions either opens MainActivity directly or asks
 * for both permissions under request code 100, and onRequestPermissionsResult handles the answer.
 * This activity is not finished when MainActivity starts, so it remains beneath it.
 */
package spencerstudios.com.notepadmini;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Every request asks for both permissions, even when only one of them is missing.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private void showNoStorageDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // A touch outside doesn't dismiss the dialog; Quit App finishes this activity and any
        // below it in the task that share its affinity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("No External Storage Detected");
        dialog.setMessage("This device does not seem to have workable external storage");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Quit App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finishAffinity();
            }
        });
        dialog.show();
    }

    private void requestStoragePermissions() {
        // Stops at the first missing permission; when both are already granted no request is made
        // and MainActivity opens at once.
        boolean hasOneDeniedPermission = false;

        for (String requiredPermission : requiredPermissions)
            if (ActivityCompat.checkSelfPermission(PermissionActivity.this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, 100);
                hasOneDeniedPermission = true;
                break;
            }

        if (!hasOneDeniedPermission)
            openMainActivity();
    }

    private void openMainActivity() {
        Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
        startActivity(intent);
    }

    private boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only, removed or unmounted storage all lead to the quit
        // dialog.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (isExternalStorageMounted())
            requestStoragePermissions();
        else
            showNoStorageDialog();
    }

    /**
     * A denial requests again while the system can still ask, so this repeats until everything is
     * granted; a permission denied for good is not asked for again. An empty grantResults leaves
     * allGranted true and opens MainActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result with any requestCode other than 100 also leaves this true.
        boolean allGranted = true;

        // only a non-empty answer to our own request can report a denial
        if (requestCode == 100 && grantResults.length > 0)
            for (int grantResult : grantResults)
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }

        if (!allGranted) {
            // the system answers at once, without asking, for a permission denied for good
            for (String requiredPermission : requiredPermissions)
                if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, requiredPermission)) {
                    requestStoragePermissions();
                    break;
                }
        } else
            openMainActivity();
    }
}
