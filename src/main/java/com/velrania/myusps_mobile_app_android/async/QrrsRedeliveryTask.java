/*
 * Runs one background POST to the redelivery API with the web view's session cookies, then on the
 * UI thread opens an external browser at a redelivery URL built from the article ID and the
 * returned token. The constructor picks the redirect template from the scanned URL prefix.
 * doInBackground fills a QrrsResult with status SUCCESS or ERROR, and onPostExecute branches on
 * that status. An ERROR with a particular error code, while a persisted-login preference exists,
 * starts a UserInfoTask instead of redirecting. Every other outcome removes the stored
 * scan-results preference, and a result without status, or any exception, ends in an alert dialog.
 */
package com.velrania.myusps_mobile_app_android.async;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import app.security.ConfigKeys;
import app.security.ServerConfig;
import app.security.ActivationManager.RequestKind;
import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.CPApplication;
import com.velrania.myusps_mobile_app_android.activity.CPWebViewActivity;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;
import com.usps.myusps_mobile_app_android.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * All inputs come through the constructor; doInBackground ignores its execute() params, so the
 * fields stay fixed for the task's single run.
 */
public class QrrsRedeliveryTask extends AsyncTask<String, String, QrrsRedeliveryTask.QrrsResult>  {

	public static final String TAG = QrrsRedeliveryTask.class.getSimpleName();

    private CPWebViewActivity webViewActivity = null;
	private String articleId = null;
	private String qrrsUrl = null;
	/**
	 * Holds the placeholders X1X (article ID) and X2X (token) that onPostExecute replaces. The
	 * fallback path also expects a '?' with the article parameter as the first query parameter.
	 */
	private String redirectUrlTemplate = null;

	public QrrsRedeliveryTask(CPWebViewActivity webViewActivity,
			String articleId,
			String scannedUrlPrefix) {

		this.webViewActivity = webViewActivity;

		this.articleId = articleId;

		// Both branches use the same API URL; only the redirect template differs.
		// scannedUrlPrefix must not be null.
		if(scannedUrlPrefix.equals(AppConstants.QRRS_RETURN_LABEL_URL_PREFIX)){
			this.qrrsUrl = AppConstants.qrrsApiUrl;
			this.redirectUrlTemplate = AppConstants.altRedeliveryUrlTemplate;
		} else {
			this.qrrsUrl = AppConstants.qrrsApiUrl;
			this.redirectUrlTemplate = AppConstants.redeliveryUrlTemplate;
		}
	}

	@Override
	protected QrrsRedeliveryTask.QrrsResult doInBackground(String... params) {
		Log.d(TAG, "doInBackground() : STARTED");

		QrrsResult qrrsResult = new QrrsResult();

		// Now, we call the API
		try {

			final Map<String,String> data = new HashMap<>();

			// These form fields identify the install and platform. client_id comes from
			// ServerConfig, os_version is the integer SDK level as text (33 becomes "33"), and
			// client_version joins the constant and the suffix with a hyphen.
			data.put("client_id",new ServerConfig().getValue(ConfigKeys.APPLICATION_UUID));
			data.put("os","Android");
			data.put("os_version","" + Build.VERSION.SDK_INT);
			data.put("client_version", AppConstants.CLIENT_VERSION + "-" + AppConstants.clientVersionSuffix);

			String urlForUspsDotCom = CPApplication.getStringResource(R.string.url_for_usps_com);
			// Reads the WebView's cookies for the site URL held in a string resource and sends
			// them as the Cookie header, so the API call carries the web view's session. The log
			// records only whether a cookie exists.
			String cookieString = CookieManager.getInstance().getCookie(urlForUspsDotCom);
			Log.d(TAG, "doInBackground() : cookie present = " + (cookieString != null));

			// 30 * 1000 gives a 30-second timeout. ignoreContentType lets Jsoup accept a JSON
			// reply, whose text is taken from the parsed body.
			Connection conn = Jsoup.connect(this.qrrsUrl)
					.header("Content-Type","application/json")
					.header("Cookie", cookieString)
					.data(data)
					.timeout(30 * 1000)
					.ignoreContentType(true);

			Log.d(TAG, "doInBackground() : CALLING QRRS API");

			String jsonStringOfResponse = conn.post().body().text();

			try {

				JSONObject resultJO = new JSONObject(jsonStringOfResponse);

				// A missing errCode key means success. In that branch a missing token or
				// createDate throws JSONException, which still yields ERROR but leaves errorCode
				// null, so onPostExecute takes the article-ID-only fallback.
				String errCode = resultJO.optString("errCode",null);

				if( errCode == null ){

					Log.d(TAG, ">>>>doInBackground() : GOT A SUCCESSFUL RESULT");

					qrrsResult.status = "SUCCESS";
					qrrsResult.token = resultJO.getString("token");
					String createDateStr = resultJO.getString("createDate");

				} else {

					Log.d(TAG, ">>>>doInBackground() : GOT AN ERROR RESULT");

					qrrsResult.status = "ERROR";
					qrrsResult.errorCode = resultJO.getString("errCode");
					String errMsgStr = resultJO.getString("errMsg");
				}

			} catch (JSONException e) {
				Log.d(TAG, ">>>>doInBackground() : JSON EXCEPTION : " + e.getMessage());
				qrrsResult.status = "ERROR";
				e.printStackTrace();
			}

		} catch (SocketTimeoutException e) {
			// Network failures also map to ERROR with no errorCode, so they get the same fallback
			// URL as a malformed reply rather than the alert.
			Log.d(TAG, ">>>>doInBackground() : NET SOCKET EXCEPTION : " + e.getMessage());
			qrrsResult.status = "ERROR";
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, ">>>>doInBackground() : IO EXCEPTION : " + e.getMessage());
			qrrsResult.status = "ERROR";
			e.printStackTrace();
		}

