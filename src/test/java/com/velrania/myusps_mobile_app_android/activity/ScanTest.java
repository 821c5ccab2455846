/*
 * Tests scanning from the web view's action-bar scan button, end to end. scan presses the button,
 * builds the scanner activity from the intent the web view started for result, feeds it one
 * synthetic NV21 preview frame through Robolectric's camera shadow, and hands the scanner's result
 * code back to the web view. The outcome is read from the last URL loaded into the web view (a
 * javascript: call of packages_set_barcode), from toasts, and from the browser intent that follows
 * a confirmed dialog. Camera permission must be granted before the web view is opened, which
 * openWithCamera does. The redelivery tests depend on StandInServer state, which some tests change
 * and reset.
 */
package com.velrania.myusps_mobile_app_android.activity;

import static com.velrania.myusps_mobile_app_android.AppConstants.WEB_SITE;
import static com.velrania.myusps_mobile_app_android.TestProcess.await;
import static com.velrania.myusps_mobile_app_android.TestProcess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.CookieManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.usps.myusps_mobile_app_android.R;
import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.async.QrrsRedeliveryTask;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/** Scans from the web view's scan button; Robolectric's ShadowCamera stands in for the camera. */
public class ScanTest extends WebViewTestBase {

    /**
     * Used both as a plain barcode and after the tracking-URL prefix; both paths must hand the
     * same text to packages_set_barcode.
     */
    private static final String NUMBER = "9400100000000000000000";
    private static final String BARCODE_JS = "javascript:(function() {packages_set_barcode('%s');})()";

    /**
     * Returns null when the press started nothing for result, as happens while camera permission
     * is refused.
     */
    private ShadowActivity.IntentForResult pressScanButton() {
        web.getActionBar().getCustomView().findViewById(R.id.scanButtonImageView).performClick();
        idle();
        return shadowOf(web).getNextStartedActivityForResult();
    }

