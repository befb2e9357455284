/*
 * Posts local notifications built from a server summary and for saved tickets. revisar reads
 * fields of the resumen JSON to decide whether to show a pending-invoices notice and a payments
 * notice. It keeps the last signature and day in small Prefs entries so the same notice is not
 * repeated. agregar turns payment arrays into keys and lines, and mostrar builds each notification
 * with a tap intent into MainActivity at a given tab. Nothing is posted before 8 o'clock or
 * without notification permission.
 */
package mx.elvarix.cifra;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notificaciones locales de facturas, pagos y tickets guardados. */
public final class Avisos {
    static final String CANAL_FACTURAS = "facturas";
    static final String CANAL_PAGOS = "pagos";
    static final String CANAL_COLA = "cola";
    /**
     * Fixed notification ids make each kind replace its previous notice instead of stacking. The
     * same ids also serve as PendingIntent request codes.
     */
    private static final int ID_FACTURAS = 10, ID_PAGOS = 20, ID_COLA = 30;
    /** No avisar antes de esta hora. */
    private static final int HORA_DESDE = 8;

    private Avisos() {}

    public static void crearCanales(Context ctx) {
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        mgr.createNotificationChannel(new NotificationChannel(CANAL_FACTURAS, "Por facturar", NotificationManager.IMPORTANCE_DEFAULT));
        mgr.createNotificationChannel(new NotificationChannel(CANAL_PAGOS, "Pagos y vencimientos", NotificationManager.IMPORTANCE_HIGH));
        mgr.createNotificationChannel(new NotificationChannel(CANAL_COLA, "Tickets guardados", NotificationManager.IMPORTANCE_LOW));
    }

