/*
 * Keeps a folder-based queue of documents waiting to be uploaded. agregar copies a PDF as is, or
 * decodes, rotates and shrinks an image, saves it as JPEG and reads its text and QR codes on the
 * device; it then writes a .json with the same id holding the type, note, creation time, file name
 * and read text. subirTodo walks the .json files oldest first, sends each one through Api, and
 * deletes both files once the upload returns. Both public mutators are synchronized on the class,
 * so an add never interleaves with a drain.
 */
package mx.elvarix.cifra;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Cola de tickets pendientes de subir.
 *
 * Cada documento se guarda aquí con un .json junto con el texto leído por OCR
 * en el propio dispositivo. "subirTodo" los manda uno por uno.
 *
 * OCR: Google ML Kit (reconocimiento de texto de latín), local.
 */
public final class Cola {

    private Cola() {}

    /** Lado máximo de la imagen al guardarla en la cola. */
    private static final int LADO_MAX = 2000;

    /**
     * Called before every listing or write, so callers never find the folder missing; mkdirs does
     * nothing when it already exists.
     */
    private static File carpeta(Context c) {
        File d = new File(c.getFilesDir(), "cola");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();

        return d;
    }

    /** Cuántos documentos esperan subir (tickets y capturas juntos). */
    public static int pendientes(Context c) {
        // Only .json files count, so data files and entries renamed to .json.rechazado are left
        // out; a null listing counts as zero.
        File[] archivos = carpeta(c).listFiles((dir, n) -> n.endsWith(".json"));

        return archivos == null ? 0 : archivos.length;
    }

    /** Tipos que puede llevar un documento de la cola. */
    public static final String TICKET = "ticket";
    public static final String CAPTURA = "captura";

    /**
     * Copia un ticket (imagen o PDF) a la cola, con su texto por OCR.
     */
    public static void agregar(Context c, Uri origen, String mime, String nota) throws Exception {
        // Defaults the type to TICKET, so a QR read is attempted for images.
        agregar(c, origen, mime, nota, TICKET);
    }

