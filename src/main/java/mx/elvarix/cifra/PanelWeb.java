/*
 * Shows the linked server's web system inside one WebView, with a loading bar. Links to that
 * server's host stay in the panel, while other hosts and all downloads go to Ui.abrirWeb. abrir
 * loads a path directly, or goes through entrarCon when the stored web session is older than 25
 * days. entrarCon sends the device token as a Bearer header to /movil/web, and onPageFinished
 * calls it again, at most once a minute, when a page title starts with "Entrar". Uploads take two
 * steps: the chrome client keeps the page's callback and opens a picker with REQ_ARCHIVO_WEB, then
 * the activity must pass the result to resultadoArchivo.
 */
package mx.elvarix.cifra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * El sistema web dentro de la app, solo en el servidor vinculado:
 * si la página trata de salir de ese dominio, se abre aparte.
 */
public final class PanelWeb {

    private final WebView web;
    private final ProgressBar carga;
    private final Activity act;
    /**
     * Server URL without trailing slashes; every load is base plus a path that starts with "/".
     */
    private final String base;
    /**
     * Empty when the stored URL has no host; navigation is compared against this value.
     */
    private final String host;
    private Oyente oyente;
    /**
     * Time of the last automatic re-login in milliseconds; it starts at 0, so the first "Entrar"
     * page always triggers one.
     */
    private long ultimoReintento;

    /** Código de la petición del selector de archivos de la web. */
    public static final int REQ_ARCHIVO_WEB = 41;
    /** Los archivos que la web le pide al celular. */
    private ValueCallback<Uri[]> archivos;
    /** Cada cuánto se renueva la sesión web con el token. */
    private static final long DIAS_25 = 25L * 24 * 3600 * 1000;

    public interface Oyente { void titulo(String titulo); }

