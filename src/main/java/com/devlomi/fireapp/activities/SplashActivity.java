/*
 * Routes each launch to the next screen using stored preferences. The checks run in order: privacy
 * policy acceptance, then login, then E2E readiness when the encryption_type resource is E2E, then
 * runtime permissions, and finally the main screen or the remaining setup step. onCreate makes the
 * first decision. When permissions have to be requested, the flow resumes in
 * onRequestPermissionsResult, which either moves on or shows a dialog that can ask again or close.
 * Each forward path finishes this activity.
 */
package com.devlomi.fireapp.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.devlomi.fireapp.activities.authentication.AuthenticationActivity;
import com.devlomi.fireapp.activities.main.MainActivity;
import com.devlomi.fireapp.activities.setup.EnterUsernameActivity;
import com.devlomi.fireapp.activities.setup.SetupUserActivity;
import com.devlomi.fireapp.utils.MyApp;
import com.two3four.R;

import app.transfer.DetachableClickListener;
import app.transfer.Permissions;
import app.transfer.Prefs;

public class SplashActivity extends AppCompatActivity {

    /**
     * Privacy acceptance is checked again here because this method is also reached from the
     * permission result. With setup done it opens MainActivity. Otherwise it resumes setup with
     * the saved account, name, status and photo, or starts at username entry when nothing was
     * saved.
     */
    private void openHomeOrSetup() {
        if (!Prefs.isPrivacyPolicyAccepted()) {
            openPrivacyPolicy();
        } else {

            Intent intent;
            if (Prefs.isSetupDone()) {
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                //finish the setup if the user info was already saved
                if (Prefs.isUserInfoSaved()) {
                    SetupUserActivity.start(this, Prefs.getSetupAccount(), Prefs.getSetupName(), Prefs.getSetupStatus(), Prefs.getSetupPhoto());
                } else {
                    intent = new Intent(this, EnterUsernameActivity.class);
                    startActivity(intent);
                }
            }

            // This call is shared by all three branches, so the splash is finished once the next
            // screen starts. The privacy branch finishes inside openPrivacyPolicy instead.
            finish();
        }
    }

    private void openPrivacyPolicy() {
        final Intent intent = new Intent(this, AgreePrivacyPolicyActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }


    private void openSaveE2E() {
        final Intent intent = new Intent(this, SaveE2EActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void requestPermissions() {
        // The outcome arrives in onRequestPermissionsResult, which picks the next screen from the
        // grant results.
        ActivityCompat.requestPermissions(this, Permissions.getPermissions(), 451);
    }

    private void showPermissionDialog() {
        final DetachableClickListener retryListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions();
            }
        });

        final DetachableClickListener closeListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.missing_permissions)
                .setMessage(R.string.you_have_to_grant_permissions)
                .setPositiveButton(R.string.ok, retryListener)
                .setNegativeButton(R.string.no_close_the_app, closeListener)
                .create();

        // Both wrapped listeners are tied to the dialog before show(), so each button acts through
        // its wrapper: retry asks for permissions again and close ends the activity.
        retryListener.clearOnDetach(dialog);
        closeListener.clearOnDetach(dialog);
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the splash layout is inflated with
        // AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_splash);



Log.e("TAG", "onCreate: 112233 " );



        if (!Prefs.isPrivacyPolicyAccepted()) {

            openPrivacyPolicy();



        } else {

            if (!Prefs.isLoggedIn()) {

                openAuthentication();

            } else {

//                if the enc type is E2E ,
//                go to SaveE2EActivity and abort main app initialization
                if (MyApp.context().getString(R.string.encryption_type).equalsIgnoreCase("E2E") && !Prefs.isE2EReady()) {

                    openSaveE2E();

                } else if (Prefs.isLoggedIn() && !Permissions.hasAllPermissions(this)) {

                    requestPermissions();

                } else {


                    openHomeOrSetup();

                }
            }


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission leads to the dialog instead of moving on. Granting everything
        // re-enters the same login check that onCreate uses.
        if (Permissions.allGranted(grantResults)) {

            if (!Prefs.isLoggedIn()) {
                openAuthentication();
            } else {
                openHomeOrSetup();
            }
        } else {
            showPermissionDialog();

        }
    }

    private void openAuthentication() {
        final Intent intent = new Intent(this, AuthenticationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
