/*
 * Holds fixed values: the active environment, a request-code enum, the client version, web
 * addresses built on one site root, redelivery link templates, and API addresses on a local HTTP
 * server at port 18080.
 */
package com.velrania.myusps_mobile_app_android;

/**
 * Addresses and values that the app's screens and tasks share.
 */
public class AppConstants {

    public enum Environment {
        DEV,
        PROD
    }

    /** One entry per Environment constant, in the enum's order. */
    public static final String[] environments = {"dev", "prod"};

    /**
     * Picked by ordinal: DEV is 0, so this is "dev"; PROD would give index 1, "prod". Reordering
     * either the enum or the array breaks the match.
     */
    public static final String environment = environments[Environment.DEV.ordinal()];

    public enum RequestCode {
        SCANNER,
        COA_EXTERNAL
    }

    /**
     * Also sent as the client_version query value of versionCheckUrl.
     */
    public static final String CLIENT_VERSION = "2.4.5.0";

    // -------------------------------------
    //   Web site
    // -------------------------------------

    public static final String WEB_SITE = "https://www.usps.com";
    public static final String ConsumerPortalDashboardBaseURL = WEB_SITE + "/portal/dashboard";
    public static final String MyUSPSSignInURL = WEB_SITE + "/account/signin";
    public static final String MyUSPSSignUpURL = WEB_SITE + "/account/signup";
    public static final String MyUSPSSignUpSuccessURL = WEB_SITE + "/account/signup-success";
    public static final String MyUSPSOptInURL = WEB_SITE + "/account/optin";
    public static final String MyUSPSRestoreAccessURL = WEB_SITE + "/account/restore";
    public static final String MyUSPSRestoreAccessFAQURL = WEB_SITE + "/account/restore-faq";
    /**
     * Same address as MyUSPSSignUpURL.
     */
    public static final String SIGN_UP_URL = MyUSPSSignUpURL;
    public static final String FORGOT_PASSWORD_URL = WEB_SITE + "/account/forgot-password";
    public static final String TERMS_AND_CONDITIONS_URL = WEB_SITE + "/terms";

    // -------------------------------------
    //   Scanned codes and redelivery
    // -------------------------------------

    public static final String TRACKING_URL_PREFIX = WEB_SITE + "/track?t=";
    /**
     * Each prefix ends in '=', so appending a value fills that query parameter, e.g. prefix +
     * "ABC" ends in "?a=ABC".
     */
    public static final String QRRS_REDELIVERY_URL_PREFIX = WEB_SITE + "/redelivery?a=";
    public static final String QRRS_RETURN_LABEL_URL_PREFIX = WEB_SITE + "/return-label?s=";
    /**
     * X1X sits in the article parameter and X2X in the token parameter.
     */
    public static final String redeliveryUrlTemplate = WEB_SITE + "/redelivery/mobile?article=X1X&token=X2X";
    public static final String altRedeliveryUrlTemplate = WEB_SITE + "/return-label/mobile?article=X1X&token=X2X";
    public static final String clientVersionSuffix = "android";

    // -------------------------------------
    //   Stand-in APIs on this machine (stubs/)
    // -------------------------------------

    public static final String API_BASE = "http://localhost:18080";
    public static final String qrrsApiUrl = API_BASE + "/qrrs";
    public static final String versionCheckUrl = API_BASE + "/version?client_version=" + CLIENT_VERSION;
}
