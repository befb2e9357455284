/*
 * Stand-in for ML Kit here (see InputImage): the text read from a picture, as blocks of lines,
 * each line with its box in the picture's pixels.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public final class Text {
    private final List<TextBlock> bloques;

    public Text(List<TextBlock> bloques) { this.bloques = bloques; }

    public List<TextBlock> getTextBlocks() { return bloques; }

    public static final class TextBlock {
        private final List<Line> lineas;

        public TextBlock(List<Line> lineas) { this.lineas = lineas; }

        public List<Line> getLines() { return lineas; }
    }

    public static final class Line {
        private final String texto;
        private final Rect caja;

        public Line(String texto, Rect caja) {
            this.texto = texto;
            this.caja = caja;
        }

        public String getText() { return texto; }
        public Rect getBoundingBox() { return caja; }
    }
}
