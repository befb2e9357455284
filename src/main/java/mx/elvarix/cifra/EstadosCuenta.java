/*
 * Lets the user send bank statements to the server, either files picked by hand for one chosen
 * account or every statement-like file found under a remembered folder. The hand path runs subir,
 * where the account is chosen and stored in cuentaElegida, then elegirArchivos, then resultado.
 * The folder path runs carpeta or elegirCarpeta, then resultado, then revisar, which walks the
 * tree and fingerprints each file so the server can filter out the ones it already knows. Both
 * paths end in leer, which uploads each file and shows one summary. The host activity must pass
 * its activity results to resultado, because both pickers are started on that activity with the
 * request codes below.
 */
package mx.elvarix.cifra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Leer los estados de cuenta: elegidos a mano o de una carpeta del celular.
 *  Un estado ya conocido no se vuelve a leer: CIFRA lo reconoce por su huella y se salta. */
final class EstadosCuenta {

    /**
     * Request codes checked in resultado; they must not collide with other request codes the host
     * activity uses.
     */
    static final int REQ_ARCHIVOS = 5;
    static final int REQ_CARPETA = 6;

    /** Tipos que se ofrecen en el selector de archivos. */
    private static final String[] MIMES = {
            "application/pdf", "image/*", "text/*", "application/xml", "application/zip",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/octet-stream", "application/x-ofx",
    };
    /** Extensiones que se reconocen como estado de cuenta al recorrer la carpeta. */
    private static final String[] EXT = {"pdf", "xml", "csv", "txt", "xlsx", "xls",
            "ofx", "qfx", "zip", "jpg", "jpeg", "png", "webp", "sta", "mt940", "940"};

    /**
     * Host activity used for dialogs, the content resolver, the cache directory and the picker
     * intents; alTerminar is run only after a successful upload summary.
     */
    private final Activity actividad;
    private final Runnable alTerminar;

    /**
     * Account picked in the subir dialog, kept here because the file picker result arrives later
     * in resultado, which stamps it on every chosen file; it stays 0 until a row is tapped.
     */
    private int cuentaElegida;
    private String nombreElegida = "";

    EstadosCuenta(Activity actividad, Runnable alTerminar) {
        this.actividad = actividad;
        this.alTerminar = alTerminar;
    }

    // ───────────────────────────── punto de entrada ─────────────────────────────

