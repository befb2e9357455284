/*
 * Stand-in for ML Kit here (see InputImage): one code found in a picture.
 */
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    private final String valor;

    public Barcode(String valor) { this.valor = valor; }

    public String getRawValue() { return valor; }
}