    /**
     * Copia un documento (imagen o PDF) a la cola.
     *
     * Una captura no lleva QR.
     */
    public static synchronized void agregar(Context c, Uri origen, String mime, String nota, String tipo) throws Exception {
        // The current time in milliseconds names every file of the entry, which makes name order
        // follow creation order.
        String id = String.valueOf(System.currentTimeMillis());
        File dir = carpeta(c);

        // Dos tickets en el mismo milisegundo no se pueden pisar.
        while (new File(dir, id + ".json").exists() || new File(dir, id + ".jpg").exists()
                || new File(dir, id + ".pdf").exists()) {
            // Bumps the id by one until none of the entry's file names is taken, e.g. a taken
            // 1700000000000 becomes 1700000000001.
            id = String.valueOf(Long.parseLong(id) + 1L);
        }

        JSONObject meta = new JSONObject();
        // Any type other than CAPTURA, including null, is stored as TICKET.
        meta.put("tipo", CAPTURA.equals(tipo) ? CAPTURA : TICKET);
        meta.put("nota", nota == null ? "" : nota);
        meta.put("creado", System.currentTimeMillis());

        ContentResolver cr = c.getContentResolver();

        // PDFs are copied byte for byte and get no texto_ocr or qr keys, so subirTodo sends empty
        // strings for them through optString.
        if ("application/pdf".equals(mime)) {
            File destino = new File(dir, id + ".pdf");

            try (InputStream in = cr.openInputStream(origen);
                 OutputStream out = new java.io.FileOutputStream(destino)) {
                if (in == null)
                    throw new Exception("No se pudo abrir el PDF");

                byte[] buf = new byte[16384];
                int n;

                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
            }

            meta.put("mime", "application/pdf");
            meta.put("archivo", destino.getName());
        } else {
            // leerImagen returns null when the source has no readable size or cannot be decoded,
            // which stops the add before any file is written.
            Bitmap img = leerImagen(c, origen);

            if (img == null)
                throw new Exception("No se pudo leer la imagen");

            File destino = new File(dir, id + ".jpg");

            try (OutputStream out = new java.io.FileOutputStream(destino)) {
                img.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }

            meta.put("mime", "image/jpeg");
            meta.put("archivo", destino.getName());
            // OCR and QR both run on the already shrunk and rotated bitmap, the same pixels that
            // get saved; each returns an empty string on failure, so the entry is still saved.
            meta.put("texto_ocr", leerTexto(c, img));
            // Una captura no es un CFDI: no se le lee el QR.
            meta.put("qr", CAPTURA.equals(tipo) ? "" : leerQr(c, img));
            // Recycled only after both readers are done with the bitmap.
            img.recycle();
        }

        // The .json is written last, and pendientes and subirTodo list only .json files, so a data
        // file whose copy did not finish is never picked up.
        Files.write(new File(dir, id + ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Resultado de vaciar la cola. */
    public static final class Resultado {
        /**
         * Entries the server accepted as new versus those it answered with duplicado true.
         */
        public int  subidos;
        public int  duplicados;
        public int  pendientes;
        /**
         * ultimoId and ultimo come from the last ticket response of the run; they stay 0 and null
         * when no ticket was uploaded.
         */
        public long ultimoId;
        public JSONObject ultimo;
        /** Respuestas del servidor por cada captura subida. */
        public final org.json.JSONArray capturas = new org.json.JSONArray();
        /**
         * Holds the message of the last error seen, even if later entries succeeded; empty means
         * no error happened in this run.
         */
        public String error = "";
    }

    /**
     * Sube todos los tickets pendientes. Para al primer error de red; el
     * ticket que falló queda en la cola.
     */
    public static synchronized Resultado subirTodo(Context c) {
        Resultado res = new Resultado();

        // Without a link nothing is sent; the result only reports the queue size and a message.
        if (!Prefs.vinculado(c)) {
            res.pendientes = pendientes(c);
            res.error      = "Vincula la app con tu CIFRA para subir los tickets.";

            return res;
        }

        Api api = new Api(c);

        File[] archivos = carpeta(c).listFiles((dir, n) -> n.endsWith(".json"));

        if (archivos == null)
            archivos = new File[0];

        Arrays.sort(archivos); // por nombre = por fecha, los más viejos primero

        // Each entry is handled on its own: one that fails with a non-fatal error is set aside and
        // the loop moves on to the next.
        for (File meta : archivos) {
            try {
                JSONObject m = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));

                // The data file is looked up next to the .json by its stored name; a .json without
                // it is deleted, skipped, and counted in neither subidos nor duplicados.
                File archivo = new File(meta.getParentFile(), m.optString("archivo"));

                if (!archivo.exists()) {
                    meta.delete(); // json sin archivo: basura

                    continue;
                }

                // Missing keys become empty strings through optString.
                Map<String, String> campos = new HashMap<>();
                campos.put("texto_ocr", m.optString("texto_ocr"));
                campos.put("qr", m.optString("qr"));
                campos.put("nota", m.optString("nota"));

                boolean esCaptura = CAPTURA.equals(m.optString("tipo"));

                // The stored mime defaults to image/jpeg when absent.
                JSONObject r = api.subir(esCaptura ? CAPTURA : TICKET, campos, archivo,
                        m.optString("mime", "image/jpeg"));

                if (r.optBoolean("duplicado"))
                    res.duplicados++;
                else
                    res.subidos++;

                // Capture responses are collected in order, while each ticket response overwrites
                // ultimoId and ultimo.
                if (esCaptura) {
                    res.capturas.put(r);
                } else {
                    res.ultimoId = r.optLong("id");
                    res.ultimo   = r.optJSONObject("ticket");
                }

                // Both files are deleted only after subir returned without throwing, so any
                // failure leaves the entry queued or set aside.
                archivo.delete();
                meta.delete();
            } catch (Api.Error e) {
                // Every Api.Error overwrites error, even when the loop then continues; a code
                // below 500 that is neither a connection nor an authorization failure, e.g. 400,
                // sets the entry aside.
                res.error = e.getMessage();

                // Sin red, o sin autorización: paramos sin borrar nada.
                if (e.sinConexion() || e.noAutorizado())
                    break;

                // Un servidor caído tampoco tiene caso machacarlo seguido.
                if (e.codigo >= 500)
                    break;

                // Otro error (archivo corrupto, rechazado): lo apartamos para
                // no quedarnos trabados en él.
                apartar(meta);
            } catch (Exception e) {
                // Algo falló fuera de la API (p. ej. al leer el archivo de la
                // cola). Se registra y se aparta.
                Bitacora.error(c, "subir ticket de la cola", e);
                // This catch also takes an unreadable or invalid .json, which is renamed aside so
                // later runs do not stop on it.
                res.error = "No se pudo leer un ticket de la cola.";
                apartar(meta);
            }
        }

        // Recounted from disk, so it includes entries left behind by a break but not those set
        // aside.
        res.pendientes = pendientes(c);

        return res;
    }

    private static void apartar(File meta) {
        // Only the .json is renamed; the new name no longer ends in .json, so listings skip it,
        // while the data file keeps its name.
        meta.renameTo(new File(meta.getParentFile(), meta.getName() + ".rechazado"));
    }

    /**
     * Lee la imagen del ticket y la deja en un tamaño razonable.
     *
     * Se decodifica con submuestreo para no cargar una foto de 12 MP a memoria,
     * se corrige la orientación según el EXIF y se escala al lado máximo.
     */
    private static Bitmap leerImagen(Context c, Uri uri) throws Exception {
        ContentResolver cr = c.getContentResolver();

        // First pass reads only the dimensions, without allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;

        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }

        int muestra = 1;
        int grande  = Math.max(bounds.outWidth, bounds.outHeight);

        // No size means the stream is not a decodable image.
        if (grande <= 0)
            return null;

        // Doubles muestra while one more halving would still leave the longer side at or above
        // LADO_MAX: for 4032x3024, 4032/2 = 2016 ≥ 2000 gives 2, then 4032/4 = 1008 stops, so the
        // decode is 2016x1512.
        while (grande / (muestra * 2) >= LADO_MAX)
            muestra *= 2;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = muestra;

        Bitmap img;

        // The Uri is opened again because each decode consumes its stream.
        try (InputStream in = cr.openInputStream(uri)) {
            img = BitmapFactory.decodeStream(in, null, opt);
        }

        if (img == null)
            return null;

        int rotacion = 0;

        // BitmapFactory ignores EXIF orientation, so the degrees are read separately from a fresh
        // stream.
        try (InputStream in = cr.openInputStream(uri)) {
            if (in != null)
                rotacion = new ExifInterface(in).getRotationDegrees();
        } catch (Exception ignorar) {
            // Sin EXIF se deja la imagen sin girar.
        }

        // Final fit after subsampling: for 2016x1512 the factor is 2000/2016 ≈ 0.992, giving about
        // 2000x1500; smaller images keep factor 1 and are never enlarged.
        float escala = Math.min(1f, (float) LADO_MAX / Math.max(img.getWidth(), img.getHeight()));

        if (rotacion != 0 || escala < 1f) {
            Matrix m = new Matrix();
            m.postScale(escala, escala);
            // Scaling is applied before rotation; a 90 or 270 degree turn swaps width and height,
            // and filter true smooths the resampled result.
            m.postRotate(rotacion);

            Bitmap girada = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), m, true);

