package com.velrania.myusps_mobile_app_android.scan;

/**
 * What the scanner read: the code's text and its kind.
 */
public class ScanResult {

    /**
     * URL: any QR code, whatever its text. BARCODE: a one-dimensional code.
     * The ordinal is saved with a redelivery scan.
     */
    public enum ScanType {
        URL,
        BARCODE
    }

    private final String data;
    private final ScanType type;

    public ScanResult(String data, ScanType type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public ScanType getType() {
        return type;
    }
}
