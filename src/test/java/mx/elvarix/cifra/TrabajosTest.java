/*
 * One test a job, each from MainActivity, TicketActivity or the background job, against the
 * server stand-in.
 */
package mx.elvarix.cifra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import servidor.Servidor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test walks one user job through MainActivity, TicketActivity or TareaJob against the local
 * server from Prueba, and checks screen text, stored preferences and the server's records.
 */
public class TrabajosTest extends Prueba {

    /**
     * Unlinked, the app shows the linking screen; once linked, it shows the main tabs and has a
     * pending job with id 1.
     */
    @Test public void inicio() throws Exception {
        assertTrue(textos(vista(abrir())).contains("Vincular con CIFRA"));
        assertEquals("CIFRA", ctx.getString(R.string.app_name));
        vincular();
        String pantalla = textos(vista(abrir()));
        assertTrue(pantalla.contains("Resumen") && pantalla.contains("Tickets") && pantalla.contains("Más"));
        assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test public void candado() throws Exception {
        vincular();
        // A secure device turns the lock on, so content stays hidden until the user unlocks.
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = control.get();
        assertTrue(textos(vista(app)).contains("Desbloquear CIFRA"));
        assertFalse(textos(vista(app)).contains("Ajustes"));
        // A biometric error (code 5) keeps the lock screen; pressing Desbloquear and then
        // succeeding reveals Ajustes.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancelado");
        assertTrue(textos(vista(app)).contains("Desbloquear CIFRA"));
        clic(vista(app), "Desbloquear");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        esperarTexto(vista(app), "Ajustes");

        // Stopping and idling just past ESPERA_MS puts the lock back when the activity returns.
        control.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Candado.ESPERA_MS + 1));
        control.restart().resume();
        assertTrue(textos(vista(app)).contains("Desbloquear CIFRA"));
        // A RESULT_OK for REQ_BLOQUEO, the device-credential route, also unlocks.
        app.onActivityResult(Candado.REQ_BLOQUEO, Activity.RESULT_OK, null);
        assertTrue(textos(vista(app)).contains("Ajustes"));
    }

    @Test public void vincularConCodigo() throws Exception {
        MainActivity app = abrir();
        // An address without a code shows a validation message and links nothing.
        campo(vista(app), "https://…").setText(servidor.url());
        clic(vista(app), "Vincular");
        assertTrue(textos(vista(app)).contains("Escribe la dirección y el código."));
        assertFalse(Prefs.vinculado(ctx));
        campo(vista(app), "Código de vinculación").setText(servidor.codigoVinculo());
        clic(vista(app), "Vincular");
        esperarTexto(vista(app), "Ajustes");
        // The raw token saved in the "cifra" preferences starts with "k1:" and does not contain
        // the plain token that Prefs.token returns.
        String guardado = ctx.getSharedPreferences("cifra", 0).getString("token", "");
        assertTrue(guardado.startsWith("k1:"));
        assertFalse(guardado.contains(Prefs.token(ctx)));
        assertEquals(servidor.url(), Prefs.url(ctx));
    }

    @Test public void vincularConCorreo() throws Exception {
        MainActivity app = abrir();
        campo(vista(app), "https://…").setText(servidor.url());
        campo(vista(app), "Correo").setText(Servidor.CORREO);
        campo(vista(app), "Contraseña").setText(Servidor.CLAVE);
        clic(vista(app), "Entrar");
        esperarTexto(vista(app), "Te enviamos un código");
        campo(vista(app), "Código de verificación").setText("no-es");
        clic(vista(app), "Entrar");
        // Waits for "Conectando" to disappear, meaning the request with the wrong code "no-es" has
        // finished, before checking that the code screen remains.
        esperar(() -> !textos(vista(app)).contains("Conectando"));
        assertTrue(textos(vista(app)).contains("Te enviamos un código") && !Prefs.vinculado(ctx));
        campo(vista(app), "Código de verificación").setText(servidor.codigoEnviado());
        clic(vista(app), "Entrar");
        esperarTexto(vista(app), "Ajustes");
        assertTrue(Prefs.vinculado(ctx));
    }

    @Test public void desvincular() throws Exception {
        vincular();
        MainActivity app = abrir();
        // Seeds a cookie and a session stamp so the checks below can show that unlinking clears
        // both.
        CookieManager.getInstance().setCookie(servidor.url(), "sesion=abc");
        Prefs.texto(ctx, "web_sesion", "123");
        clic(vista(app), "Ajustes");
        clic(vista(app), "Desvincular");
        // The confirmation dialog's button is also labelled Desvincular.
        clic(raizDialogo(), "Desvincular");
        assertTrue(textos(vista(app)).contains("Vincular con CIFRA"));
        assertFalse(Prefs.vinculado(ctx));
        assertNull(CookieManager.getInstance().getCookie(servidor.url()));
        assertEquals("", Prefs.texto(ctx, "web_sesion"));
    }

    @Test public void apartados() throws Exception {
        vincular();
        MainActivity app = abrir();
        clic(vista(app), "Más");
        clic(vista(app), "Tickets por facturar");
        assertTrue(textos(vista(app)).contains("Agregar ticket (foto o PDF)"));
        clic(vista(app), "Más");
        clic(vista(app), "Quitar duplicados");
        WebView web = buscarWeb(vista(app));
        // Quitar duplicados opens the web panel through the renewal route with r=/duplicados.
        assertEquals(servidor.url() + "/movil/web?r=/duplicados", shadowOf(web).getLastLoadedUrl());
        assertTrue(textos(vista(app)).contains("Quitar duplicados"));
    }

    @Test public void panelWeb() throws Exception {
        vincular();
        MainActivity app = abrir();
        clic(vista(app), "Calendario");
        WebView web = buscarWeb(vista(app));
        assertEquals(servidor.url() + "/movil/web?r=/calendario", shadowOf(web).getLastLoadedUrl());
        // The first load sends the token as a Bearer Authorization header.
        assertEquals("Bearer " + Prefs.token(ctx), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        // The loaded page's title text shows on screen.
        cliente.onPageFinished(titulada("Pagos del mes · CIFRA"), servidor.url() + "/calendario");
        assertTrue(textos(vista(app)).contains("Pagos del mes"));
        // ⟳ reloads once, and back goes back inside the WebView while it can.
        clic(vista(app), "⟳");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // An off-site URL is intercepted and handed to an outside activity as the intent's data.
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://otro.example/x")));
        assertEquals("https://otro.example/x", shadowOf(app).getNextStartedActivity().getDataString());

        // The phone's WebView provider (the host's part) turns a picker result into the picked URIs.
        WebViewFactoryProvider.Statics estaticos = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (o, m, a) -> (int) a[0] == Activity.RESULT_OK ? new Uri[]{((Intent) a[1]).getData()} : null);
        // Replaces WebViewFactory's static provider with a proxy that returns estaticos for every
        // call, so parsing the chooser result gives the picked URI on RESULT_OK and null
        // otherwise.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (o, m, a) -> estaticos));
        Uri[][] recibidos = new Uri[1][];
        // The page asks for a .pdf with ACTION_GET_CONTENT, and the panel starts it under
        // REQ_ARCHIVO_WEB.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> recibidos[0] = v, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{".pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        assertEquals(PanelWeb.REQ_ARCHIVO_WEB, shadowOf(app).getNextStartedActivityForResult().requestCode);
        app.onActivityResult(PanelWeb.REQ_ARCHIVO_WEB, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(archivo("recibo.pdf", "%PDF-1.4"))));
        esperar(() -> recibidos[0] != null);
        assertEquals("content://mx.elvarix.cifra.archivos", recibidos[0][0].toString().substring(0, 35));
        // Leaving the web panel removes the reload button.
        clic(vista(app), "Resumen");
        assertFalse(textos(vista(app)).contains("⟳"));
    }

    @Test public void ticketALaCola() throws Exception {
        vincular();
        MainActivity app = abrir();
        clic(vista(app), "Tickets");
        campo(vista(app), "Nota (opcional)").setText("comida con cliente");
        clic(vista(app), "Agregar ticket (foto o PDF)");
        // The picked image holds a QR code and three text lines.
        app.onActivityResult(shadowOf(app).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent().setData(
                imagen("https://factura.example/?codigo=GAS123", "GASOLINERA DEL NORTE", "FECHA 10/12/2026", "TOTAL $123.45")));
        esperarDialogo("Subidos: 1");
        JSONObject fila = new Api(ctx).get("tickets").getJSONArray("tickets").getJSONObject(0);
        // The TOTAL of $123.45 is stored as 12345 cents.
        assertEquals(12345, fila.getLong("total_cents"));
        JSONObject t = ticketEnServidor(fila.getInt("id"));
        String ocr = t.getString("texto_ocr");
        // The OCR text, used as the failure message, must keep the lines in top-to-bottom order.
        assertTrue(ocr, ocr.indexOf("GASOLINERA") >= 0 && ocr.indexOf("GASOLINERA") < ocr.indexOf("FECHA")
                && ocr.indexOf("FECHA") < ocr.indexOf("TOTAL"));
        assertEquals("https://factura.example/?codigo=GAS123", t.getString("qr"));
        assertEquals("comida con cliente", t.getString("nota"));
        assertEquals(0, Cola.pendientes(ctx));
        int id = fila.getInt("id");
        // Waits for the thumbnail cache to hold the id before tapping Ver ticket, which starts
        // TicketActivity with that id in EXTRA_ID.
        esperar(() -> MainActivity.MINIATURAS.containsKey(id));
        clic(raizDialogo(), "Ver ticket");
        Intent ver = shadowOf(app).getNextStartedActivity();
        assertEquals(TicketActivity.class.getName(), ver.getComponent().getClassName());
        assertEquals(fila.getInt("id"), ver.getIntExtra(TicketActivity.EXTRA_ID, 0));
    }

    @Test public void compartidoSinRedQuedaEnLaCola() throws Exception {
        vincular();
        // With the server stopped, the shared PDF stays queued and a job with id 2 is pending.
        servidor.detener();
        File pdf = archivo("subidas/factura.pdf", "%PDF-1.4 compartido");
        abrir(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "mx.elvarix.cifra.archivos", pdf)));
        esperarDialogo("En la cola: 1");
        assertEquals(1, Cola.pendientes(ctx));
        assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(2));
    }

    @Test public void capturaALaCola() throws Exception {
        vincular();
        MainActivity app = abrir();
        clic(vista(app), "Tickets");
        clic(vista(app), "Agregar captura");
        app.onActivityResult(shadowOf(app).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent().setData(
                imagen(null, "Transferencia a Papeleria Sol", "Monto $250.00", "Fecha 12/12/2026")));
        // The capture is registered directly as an expense: $250.00 is 25000 cents and 12/12/2026
        // becomes 2026-12-12.
        esperarDialogo("Se registró un gasto de $250.00");
        assertEquals(25000, servidor.movimientos().get(0).getLong("monto_cents"));
        assertEquals("2026-12-12", servidor.movimientos().get(0).getString("fecha"));
    }

    @Test public void detalleDelTicket() throws Exception {
        vincular();
        int id = ticket("OXXO CENTRO\nTOTAL 99.50\nFECHA 2026-12-01\nCODIGO: ABC123");
        TicketActivity t = abrirTicket(id);
        esperarTexto(vista(t), "Registrar como gasto");
        clic(vista(t), "Registrar como gasto");
        esperarDialogo("Cuenta con la que pagaste");
        clic(raizDialogo(), "Registrar");
        esperarTexto(vista(t), "Corregir lo registrado");
        assertEquals("registrado", ticketEnServidor(id).getString("estatus"));

        clic(vista(t), "Corregir lo registrado");
        esperarDialogo("Concepto");
        // The field with hint "0.00" holds the amount; 80.00 is stored as 8000 cents.
        campo(raizDialogo(), "0.00").setText("80.00");
        clic(raizDialogo(), "Guardar");
        esperar(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals("Corregido en CIFRA."));
        assertEquals(8000, servidor.movimientos().get(0).getLong("monto_cents"));
        esperarTexto(vista(t), "Volver a leer con Claude");

        clic(vista(t), "Volver a leer con Claude");
        clic(raizDialogo(), "Leer otra vez");
        // Reading again restores 9950 cents from TOTAL 99.50 and reports the date and merchant.
        esperarDialogo("✓ 2026-12-01 · OXXO CENTRO");
        assertEquals(9950, servidor.movimientos().get(0).getLong("monto_cents"));
        clic(raizDialogo(), "Listo");

        esperarTexto(vista(t), "Facturar");
        clic(vista(t), "Facturar");
        clic(raizDialogo(), "Facturar");
        esperarDialogo("Factura lista");
        assertTrue(ticketEnServidor(id).getBoolean("facturado"));

        // This ticket has no CODIGO line and is deleted, which leaves it descartado.
        int otro = ticket("SUPER\nTOTAL 10.00");
        t = abrirTicket(otro);
        esperarTexto(vista(t), "Eliminar ticket");
        clic(vista(t), "Eliminar ticket");
        clic(raizDialogo(), "Eliminar");
        esperarTexto(vista(t), "Descartado");
        assertEquals("descartado", ticketEnServidor(otro).getString("estatus"));
    }

    @Test public void estadosDeCuentaAMano() throws Exception {
        vincular();
        MainActivity app = abrir();
        clic(vista(app), "Más");
        clic(vista(app), "Subir estados de cuenta");
        esperarDialogo("¿De qué cuenta es el estado de cuenta?");
        // The choice label carries the account and how it is read.
        clic(raizDialogo(), "Nómina ···1234\nLo lee CIFRA");
        assertEquals(EstadosCuenta.REQ_ARCHIVOS, shadowOf(app).getNextStartedActivityForResult().requestCode);
        app.onActivityResult(EstadosCuenta.REQ_ARCHIVOS, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(
                archivo("diciembre.csv", "2026-12-01,Depósito nómina,15000.00\n2026-12-02,Super,-850.50\n"))));
        esperarDialogo("2 movimientos nuevos");
        assertEquals(2, servidor.movimientos().size());
        assertEquals(1, servidor.movimientos().get(1).getInt("cuenta_id"));
        assertEquals(85050, servidor.movimientos().get(1).getLong("monto_cents"));
        // Afterwards the web panel shows /estados-cuenta.
        assertTrue(shadowOf(buscarWeb(vista(app))).getLastLoadedUrl().endsWith("/estados-cuenta"));
    }

    @Test public void carpetaDeBancos() throws Exception {
        vincular();
        Map<String, String> campos = new HashMap<>();
        campos.put("cuenta_id", "1");
        campos.put("nombre", "viejo.csv");
        campos.put("ruta", "");
        campos.put("origen", "subido");
        // Uploads viejo.csv first, so the server already knows one file in the folder.
        new Api(ctx).subir("edc/subir", campos, archivo("bancos/viejo.csv", "2026-11-01,Renta,-8500.00\n"), "text/csv");
        // The uppercase .CSV and the .txt in a subfolder are counted; README without an extension
        // and the dot-file are not.
        archivo("bancos/nomina-1234.CSV", "2026-12-01,Depósito nómina,15000.00\n2026-12-03,Cine,-300.00\n");
        archivo("bancos/Tarjeta/oro-5678.txt", "2026-12-04,Gasolina,-700.00\n");
        archivo("bancos/README", "2026-12-05,No es estado,-1.00\n");
        archivo("bancos/.oculto.csv", "2026-12-06,Oculto,-2.00\n");
        // Document ids resolve as paths under the cache dir, where the folder above was written.
        Carpeta.base = ctx.getCacheDir();
        Robolectric.setupContentProvider(Carpeta.class, "pruebas.carpeta");

        MainActivity app = abrir();
        clic(vista(app), "Más");
        clic(vista(app), "Carpeta de bancos");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        app.onActivityResult(EstadosCuenta.REQ_CARPETA, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("pruebas.carpeta", "bancos")));
        esperarDialogo("2 archivos nuevos · 1 ya conocido");
        assertTrue(dialogo().contains("oro-5678.txt · Tarjeta Oro"));
        clic(raizDialogo(), "Leer los 2 nuevos");
        // Three movements: two from the payroll file and one from the card file; with viejo.csv's
        // one, the server holds four.
        esperarDialogo("3 movimientos nuevos");
        assertEquals(4, servidor.movimientos().size());
    }

    /** A folder tree for the statements job, as a documents provider would give it. */
    public static class Carpeta extends ContentProvider {
        /**
         * Static because the provider is built by Robolectric; the test sets it before registering
         * the provider.
         */
        static File base;

        @Override public boolean onCreate() { return true; }

        /**
         * The row values come in a fixed order (document id, name, MIME type, size), so the
         * requested projection must list those four columns in that order; sorting gives a stable
         * listing.
         */
        @Override public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columnas);
            String id = DocumentsContract.getDocumentId(uri);
            File[] hijos = new File(base, id).listFiles();
            Arrays.sort(hijos);
            for (File f : hijos)
                c.addRow(new Object[]{id + "/" + f.getName(), f.getName(),
                        f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "text/plain", f.length()});
            return c;
        }

        /**
         * The document id is a path under base, and the file is always opened read-only whatever
         * the mode.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Runs TareaJob's work as the system does and waits for jobFinished. */
    private void tareaDeFondo() throws Exception {
        TareaJob tarea = Robolectric.buildService(TareaJob.class).create().get();
        // Starts the job the way the system would, with job id 1.
        tarea.onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null));
        // The work runs in the background, so this waits for jobFinished.
        esperar(() -> shadowOf(tarea).getIsJobFinished());
    }

    /**
     * Holds one ticket, one queued PDF and stale server info; at hour 10 the job uploads the
     * queue, refreshes the system and version, and posts three notices.
     */
    @Test public void tareaDeFondoSubeYAvisa() throws Exception {
        vincular();
        ticket("FARMACIA\nTOTAL 45.00");
        Cola.agregar(ctx, Uri.fromFile(archivo("recibo.pdf", "%PDF-1.4 recibo")), "application/pdf", "");
        Prefs.datosServidor(ctx, "viejo", "0");
        horaLocal(10);
        tareaDeFondo();
        assertEquals(0, Cola.pendientes(ctx));
        assertEquals(2, new Api(ctx).get("tickets").getJSONArray("tickets").length());
        assertEquals(Servidor.SISTEMA, Prefs.sistema(ctx));
        assertEquals(Servidor.VERSION, Prefs.versionServidor(ctx));
        assertEquals(3, shadowOf(ctx.getSystemService(NotificationManager.class)).size());
    }

    @Test public void avisoAbreTickets() throws Exception {
        vincular();
        ticket("FARMACIA\nTOTAL 45.00");
        horaLocal(10);
        tareaDeFondo();
        Notification aviso = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(10);
        // Tapping notice 10 opens the tickets section.
        MainActivity app = abrir(shadowOf(aviso.contentIntent).getSavedIntent());
        assertTrue(textos(vista(app)).contains("Agregar ticket (foto o PDF)"));
    }

    @Test public void resumen() throws Exception {
        vincular();
        ticket("FARMACIA\nTOTAL 45.00");
        Prefs.datosServidor(ctx, "viejo", "0");
        MainActivity app = abrir();
        esperarTexto(vista(app), "Pagos");
        String pantalla = textos(vista(app));
        // One ticket of 45.00 shows as "1 · $45.00", and opening the summary also refreshes the
        // server's system name.
        assertTrue(pantalla, pantalla.contains("1 · " + Ui.dinero(4500)) && pantalla.contains("Renta"));
        assertEquals(Servidor.SISTEMA, Prefs.sistema(ctx));
    }

    @Test public void ajustes() throws Exception {
        vincular();
        MainActivity app = abrir();
        // Logs an error first, so the Bitácora dialog below has an entry to show.
        Bitacora.error(ctx, "prueba de bitácora", new IllegalStateException("falla"));
        clic(vista(app), "Ajustes");
        assertTrue(textos(vista(app)).contains(servidor.url()));
        clic(vista(app), "Avisar de pagos y vencimientos");
        assertFalse(Prefs.avisarPagos(ctx));
        clic(vista(app), "Bitácora");
        assertTrue(dialogo().contains("prueba de bitácora"));
    }
}
