/*
 * Asks for the camera and storage permissions as soon as the screen opens, and again on each tap
 * of the allow button. Each result is checked against the permissions actually held. While any is
 * missing, the screen shows its explanation and button; once all three are granted, it starts
 * MainActivity and finishes.
 */
package mesi.macroshooting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Asks for the permissions MainActivity needs, then hands back to it. While one is refused, it
 * explains why they are needed and offers to ask again.
 */
public class PermissionsActivity extends AppCompatActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private View txtPermissions, btnAllow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions);

        txtPermissions = findViewById(R.id.txtPermissions);
        btnAllow = findViewById(R.id.btnAllow);
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPermissions();
            }
        });

        askPermissions();
    }

    private void askPermissions() {

        // The request code is not read back; the result handler rechecks the permissions itself.
        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Asks the system about each permission rather than reading grantResults, so one granted
        // earlier still counts.
        for (String permission : PERMISSIONS) {

            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

                txtPermissions.setVisibility(View.VISIBLE);
                btnAllow.setVisibility(View.VISIBLE);
                // Stops at the first missing permission, leaving the user here to try again.
                return;
            }
        }

        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes this screen off the back stack, so pressing back in MainActivity does
        // not return to it.
        finish();
    }
}
