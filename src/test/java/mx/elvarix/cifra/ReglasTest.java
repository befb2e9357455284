/*
 * The rules the jobs rest on: Api's URL and error mapping, the queue's stop-or-set-aside rule,
 * the notices' hour, signature and day rules, a token that no longer decrypts, the web panel's
 * navigation and session rules, the statements folder's grant rule, TicketActivity's buttons by
 * state, and Ui's formats.
 */
package mx.elvarix.cifra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import servidor.Servidor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Each test drives the app's classes directly against the local server from Prueba and checks one
 * rule, using the shared context, preference helpers and clock helpers from that base class.
 */
public class ReglasTest extends Prueba {

    /**
     * A call shape that may throw checked exceptions, so lambdas that call Api can go to
     * assertThrows through a method reference.
     */
    private interface Llamada { void hacer() throws Exception; }

    /**
     * Fails unless the call throws Api.Error, and returns that error so the caller can check
     * codigo, its flags and its message.
     */
    private static Api.Error error(Llamada llamada) {
        return assertThrows(Api.Error.class, llamada::hacer);
    }

    @Test public void apiNormalizaLaDireccionYTraduceLosErrores() throws Exception {
        assertEquals("https://cifra.mx", Api.normalizarUrl(" http://cifra.mx// "));
        assertEquals("https://cifra.mx/x", Api.normalizarUrl("cifra.mx/x"));
        // null gives an empty string, not an exception.
        assertEquals("", Api.normalizarUrl(null));

        // Port 1 on localhost refuses the connection, so the error reports no connection instead
        // of an HTTP status.
        assertTrue(error(() -> Api.vincular(ctx, "https://localhost:1", "1", "x")).sinConexion());
        // A wrong linking code comes back as HTTP 422 in codigo.
        assertEquals(422, error(() -> Api.vincular(ctx, servidor.url(), "no-es", "x")).codigo);
        // A right email and password with an empty verification code fails with necesitaCodigo
        // set, and none of these three failures leaves the app linked.
        assertTrue(error(() -> Api.entrar(ctx, servidor.url(), Servidor.CORREO, Servidor.CLAVE, "", "x")).necesitaCodigo);
        assertFalse(Prefs.vinculado(ctx));

        // A key the server does not accept makes the next GET fail as unauthorized.
        Prefs.guardarVinculo(ctx, servidor.url(), "llave-ajena", "", "");
        assertTrue(error(() -> new Api(ctx).get("resumen")).noAutorizado());
        // An address that answers with a page instead of CIFRA's JSON.
        Prefs.guardarVinculo(ctx, servidor.url() + "/otra", "llave-ajena", "", "");
        // The error keeps the HTTP status 200 even though the body is not CIFRA's JSON, and its
        // message quotes that status.
        Api.Error pagina = error(() -> new Api(ctx).get("resumen"));
        assertEquals(200, pagina.codigo);
        assertEquals("CIFRA respondió algo inesperado (200).", pagina.getMessage());
    }

    /**
     * Writes cola/<id>.json naming <id>.jpg and returns the queue folder; contenido null leaves
     * the image absent, while "" writes an empty one.
     */
    private File entrada(String id, String contenido) throws Exception {
        File cola = new File(ctx.getFilesDir(), "cola");
        cola.mkdirs();
        Files.write(new File(cola, id + ".json").toPath(),
                ("{\"tipo\":\"ticket\",\"archivo\":\"" + id + ".jpg\",\"texto_ocr\":\"TOTAL 1.00\"}").getBytes());
        if (contenido != null) Files.write(new File(cola, id + ".jpg").toPath(), contenido.getBytes());
        return cola;
    }

    @Test public void colaParaSinRedOSinLlaveYApartaLoRechazado() throws Exception {
        // With no link stored, nothing is uploaded and the single entry stays pending.
        File cola = entrada("1", "foto uno");
        assertEquals(1, Cola.subirTodo(ctx).pendientes);

        // At an unreachable address the upload stops, the entry is kept and error carries a
        // message.
        Prefs.guardarVinculo(ctx, "https://localhost:1", "llave", "", "");
        Cola.Resultado r = Cola.subirTodo(ctx);
        assertEquals(1, r.pendientes);
        assertFalse(r.error.isEmpty());
        // With a rejected key both entries stay pending and the photo is not set aside; the queue
        // waits for a working key.
        Prefs.guardarVinculo(ctx, servidor.url(), "llave-ajena", "", "");
        entrada("2", "");
        assertEquals(2, Cola.subirTodo(ctx).pendientes);
        assertTrue(new File(cola, "1.jpg").exists());

        // Once truly linked, entry 1 uploads, the empty file of entry 2 is set aside as
        // 2.json.rechazado with its message, and entry 3, which has no image, leaves the queue, so
        // nothing remains pending.
        vincular();
        entrada("3", null);
        r = Cola.subirTodo(ctx);
        assertEquals(1, r.subidos);
        assertEquals(0, r.pendientes);
        assertEquals("El archivo está vacío.", r.error);
        assertTrue(new File(cola, "2.json.rechazado").exists());
        assertFalse(new File(cola, "3.json").exists());
        // Only the one good upload reached the server.
        assertEquals(1, new Api(ctx).get("tickets").getJSONArray("tickets").length());
    }