    public PanelWeb(Activity act) {
        this.act = act;
        base = Prefs.url(act).replaceAll("/+$", "");
        Uri u = Uri.parse(base);
        host = u.getHost() != null ? u.getHost() : "";

        carga = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        carga.setIndeterminate(true);

        web = new WebView(act);
        WebSettings s = web.getSettings();
        // Pages get JavaScript and DOM storage but cannot read file: or content: URIs.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // La web se da cuenta que viene de la app
        s.setUserAgentString(s.getUserAgentString() + " CIFRA-App/1.6.7");
        // Las cookies de CIFRA se guardan entre entradas
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Hosts are compared ignoring case; a URL with no host counts as "" and matches
                // only when base had no host either.
                if (!host.equalsIgnoreCase(u.getHost() == null ? "" : u.getHost())) {
                    // Bajo responsabilidad del usuario: afuera del sistema, se abre solo
                    Ui.abrirWeb(act, u.toString());
                    return true;
                }
                // La ruta /salir no se carga dentro del panel
                String ruta = u.getPath() == null ? "" : u.getPath();
                // Returning true cancels the load, so any same-host path ending in /salir, such as
                // /cuenta/salir, is simply not followed.
                return ruta.endsWith("/salir");
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap ic) {
                carga.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView v, String url) {
                carga.setVisibility(View.GONE);
                // Writes the cookies to storage after every page so the session survives the app
                // being closed.
                CookieManager.getInstance().flush();
                String titulo = v.getTitle() == null ? "" : v.getTitle();
                // ¿La sesión web caducó? CIFRA manda a "Entrar": la app vuelve a
                // entrar con el token, como mucho una vez por minuto.
                if (titulo.startsWith("Entrar") && System.currentTimeMillis() - ultimoReintento > 60000) {
                    ultimoReintento = System.currentTimeMillis();
                    Uri u = Uri.parse(url);
                    String ruta = (u.getPath() == null ? "/" : u.getPath())
                            + (u.getQuery() != null ? "?" + u.getQuery() : "");
                    entrarCon(ruta);
                    return;
                }
                // Titles that are empty or just a URL are not passed to the listener.
                if (oyente != null && !titulo.isEmpty() && !titulo.startsWith("http")) {
                    // "Facturas · CIFRA" reaches the listener as "Facturas".
                    oyente.titulo(titulo.replace(" · CIFRA", ""));
                }
            }
        });

        // La web también pide subir archivos
        web.setWebChromeClient(new WebChromeClient() {
            /** Abre el selector de archivos del celular. */
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams p) {
                // An earlier request still waiting is answered with null, so the page sees it end
                // before the new callback replaces it.
                if (archivos != null) archivos.onReceiveValue(null);
                archivos = cb;
                try {
                    Intent pick = p.createIntent();
                    // Con extensiones en vez de tipos MIME se acepta cualquier archivo
                    for (String tipo : p.getAcceptTypes()) {
                        if (tipo != null && tipo.startsWith(".")) {
                            pick.setType("*/*");
                            break;
                        }
                    }
                    // The result arrives in the activity's onActivityResult, which has to forward
                    // it to resultadoArchivo.
                    act.startActivityForResult(pick, REQ_ARCHIVO_WEB);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // No picker will ever answer this callback, so it is dropped.
                    archivos = null;
                    Toast.makeText(act, "No hay app para elegir archivos.",
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        // Las descargas se abren fuera del panel
        web.setDownloadListener((url, ua, cd, mime, len) ->
                Ui.abrirWeb(act, url));
    }

    public View vista() {
        // Detaches the WebView from its previous parent so the same instance can be added to a new
        // layout; a view can have only one parent.
        if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
        return web;
    }
    /** La barrita de "cargando", suelta de donde estuviera antes. */
    public View barraCarga() {
        if (carga.getParent() != null) ((ViewGroup) carga.getParent()).removeView(carga);
        return carga;
    }
    /**
     * Only one listener is kept; a new one replaces the old one, and null stops titles.
     */
    public void oyente(Oyente o) { oyente = o; }

    public void abrir(String ruta) {
        // Cada 25 días la sesión web se refresca con el token
        long cuando = Long.parseLong(Prefs.texto(act, "web_sesion").isEmpty() ? "0" :
                Prefs.texto(act, "web_sesion"));
        // DIAS_25 is 25 × 86,400,000 = 2,160,000,000 ms, computed as a long because of 25L.
        if (System.currentTimeMillis() - cuando > DIAS_25) {
            entrarCon(ruta);
            return;
        }
        web.loadUrl(base + ruta);
    }

    /** Entra al servidor con el token y anota cuándo empezó la sesión web. */
    private void entrarCon(String ruta) {
        Map<String, String> cab = new HashMap<>();
        cab.put("Authorization", "Bearer " + Prefs.token(act));
        // The timestamp is saved before the load, so it records when the login was attempted
        // rather than when it succeeded.
        Prefs.texto(act, "web_sesion", String.valueOf(System.currentTimeMillis()));
        // "/" stays literal and the rest is percent-encoded: "/facturas?p=2" is sent as
        // r=/facturas%3Fp%3D2.
        web.loadUrl(base + "/movil/web?r=" + Uri.encode(ruta, "/"), cab);
    }

    public void recargar() { web.reload(); }
    public boolean atras() {
        // Returns false when there is no history, so the caller can handle the back key itself.
        if (web.canGoBack()) { web.goBack(); return true; }
        return false;
    }

    /** Entrega a la web los archivos elegidos, ya copiados a la caché. */
    public void resultadoArchivo(int codigo, Intent datos) {
        // A result without a waiting request is ignored.
        if (archivos == null) return;
        ValueCallback<Uri[]> cb = archivos;
        // Cleared before answering, so a new chooser opened in the meantime starts with nothing
        // pending.
        archivos = null;
        // Gives null when the picker was cancelled, and the page receives that null.
        Uri[] elegidos = WebChromeClient.FileChooserParams.parseResult(codigo, datos);
        if (elegidos == null || elegidos.length == 0) {
            cb.onReceiveValue(elegidos);
            return;
        }
        // Se copian enseguida, en otro hilo, antes de que se pierda el acceso
        new Thread(() -> {
            // Same length and order as elegidos; each slot holds the FileProvider URI, or the
            // original one if copiar failed.
            Uri[] listos = new Uri[elegidos.length];
            for (int i = 0; i < elegidos.length; i++) {
                listos[i] = copiar(elegidos[i]);
            }
            act.runOnUiThread(() -> cb.onReceiveValue(listos));
        }).start();
    }

    /**
     * Copia el archivo elegido a la caché de la app y lo comparte por FileProvider.
     * Si algo falla, se devuelve el URI original.
     */
    private Uri copiar(Uri origen) {
        try {
            File carpeta = new File(act.getCacheDir(), "subidas");
            carpeta.mkdirs();
            // En caché no se acumula basura: se limpia lo que tenga más de 1 día
            File[] viejos = carpeta.listFiles();
            if (viejos != null) {
                for (File v : viejos) {
                    // Entries last modified more than 86,400,000 ms (one day) ago are deleted; a
                    // copy's folder is emptied first, since a folder with files can't be deleted.
                    if (v.lastModified() < System.currentTimeMillis() - 24 * 3600 * 1000L) {
                        File[] dentro = v.listFiles();
                        if (dentro != null) for (File f : dentro) f.delete();
                        v.delete();
                    }
                }
            }
            // Used when the provider cannot be queried or reports no display name.
            String nombre = "archivo";
            try (Cursor c = act.getContentResolver().query(
                    origen, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) {
                    nombre = c.getString(0);
                }
            } catch (Exception ignored) { /* nombre genérico ya puesto */ }
            // Anything outside letters, digits, dot, underscore, space and hyphen becomes "_", so
            // no separator can leave the folder: "Factura (1)/ñ.pdf" becomes "Factura _1___.pdf".
            nombre = nombre.replaceAll("[^A-Za-z0-9._ -]", "_");

            // Each copy gets its own folder named after the current millisecond, with a suffix when
            // that folder already holds the name, so equal display names never overwrite each other.
            String hora = System.currentTimeMillis() + "";
            File sub = new File(carpeta, hora);
            for (int k = 1; new File(sub, nombre).exists(); k++) sub = new File(carpeta, hora + "_" + k);
            sub.mkdirs();
            File destino = new File(sub, nombre);
            try (InputStream in = act.getContentResolver().openInputStream(origen);
                 OutputStream out = new FileOutputStream(destino)) {
                if (in == null) return origen;
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // The authority is the package name plus ".archivos", and it has to match the
            // FileProvider declared for the app.
            return FileProvider.getUriForFile(act, act.getPackageName() + ".archivos", destino);
        } catch (Exception e) {
            return origen; // Si algo falla, al menos intenta con el URI original
        }
    }

    /** Al desvincular: se olvidan las cookies y la fecha de la sesión web. */
    public static void olvidar(Activity act) {
        // Erases the cookies and clears web_sesion, which parses as 0, so the next abrir logs in
        // again with the token.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        Prefs.texto(act, "web_sesion", "");
    }
}