            // createBitmap can hand back the same object, so the source is recycled only when a
            // new bitmap came back.
            if (girada != img)
                img.recycle();

            img = girada;
        }

        return img;
    }

    /** Lee el texto de la imagen con ML Kit. Se bloquea hasta tener el resultado. */
    private static String leerTexto(Context c, Bitmap img) {
        TextRecognizer reco = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        try {
            // Blocks the calling thread for up to 40 seconds; Tasks.await throws on the main
            // thread or on timeout, and either case ends in the empty-string fallback.
            Text res = Tasks.await(reco.process(InputImage.fromBitmap(img, 0)), 40, TimeUnit.SECONDS);

            // ML Kit entrega los renglones por bloques, no en orden de lectura.
            // Los ponemos de arriba a abajo para que el texto salga leíble.
            List<Text.Line> lineas = new ArrayList<>();

            for (Text.TextBlock bloque : res.getTextBlocks())
                lineas.addAll(bloque.getLines());

            // Lines without a bounding box sort as top 0, so they come first.
            lineas.sort((a, b) -> Integer.compare(
                    a.getBoundingBox() == null ? 0 : a.getBoundingBox().top,
                    b.getBoundingBox() == null ? 0 : b.getBoundingBox().top));

            // Los renglones a la misma altura se juntan en una línea con
            // espacios en lugar de uno arriba del otro.
            StringBuilder sb = new StringBuilder();
            // Only the first line skips the separator, because sb is still empty then.
            int anterior = Integer.MIN_VALUE;

            for (Text.Line ln : lineas) {
                int centro = ln.getBoundingBox() == null ? 0 : ln.getBoundingBox().centerY();
                // The tolerance is half the line height, at least 12 px, or 20 without a box:
                // after a line centered at 100, a 30 px line centered at 110 differs by 10 < 15
                // and joins with two spaces, while one at 120 starts a new line.
                int alto = ln.getBoundingBox() == null ? 20 : Math.max(12, ln.getBoundingBox().height());

                if (sb.length() > 0)
                    sb.append(Math.abs(centro - anterior) < alto / 2 ? "  " : "\n");

                sb.append(ln.getText());
                anterior = centro;
            }

            return sb.toString();
        } catch (Exception e) {
            Bitacora.error(c, "leer el texto del ticket", e);

            // Sin texto el ticket igual se guarda en la cola.
            return "";
        } finally {
            // Closed on every path, failures included.
            reco.close();
        }
    }

    /** Lee todos los QR de la imagen. */
    private static String leerQr(Context c, Bitmap img) {
        BarcodeScanner escaner = BarcodeScanning.getClient();

        try {
            List<Barcode> codigos = Tasks.await(
                    escaner.process(InputImage.fromBitmap(img, 0)), 30, TimeUnit.SECONDS);

            // Sin repetidos, en el orden en que aparecen.
            Set<String> unicos = new LinkedHashSet<>();

            // Codes with a null or empty raw value are dropped; the LinkedHashSet keeps the first
            // occurrence of each value.
            for (Barcode b : codigos)
                if (b.getRawValue() != null && !b.getRawValue().isEmpty())
                    unicos.add(b.getRawValue());

            // Several values are joined by newlines; no codes give an empty string.
            return String.join("\n", unicos);
        } catch (Exception e) {
            Bitacora.error(c, "leer el QR del ticket", e);

            // Sin QR el ticket igual se guarda en la cola.
            return "";
        } finally {
            escaner.close();
        }
    }
}
