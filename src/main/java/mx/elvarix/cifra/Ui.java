/*
 * Builds every screen element in code and runs slow work off the main thread. fondo(Activity, …)
 * runs a Trabajo on a shared pool of three threads and posts its result or exception back to the
 * main looper as a Listo call. The widget factories share the palette constants, the dp conversion
 * and the drawable helper fondo(int, …), so cards, buttons and chips have matching corners and
 * colours. The date and money helpers turn stored values into Spanish labels.
 */
package mx.elvarix.cifra;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Kit de componentes y utilidades de presentación. Construye toda la UI por código
 * (sin depender de XML).
 */
public final class Ui {

    /**
     * The private constructor means the class holds only static members and is never instantiated.
     */
    private Ui() { }

    // ---- Paleta de colores -------------------------------------------------
    public static final int AZUL      = 0xFF0B1F44;
    public static final int CIAN      = 0xFF22C7F5;
    public static final int VERDE     = 0xFF0C7F67;
    public static final int FONDO     = 0xFFF4F6FB;
    public static final int TENUE     = 0xFF6A788F;
    public static final int LINEA     = 0xFFE2E8F3;
    public static final int AVISO     = 0xFFB8860B;
    public static final int OK        = 0xFF1A8F4C;
    public static final int TEXTO     = 0xFF1A2230;
    public static final int MAL       = 0xFFC0392B;

    // ---- Tipos de botón ----------------------------------------------------
    public static final int PRIMARIO   = 0;
    public static final int SECUNDARIO = 1;
    public static final int PELIGRO    = 2;
    public static final int OSCURO     = 3;

    // ---- Ejecución en segundo plano (nunca bloquear la UI) ----------------
    private static final ExecutorService HILOS = Executors.newFixedThreadPool(3);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * hacer may throw; fondo catches the exception and passes it to Listo instead of letting the
     * worker thread die.
     */
    public interface Trabajo<T> { T hacer() throws Exception; }
    /**
     * Exactly one of the two arguments carries information: on success error is null, on failure
     * resultado is null.
     */
    public interface Listo<T>   { void listo(T resultado, Exception error); }

    /** Ejecuta {@code trabajo} fuera del hilo principal y devuelve el resultado en la UI. */
    public static <T> void fondo(Activity act, Trabajo<T> trabajo, Listo<T> listo) {
        HILOS.execute(() -> {
            T r = null;
            Exception e = null;
            try { r = trabajo.hacer(); } catch (Exception ex) { e = ex; }
            final T fr = r;
            final Exception fe = e;
            UI.post(() -> {
                // With a null activity the result is always delivered; with one that is closing it
                // is dropped, so listo never touches a dead screen.
                if (act != null && (act.isFinishing() || act.isDestroyed())) return; // actividad cerrada: se descarta el resultado
                listo.listo(fr, fe);
            });
        });
    }

    // ---- Formato -----------------------------------------------------------
    public static int dp(Context c, float v) {
        // The cast truncates: 14 dp at density 2.625 gives 36.75, which becomes 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    public static String dinero(long centavos) {
        // Cents become a double before formatting, so 12345 is formatted as 123.45 in the es-MX
        // currency style.
        return NumberFormat.getCurrencyInstance(new Locale("es", "MX")).format(centavos / 100.0);
    }

    private static final String[] MESES = {"ene","feb","mar","abr","may","jun","jul","ago","sep","oct","nov","dic"};
    private static final String[] MESES_L = {"enero","febrero","marzo","abril","mayo","junio",
            "julio","agosto","septiembre","octubre","noviembre","diciembre"};

    /** "2026-07-11 09:45" -> "11 jul" */
    public static String fechaCorta(String ts) {
        // Strings shorter than ten characters come back unchanged, and null becomes an empty
        // string.
        if (ts == null || ts.length() < 10) return ts == null ? "" : ts;
        try {
            // Characters 5–6 are read as the month and 8–9 as the day. A month of 13 or non-digits
            // throws, and the catch returns the input unchanged.
            int m = Integer.parseInt(ts.substring(5, 7));
            int d = Integer.parseInt(ts.substring(8, 10));
            return d + " " + MESES[m - 1];
        } catch (Exception e) { return ts; }
    }

    /** Etiqueta de mes: (6, 2026) -> "Julio 2026" */
    public static String mesLargo(int mesCero, int anio) {
        // mesCero is zero-based (0 is enero); values outside 0–11 throw, because nothing catches
        // the index error here.
        String n = MESES_L[mesCero];
        return n.substring(0, 1).toUpperCase(Locale.ROOT) + n.substring(1) + " " + anio;
    }

