/*
 * Runs the sign-in screen of a splash flow. It collects a username and password and either
 * continues to login or sends the user to phone-number activation. Login, token refresh and
 * user-info fetches run as async tasks that receive this fragment as their SignInViewCallbacks, so
 * they can toggle the spinner and show dialogs. The host Activity is captured in onAttach and must
 * exist before onCreateView, which reads the analytics logger from it. Preference keys carry state
 * between screens: a persisted-login flag, a dashboard logged-out flag, an access-token expiry and
 * an intro-finished marker.
 */
package com.velrania.myusps_mobile_app_android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velrania.myusps_mobile_app_android.AnalyticsLogger;
import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.CPApplication;
import com.velrania.myusps_mobile_app_android.async.LoginTask;
import com.velrania.myusps_mobile_app_android.async.RefreshTokenTask;
import com.velrania.myusps_mobile_app_android.async.UserInfoTask;
import com.velrania.myusps_mobile_app_android.splashscreen.SplashBaseFragment;
import com.velrania.myusps_mobile_app_android.util.ConnectivityUtil;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;
import com.usps.myusps_mobile_app_android.R;

import app.security.ActivationManager;

import java.util.Calendar;

public class CPSignInFragment extends SplashBaseFragment implements SignInViewCallbacks {

    // =====================================
    //   Interfaces
    // =====================================

    public interface SignInListener {
        /**
         * Called by the sign-in button just before signIn(); the host must implement this
         * interface or setHostActivity rethrows a ClassCastException.
         */
        void onSignInPressed();
    }

    // =====================================
    //   Fields
    // =====================================

    // -------------------------------------
    //   Static
    // -------------------------------------

    public static final String TAG = CPSignInFragment.class.getSimpleName();

    /**
     * Set by the first fragment that attaches and cleared in onDestroy; getInstance() reads it.
     */
    private static CPSignInFragment instance = null;

    // -------------------------------------
    //   UI
    // -------------------------------------

    public EditText usernameField;
    /**
     * This and the other view fields are null until onCreateView inflates the layout, so methods
     * that touch them must not run before then.
     */
    private EditText passwordField;
    private CheckBox rememberMeCheckBox;
    /**
     * Supplies the window token that hideKeyboard uses to dismiss the soft keyboard.
     */
    private View loginFormView;
    /**
     * Shown or hidden by showProgress; async tasks reach it through the callbacks interface.
     */
    private View progressContainer;

    // -------------------------------------
    //   Other
    // -------------------------------------

    public LoginTask loginTask = null;
    /**
     * Holds the user-info task started in the not-yet-expired branch of fetchUserInfo; the
     * refresh-token task is only a local there and is not kept.
     */
    public UserInfoTask userInfoTask = null;
    private AnalyticsLogger analyticsLogger;
    private SignInListener listener;
    /**
     * Assigned in setHostActivity and used for connectivity checks, dialogs, preferences and
     * starting activities.
     */
    public Activity hostActivity;

    // =====================================
    //   Methods
    // =====================================

    // -------------------------------------
    //   Getters & Setters
    // -------------------------------------

    public static CPSignInFragment getInstance() {
        // Returns null before any fragment has attached and after onDestroy has run.
        return instance;
    }

    // -------------------------------------
    //   Public Methods
    // -------------------------------------

    public void clearFields () {
        // Passing null to setText empties both fields.
        passwordField.setText(null);
        usernameField.setText(null);
    }