    /** Pregunta de qué cuenta es el estado y abre el selector de archivos. */
    void subir() {
        // Not cancelable, so it stays up until the callback dismisses it, whether or not the
        // account request succeeds.
        ProgressDialog espera = ProgressDialog.show(actividad, null, "Cargando tus cuentas…", true, false);
        Ui.fondo(actividad,
                () -> new Api(actividad).get("edc/cuentas"),
                (r, e) -> {
                    espera.dismiss();
                    // A thrown error shows its own message; a missing response without an error
                    // gets a generic one.
                    if (e != null || r == null) {
                        aviso("No se pudo", e != null ? e.getMessage() : "Sin respuesta de CIFRA.");
                        return;
                    }
                    JSONArray grupos = r.optJSONArray("grupos");
                    if (grupos == null || grupos.length() == 0) {
                        aviso("Sin cuentas", "Primero da de alta tus cuentas y tarjetas en CIFRA (Cuentas).");
                        return;
                    }
                    LinearLayout cuerpo = Ui.columna(actividad);
                    cuerpo.setPadding(Ui.dp(actividad, 16), Ui.dp(actividad, 4), Ui.dp(actividad, 16), Ui.dp(actividad, 16));
                    // One-element holder so each row's click lambda can reach the dialog, which is
                    // only built after all rows exist.
                    AlertDialog[] lista = new AlertDialog[1];
                    for (int i = 0; i < grupos.length(); i++) {
                        JSONObject g = grupos.optJSONObject(i);
                        if (g == null) continue;
                        cuerpo.addView(Ui.texto(actividad, g.optString("grupo"), 13, Ui.TENUE, true));
                        JSONArray cuentas = g.optJSONArray("cuentas");
                        for (int j = 0; cuentas != null && j < cuentas.length(); j++) {
                            JSONObject c = cuentas.optJSONObject(j);
                            if (c == null) continue;
                            // Name plus last digits when present, for example "Nómina" with
                            // terminacion "1234" gives "Nómina ···1234".
                            String nom = c.optString("nombre")
                                    + (c.optString("terminacion").isEmpty() ? "" : " ···" + c.optString("terminacion"));
                            // The label depends on the account's metodo; the AI name comes from
                            // ia_nombre and falls back to the literal default.
                            String quien = "claude".equals(c.optString("metodo"))
                                    ? "Lo lee " + r.optString("ia_nombre", "Claude") : "Lo lee CIFRA";
                            String prev = quien
                                    + (c.optString("ultimo_txt").isEmpty() ? "" : " · último: " + c.optString("ultimo_txt"));
                            Button fila = Ui.boton(actividad, nom + "\n" + prev, Ui.SECUNDARIO);
                            fila.setTextSize(15);
                            int idC = c.optInt("id");
                            fila.setOnClickListener(v -> {
                                // Closes the account list before the system picker opens; the
                                // choice is stored first, because resultado reads it.
                                if (lista[0] != null) lista[0].dismiss();
                                cuentaElegida = idC;
                                nombreElegida = nom;
                                elegirArchivos();
                            });
                            cuerpo.addView(fila);
                        }
                    }
                    // Shown only when the response's ia flag is false or missing.
                    if (!r.optBoolean("ia")) {
                        cuerpo.addView(Ui.texto(actividad,
                                "Sin llave de IA en CIFRA solo se leen los estados que el lector cuadra. "
                                        + "Ponla en Configuración › Inteligencia artificial para que Claude lea los demás.",
                                12, Ui.AVISO, false));
                    }
                    ScrollView scroll = new ScrollView(actividad);
                    scroll.addView(cuerpo);
                    lista[0] = new AlertDialog.Builder(actividad)
                            .setTitle("¿De qué cuenta es el estado de cuenta?")
                            .setView(scroll)
                            .setNegativeButton("Cancelar", null).show();
                });
    }

    // ───────────────────────────── los archivos que CIFRA lee ─────────────────────────────

