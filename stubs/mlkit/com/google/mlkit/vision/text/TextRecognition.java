/*
 * Stand-in for ML Kit here (see InputImage): hands out the text reader.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) { return new TextRecognizer(); }
}