    // ---- Widgets reutilizables --------------------------------------------
    public static android.graphics.drawable.GradientDrawable fondo(int color, float radio, int colorBorde, Context c) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radio));
        // Passing 0 as colorBorde means no border; any other colour draws a 1 dp stroke.
        if (colorBorde != 0) g.setStroke(dp(c, 1), colorBorde);
        return g;
    }

    public static TextView texto(Context c, String t, float sp, int color, boolean negrita) {
        TextView tv = new TextView(c);
        tv.setText(t);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (negrita) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    public static LinearLayout columna(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout fila(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** Tarjeta blanca con borde suave. */
    public static LinearLayout tarjeta(Context c) {
        LinearLayout l = columna(c);
        l.setBackground(fondo(Color.WHITE, 12, LINEA, c));
        int p = dp(c, 14);
        l.setPadding(p, p, p, p);
        // The 12 dp bottom margin spaces cards stacked in a column.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(c, 12));
        l.setLayoutParams(lp);
        return l;
    }

    /** Botón estilizado. tipo: 0 primario, 1 secundario, 2 peligro, 3 oscuro. */
    public static Button boton(Context c, String t, int tipo) {
        Button b = new Button(c);
        b.setText(t);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        int fondo, texto;
        switch (tipo) {
            case PRIMARIO:   fondo = VERDE;      texto = Color.WHITE; break;
            case SECUNDARIO: fondo = 0xFFECEFF5; texto = 0xFF333333; break;
            case PELIGRO:    fondo = 0xFFFDECEC; texto = 0xFFB42318; break;
            case OSCURO:     fondo = AZUL;       texto = Color.WHITE; break;
            // An unknown tipo still gets a button, with the AZUL background and dark text.
            default: fondo = AZUL;       texto = 0xFF333333; break;
        }
        b.setTextColor(texto);
        b.setBackground(fondo(fondo, 10, 0, c));
        // Without this, the theme's press animation adds elevation and a shadow over the flat
        // rounded background.
        b.setStateListAnimator(null); // quita la sombra de elevación del tema
        int p = dp(c, 12);
        b.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, dp(c, 6), 0, dp(c, 6));
        b.setLayoutParams(lp);
        return b;
    }

    public static EditText campo(Context c, String hint, String valor, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setText(valor);
        // Passing 0 as inputType selects plain text.
        e.setInputType(inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType);
        e.setTextColor(TEXTO);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setSingleLine(true);
        return e;
    }

    public static TextView etiqueta(Context c, String t) {
        TextView tv = texto(c, t, 13, TENUE, false);
        tv.setPadding(0, dp(c, 8), 0, 0);
        return tv;
    }

    /** Pastilla/etiqueta pequeña con color. */
    public static TextView chip(Context c, String t, int color) {
        TextView tv = texto(c, t, 12, color, true);
        // & binds before |, so the RGB is kept and the alpha becomes 0x1F: VERDE 0xFF0C7F67 gives
        // a faint 0x1F0C7F67 fill behind full-colour text.
        tv.setBackground(fondo(color & 0x00FFFFFF | 0x1F000000, 20, 0, c));
        int p = dp(c, 8);
        tv.setPadding(p, dp(c, 3), p, dp(c, 3));
        return tv;
    }

    /** Encabezado azul con título y subtítulo. */
    public static LinearLayout encabezado(Activity a, String titulo, View extra) {
        LinearLayout h = fila(a);
        h.setBackgroundColor(AZUL);
        int p = dp(a, 16);
        h.setPadding(p, dp(a, 12), p, dp(a, 12));
        LinearLayout izq = columna(a);
        izq.addView(texto(a, titulo, 20, Color.WHITE, true));
        TextView sub = texto(a, "CIFRA 1.6.7 · Un sistema desarrollado por Estudio Norte", 11, 0xFFB9C6DD, false);
        sub.setOnClickListener(v -> abrirWeb(a, "https://estudionorte.example")); // toque en el subtítulo abre la web
        izq.addView(sub);
        // Zero width with weight 1 lets the title column take all free space, pushing extra to the
        // right edge at its natural size.
        h.addView(izq, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // A null extra leaves the header with only the title column.
        if (extra != null) h.addView(extra);
        return h;
    }

    /** Abre una URL en el navegador (tolerante a fallos). */
    public static void abrirWeb(Context c, String url) {
        // Any exception from startActivity, such as when no app can open the link, is swallowed,
        // so the caller never sees a failure.
        try {
            c.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(url)));
        } catch (Exception ignored) { }
    }
}