    /** Scan button, then the scanner shown one camera frame holding the code, then its result back. */
    private void scan(String text, BarcodeFormat format) throws Exception {
        ShadowActivity.IntentForResult request = pressScanButton();
        assertEquals(AppConstants.RequestCode.SCANNER.ordinal(), request.requestCode);
        CPCustomScannerActivity scanner = Robolectric.buildActivity(CPCustomScannerActivity.class, request.intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) scanner.findViewById(R.id.scannerPreviewSurface)).getFakeSurfaceHolder();
        // Iterates a copy so that callbacks added or removed during surfaceCreated don't disturb
        // the loop. scanner.camera is read right after, so these callbacks are expected to have
        // set the camera up.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        // A null text gives a 1x1 all-light matrix, so the frame holds no code at all.
        BitMatrix code = text == null ? new BitMatrix(1) : new MultiFormatWriter().encode(text, format, 400, 300);
        // NV21 takes width*height*3/2 bytes. For a 640x480 preview that is 460800 bytes, of which
        // the first 307200 are luminance.
        byte[] frame = new byte[size.width * size.height * 3 / 2];   // NV21: luminance, then chroma
        // 128 makes the chroma neutral grey; every luminance byte is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Centres the code in the frame. With a 640-wide preview and a 400-wide code the
                // offset is 120, so x=120 maps to codeX 0; pixels outside the code stay light.
                int codeX = x - (size.width - code.getWidth()) / 2, codeY = y - (size.height - code.getHeight()) / 2;
                boolean dark = codeX >= 0 && codeY >= 0 && codeX < code.getWidth() && codeY < code.getHeight() && code.get(codeX, codeY);
                frame[y * size.width + x] = dark ? 0 : (byte) 255;
            }
        }
        shadowOf(scanner.camera).invokePreviewCallback(frame);
        // A frame without a code must leave the scanner open, so the test backs out, which
        // finishes it.
        if (text == null) {
            assertFalse(scanner.isFinishing());
            scanner.onBackPressed();
        }
        assertTrue(scanner.isFinishing());
        // No data intent is passed back. The web view must therefore learn the scanned text from
        // outside the intent, such as the static CPCustomScannerActivity.getScanResult checked
        // below.
        shadowOf(web).receiveResult(request.intent, shadowOf(scanner).getResultCode(), null);
        idle();
    }

    private void openWithCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open(AppConstants.ConsumerPortalDashboardBaseURL, false);
    }

    @Test
    public void refusedCameraIsExplainedAndRetried() {
        // With the permission refused, the scan button requests it from the system.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        open(AppConstants.ConsumerPortalDashboardBaseURL, false);
        pressScanButton();
        assertEquals(Manifest.permission.CAMERA, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);

        // Once the system says a rationale is due, pressing scan starts nothing and shows the
        // explanation dialog first. Confirming it requests the permission again, and a granted
        // result then opens the scanner.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ShadowActivity.PermissionsRequest first = shadowOf(web).getLastRequestedPermission();
        assertNull(pressScanButton());
        assertEquals(app.getString(R.string.dialog_message_camera_permission_explanation_text), answer(AlertDialog.BUTTON_POSITIVE));
        assertNotSame(first, shadowOf(web).getLastRequestedPermission());   // retry asks the system again
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        web.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(CPCustomScannerActivity.class.getName(),
                shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void packageBarcodesGoIntoTheDashboard() throws Exception {
        openWithCamera();
        // A full package number is loaded without a toast. The 8-digit code is still loaded, but
        // with the failure toast.
        scan(NUMBER, BarcodeFormat.CODE_128);
        assertEquals(String.format(BARCODE_JS, NUMBER), shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowToast.getLatestToast());
        scan("12345678", BarcodeFormat.CODE_128);
        assertEquals(String.format(BARCODE_JS, "12345678"), shadowOf(webView).getLastLoadedUrl());
        assertEquals(app.getString(R.string.webviewactivity_scanner_failure_text), ShadowToast.getTextOfLatestToast());
        // The back press leaves no stored result and nothing new loaded.
        scan(null, null);   // back: no scan, nothing loaded
        assertNull(CPCustomScannerActivity.getScanResult());
        assertEquals(String.format(BARCODE_JS, "12345678"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void qrCodesAreTrackedRefusedOrOpenedInBrowser() throws Exception {
        openWithCamera();
        // A tracking URL is reduced to the number after its prefix before it is loaded.
        scan(AppConstants.TRACKING_URL_PREFIX + NUMBER, BarcodeFormat.QR_CODE);
        assertEquals(String.format(BARCODE_JS, NUMBER), shadowOf(webView).getLastLoadedUrl());
        scan("Hello there", BarcodeFormat.QR_CODE);
        assertEquals(app.getString(R.string.customscanneractivity_qr_code_not_supported_text), ShadowToast.getTextOfLatestToast());
        for (String[] code : new String[][] {{"https://example.com/a?b=c", "https://example.com/a?b=c"},
                {"example.com/a", "http://example.com/a"},
                {"https://example.com/go?u=%2Fdeln%2Fredelivery", "https://example.com/go?u=%2Fdeln%2Fredelivery"}}) {
            scan(code[0], BarcodeFormat.QR_CODE);
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(code[1], browser());
        }
    }

    @Test
    public void redeliveryAndReturnLabelCodesOpenTheirPagesWithToken() throws Exception {
        keptLogin();
        openWithCamera();
        // Each pair is a code prefix and the page path expected under WEB_SITE. The article
        // follows the prefix, and the opened URL must carry a non-empty token after token=.
        for (String[] code : new String[][] {{AppConstants.QRRS_REDELIVERY_URL_PREFIX, "/redelivery/mobile?article=A1&token="},
                {AppConstants.QRRS_RETURN_LABEL_URL_PREFIX, "/return-label/mobile?article=A1&token="}}) {
            scan(code[0] + "A1", BarcodeFormat.QR_CODE);
            // The dialog appears only after background work, so the test polls for it.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            answer(AlertDialog.BUTTON_POSITIVE);
            String page = browser();
            assertTrue(page, page.startsWith(WEB_SITE + code[1]) && page.length() > (WEB_SITE + code[1]).length());
        }
    }

    @Test
    public void unknownClientOrNoSessionGetsTheArticleOnlyPage() throws Exception {
        // The property changes the client id StandInServer sees. The reset before and in finally
        // keeps other tests on the default state.
        System.setProperty("stubs.client_id", "another-client");
        try {
            StandInServer.reset();
            keptLogin();
            openWithCamera();
            scan(AppConstants.QRRS_REDELIVERY_URL_PREFIX + "A2", BarcodeFormat.QR_CODE);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            answer(AlertDialog.BUTTON_POSITIVE);
            // For this client, no token is added, only the article.
            assertEquals(WEB_SITE + "/redelivery/mobile?article=A2", browser());

            // Without a kept login or web cookies there is no session, so again only the article
            // is sent.
            PrefsUtil.remove(app, "___LOGIN_IS_PERSISTED___");
            CookieManager.getInstance().removeAllCookies(null);   // no web session
            scan(AppConstants.QRRS_REDELIVERY_URL_PREFIX + "A3", BarcodeFormat.QR_CODE);
            await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(WEB_SITE + "/redelivery/mobile?article=A3", browser());
        } finally {
            System.clearProperty("stubs.client_id");
            StandInServer.reset();
        }
    }

    @Test
    public void expiredSessionIsRefreshedAndScanSentAgain() throws Exception {
        keptLogin();
        openWithCamera();
        // With sessions expired, the request must refresh the session and be sent again, still
        // ending with a token.
        StandInServer.expireSessions();
        scan(AppConstants.QRRS_REDELIVERY_URL_PREFIX + "A1", BarcodeFormat.QR_CODE);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(browser().startsWith(WEB_SITE + "/redelivery/mobile?article=A1&token="));

        // deliver is declared on the anonymous subclass and callable because the expression has
        // that type. It feeds onPostExecute a result without status, which must produce the
        // generic error dialog.
        new QrrsRedeliveryTask(web, "A3", AppConstants.QRRS_REDELIVERY_URL_PREFIX) {
            void deliver() {
                onPostExecute(new QrrsResult());   // a reply without status
            }
        }.deliver();
        assertEquals("There has been an error with the scan. Please try again.", answer(AlertDialog.BUTTON_NEUTRAL));
    }
}
