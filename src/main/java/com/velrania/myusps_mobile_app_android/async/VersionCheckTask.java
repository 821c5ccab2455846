/*
 * Fetches a JSON version report on a background thread, then on the UI thread shows an update
 * dialog over whichever activity is currently resumed. doInBackground sets status to ERROR when
 * the reply has an "error" key, or to SUCCESS along with the supported and latest flags. Network
 * or parse failures leave status null, which onPostExecute only logs. An unsupported, outdated
 * version gets a non-cancelable dialog whose single button opens the store. A supported but
 * outdated one gets a dismissible prompt at most once per 24 hours, tracked in preferences, and an
 * ERROR reply gets an error dialog. getCurrentActivity finds the host activity by reflection,
 * because the task holds no activity reference.
 */
package com.velrania.myusps_mobile_app_android.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.ArrayMap;
import android.util.Log;

import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.CPApplication;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;
import com.usps.myusps_mobile_app_android.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Has no fields or constructor, and execute() params are ignored. Each run depends only on
 * AppConstants, preferences and the activity found when the run completes.
 */
public class VersionCheckTask extends AsyncTask<String, String, VersionCheckTask.VersionCheckResult> {

	public static final String TAG = VersionCheckTask.class.getSimpleName();

	@Override
	protected VersionCheckTask.VersionCheckResult doInBackground(String... params) {

		VersionCheckResult versionResult = new VersionCheckResult();

		// PROD is detected by comparing the configured environment string with the entry of
		// environments at PROD's ordinal, so environments must stay in enum order.
		boolean isProd = AppConstants.environment.equals(AppConstants.environments[AppConstants.Environment.PROD.ordinal()]);

		try {
			// Non-production builds give up after 5000 ms (5 s); production waits 50000 ms (50 s).
			int timeout = !isProd ? 5000 : 50000;

			org.jsoup.Connection conn = Jsoup.connect(AppConstants.versionCheckUrl).timeout(timeout).ignoreContentType(true);
			String jsonStringOfResponse = conn.get().body().text();

			// parse JSON, then
			try {

				JSONObject resultJO = new JSONObject(jsonStringOfResponse);
				// Any "error" key makes the result ERROR, whatever else the reply holds, and the
				// flags are not read.
				String errorString = resultJO.optString("error",null);

				if( errorString != null  ){

					Log.d(TAG, ">>>>doInBackground() : got an error result");
					versionResult.status = "ERROR";

				} else {

					Log.d(TAG, ">>>>doInBackground() : got a success result");
					versionResult.status = "SUCCESS";
					// status is set before the flags are read. If a flag is missing, the
					// JSONException leaves status SUCCESS with unread flags at their default
					// false, which onPostExecute treats as neither latest nor supported.
					versionResult.supported = resultJO.getBoolean("supported");
					versionResult.latest = resultJO.getBoolean("latest");
				}

			} catch (JSONException e) {
				// Malformed JSON throws before status is set, so it stays null and no dialog is
				// shown.
				Log.d(TAG, ">>>>doInBackground() : JSON EXCEPTION : " + e.getMessage());

				e.printStackTrace();

			}

		} catch (SocketTimeoutException e) {

			// Timeouts and other I/O failures likewise leave status null rather than ERROR.
			Log.d(TAG, ">>>>doInBackground() : NET SOCKET EXCEPTION : " + e.getMessage());

			e.printStackTrace();

		} catch (IOException e) {

			Log.d(TAG, ">>>>doInBackground() : IO EXCEPTION : " + e.getMessage());

			e.printStackTrace();
		}

		return versionResult;
	}

