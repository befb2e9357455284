/*
 * Records errors to the system log and appends a timestamped line for each one to a private file,
 * and returns the tail of that file for display. iniciar stores the application context so that
 * errors can still be written when a caller passes a null context.
 */
package mx.elvarix.cifra;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Diagnóstico local de errores. */
public final class Bitacora {
    private static Context app;

    private Bitacora() {}
    public static void iniciar(Context context) { app = context.getApplicationContext(); }

    /**
     * Synchronized so that concurrent callers append whole lines. Once the file passes 200000
     * bytes it is deleted and started over, and any failure while writing is dropped, so logging
     * never throws.
     */
    public static synchronized void error(Context context, String titulo, Throwable error) {
        Log.w("CIFRA", titulo, error);
        Context base = context != null ? context.getApplicationContext() : app;
        if (base == null) return;
        try {
            File archivo = new File(base.getFilesDir(), "cifra-errores.txt");
            if (archivo.length() > 200_000) archivo.delete();
            try (FileWriter salida = new FileWriter(archivo, true)) {
                String marca = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                salida.write(marca + " · " + titulo + ": " +
                    (error == null ? "" : error.getClass().getSimpleName() + " " + error.getMessage()) + "\n");
            }
        } catch (Exception ignored) {}
    }

    public static String leer(Context context) {
        File archivo = new File(context.getFilesDir(), "cifra-errores.txt");
        if (!archivo.exists()) return "";
        try {
            String texto = new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);
            // Only the last 4000 characters are returned, and a file that cannot be read gives an
            // empty string.
            return texto.length() > 4000 ? texto.substring(texto.length() - 4000) : texto;
        } catch (Exception e) { return ""; }
    }
}
