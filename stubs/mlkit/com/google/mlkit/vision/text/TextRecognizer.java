/*
 * Stand-in for ML Kit here (see InputImage): reads text by handing the picture to Debian's
 * tesseract (Spanish), on a worker thread, as a real play-services Task. Each tesseract line (its
 * words joined by spaces) becomes a Text.Line with its box; lines are grouped by tesseract block.
 * A failure of tesseract fails the task.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognizer {
    private final ExecutorService hilo = Executors.newSingleThreadExecutor();

    TextRecognizer() {}

    public Task<Text> process(InputImage imagen) {
        return Tasks.call(hilo, () -> leer(imagen.bitmap()));
    }

    public void close() { hilo.shutdown(); }

    private static Text leer(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "spa", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new Exception("tesseract terminó con " + p.exitValue());
            return armar(tsv);
        } finally {
            png.delete();
        }
    }

    /** Builds blocks of lines from tesseract's TSV rows of words (level 5). */
    private static Text armar(String tsv) {
        Map<String, List<Text.Line>> bloques = new LinkedHashMap<>();
        Map<String, StringBuilder> textos = new LinkedHashMap<>();
        Map<String, Rect> cajas = new LinkedHashMap<>();
        for (String fila : tsv.split("\n")) {
            String[] c = fila.split("\t", -1);
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
            String linea = c[2] + "/" + c[3] + "/" + c[4];
            int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]);
            Rect palabra = new Rect(x, y, x + Integer.parseInt(c[8]), y + Integer.parseInt(c[9]));
            StringBuilder sb = textos.computeIfAbsent(linea, k -> new StringBuilder());
            if (sb.length() > 0) sb.append(' ');
            sb.append(c[11].trim());
            cajas.merge(linea, palabra, (a, b) -> { a.union(b); return a; });
            bloques.computeIfAbsent(c[2], k -> new ArrayList<>());
        }
        for (Map.Entry<String, StringBuilder> e : textos.entrySet()) {
            String bloque = e.getKey().substring(0, e.getKey().indexOf('/'));
            bloques.get(bloque).add(new Text.Line(e.getValue().toString(), cajas.get(e.getKey())));
        }
        List<Text.TextBlock> lista = new ArrayList<>();
        for (List<Text.Line> lineas : bloques.values()) lista.add(new Text.TextBlock(lineas));
        return new Text(lista);
    }
}