    private static boolean permitido(Context ctx) {
        // Before API 33, posting needs no runtime permission, so it is always allowed there.
        return Build.VERSION.SDK_INT < 33
            || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static String hoy() {
        // Locale.US keeps the digits in a fixed format, so the date can be compared as text with
        // the day saved in Prefs.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static boolean horaDeAvisar() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= HORA_DESDE;
    }

    /** Revisa el resumen y avisa de facturas y pagos pendientes. */
    public static void revisar(Context ctx, JSONObject resumen) {
        if (!permitido(ctx)) return;
        crearCanales(ctx);
        String hoy = hoy();

        // Pendientes de CFDI: la firma incluye cantidad y monto; se repite
        // cuando cambia o al día siguiente.
        int porFacturar = resumen.optInt("por_facturar");
        // The signature joins count and total, so 3 items worth 12500 cents give "3|12500". The
        // notice shows only from 8 o'clock on, and only when the signature differs from the saved
        // one or the saved day is not today.
        String clave = porFacturar + "|" + resumen.optLong("por_facturar_total_cents");
        if (Prefs.avisarFacturas(ctx) && porFacturar > 0 && horaDeAvisar()
            && (!clave.equals(Prefs.texto(ctx, "av_f_firma")) || !hoy.equals(Prefs.texto(ctx, "av_f_dia")))) {
            int porRegistrar = resumen.optInt("por_registrar");
            int sinFactura = resumen.optInt("gastos_sin_factura");
            List<String> partes = new ArrayList<>();
            if (porRegistrar > 0) partes.add(porRegistrar + (porRegistrar == 1 ? " ticket por registrar" : " tickets por registrar"));
            if (sinFactura > 0) partes.add(sinFactura + (sinFactura == 1 ? " gasto sin factura" : " gastos sin factura"));
            String cuerpo = String.join(" y ", partes) + " · " + Ui.dinero(resumen.optLong("por_facturar_total_cents"));
            // Tapping opens the Tickets tab, the one Apartados.pestana gives /tickets.
            mostrar(
                ctx, ID_FACTURAS, CANAL_FACTURAS,
                porFacturar == 1 ? "Tienes 1 gasto por facturar" : "Tienes " + porFacturar + " gastos o tickets por facturar",
                cuerpo, null, Icono.TICKETS
            );
            Prefs.texto(ctx, "av_f_firma", clave); Prefs.texto(ctx, "av_f_dia", hoy);
        } else if (porFacturar == 0) {
            // With nothing pending, the notice is removed and the signature cleared, so the next
            // non-zero count notifies at once.
            cancelar(ctx, ID_FACTURAS); Prefs.texto(ctx, "av_f_firma", "");
        }

        JSONObject pagos = resumen.optJSONObject("pagos");
        if (pagos == null || !Prefs.avisarPagos(ctx)) return;
        JSONArray vencidos = pagos.optJSONArray("vencidos"), hoyArr = pagos.optJSONArray("hoy"), proximos = pagos.optJSONArray("proximos");
        TreeSet<String> claves = new TreeSet<>(); List<String> lineas = new ArrayList<>();
        // Overdue and today's entries get fixed labels in place of dates. The lines keep that
        // order, so the first line, used as the collapsed text, is the most urgent one.
        agregar(vencidos, "Vencido", claves, lineas); agregar(hoyArr, "Hoy", claves, lineas); agregar(proximos, null, claves, lineas);
        if (claves.isEmpty()) { cancelar(ctx, ID_PAGOS); Prefs.texto(ctx, "av_p_claves", ""); return; }
        // The TreeSet sorts the keys, so the saved signature does not depend on the order the
        // server sends them in.
        String firma = String.join(",", claves);
        boolean nuevo = false; String previo = "," + Prefs.texto(ctx, "av_p_claves") + ",";
        // Example: saved "a,b" becomes ",a,b,", and a current key c is not found as ",c,", so
        // nuevo is true. Wrapping every key in commas stops one key from matching part of a longer
        // one.
        for (String k : claves) if (!previo.contains("," + k + ",")) { nuevo = true; break; }
        // Se avisa una vez al día, o antes si aparece una clave nueva.
        if (!horaDeAvisar() || (!nuevo && hoy.equals(Prefs.texto(ctx, "av_p_dia")))) return;
        // The counts are array lengths, so 2 overdue and 1 due today give the title "Pagos: 2
        // vencidos, 1 para hoy".
        int nv = vencidos == null ? 0 : vencidos.length(), nh = hoyArr == null ? 0 : hoyArr.length(), np = proximos == null ? 0 : proximos.length();
        List<String> partes = new ArrayList<>();
        if (nv > 0) partes.add(nv + (nv == 1 ? " vencido" : " vencidos"));
        if (nh > 0) partes.add(nh + " para hoy");
        if (np > 0) partes.add(np + (np == 1 ? " próximo" : " próximos"));
        // lineas cannot be empty here, because every key in claves was added together with a line.
        mostrar(ctx, ID_PAGOS, CANAL_PAGOS, "Pagos: " + String.join(", ", partes), lineas.get(0), lineas, Icono.CALENDARIO);
        Prefs.texto(ctx, "av_p_claves", firma); Prefs.texto(ctx, "av_p_dia", hoy);
    }

    private static void agregar(JSONArray arr, String forzado, TreeSet<String> claves, List<String> lineas) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue; claves.add(o.optString("clave"));
            String fecha = forzado != null ? forzado : Ui.fechaCorta(o.optString("fecha"));
            String monto = o.optString("monto"); lineas.add(fecha + " · " + o.optString("titulo") + (monto.isEmpty() ? "" : " · " + monto));
        }
    }

    /**
     * Uses the low-importance channel and one fixed id, so a newer ticket notice replaces the
     * older one; tapping opens the Tickets tab.
     */
    public static void ticket(Context ctx, String titulo, String texto) {
        if (!permitido(ctx)) return; crearCanales(ctx);
        mostrar(ctx, ID_COLA, CANAL_COLA, titulo, texto, null, Icono.TICKETS);
    }

    private static void mostrar(Context ctx, int id, String canal, String titulo, String texto, List<String> lineas, int tab) {
        // Using the notification id as request code keeps one PendingIntent per kind.
        // FLAG_UPDATE_CURRENT makes it carry the latest tab extra.
        PendingIntent pe = PendingIntent.getActivity(ctx, id, new Intent(ctx, MainActivity.class).putExtra("tab", tab).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(ctx, canal).setSmallIcon(R.drawable.ic_aviso).setColor(Ui.VERDE).setContentTitle(titulo).setContentText(texto).setContentIntent(pe).setAutoCancel(true);
        // More than one line uses the inbox style with at most seven lines, so with 10 lines the
        // summary mentions the other 3. One line or none falls back to big text built from texto.
        if (lineas != null && lineas.size() > 1) {
            Notification.InboxStyle in = new Notification.InboxStyle(); for (int i = 0; i < Math.min(7, lineas.size()); i++) in.addLine(lineas.get(i)); if (lineas.size() > 7) in.setSummaryText("y " + (lineas.size() - 7) + " más"); b.setStyle(in);
        } else b.setStyle(new Notification.BigTextStyle().bigText(texto));
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class); if (mgr != null) mgr.notify(id, b.build());
    }

    private static void cancelar(Context ctx, int id) { NotificationManager mgr = ctx.getSystemService(NotificationManager.class); if (mgr != null) mgr.cancel(id); }
}