    @Test public void avisosRespetanLaHoraLaFirmaYElDia() throws Exception {
        ShadowNotificationManager avisos = shadowOf(ctx.getSystemService(NotificationManager.class));
        // Two tickets to invoice totalling 5000 cents, two to register, and one upcoming payment.
        JSONObject resumen = new JSONObject("{por_facturar:2, por_facturar_total_cents:5000, por_registrar:2,"
                + " pagos:{proximos:[{clave:'luz', fecha:'2026-12-20', titulo:'Luz', monto:'$640.00'}]}}");
        // At local hour 7 nothing posts; at hour 9 both the ticket notice and the payment notice
        // post.
        horaLocal(7);
        Avisos.revisar(ctx, resumen);
        assertEquals(0, avisos.size());
        horaLocal(9);
        Avisos.revisar(ctx, resumen);
        assertEquals(2, avisos.size());
        // Notice id 10 carries the count and the total as formatted by Ui.dinero(5000).
        assertEquals("2 tickets por registrar · " + Ui.dinero(5000),
                avisos.getNotification(10).extras.getString("android.text"));

        // With the notices cleared, the same summary posts nothing again, because its signature is
        // unchanged.
        ctx.getSystemService(NotificationManager.class).cancelAll();
        Avisos.revisar(ctx, resumen);
        assertEquals(0, avisos.size());
        // A new total (6000) changes the signature and reposts one notice; adding a payment
        // reposts the payment notice.
        resumen.put("por_facturar_total_cents", 6000);
        Avisos.revisar(ctx, resumen);
        assertEquals(1, avisos.size());
        resumen.getJSONObject("pagos").getJSONArray("proximos").put(new JSONObject("{clave:'renta', titulo:'Renta'}"));
        Avisos.revisar(ctx, resumen);
        assertEquals(2, avisos.size());

        ctx.getSystemService(NotificationManager.class).cancelAll();
        // With the summary unchanged, setting av_f_dia to a past day is enough to let the ticket
        // notice post again.
        Prefs.texto(ctx, "av_f_dia", "2000-01-01");
        Avisos.revisar(ctx, resumen);
        assertEquals(1, avisos.size());

        // A summary with nothing pending and no payments leaves no notice, so the one just posted
        // is removed.
        Avisos.revisar(ctx, new JSONObject("{por_facturar:0, pagos:{}}"));
        assertEquals(0, avisos.size());
    }

    @Test public void unaLlaveQueYaNoDescifraDesvincula() throws Exception {
        vincular();
        assertTrue(Prefs.vinculado(ctx));
        KeyStore llavero = KeyStore.getInstance("AndroidKeyStore");
        llavero.load(null);
        // Deleting the keystore entry leaves the stored token undecryptable, and vinculado then
        // reports false.
        llavero.deleteEntry("cifra-llave-app");
        assertFalse(Prefs.vinculado(ctx));
    }