		return qrrsResult;
	}

	@Override
	protected void onPostExecute(QrrsResult qrrsResult) {
		Log.d(TAG, ">>>>onPostExecute() : STARTED");

		try {

			if(qrrsResult.status != null){
				// we have a valid response

				if( qrrsResult.status.equals("SUCCESS") ) {

					Log.d(TAG, ">>>>onPostExecute() : QRRS api result IS SUCCESS");

					String qrrsRedeliveryMobileUrl = this.redirectUrlTemplate
							.replace("X1X",this.articleId)
							.replace("X2X",qrrsResult.token);

					// Now, we have all of the article ID and the token.  We can redirect to the QRRS redelivery mobile web url

					Log.d(TAG, ">>>>onPostExecute() : DUMPING TO EXTERNAL BROWSER");

					// Dump to external browser
					this.webViewActivity.viewClient.openInExternalBrowser(qrrsRedeliveryMobileUrl,false,0);

					// Clears the saved scan results only after the browser launch call has
					// returned.
					PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(),
							"_qrrs_redelivery_scan_results_");

				} else if (qrrsResult.status.equals("ERROR")){

					Log.d(TAG, ">>>>onPostExecute() : qrrs api result is ERROR");

					// Check to see if we should refresh the session, and retry QRRS
					// check the result code, to see if the session has expired.  If it has,
					// then refresh the session.  Otherwise, navigate to the generic page.
					boolean callingUserInfo = false;

					String errorCode = qrrsResult.errorCode;

					// A session refresh is tried only when the error code is present and non-empty
					// and the persisted-login preference exists. Any other error falls through to
					// the article-ID-only redirect.
					if( errorCode != null && errorCode.isEmpty() == false
							&& PrefsUtil.getString(this.webViewActivity, "___LOGIN_IS_PERSISTED___",null) != null){

						if(errorCode.equals("0x10C801") ){

							// We need to call user info again
							AsyncTask<Void, Void, String> userInfoTask =  new UserInfoTask(RequestKind.QRRS_REQUEST, // what type of request it is
									this.webViewActivity.analyticsLogger, // the module
							this.webViewActivity, // this activity
							this.webViewActivity); //callback

							Log.d(TAG, ">>>>onPostExecute() : CALLING USERINFO TASK");

							// On this path the stored scan-results preference is left in place,
							// unlike every other exit of this method.
							userInfoTask.execute();

							callingUserInfo = true;
						}
					}

					if(!callingUserInfo){
						// Dump to external browser with just article id.  That will redirect it to
						// the original mobile upload page
						String[] splits1 = this.redirectUrlTemplate.split("\\?");
						String[] splits2 = splits1[1].split("\\&");
						String urlParams = splits2[0].replace("X1X",this.articleId);
						String qrrsRedeliveryMobileUrl = splits1[0] + "?" + urlParams; // just the article id

						PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(),
								"_qrrs_redelivery_scan_results_");

						Log.d(TAG, ">>>>onPostExecute() : ERROR, DUMPING TO EXTERNAL BROWSER WITH ARTICLE ID ONLY");

						webViewActivity.viewClient.openInExternalBrowser(qrrsRedeliveryMobileUrl,false,0);
					}

				}

			} else {

				Log.d(TAG, ">>>>onPostExecute() : version api result is INVALID");

				// Generic error message for results without a status.
				PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(),
						"_qrrs_redelivery_scan_results_");

				String errorString = "There has been an error with the scan. Please try again.";
				this.webViewActivity.showAlertDialog(errorString);
			}

		}catch (Exception e){
			// Every exception thrown above ends like a result without status: the preference is
			// cleared and the generic alert is shown.
			Log.d(TAG, ">>>>onPostExecute() : EXCEPTION : " + e.getLocalizedMessage());
			e.printStackTrace();

			PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(),
					"_qrrs_redelivery_scan_results_");

			String errorString = "There has been an error with the scan. Please try again.";
			this.webViewActivity.showAlertDialog(errorString);
		}

	}


	/**
	 * Carries results from the worker thread to onPostExecute. token is set only on SUCCESS, and
	 * errorCode only on an ERROR reply that names one.
	 */
	public static class QrrsResult {
		public String status;
		public String token;
		public String errorCode;
	}

}