	@Override
	protected void onPostExecute(VersionCheckResult versionResult) {
		Log.d(TAG, ">>>>onPostExecute() : versionResult = " + versionResult);

		try {

			if(versionResult.status != null){

				Log.d(TAG, ">>>>onCreate() : version api result is VALID");

				if(  versionResult.status != null && versionResult.status.equals("SUCCESS") ) {

					Log.d(TAG, ">>>>onCreate() : version api result IS SUCCESS");

					// The latest/supported combinations are tested in this order. Neither flag
					// gives the required-update dialog. Latest but unsupported only logs. Not
					// latest but supported goes to the once-a-day prompt. Latest and supported
					// only logs.
					if (!versionResult.latest && !versionResult.supported) {

						Log.d(TAG, ">>>>onCreate() : version api result IS NOT LATEST AND NOT SUPPORTED");

						final Activity activity = getCurrentActivity();

						AlertDialog dialog = new AlertDialog.Builder(activity).create();

						// Make sure to get the text from the R package, as it
						// is dynamic on language.
						dialog.setTitle(CPApplication.getStringResource(R.string.dialog_title_app_update_required_text));

						String updateString = CPApplication.getStringResource(R.string.version_update_required_dialog_text);

						dialog.setMessage(updateString);

						dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
								        CPApplication.getStringResource(R.string.dialog_button_update),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface viewParam, int buttonId ) {

										final String appPackageName = activity.getPackageName();
										try {
											// Tries the store app's market: URI first, and falls
											// back to the same listing over https when no app can
											// handle it.
											activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
										} catch (ActivityNotFoundException anfe) {
											activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
										}

									}
								});

						// Non-cancelable with a single update button, so back presses and outside
						// taps do not close it.
						dialog.setCancelable(false);

						dialog.show();

					} else if (versionResult.latest && !versionResult.supported ) {
						Log.d(TAG, ">>>>onCreate() : version api result IS LATEST AND NOT SUPPORTED");

					} else if (!versionResult.latest) {
						Log.d(TAG, ">>>>onCreate() : version api result IS NOT LATEST AND IS SUPPORTED");

						final Activity activity = getCurrentActivity();

						// We need the ability to show this only once per day.
						boolean shouldShow = false;

						// The last-shown time is stored as a decimal string of epoch milliseconds
						// under "___VERSION_SUPPORTED_CHECK___".
						long currentTime = Calendar.getInstance().getTimeInMillis();
						String currentTimeStamp = currentTime + ""; // Store time as a string
						String storedTimeStamp = PrefsUtil.getString(
								CPApplication.getInstance().getApplicationContext(),
								"___VERSION_SUPPORTED_CHECK___", null);

						// Check if user has seen this notification today
						if (storedTimeStamp != null && !storedTimeStamp.isEmpty()) {

							// 24 * 60 * 60 * 1000L is 86,400,000 ms. With stored 1,000,000 and
							// current 87,400,000, the gap is exactly 86,400,000 and nothing shows;
							// at 87,400,001 the prompt shows. A non-numeric stored value makes
							// parseLong throw, and the outer catch only logs it.
							if (currentTime - Long.parseLong(storedTimeStamp) > 24 * 60 * 60 * 1000L) {
								// We need to show the right hand side text, since it has been more than 24 hours.
								shouldShow = true;

								// We also need to replace the current stored value
								// with the current stamp, to capture the fact that
								// it was just viewed.
								PrefsUtil.putString(activity, "___VERSION_SUPPORTED_CHECK___", currentTimeStamp);
							} else {
								// We do not need to show it again. Last time it was
								// shown was less than 24 hours ago.
								shouldShow = false;
							}
						}	else {
							// User has never had this notification, so initialize it here
							PrefsUtil.putString(activity, "___VERSION_SUPPORTED_CHECK___", currentTimeStamp);
							// The first-ever check stores the stamp and shows the prompt at once.
							// In both showing paths the stamp is written before the dialog is
							// built, so a later failure still counts as shown.
							shouldShow = true;
						}

						if (shouldShow) {

							AlertDialog dialog = new AlertDialog.Builder(activity).create();

							// Make sure to get the text from the R package, as it
							// is dynamic on language.
							dialog.setTitle(CPApplication.getStringResource(R.string.dialog_title_app_update_available_text));

							String updateString = CPApplication.getStringResource(R.string.version_update_Available_dialog_text);

							dialog.setMessage(updateString);

							dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
									CPApplication.getStringResource(R.string.dialog_button_update),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface viewParam, int buttonId) {
											final String appPackageName = activity.getPackageName();
											try {
												activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
											} catch (ActivityNotFoundException anfe) {
												activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
											}

										}
									});

							// Only the optional-update prompt gets a dismiss button. It is still
							// non-cancelable, so the user has to pick one of the two buttons.
							dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
									CPApplication.getStringResource(R.string.dialog_button_dismiss),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});


							dialog.setCancelable(false);
							dialog.show();

						} else {
							Log.d(TAG, ">>>>onCreate() : version api result IS NOT REQUIRED");
						}

					} else if (versionResult.latest && versionResult.supported) {
						Log.d(TAG, ">>>>onCreate() : version api result IS LATEST AND IS SUPPORTED");

					} else {
						Log.d(TAG, ">>>>onCreate() : version api result IS INVALID 2");
					}

				} else if ( versionResult.status != null && versionResult.status.equals("ERROR") ){

					// Reached only when the reply itself had an "error" key; transport and parse
					// failures never get here.
					Log.d(TAG, ">>>>onCreate() : version api result is ERROR");

					Activity activity = getCurrentActivity();

					AlertDialog dialog = new AlertDialog.Builder(activity).create();

					// Make sure to get the text from the R package, as it
					// is dynamic on language.
					dialog.setTitle(CPApplication.getStringResource(R.string.dialog_title_app_update_error_text));

					String errorMessageString = CPApplication.getStringResource(R.string.version_update_error_dialog_text);

					dialog.setMessage(errorMessageString);

					dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
							CPApplication.getStringResource(R.string.dialog_button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface viewParam, int buttonId) {

									viewParam.dismiss();
								}
							});

					dialog.setCancelable(false);

					dialog.show();

				} else {
					Log.d(TAG, ">>>>onCreate() : version api result is NOT NULL and NOT A RECOGNIZABLE result type");

				}

			} else {
				Log.d(TAG, ">>>>onCreate() : version api result is INVALID 1");
			}

		}catch (Exception e){
			Log.d(TAG, ">>>>onCreate() : EXCEPTION : " + e.getLocalizedMessage());
			e.printStackTrace();
		}

	}


	/**
	 * Reads the hidden ActivityThread.mActivities map by reflection and returns the activity of
	 * the last record, in map iteration order, whose paused field is false. Returns null if no
	 * record is unpaused, or if any lookup or field access throws.
	 */
	public Activity getCurrentActivity() {
		Activity activity = null;

		try{
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread")
					.invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					activity = (Activity) activityField.get(activityRecord);
				}
			}
		}catch (Exception e){
			Log.d(TAG, ">>>>getActivity() : ");
			e.printStackTrace();
		}

		return activity;
	}


	/**
	 * Filled by doInBackground. supported and latest keep their default false unless a SUCCESS
	 * reply supplies them.
	 */
	public static class VersionCheckResult {
		public String status;
		public boolean supported;
		public boolean latest;
	}
}