    @Test public void panelWebNoSaleYRenuevaLaSesion() throws Exception {
        vincular();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PanelWeb panel = new PanelWeb(act);
        WebView web = (WebView) panel.vista();
        String url = servidor.url();
        // A session stamp of now means the path loads directly.
        Prefs.texto(ctx, "web_sesion", String.valueOf(System.currentTimeMillis()));
        panel.abrir("/cuentas");
        assertEquals(url + "/cuentas", shadowOf(web).getLastLoadedUrl());
        // 26L keeps the product in long: 26*24*3600*1000 = 2,246,400,000 ms, which exceeds
        // Integer.MAX_VALUE. A stamp that old sends the panel through /movil/web?r= to renew the
        // session.
        Prefs.texto(ctx, "web_sesion", String.valueOf(System.currentTimeMillis() - 26L * 24 * 3600 * 1000));
        panel.abrir("/cuentas");
        assertEquals(url + "/movil/web?r=/cuentas", shadowOf(web).getLastLoadedUrl());

        WebViewClient cliente = shadowOf(web).getWebViewClient();
        // The logout path is intercepted, while other paths on the same site load inside the
        // WebView.
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido(url + "/cuenta/salir")));
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido(url + "/movimientos")));

        Prefs.texto(ctx, "web_sesion", String.valueOf(System.currentTimeMillis()));
        panel.abrir("/deudas");
        // A login page after /deudas?p=2 reloads through the renewal route with the path
        // URL-encoded, so ? becomes %3F and = becomes %3D.
        cliente.onPageFinished(titulada("Entrar · CIFRA"), url + "/deudas?p=2");
        assertEquals(url + "/movil/web?r=/deudas%3Fp%3D2", shadowOf(web).getLastLoadedUrl());
        panel.abrir("/recibos");
        // A second login page in the same panel does not start another renewal, so the last load
        // stays /recibos.
        cliente.onPageFinished(titulada("Entrar · CIFRA"), url + "/recibos");
        assertEquals(url + "/recibos", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void carpetaDeBancosPideOtraSinPermisoGuardado() throws Exception {
        vincular();
        Uri arbol = DocumentsContract.buildTreeDocumentUri("pruebas.carpeta", "bancos");
        // The folder URI is saved, but no persistable permission is held for it yet.
        Prefs.texto(ctx, "edc_carpeta", arbol.toString());
        MainActivity app = abrir();
        clic(vista(app), "Más");
        clic(vista(app), "Carpeta de bancos");
        // Without a persisted grant, tapping asks for a folder again with the tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        ctx.getContentResolver().takePersistableUriPermission(arbol, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        clic(vista(app), "Carpeta de bancos");
        // After a persisted read grant, the same tap shows the folder dialog instead.
        assertTrue(dialogo().contains("Se revisa «tu carpeta»"));
    }

    /**
     * Opens the detail, waits until the "Cargando…" placeholder is gone, and returns all the
     * screen text.
     */
    private String detalle(int id) throws Exception {
        TicketActivity t = abrirTicket(id);
        esperar(() -> !textos(vista(t)).contains("Cargando…"));
        return textos(vista(t));
    }

    @Test public void ticketMuestraLasAccionesQueSuEstadoPermite() throws Exception {
        vincular();
        // A ticket with a CODIGO line can be invoiced; the ticket without one on the next lines
        // shows the XML hint instead of Facturar.
        int conCodigo = ticket("GAS NORTE\nTOTAL 10.00\nCODIGO: XYZ9");
        String s = detalle(conCodigo);
        assertTrue(s.contains("Por registrar") && s.contains("Registrar como gasto") && s.contains("Facturar")
                && s.contains("Volver a leer con Claude") && s.contains("Eliminar ticket"));
        assertFalse(s.contains("Corregir lo registrado"));

        s = detalle(ticket("TIENDA\nTOTAL 5.00"));
        assertTrue(s.contains("Cuando tengas la factura (XML)"));
        assertFalse(s.contains("Facturar"));

        // After registering, the actions switch to correcting and deleting.
        new Api(ctx).post("ticket/" + conCodigo + "/registrar", new JSONObject("{monto:'10.00', fecha:'2026-12-01'}"));
        s = detalle(conCodigo);
        assertTrue(s.contains("Registrado · sin factura") && s.contains("Corregir lo registrado") && s.contains("Eliminar ticket"));
        assertFalse(s.contains("Registrar como gasto"));

        // Once invoiced, the ticket offers no edit, delete, re-read or XML action.
        new Api(ctx).post("ticket/" + conCodigo + "/facturar", new JSONObject("{codigo:''}"));
        s = detalle(conCodigo);
        assertTrue(s.contains("Facturado"));
        assertFalse(s.contains("Corregir") || s.contains("Eliminar") || s.contains("Volver a leer") || s.contains("Cuando tengas"));

        int descartado = ticket("CAFE\nTOTAL 3.00\nCODIGO: CAF1");
        // Discarding with gasto false shows Descartado and leaves no actions.
        new Api(ctx).post("ticket/" + descartado + "/eliminar", new JSONObject("{gasto:false}"));
        s = detalle(descartado);
        assertTrue(s.contains("Descartado"));
        assertFalse(s.contains("Facturar") || s.contains("Eliminar") || s.contains("Volver a leer"));
    }

    @Test public void formatosDeFechaYDinero() {
        // A date-time becomes day and short month: "2026-07-11 09:45" gives "11 jul".
        assertEquals("11 jul", Ui.fechaCorta("2026-07-11 09:45"));
        // Text that is not a full valid date comes back unchanged, month 13 included, and null
        // gives "".
        assertEquals("2026-7", Ui.fechaCorta("2026-7"));
        assertEquals("", Ui.fechaCorta(null));
        assertEquals("2026-13-01", Ui.fechaCorta("2026-13-01"));
        // The month is zero-based: 6 gives Julio, and 12 runs past the twelve names.
        assertEquals("Julio 2026", Ui.mesLargo(6, 2026));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Ui.mesLargo(12, 2026));
        // Cents become pesos with a thousands comma: 123450 gives $1,234.50.
        assertEquals("$1,234.50", Ui.dinero(123450));
    }
}
