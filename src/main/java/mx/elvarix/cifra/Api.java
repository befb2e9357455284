/*
 * Talks to the CIFRA backend over HTTPS only and turns every response into either a JSONObject or
 * an Error. The static vincular and entrar calls link the phone and store the returned token in
 * Prefs. Instances then read that URL and token and send get, post, multipart subir and raw bytes
 * requests under /movil/. All JSON calls go through pedir, which opens the connection with abrir,
 * writes any body, reads the reply, and maps the HTTP status and the ok flag to Error codes.
 */
package mx.elvarix.cifra;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Cliente HTTPS mínimo. Recibe el mismo JSON del backend y no guarda datos. */
public final class Api {
    /**
     * The code is an HTTP status, or 0 when no usable connection was made, or 422 when the server
     * answered below 400 without ok true. It is -1 for failures on the phone itself, such as an
     * unreadable file or a token that was not stored.
     */
    public static final class Error extends Exception {
        /** 0 = sin conexión, 401 = no autorizado. */
        public final int codigo;
        /** El servidor pide un código antes de continuar. */
        public boolean necesitaCodigo;

        public Error(String mensaje, int codigo) {
            super(mensaje);
            this.codigo = codigo;
        }
        public boolean sinConexion() { return codigo == 0; }
        public boolean noAutorizado() { return codigo == 401; }
    }

    private final Context ctx;
    private final String base;
    private final String token;

    /**
     * URL and token are read from Prefs once. An instance created before vincular or entrar stores
     * a new link keeps the old values, so a fresh Api is needed afterwards.
     */
    public Api(Context context) {
        ctx = context.getApplicationContext();
        base = Prefs.url(ctx);
        token = Prefs.token(ctx);
    }

