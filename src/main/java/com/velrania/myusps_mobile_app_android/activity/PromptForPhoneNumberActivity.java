/*
 * Two-step device activation. The first button saves the trimmed phone number and runs a
 * background task asking ActivationManager for a one-time code; on success the code field and
 * activate button appear. The second button saves the code, reads the phone number back from
 * preferences and activates. A refusal shows in a dialog. Success marks the screen activated,
 * finishes it and resumes the sign-in fragment, while leaving without activating stops that
 * fragment's progress.
 */
package com.velrania.myusps_mobile_app_android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrania.myusps_mobile_app_android.async.LoginTask;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;
import com.usps.myusps_mobile_app_android.R;

import app.security.ActivationManager;

/**
 * Activates the device: asks for a phone number and requests a one-time code for it, then asks
 * for that code and activates with it. On success the screen closes and the sign-in goes on.
 */
public class PromptForPhoneNumberActivity extends Activity {

    public static final String TAG = PromptForPhoneNumberActivity.class.getSimpleName();

    /**
     * Preference keys; activation reads the phone number from here, not from the field.
     */
    private static final String PHONE_NUMBER_KEY = "_security_activation_one_time_code_phone_number_";
    private static final String ACCESS_CODE_KEY = "_security_activation_one_time_code_access_value_";

    private EditText phoneNumberField;
    private EditText accessCodeField;
    private Button sendCodeButton;
    private Button activateButton;
    /**
     * Set only after a successful activation; onDestroy reads it to tell that apart from the user
     * backing out.
     */
    private boolean activated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_for_phone_number_activity);
        phoneNumberField = (EditText) findViewById(R.id.phoneNumberEditText);
        accessCodeField = (EditText) findViewById(R.id.accessCodeEditText);
        sendCodeButton = (Button) findViewById(R.id.sendCodeButton);
        activateButton = (Button) findViewById(R.id.activateButton);

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneNumber = phoneNumberField.getText().toString().trim();
                PrefsUtil.putString(PromptForPhoneNumberActivity.this, PHONE_NUMBER_KEY, phoneNumber);
                // Saved first, so the activate step can read the number even if the field is
                // edited later.
                new ActivationTask(false).execute(phoneNumber);
            }
        });
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String accessCode = accessCodeField.getText().toString().trim();
                PrefsUtil.putString(PromptForPhoneNumberActivity.this, ACCESS_CODE_KEY, accessCode);
                // Taken from preferences, so it is the number the code was requested for; "" if
                // none was saved.
                new ActivationTask(true).execute(PrefsUtil.getString(PromptForPhoneNumberActivity.this, PHONE_NUMBER_KEY, ""), accessCode);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Leaving without activating ends the sign-in that opened this screen.
        if (isFinishing() && !activated && CPSignInFragment.getInstance() != null) {
            CPSignInFragment.getInstance().showProgress(false);
        }
        super.onDestroy();
    }

    /**
     * Requests the one-time code for params[0], or activates with the phone number params[0] and
     * the code params[1]; returns null on success, otherwise the refusal to show.
     */
    private class ActivationTask extends AsyncTask<String, Void, String> {

        private final boolean activate;

        ActivationTask(boolean activate) {
            this.activate = activate;
        }

        @Override
        protected String doInBackground(String... params) {
            ActivationManager activationManager = new ActivationManager();
            boolean ok = activate
                    ? activationManager.requestActivation(params[0], params[1])
                    : activationManager.requestOneTimeAccessCode(params[0]);
            // Null means success, so onPostExecute can branch on the refusal alone.
            return ok ? null : LoginTask.refusalText();
        }

        @Override
        protected void onPostExecute(String refusal) {
            // Runs on the UI thread, so views and dialogs can be changed here.
            if (refusal != null) {
                Log.d(TAG, ">>>>onPostExecute() : refused : " + refusal);
                new AlertDialog.Builder(PromptForPhoneNumberActivity.this)
                        .setMessage(refusal)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .create().show();
            } else if (!activate) {
                Log.d(TAG, ">>>>onPostExecute() : code sent, asking for it");
                accessCodeField.setVisibility(View.VISIBLE);
                // The code field and activate button become visible only after the code request
                // succeeds.
                activateButton.setVisibility(View.VISIBLE);
                accessCodeField.requestFocus();
            } else {
                Log.d(TAG, ">>>>onPostExecute() : device activated, continuing sign-in");
                activated = true;
                // activated is set before finish(), so the later onDestroy leaves the fragment's
                // progress showing while continueSignIn goes on.
                finish();
                CPSignInFragment.getInstance().continueSignIn();
            }
        }
    }
}
