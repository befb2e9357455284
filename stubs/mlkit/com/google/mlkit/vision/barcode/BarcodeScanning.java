/*
 * Stand-in for ML Kit here (see InputImage): hands out the code reader.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient() { return new BarcodeScanner(); }
}