    /** Normaliza la URL. Nunca acepta HTTP sin TLS. */
    public static String normalizarUrl(String valor) {
        String url = valor == null ? "" : valor.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url.isEmpty()) return url;
        if (url.startsWith("http://")) url = "https://" + url.substring(7);
        if (!url.startsWith("https://")) url = "https://" + url;
        return url;
    }

    /** Vincula el celular con un código y guarda la llave recibida. */
    public static void vincular(Context context, String urlBase, String codigo, String nombre) throws Error {
        String url = normalizarUrl(urlBase);
        JSONObject cuerpo = new JSONObject();
        try {
            cuerpo.put("codigo", codigo.trim());
            cuerpo.put("nombre", nombre);
        } catch (Exception ignored) {}
        // Sent with an empty token because the phone has none yet. The token, sistema and version
        // from the reply are saved together with the normalized URL.
        JSONObject respuesta = pedir(url + "/movil/vincular", "POST", "", cuerpo.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        Prefs.guardarVinculo(context, url, respuesta.optString("token"), respuesta.optString("sistema"), respuesta.optString("version"));
        // Reading Prefs afterwards, rather than the response, catches both a reply without a token
        // and a value that did not persist.
        if (Prefs.token(context).isEmpty()) {
            throw new Error("No se pudo guardar la llave en este celular.", -1);
        }
    }

    /** Vincula el celular con correo, contraseña y código opcional; el Bearer no viaja en URLs. */
    public static void entrar(Context context, String urlBase, String email, String pass, String mfa, String nombre) throws Error {
        String url = normalizarUrl(urlBase);
        JSONObject cuerpo = new JSONObject();
        try {
            cuerpo.put("email", email.trim());
            cuerpo.put("pass", pass);
            cuerpo.put("codigo", mfa == null ? "" : mfa.trim());
            cuerpo.put("nombre", nombre);
        } catch (Exception ignored) {}
        // When the server asks for a second-factor code, pedir throws an Error with necesitaCodigo
        // set, so nothing is saved and the call can be repeated with mfa filled in.
        JSONObject respuesta = pedir(url + "/movil/entrar", "POST", "", cuerpo.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        Prefs.guardarVinculo(context, url, respuesta.optString("token"), respuesta.optString("sistema"), respuesta.optString("version"));
        if (Prefs.token(context).isEmpty()) {
            throw new Error("No se pudo guardar la llave en este celular.", -1);
        }
    }

    public JSONObject get(String ruta) throws Error {
        return pedir(base + "/movil/" + ruta, "GET", token, null, null);
    }

    public JSONObject post(String ruta, JSONObject cuerpo) throws Error {
        // A null body is sent as an empty JSON object, so the request always carries a
        // Content-Type and a length.
        byte[] datos = (cuerpo == null ? "{}" : cuerpo.toString()).getBytes(StandardCharsets.UTF_8);
        return pedir(base + "/movil/" + ruta, "POST", token, datos, "application/json");
    }

    /** Envía metadatos y una imagen en UNA sola petición multipart. */
    public JSONObject subir(String ruta, Map<String, String> campos, File archivo, String mime) throws Error {
        // The boundary is a random UUID without dashes, so it is very unlikely to occur inside the
        // image bytes. The whole body, file included, is built in memory because pedir needs its
        // exact length for fixed-length streaming.
        String frontera = "cifra" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> campo : campos.entrySet()) {
                escribir(cuerpo, "--" + frontera + "\r\nContent-Disposition: form-data; name=\"" +
                    campo.getKey() + "\"\r\n\r\n" + (campo.getValue() == null ? "" : campo.getValue()) + "\r\n");
            }
            // The file part always goes last under the field name archivo, and null field values
            // are sent as empty strings.
            escribir(cuerpo, "--" + frontera + "\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\"" +
                archivo.getName() + "\"\r\nContent-Type: " + mime + "\r\n\r\n");
            try (FileInputStream entrada = new FileInputStream(archivo)) { copiar(entrada, cuerpo); }
            escribir(cuerpo, "\r\n--" + frontera + "--\r\n");
        } catch (IOException e) {
            throw new Error("No se pudo leer la foto del ticket.", -1);
        }
        return pedir(base + "/movil/" + ruta, "POST", token, cuerpo.toByteArray(), "multipart/form-data; boundary=" + frontera);
    }

    /** Descarga bytes autenticados. */
    public byte[] bytes(String ruta) throws Error {
        HttpURLConnection conexion = null;
        try {
            conexion = abrir(base + "/movil/" + ruta, "GET", token);
            int codigo = conexion.getResponseCode();
            // Any status other than 200 is reported with that status as the code. This Error is
            // not an IOException, so it passes the catch below unchanged.
            if (codigo != 200) throw new Error("No se pudo bajar el archivo (" + codigo + ").", codigo);
            try (InputStream entrada = conexion.getInputStream()) {
                ByteArrayOutputStream salida = new ByteArrayOutputStream();
                copiar(entrada, salida);
                return salida.toByteArray();
            }
        } catch (IOException e) {
            throw new Error("Sin conexión con CIFRA.", 0);
        } finally {
            if (conexion != null) conexion.disconnect();
        }
    }

    private static HttpURLConnection abrir(String url, String metodo, String token) throws IOException {
        // Every request passes this check, so an empty or non-HTTPS URL fails here as an
        // IOException and reaches the caller as a code-0 Error.
        if (!url.startsWith("https://")) throw new IOException("Solo HTTPS");
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setRequestMethod(metodo);
        // Read timeouts are chosen by path: 300000 ms for /movil/edc/subir, 180000 ms for
        // /movil/captura and 60000 ms for everything else.
        conexion.setConnectTimeout(15000);
        // La extracción de un EDC o una captura puede tardar más que una petición común.
        conexion.setReadTimeout(url.contains("/movil/edc/subir") ? 300000
            : (url.contains("/movil/captura") ? 180000 : 60000));
        conexion.setRequestProperty("Accept", "application/json");
        conexion.setRequestProperty("User-Agent", "CIFRA-Android/" + BuildConfig.VERSION_NAME);
        // A blank token adds no Authorization header, which is how vincular and entrar make their
        // unauthenticated calls.
        if (token != null && !token.isEmpty()) conexion.setRequestProperty("Authorization", "Bearer " + token);
        return conexion;
    }

    private static JSONObject pedir(String url, String metodo, String token, byte[] cuerpo, String mime) throws Error {
        HttpURLConnection conexion = null;
        try {
            conexion = abrir(url, metodo, token);
            if (cuerpo != null) {
                conexion.setDoOutput(true);
                conexion.setRequestProperty("Content-Type", mime);
                // Fixed-length mode sends Content-Length up front instead of chunking the body.
                conexion.setFixedLengthStreamingMode(cuerpo.length);
                try (OutputStream salida = conexion.getOutputStream()) { salida.write(cuerpo); }
            }
            int codigo = conexion.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null. In that
            // case the text stays empty and the JSON parse below fails.
            InputStream flujo = codigo >= 400 ? conexion.getErrorStream() : conexion.getInputStream();
            String texto = "";
            if (flujo != null) try (InputStream entrada = flujo) {
                ByteArrayOutputStream salida = new ByteArrayOutputStream();
                copiar(entrada, salida);
                texto = salida.toString("UTF-8");
            }
            JSONObject json;
            // A body that is not JSON becomes an Error carrying the HTTP status, and a 404 gets
            // its own message.
            try { json = new JSONObject(texto); } catch (Exception e) {
                throw new Error(codigo == 404 ? "Esa dirección no es un CIFRA 1.6.0 o más nuevo."
                    : "CIFRA respondió algo inesperado (" + codigo + ").", codigo);
            }
            // Example: HTTP 200 with ok false throws code 422 with the server's error text. HTTP
            // 401 with a JSON body throws code 401, which noAutorizado reports.
            if (codigo >= 400 || !json.optBoolean("ok", false)) {
                Error error = new Error(json.optString("error", "CIFRA no pudo completar la petición (" + codigo + ")."), codigo < 400 ? 422 : codigo);
                error.necesitaCodigo = json.optBoolean("necesita_codigo", false);
                throw error;
            }
            return json;
        } catch (IOException e) {
            throw new Error("Sin conexión con CIFRA. Revisa el internet o la dirección.", 0);
        } finally {
            if (conexion != null) conexion.disconnect();
        }
    }

    private static void escribir(OutputStream salida, String texto) throws IOException {
        salida.write(texto.getBytes(StandardCharsets.UTF_8));
    }

    private static void copiar(InputStream entrada, OutputStream salida) throws IOException {
        byte[] buffer = new byte[16384];
        // Copies in 16 KB chunks until read returns -1, and also stops on a zero-length read.
        for (int leido; (leido = entrada.read(buffer)) > 0; ) salida.write(buffer, 0, leido);
    }
}