    private void elegirArchivos() {
        // A generic type plus EXTRA_MIME_TYPES lets the picker offer several types at once, and
        // EXTRA_ALLOW_MULTIPLE allows more than one file in a single pick.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, MIMES)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            actividad.startActivityForResult(i, REQ_ARCHIVOS);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(actividad, "No hay dónde elegir archivos en este celular.", Toast.LENGTH_LONG).show();
        }
    }

    /** Primera vez: elegir la carpeta. Ya elegida: revisarla o cambiarla. */
    void carpeta() {
        // A saved folder is reused only while a persisted read grant still exists for it;
        // otherwise the user must pick again.
        String guardada = Prefs.texto(actividad, "edc_carpeta");
        if (guardada.isEmpty() || !tienePermiso(Uri.parse(guardada))) {
            elegirCarpeta();
            return;
        }
        String nombre = Prefs.texto(actividad, "edc_carpeta_nombre");
        new AlertDialog.Builder(actividad)
                .setTitle("Carpeta de bancos")
                .setMessage("Se revisa «" + (nombre.isEmpty() ? "tu carpeta" : nombre) + "». "
                        + "Solo se leen los archivos que CIFRA no conoce.")
                .setPositiveButton("Revisar", (d, w) -> revisar(Uri.parse(guardada)))
                .setNeutralButton("Elegir otra", (d, w) -> elegirCarpeta())
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Compares the saved tree URI with each persisted grant and requires the read flag, so a
     * write-only grant does not count.
     */
    private boolean tienePermiso(Uri arbol) {
        for (UriPermission p : actividad.getContentResolver().getPersistedUriPermissions())
            if (p.getUri().equals(arbol) && p.isReadPermission()) return true;
        return false;
    }

    private void elegirCarpeta() {
        try {
            actividad.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_CARPETA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(actividad, "Este celular no deja elegir carpetas.", Toast.LENGTH_LONG).show();
        }
    }

    /** Resultado de ambos selectores. true si la petición era de esta clase. */
    boolean resultado(int request, int result, Intent data) {
        // Returns true for both request codes even when the user cancels, so the caller knows the
        // result was handled here.
        if (request == REQ_ARCHIVOS) {
            if (result == Activity.RESULT_OK && data != null) {
                List<Uri> uris = new ArrayList<>();
                // Multiple selection arrives as ClipData and a single pick as getData; if neither
                // is set, the list stays empty and nothing is read.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // Hand-picked files carry no path or size; they all get the same account,
                // cuentaElegida.
                List<Archivo> archivos = new ArrayList<>();
                for (Uri uri : uris) {
                    Archivo a = new Archivo();
                    a.uri = uri;
                    a.nombre = nombreDe(uri);
                    a.cuenta = cuentaElegida;
                    archivos.add(a);
                }
                if (!archivos.isEmpty()) leer(archivos, "subido");
            }
            return true;
        }
        if (request == REQ_CARPETA) {
            if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri arbol = data.getData();
                // If the provider refuses to persist the grant, the folder is still saved and
                // scanned now, but tienePermiso will fail next time and carpeta will ask for a
                // folder again.
                try {
                    actividad.getContentResolver().takePersistableUriPermission(
                            arbol, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignorado) { /* el proveedor no persiste: se revisa igual */ }
                Prefs.texto(actividad, "edc_carpeta", arbol.toString());
                // Shown name is the tree id after its last colon, for example
                // "primary:Documentos/Bancos" becomes "Documentos/Bancos"; an id without a colon
                // is used whole.
                String ruta = DocumentsContract.getTreeDocumentId(arbol);
                Prefs.texto(actividad, "edc_carpeta_nombre",
                        ruta.contains(":") ? ruta.substring(ruta.lastIndexOf(':') + 1) : ruta);
                revisar(arbol);
            }
            return true;
        }
        return false;
    }

    /** Recorre la carpeta por su árbol, saca la huella de cada candidato y
     *  pregunta a CIFRA cuáles conoce. Solo se ofrecen para leer los que faltan. */
    private void revisar(Uri arbol) {
        ProgressDialog espera = ProgressDialog.show(actividad, null,
                "Buscando estados de cuenta en la carpeta…", true, false);
        // The work lambda returns a three-element array that the second lambda unpacks; any
        // exception thrown while reading the folder, hashing or posting ends the whole scan in the
        // error branch.
        Ui.fondo(actividad, () -> {
            List<Archivo> todos = new ArrayList<>();
            recorrer(arbol, DocumentsContract.getTreeDocumentId(arbol), "", todos, 0);
            // Hashes every candidate one by one, updating the progress text through runOnUiThread
            // before each file; pos is copied so each posted message keeps its own number.
            for (int i = 0; i < todos.size(); i++) {
                int pos = i + 1;
                actividad.runOnUiThread(() -> espera.setMessage(
                        "Sacando huellas: " + pos + " de " + todos.size() + "…"));
                todos.get(i).sha = sha256(todos.get(i).uri);
            }
            actividad.runOnUiThread(() -> espera.setMessage("Preguntando a CIFRA cuáles ya conoce…"));
            // Keyed by content hash, so files with identical bytes collapse to one entry and the
            // one found later wins.
            Map<String, Archivo> porSha = new HashMap<>();
            for (Archivo a : todos) porSha.put(a.sha, a);
            List<Archivo> nuevos = new ArrayList<>();
            int conocidos = 0;
            Api api = new Api(actividad);
            // Sends hashes in batches of 400; for example 950 files give requests for indexes
            // 0–399, 400–799 and 800–949.
            for (int d = 0; d < todos.size(); d += 400) {
                JSONArray arr = new JSONArray();
                for (int i = d; i < Math.min(todos.size(), d + 400); i++) {
                    Archivo a = todos.get(i);
                    arr.put(new JSONObject().put("sha", a.sha).put("nombre", a.nombre)
                            .put("ruta", a.ruta).put("bytes", a.bytes));
                }
                // Each batch's response lists rows with an estado; only "nuevo" and "conocido" are
                // acted on, and any other value is neither offered nor counted.
                JSONObject r = api.post("edc/conocidos", new JSONObject().put("archivos", arr));
                JSONArray filas = r.optJSONArray("archivos");
                for (int i = 0; filas != null && i < filas.length(); i++) {
                    JSONObject f = filas.optJSONObject(i);
                    if (f == null) continue;
                    // New files take the account id and name the server suggests; the contains
                    // check keeps a repeated row from adding the same file twice.
                    if ("nuevo".equals(f.optString("estado"))) {
                        Archivo a = porSha.get(f.optString("sha"));
                        if (a != null && !nuevos.contains(a)) {
                            a.cuenta = f.optInt("cuenta_id");
                            a.cuentaNombre = f.optString("cuenta");
                            nuevos.add(a);
                        }
                    } else if ("conocido".equals(f.optString("estado"))) conocidos++;
                }
            }
            // The total counts every candidate found, so known, new and otherwise-classified files
            // together make it up.
            return new Object[]{nuevos, conocidos, todos.size()};
        }, (o, e) -> {
            espera.dismiss();
            // Server errors (Api.Error) show their own message; any other failure, such as an
            // unreadable file, suggests choosing another folder.
            if (e != null || o == null) {
                Bitacora.error(actividad, "revisar carpeta", e);
                aviso("No se pudo revisar", e instanceof Api.Error ? e.getMessage()
                        : "No se pudo leer la carpeta. Elige otra.");
                return;
            }
            @SuppressWarnings("unchecked")
            List<Archivo> nuevos = (List<Archivo>) o[0];
            int conocidos = (Integer) o[1];
            int total = (Integer) o[2];
            // Zero means the walk found no file with a listed extension, so no hashes were sent.
            if (total == 0) {
                aviso("Carpeta vacía", "No hay estados de cuenta (PDF, XML, Excel, CSV, ZIP o fotos) en esa carpeta.");
                return;
            }
            if (nuevos.isEmpty()) {
                aviso("Todo al día", total + (total == 1 ? " archivo" : " archivos")
                        + ": todos ya los conocía CIFRA. No se vuelve a leer ninguno.");
                return;
            }
            StringBuilder msg = new StringBuilder();
            msg.append(nuevos.size()).append(nuevos.size() == 1 ? " archivo nuevo" : " archivos nuevos")
                    .append(" · ").append(conocidos)
                    .append(" ya conocido").append(conocidos == 1 ? "" : "s").append(" (no se vuelven a leer).\n\n");
            // Lists at most 15 names; for example 18 new files give 15 lines plus "… y 3 más".
            for (int i = 0; i < Math.min(15, nuevos.size()); i++) {
                Archivo a = nuevos.get(i);
                msg.append("• ").append(a.nombre).append(a.cuentaNombre.isEmpty()
                        ? " · cuenta por reconocer" : " · " + a.cuentaNombre).append("\n");
            }
            if (nuevos.size() > 15) msg.append("… y ").append(nuevos.size() - 15).append(" más\n");
            new AlertDialog.Builder(actividad)
                    .setTitle("Carpeta de bancos")
                    .setMessage(msg.toString().trim())
                    .setPositiveButton(nuevos.size() == 1 ? "Leer el nuevo" : "Leer los " + nuevos.size() + " nuevos",
                            (d, w) -> leer(nuevos, "carpeta"))
                    .setNegativeButton("Ahora no", null).show();
        });
    }

    /** Recorre el árbol de la carpeta por documentId, bajando a las subcarpetas. */
    private void recorrer(Uri arbol, String documento, String ruta, List<Archivo> salida, int prof)
            throws Exception {
        // Root is depth 0, so six levels of subfolders are walked. The size limit is checked only
        // on entering a folder, so the folder being read is always finished.
        if (prof > 6 || salida.size() > 3000) return;    // límite de profundidad y de archivos
        Uri hijos = DocumentsContract.buildChildDocumentsUriUsingTree(arbol, documento);
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE};
        try (Cursor c = actividad.getContentResolver().query(hijos, cols, null, null, null)) {
            if (c == null) throw new Exception("No se pudo leer " + hijos);
            while (c.moveToNext()) {
                String id = c.getString(0);
                String nombre = c.getString(1) == null ? "" : c.getString(1);
                // Subfolders are walked depth first before the siblings that follow them, with the
                // relative path growing, for example "Banco/" and then "Banco/Tarjeta/".
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    recorrer(arbol, id, ruta + nombre + "/", salida, prof + 1);
                    continue;
                }
                if (!esEstado(nombre)) continue;
                Archivo a = new Archivo();
                a.uri = DocumentsContract.buildDocumentUriUsingTree(arbol, id);
                a.nombre = nombre;
                a.ruta = ruta;
                // A provider that reports no size gives 0 bytes.
                a.bytes = c.isNull(3) ? 0 : c.getLong(3);
                salida.add(a);
            }
        } catch (Exception e) {
            // A folder that can't be read fails the whole scan, so it isn't taken as empty.
            Bitacora.error(actividad, "recorrer carpeta", e);
            throw e;
        }
    }

    /**
     * Needs a dot and does not accept dot-leading names, compares the lowercased last extension,
     * so "Estado.PDF" passes while ".oculto.pdf" and "README" do not.
     */
    private static boolean esEstado(String nombre) {
        int p = nombre.lastIndexOf('.');
        if (p < 0 || nombre.startsWith(".")) return false;
        String ext = nombre.substring(p + 1).toLowerCase(Locale.ROOT);
        for (String e : EXT) if (e.equals(ext)) return true;
        return false;
    }

    /** Huella SHA-256 del archivo, leída por flujo. Es la identidad del estado. */
    private String sha256(Uri uri) throws Exception {
        // Streams the file in 64 KiB blocks so large files never sit in memory whole; the 32-byte
        // digest becomes 64 lowercase hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = actividad.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new Exception("No se pudo abrir " + uri);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /**
     * Prefers the provider's display name; on a query failure or a null name it falls back to the
     * URI's last segment after its last '/', and to "estado.pdf" if there is none.
     */
    private String nombreDe(Uri uri) {
        try (Cursor c = actividad.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignorado) { }
        String ruta = uri.getLastPathSegment();
        return ruta == null ? "estado.pdf" : ruta.substring(ruta.lastIndexOf('/') + 1);
    }

    /** Sube los archivos uno a uno a CIFRA para que los lea; cada uno pasa por una
     *  copia temporal en caché que se borra al terminar. */
    private void leer(List<Archivo> archivos, String origen) {
        ProgressDialog espera = new ProgressDialog(actividad);
        espera.setMessage("Leyendo 1 de " + archivos.size() + "…");
        espera.setCancelable(false);
        espera.show();
        Ui.fondo(actividad, () -> {
            List<String> bitacora = new ArrayList<>();
            int[] conteos = {0, 0, 0};    // movimientos nuevos, repetidos, archivos sin leer
            Api api = new Api(actividad);
            // Files are uploaded in order, one at a time; each one's failure is recorded and the
            // loop moves on, except when Api.Error reports no connection.
            for (int i = 0; i < archivos.size(); i++) {
                Archivo a = archivos.get(i);
                final int pos = i + 1;
                actividad.runOnUiThread(() -> espera.setMessage("Leyendo " + pos + " de " + archivos.size()
                        + ":\n" + a.nombre + "\n\nClaude puede tardar uno o dos minutos por archivo."));
                // Copia temporal en caché para subirla; se borra al terminar con el archivo.
                File copia = new File(actividad.getCacheDir(), "edc-" + System.currentTimeMillis() + "-" + i);
                // The content is copied into the cache first so the upload works on a plain File;
                // the name includes the time and index so copies in one run do not clash.
                try {
                    try (InputStream in = actividad.getContentResolver().openInputStream(a.uri);
                         OutputStream out = new FileOutputStream(copia)) {
                        if (in == null) throw new Exception("No se pudo abrir el archivo.");
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    Map<String, String> campos = new HashMap<>();
                    campos.put("cuenta_id", String.valueOf(a.cuenta));
                    campos.put("nombre", a.nombre);
                    campos.put("ruta", a.ruta);
                    campos.put("origen", origen);
                    // Sends the account, name, relative path and origin ("subido" or "carpeta") as
                    // form fields; hand-picked files send an empty path.
                    JSONObject r = api.subir("edc/subir", campos, copia, "application/octet-stream");
                    // A read statement adds its loaded and repeated counts; one the server already
                    // knew is listed but not counted as a failure; anything else counts as unread.
                    if (r.optBoolean("leido")) {
                        conteos[0] += r.optInt("cargados");
                        conteos[1] += r.optInt("repetidos");
                        bitacora.add("✓ " + a.nombre + (r.optString("cuenta").isEmpty() ? "" : " · " + r.optString("cuenta"))
                                + "\n   " + r.optString("mensaje"));
                    } else if ("conocido".equals(r.optString("estatus"))) {
                        bitacora.add("• " + a.nombre + ": ya se había leído.");
                    } else {
                        conteos[2]++;
                        bitacora.add("✗ " + a.nombre + "\n   " + r.optString("mensaje"));
                    }
                } catch (Api.Error e) {
                    conteos[2]++;
                    bitacora.add("✗ " + a.nombre + "\n   " + e.getMessage());
                    // Only the current file is counted as unread; files after it are neither
                    // uploaded nor counted.
                    if (e.sinConexion()) break;    // no tiene caso seguir sin red
                } catch (Exception e) {
                    conteos[2]++;
                    bitacora.add("✗ " + a.nombre + "\n   No se pudo abrir el archivo.");
                } finally {
                    copia.delete();
                }
            }
            // Counts from the comment on conteos feed the headline, for example {1, 2, 0} gives "1
            // movimiento nuevo · 2 ya estaban" followed by the per-file log.
            StringBuilder msg = new StringBuilder();
            msg.append(conteos[0] == 1 ? "1 movimiento nuevo" : conteos[0] + " movimientos nuevos");
            if (conteos[1] > 0) msg.append(" · ").append(conteos[1]).append(" ya estaba").append(conteos[1] != 1 ? "n" : "");
            if (conteos[2] > 0) msg.append(" · ").append(conteos[2]).append(" sin leer");
            msg.append("\n\n");
            for (String b : bitacora) msg.append(b).append("\n");
            return msg.toString().trim();
        }, (resumen, e) -> {
            espera.dismiss();
            if (e != null) {
                aviso("No se pudo", e.getMessage());
                return;
            }
            new AlertDialog.Builder(actividad).setTitle("Estados de cuenta").setMessage(resumen)
                    .setPositiveButton("Listo", null).show();
            // Runs only after a summary is shown, never when the work failed.
            if (alTerminar != null) alTerminar.run();
        });
    }

    private void aviso(String titulo, String msg) {
        new AlertDialog.Builder(actividad).setTitle(titulo).setMessage(msg == null ? "" : msg)
                .setPositiveButton("Entendido", null).show();
    }

    /**
     * One candidate file; uri and nombre are always set, while ruta, bytes and sha are filled only
     * on the folder path. cuenta is 0 until an account is assigned, and an empty cuentaNombre is
     * shown as an account still to be recognized.
     */
    static final class Archivo {
        Uri uri;
        String nombre = "";
        long bytes;
        String ruta = "";
        String sha = "";
        int cuenta;
        String cuentaNombre = "";
    }
}