    /**
     * Returns silently when offline. Otherwise only the username is checked: an empty one leaves
     * the spinner hidden, focuses the username field and starts no task. A non-empty one shows the
     * spinner and starts a LoginTask that gets this fragment as its callbacks, so the task drives
     * any later progress or error UI.
     */
    public void continueSignIn() {
        Log.d(TAG, ">>>>>>>>continueSignInPostSecureActivation() STARTED");
        /* Check for connectivity */
        if (!ConnectivityUtil.isConnected(hostActivity))
            return;

        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String email = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            focusView = usernameField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            showProgress(false);
            // focusView is non-null here because the only branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();
        }
        else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            Log.d(TAG, ">>>>>>>>continueSignInPostSecureActivation() CREATING LOGIN TASK");
            // Kept in a public field, so other code can reach the running task through this
            // fragment.
            loginTask = new LoginTask(email, password, analyticsLogger, hostActivity, this);
            Log.d(TAG, ">>>>>>>>continueSignInPostSecureActivation() LOGIN TASK CREATED");
            Log.d(TAG, ">>>>>>>>continueSignInPostSecureActivation() EXECUTING LOGIN TASK");
            loginTask.execute((Void) null);
        }
    }

    /**
     * Chooses between a token refresh and a direct user-info fetch by comparing the stored
     * access-token expiry, in epoch milliseconds, with the current time. The spinner is shown
     * before either task starts, and the task is left to clear it.
     */
    public void fetchUserInfo() {
        AsyncTask<Void, Void, String> refreshTokenTask;

        Log.d(TAG, ">>>>>>>>getUserInfo() STARTED");
        /* Check for connectivity */
        if (!ConnectivityUtil.isConnected(hostActivity))
            return;

        showProgress(true);

        String accessTokenExpiry = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_access_token_expiry_", "0");
        long timeNow = Calendar.getInstance().getTimeInMillis();

        // A missing preference defaults to "0", and 0 is less than any current time, so the
        // refresh branch runs. A stored expiry later than now goes to the user-info branch; a
        // non-numeric value makes parseLong throw NumberFormatException.
        if (Long.parseLong(accessTokenExpiry) < timeNow)
        {
            refreshTokenTask = new RefreshTokenTask(ActivationManager.RequestKind.LOGIN_REQUEST, analyticsLogger, hostActivity, this);
            Log.d(TAG, ">>>>getUserInfo() : running refresh token task");
            refreshTokenTask.execute((Void) null);
        } else {
            userInfoTask = new UserInfoTask(ActivationManager.RequestKind.LOGIN_REQUEST, analyticsLogger, hostActivity, this);
            Log.d(TAG, ">>>>getUserInfo() : running user info task");
            userInfoTask.execute((Void) null);
        }
    }

    /**
     * Logs the request, then takes one of three paths. A persisted activation or a completed
     * activation goes straight to continueSignIn. Otherwise all security preferences are removed
     * and the user is sent to enter a phone number.
     */
    public void signIn() {

        Log.d(TAG, ">>>>>>>>signIn() STARTED");
        analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_action), analyticsLogger.getEventName(R.string.event_sign_in_requested));
        if (ActivationManager.isActivatedAndPersisted()) {
            hideKeyboard();
            Log.d(TAG, ">>>>>>>>signIn() HAS VALID ACTIVE USER LOGIN");
            continueSignIn();
        } else {
            // Runs before hasActivationFinishCompleted, so that check sees the preferences left
            // after this removal.
            ActivationManager.removeSecurityPreferencesBeyondDeviceActivated();
            if(ActivationManager.hasActivationFinishCompleted()) {
                Log.d(TAG, ">>>>>>>>signIn() DEVICE HAS BEEN ACTIVATED");
                hideKeyboard();
                continueSignIn();
            } else {
                Log.d(TAG, ">>>>>>>>signIn() PROMPT FOR SMS PHONE NUMBER");
                ActivationManager.removeAllSecurityPreferences();
                // The spinner is left visible while the phone-number activity is in front; nothing
                // here hides it again.
                showProgress(true);
                Intent promptForPhoneNumberIntent = new Intent(getContext(), PromptForPhoneNumberActivity.class);
                startActivity(promptForPhoneNumberIntent);
            }
        }
    }

    // -------------------------------------
    //   Override
    // -------------------------------------

    @Override
    public void onPageTransform(View pageView, float transform) {}

    /**
     * The cast runs first, so an activity that does not implement SignInListener leaves listener,
     * hostActivity and instance unchanged before the exception is rethrown.
     */
    protected void setHostActivity(Activity activity) {
        try {
            listener = (SignInListener) activity;

            this.hostActivity = activity;
            // Only the first fragment to reach here becomes the shared instance; later ones keep
            // their own hostActivity but do not replace it until onDestroy() clears the field.
            if (instance == null) instance = this;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IntroScreenCallback");
        }
    }

    /**
     * Final, so subclasses cannot skip setting the host; when the context is not an Activity it
     * falls back to getActivity().
     */
    @TargetApi(23)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        // Uses the context itself when it is an Activity, otherwise the result of getActivity().
        setHostActivity(context instanceof Activity ? (Activity) context : activity);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs only below API 23 (M); from 23 on, this override leaves the host to the
        // onAttach(Context) override.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setHostActivity(activity);
        }
    }

    /**
     * Does nothing beyond hiding the keyboard when offline. With a persisted activation it reads
     * the dashboard logged-out flag, then removes it so it acts only once. An absent flag reads as
     * "NO" and triggers fetchUserInfo; any other value clears the security preferences beyond
     * device activation instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, ">>>>>>>>onActivityCreated() STARTED");
        // Relies on loginFormView, which onCreateView has set because it runs before this
        // callback.
        hideKeyboard();

        if (ConnectivityUtil.isConnected(hostActivity)) {
            if (!ActivationManager.isActivatedAndPersisted()) {
                Log.d(TAG, ">>>>>>>>onActivityCreated() NOT PERSISTED");
                ActivationManager.removeSecurityPreferencesBeyondDeviceActivated();
            } else {
                String dashboardWebViewLoggedOut = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "___DASHBOARD_WEBVIEW_LOGGED_OUT___", "NO");

                // Cleanup the value.
                PrefsUtil.remove(hostActivity, "___DASHBOARD_WEBVIEW_LOGGED_OUT___");

                // The flag was read into a local before the removal above, so the value tested
                // here is the one that was stored.
                if (dashboardWebViewLoggedOut.equals("NO")) {
                    Log.d(TAG, ">>>>>>>>onActivityCreated() USER IS PERSISTED, GETTING USER INFO");
                    fetchUserInfo();
                } else {
                    ActivationManager.removeSecurityPreferencesBeyondDeviceActivated();
                }
            }
        } else {
            Log.d(TAG, ">>>>onActivityCreated() : no connectivity");
        }
        Log.d(TAG, ">>>>>>>>onActivityCreated() FINISHED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false means the fragment machinery, not the inflater, attaches the view to the
        // container.
        View rootView = inflater.inflate(R.layout.cp_sign_in_fragment, container, false);

        // Depends on hostActivity already being set by onAttach; a null host here would throw.
        analyticsLogger = ((CPApplication) hostActivity.getApplication()).getAnalyticsLogger();
        usernameField = (EditText) rootView.findViewById(R.id.username);

        passwordField = (EditText) rootView.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the Go action signs in and consumes the event; any other action returns
                // false so the default editor handling runs.
                if (id == EditorInfo.IME_ACTION_GO) {
                    signIn();
                    return true;
                }
                return false;
            }
        });

        rememberMeCheckBox = (CheckBox) rootView.findViewById(R.id.rememberMeCheckBox);
        rememberMeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener runs after the box toggles, so isChecked reflects the new
                // state: checked stores "YES" under the persisted-login key, unchecked removes
                // that key. Both branches log the same event name.
                if(rememberMeCheckBox.isChecked()) {
                    PrefsUtil.putString(CPApplication.getInstance()
                                             .getApplicationContext(), "___LOGIN_IS_PERSISTED___", "YES");

                    analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_action), analyticsLogger.getEventName(R.string.event_keep_me_signed_in));


                } else {
                    PrefsUtil.remove(CPApplication.getInstance()
                                             .getApplicationContext(), "___LOGIN_IS_PERSISTED___");

                    analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_action), analyticsLogger.getEventName(R.string.event_keep_me_signed_in));
                }
            }
        });

        Button mUsernameSignInButton = (Button) rootView.findViewById(R.id.username_sign_in_button);
        mUsernameSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is notified before signIn runs, whichever branch signIn then takes.
                listener.onSignInPressed();
                signIn();
            }
        });

        TextView termsAndConditionsTextView = (TextView) rootView.findViewById(R.id.termsAndConditionTextView);

        // The string resource holds HTML, which is rendered here as styled text.
        termsAndConditionsTextView.setText(Html.fromHtml(getString(R.string.signin_fragment_terms_and_conditions_text)));
        termsAndConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null message makes dumpToExternalBrowser show its default dialog text.
                dumpToExternalBrowser(AppConstants.TERMS_AND_CONDITIONS_URL, null);
            }
        });

        TextView signUpNowTextView = (TextView) rootView.findViewById(R.id.signUpNowTextView);
        signUpNowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtil.isConnected(hostActivity)) {
                    analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_action), analyticsLogger.getEventName(R.string.event_sign_up_requested));
                    Log.d(TAG, ">>>>onCreateView() : Signing up");

                    // Clears all WebView cookies before the sign-up page loads, so that page does
                    // not see an earlier session.
                    CookieManager.getInstance().removeAllCookie();

                    Intent intent = new Intent(hostActivity, CPWebViewActivity.class);
                    // CPWebViewActivity reads the page address from the "URL_TO_LOAD" extra.
                    intent.putExtra("URL_TO_LOAD", AppConstants.SIGN_UP_URL);
                    startActivity(intent);
                }
            }
        });

        TextView forgotPasswordTextView = (TextView) rootView.findViewById(R.id.forgotPasswordTextView);
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged even when offline; the dialog below only appears when
                // connected.
                analyticsLogger.logEvent(CPApplication.getStringResource(R.string.logger_event_action), analyticsLogger.getEventName(R.string.event_forgot_password_requested));

                if (ConnectivityUtil.isConnected(hostActivity)) {
                    //Instantiate an AlertDialog.Builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

                    //Chain together various setter methods to set the dialog characteristics
                    builder.setMessage(CPApplication.getStringResource(R.string.dialog_message_dump_to_forgot_password_browser_text));
                    builder.setPositiveButton(CPApplication.getStringResource(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The browser opens only when the user confirms the dialog; cancel
                            // just dismisses it.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.FORGOT_PASSWORD_URL));
                            startActivity(browserIntent);
                        }
                    });
                    builder.setNegativeButton(CPApplication.getStringResource(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    //Get the AlertDialog from create()
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        loginFormView = rootView.findViewById(R.id.login_form);
        progressContainer = rootView.findViewById(R.id.progress_container);

        String firstLaunchValue = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "__INTRO_FINISHED__", "");

        // Writes "DONE" only when the marker is absent or empty, so later launches leave an
        // existing value alone.
        if(firstLaunchValue.isEmpty()) {
            PrefsUtil.putString(hostActivity, "__INTRO_FINISHED__", "DONE");
        }

        return rootView;
    }

    @Override
    @TargetApi(13)
    public void showProgress(final boolean show) {
        // The null check makes calls harmless before the view is inflated.
        if (progressContainer != null)
            progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessageDialog(final String message, final DialogInterface.OnClickListener listener) {
        // A cancel, by back press or touching outside, also calls the listener, passing 0 as the
        // button id. The OK button passes DialogInterface.BUTTON_POSITIVE (-1), so a listener can
        // tell the two apart. With a null listener, OK only dismisses the dialog.
        new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setPositiveButton("OK", listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (listener != null) {
                                    listener.onClick(dialog, 0);
                                }
                            }
                        })
                        .create().show();
    }

    @Override
    public void onDestroy() {
        // Clears the shared field even if a different fragment set it.
        instance = null;
        // Removes the dashboard logged-out flag so it does not affect the next sign-in screen.
        PrefsUtil.remove(hostActivity, "___DASHBOARD_WEBVIEW_LOGGED_OUT___");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume, not only the first display.
        analyticsLogger.logScreenView(CPApplication.getStringResource(R.string.logger_event_sign_in));
    }

    /**
     * Asks for confirmation before leaving the app; a null or empty optMsg falls back to the
     * default message. The URL is parsed only when Open is pressed, and the resulting ACTION_VIEW
     * intent is started from the host activity.
     */
    public void dumpToExternalBrowser(final String url, String optMsg) {
        //Instantiate an AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        //Chain together various setter methods to set the dialog characteristics
        if(optMsg != null && !optMsg.isEmpty()) {
            builder.setMessage(optMsg);
        } else {
            builder.setMessage(CPApplication.getStringResource(R.string.dialog_message_dump_to_external_browser_text));
        }
        builder.setPositiveButton(CPApplication.getStringResource(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, ">>>>dumpToExternalBrowser() : going to " + url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                hostActivity.startActivity(browserIntent);
            }
        });
        builder.setNegativeButton(CPApplication.getStringResource(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        //Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ------------------------------------
    //   Private methods
    // ------------------------------------

    private void hideKeyboard () {
        // Clearing focus from the form first, then hiding with HIDE_NOT_ALWAYS, closes a keyboard
        // that was opened implicitly; one the user forced open may stay.
        InputMethodManager keyboard = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        loginFormView.clearFocus();
        keyboard.hideSoftInputFromWindow(loginFormView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
