/*
 * Shared test helpers: a fresh server stand-in per test on localhost, the keystore stand-in
 * registered as the start does, and ways to drive MainActivity's screens (find texts, click,
 * fill fields, wait for Ui.fondo's threads while the main looper runs).
 */
package mx.elvarix.cifra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import llavero.Llavero;
import servidor.Servidor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {
    protected Servidor servidor;
    protected Application ctx;

    @Before public void preparar() throws Exception {
        Llavero.registrar();
        servidor = Servidor.iniciar(0);
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // FileProvider keeps each test's cache folder in a static cache that outlives the test.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After public void cerrar() {
        servidor.detener();
        TimeZone.setDefault(zona);
    }

    private final TimeZone zona = TimeZone.getDefault();

    /** Moves the default time zone so that the local hour is this one now. */
    protected static void horaLocal(int hora) {
        int desfase = hora - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        if (desfase < -12) desfase += 24;
        if (desfase > 14) desfase -= 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", desfase)));
    }

    /** A ticket uploaded as the queue does, read by the server from this text; its id. */
    protected int ticket(String texto) throws Exception {
        Map<String, String> campos = new HashMap<>();
        campos.put("texto_ocr", texto);
        campos.put("qr", "");
        campos.put("nota", "");
        return new Api(ctx).subir("ticket", campos, archivo("t" + System.nanoTime() + ".jpg", texto), "image/jpeg").getInt("id");
    }

    protected JSONObject ticketEnServidor(int id) throws Exception {
        return new Api(ctx).get("ticket/" + id).getJSONObject("ticket");
    }

    /** A WebView whose page has this title, for the panel's onPageFinished. */
    protected WebView titulada(String titulo) {
        return new WebView(ctx) {
            @Override public String getTitle() { return titulo; }
        };
    }

    protected static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    protected void vincular() throws Exception {
        Api.vincular(ctx, servidor.url(), servidor.codigoVinculo(), "Prueba");
    }

    protected MainActivity abrir(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected MainActivity abrir() { return abrir(new Intent(Intent.ACTION_MAIN)); }

    protected TicketActivity abrirTicket(int id) {
        return Robolectric.buildActivity(TicketActivity.class,
                new Intent(ctx, TicketActivity.class).putExtra(TicketActivity.EXTRA_ID, id)).setup().get();
    }

    /** Runs the main looper until the condition holds; Ui.fondo's threads post their results there. */
    protected void esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 120_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("No llegó a tiempo. Diálogo: " + dialogo());
            Thread.sleep(20);
        }
    }

    protected void esperarTexto(View raiz, String texto) throws InterruptedException {
        esperar(() -> textos(raiz).contains(texto));
    }

    protected void esperarDialogo(String texto) throws InterruptedException {
        esperar(() -> dialogo().contains(texto));
    }

    protected static View vista(android.app.Activity a) { return a.getWindow().getDecorView(); }

    /** The texts and hints of every visible view, one a line. */
    protected static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            sb.append(t.getText().length() > 0 ? t.getText() : t.getHint() == null ? "" : t.getHint()).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The texts of the latest dialog still showing, or "". */
    protected static String dialogo() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : textos(d.getWindow().getDecorView());
    }

    protected static View raizDialogo() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Clicks the clickable view that holds a text exactly as given, then runs the main looper. */
    protected static void clic(View raiz, String texto) {
        View v = hallar(raiz, x -> x instanceof TextView && texto.equals(((TextView) x).getText().toString())
                && pulsable(x) != null);
        if (v == null) fail("No hay «" + texto + "» en:\n" + textos(raiz));
        pulsable(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view itself or its nearest clickable ancestor, or null. */
    private static View pulsable(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
            if (c.isClickable()) return c;
        return null;
    }

    /** The first visible view in the tree, depth first, that meets the condition, or null. */
    private static View hallar(View v, Predicate<View> condicion) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (condicion.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = hallar(((ViewGroup) v).getChildAt(i), condicion);
                if (r != null) return r;
            }
        return null;
    }

    protected static WebView buscarWeb(View v) { return (WebView) hallar(v, x -> x instanceof WebView); }

    /** The editable field with this hint. */
    protected static EditText campo(View v, String pista) {
        return (EditText) hallar(v, x -> x instanceof EditText && pista.equals(String.valueOf(((EditText) x).getHint())));
    }

    /** A picture of printed lines and, when qr is given, a QR code below them. */
    protected Uri imagen(String qr, String... lineas) throws Exception {
        Bitmap b = Bitmap.createBitmap(900, 120 + lineas.length * 70 + (qr == null ? 0 : 360), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(44);
        int y = 90;
        for (String l : lineas) { c.drawText(l, 50, y, p); y += 70; }
        if (qr != null) {
            BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 300, 300);
            for (int i = 0; i < 300; i++)
                for (int j = 0; j < 300; j++) if (m.get(i, j)) b.setPixel(50 + i, y + j, Color.BLACK);
        }
        File f = new File(ctx.getCacheDir(), "foto-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(f);
    }

    protected File archivo(String nombre, String texto) throws Exception {
        File f = new File(ctx.getCacheDir(), nombre);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
