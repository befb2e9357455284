/*
 * Shows one ticket fetched from the server and offers the actions its state allows. onCreate
 * builds a fixed header and a scrolling column, then cargar fetches the ticket, and pintar
 * rebuilds that column from the ticket and the facturar_disponible flag. Each action (register,
 * invoice, correct, reread, delete) opens a dialog and posts to a route under ticket/<id>. On
 * success it calls cargar again, so the screen is redrawn from the server's answer instead of
 * being patched locally. The ticket and puedeFacturar fields are set only by cargar, and the forms
 * read ticket, so they depend on a completed load.
 */
package mx.elvarix.cifra;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detalle de un ticket: la foto, los datos leídos y las acciones disponibles
 * (registrar, facturar, corregir, volver a leer y eliminar).
 */
public class TicketActivity extends Activity {

    /**
     * Intent extra holding the ticket id. onCreate reads it as an int with default 0, so a missing
     * extra makes every request use ticket/0.
     */
    public static final String EXTRA_ID = "id";

    private int id;
    /**
     * Last ticket object from the server, replaced on each cargar. registrar and facturar read
     * total_cents, fecha and codigo_facturacion from it.
     */
    private JSONObject ticket;
    /**
     * Server's facturar_disponible flag from the same response. Together with facturado and
     * estatus, it decides whether the Facturar button or the explanatory note is shown.
     */
    private boolean puedeFacturar;
    /**
     * Scrolling content column that cargar and pintar clear and refill, while the header outside
     * it stays in place.
     */
    private LinearLayout col;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getIntExtra(EXTRA_ID, 0);

        LinearLayout raiz = Ui.columna(this);
        raiz.setBackgroundColor(Ui.FONDO);

        TextView cerrar = Ui.texto(this, "✕", 22, Color.WHITE, true);
        cerrar.setPadding(Ui.dp(this, 12), 0, 0, 0);
        cerrar.setOnClickListener(v -> finish());
        raiz.addView(Ui.encabezado(this, "Ticket", cerrar));

        ScrollView scroll = new ScrollView(this);
        col = Ui.columna(this);
        int p = Ui.dp(this, 16); col.setPadding(p, p, p, p);
        scroll.addView(col);
        // Height 0 with weight 1 lets the scroll view take all the space under the header.
        raiz.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(raiz);
        cargar();
    }

    private void cargar() {
        // Clearing first means the repeated calls after each action never stack duplicate views.
        // The placeholder stays only until the response arrives.
        col.removeAllViews();
        col.addView(Ui.texto(this, "Cargando…", 14, Ui.TENUE, false));
        Ui.fondo(this, () -> new Api(this).get("ticket/" + id), (resp, err) -> {
            // The callback clears again to drop the placeholder. On error it shows only the
            // message and leaves ticket and puedeFacturar at their previous values.
            col.removeAllViews();
            if (err != null) { col.addView(Ui.texto(this, err.getMessage(), 15, Ui.MAL, false)); return; }
            ticket = resp.optJSONObject("ticket");
            puedeFacturar = resp.optBoolean("facturar_disponible");
            pintar();
        });
    }

    private void pintar() {
        JSONObject t = ticket;

        ImageView foto = new ImageView(this);
        foto.setAdjustViewBounds(true);
        foto.setBackground(Ui.fondo(Color.WHITE, 12, Ui.LINEA, this));
        LinearLayout.LayoutParams lpFoto = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lpFoto.setMargins(0, 0, 0, Ui.dp(this, 12));

        // The empty image view is added before the card so the photo sits on top, and the bitmap
        // is filled in later. A failed download or decode leaves it blank, because only a non-null
        // bitmap is set.
        if (t.optBoolean("tiene_foto")) {
            col.addView(foto, lpFoto);
            Ui.fondo(this, () -> {
                byte[] img = new Api(this).bytes("ticket/" + id + "/archivo");
                BitmapFactory.Options o = new BitmapFactory.Options();
                // inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
                // For example, a 3000x4000 photo becomes 1500x2000.
                o.inSampleSize = 2;
                return BitmapFactory.decodeByteArray(img, 0, img.length, o);
            }, (bmp, e) -> { if (bmp != null) foto.setImageBitmap(bmp); });
        }

        LinearLayout tarjeta = Ui.tarjeta(this);
        String comercio = t.optString("comercio");
        tarjeta.addView(Ui.texto(this, comercio.isEmpty() ? "Comercio sin leer" : comercio, 20, Ui.AZUL, true));
        tarjeta.addView(Ui.texto(this, Ui.dinero(t.optLong("total_cents")), 26, Ui.TEXTO, true));
        String fecha = t.optString("fecha");
        // The date line is the short date from Ui.fechaCorta plus the first four characters of
        // fecha as the year, which assumes a year-first AAAA-MM-DD string. The issuer RFC is
        // appended only when present.
        String linea = (fecha.isEmpty() ? "Sin fecha" : Ui.fechaCorta(fecha) + " " + fecha.substring(0, 4))
                + (t.optString("rfc_emisor").isEmpty() ? "" : " · RFC " + t.optString("rfc_emisor"));
        tarjeta.addView(Ui.texto(this, linea, 14, Ui.TENUE, false));
        // Estado del ticket: por registrar, descartado, registrado sin factura o facturado.
        String estatus = t.optString("estatus");
        boolean facturado = t.optBoolean("facturado");
        TextView estado;
        // The branches are checked in order, so a pending ticket shows Por registrar even if
        // facturado is true. Only tickets that are neither pending nor discarded split on
        // facturado.
        if ("pendiente".equals(estatus)) estado = Ui.chip(this, "Por registrar", Ui.AVISO);
        else if ("descartado".equals(estatus)) estado = Ui.chip(this, "Descartado", Ui.TENUE);
        else if (facturado) estado = Ui.chip(this, "Facturado", Ui.OK);
        else estado = Ui.chip(this, "Registrado · sin factura", Ui.MAL);
        LinearLayout.LayoutParams lpChip = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lpChip.setMargins(0, Ui.dp(this, 8), 0, 0);
        tarjeta.addView(estado, lpChip);
        col.addView(tarjeta);

        // Only pending tickets can be registered as an expense.
        if ("pendiente".equals(estatus)) {
            Button registrar = Ui.boton(this, "Registrar como gasto", Ui.PRIMARIO);
            registrar.setOnClickListener(v -> registrar());
            col.addView(registrar);
        }

        // The invoice button needs the server flag and a ticket that is neither invoiced nor
        // discarded. When only the flag is false, a note on how the XML gets linked takes its
        // place. Invoiced or discarded tickets show neither.
        if (puedeFacturar && !facturado && !"descartado".equals(estatus)) {
            Button btn = Ui.boton(this, "Facturar", Ui.OSCURO);
            btn.setOnClickListener(v -> facturar());
            col.addView(btn);
        } else if (!facturado && !"descartado".equals(estatus)) {
            TextView nota = Ui.texto(this, "Cuando tengas la factura (XML), súbela a la Bodega de CIFRA o descárgala del SAT: se liga sola al gasto.", 13, Ui.TENUE, false);
            nota.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
            col.addView(nota);
        }

        // Lo registrado se corrige solo si hay movimiento y aún no está facturado.
        JSONObject movCorregible = t.optJSONObject("movimiento");
        // The click lambda captures the movement object from this load. A later cargar builds a
        // new button holding the fresh one.
        if (movCorregible != null && !facturado) {
            Button corregir = Ui.boton(this, "Corregir lo registrado", Ui.SECUNDARIO);
            corregir.setOnClickListener(v -> corregir(movCorregible));
            col.addView(corregir);
        }

        // Volver a leer la foto con Claude.
        if (t.optBoolean("ia_lista") && !facturado && !"descartado".equals(estatus)) {
            // Offered only when ia_lista is true and the ticket is not invoiced or discarded. It
            // goes through a confirmation because it removes what was registered from this photo.
            Button releer = Ui.boton(this, "Volver a leer con Claude", Ui.SECUNDARIO);
            releer.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("Volver a leer")
                    .setMessage("Se quita lo que se registró de esta foto y Claude la lee otra vez: ticket, transferencia, retiro o compra.")
                    .setPositiveButton("Leer otra vez", (d, w) -> releer())
                    .setNegativeButton("Cancelar", null).show());
            col.addView(releer);
        }

        // En pendientes solo se descarta el ticket; si ya hay gasto registrado,
        // se pregunta si también se elimina.
        if ("pendiente".equals(estatus)) {
            // A pending ticket has no expense yet, so deleting it only asks for confirmation and
            // always sends gasto=false.
            Button eliminar = Ui.boton(this, "Eliminar ticket", Ui.PELIGRO);
            eliminar.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("Eliminar ticket")
                    .setMessage("El ticket sale de «Por facturar» y queda en «Descartados» de CIFRA.")
                    .setPositiveButton("Eliminar", (d, w) -> eliminar(false))
                    .setNegativeButton("Cancelar", null).show());
            col.addView(eliminar);
        } else if (!facturado && !"descartado".equals(estatus)) {
            // A registered ticket that is not invoiced offers two outcomes: the positive button
            // also deletes the expense (gasto=true) and the neutral one keeps it. Invoiced and
            // discarded tickets get no delete button at all.
            Button eliminar = Ui.boton(this, "Eliminar ticket", Ui.PELIGRO);
            eliminar.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("Eliminar ticket")
                    .setMessage("¿Qué hago con el gasto que se registró de este ticket?")
                    .setPositiveButton("Eliminar también el gasto", (d, w) -> eliminar(true))
                    .setNeutralButton("Dejar el gasto", (d, w) -> eliminar(false))
                    .setNegativeButton("Cancelar", null).show());
            col.addView(eliminar);
        }

        String ocr = t.optString("texto_ocr");
        // The text card appears only when texto_ocr is non-empty. It is selectable and monospaced,
        // so the receipt's column layout is kept and the text can be copied.
        if (!ocr.isEmpty()) {
            LinearLayout card = Ui.tarjeta(this);
            card.addView(Ui.texto(this, "Texto leído del ticket", 14, Ui.TENUE, true));
            TextView tOcr = Ui.texto(this, ocr, 13, Ui.TEXTO, false);
            tOcr.setTextIsSelectable(true);
            tOcr.setTypeface(android.graphics.Typeface.MONOSPACE);
            card.addView(tOcr);
            col.addView(card);
        }
    }

    /** Elimina el ticket y, si se pide, también el gasto registrado de él. */
    private void eliminar(boolean tambienGasto) {
        JSONObject body = new JSONObject();
        // put with a literal key and a boolean value cannot fail here, so the ignored exception
        // never drops the gasto field.
        try { body.put("gasto", tambienGasto); } catch (Exception ignored) {}
        // The success message depends on whether the expense was also deleted.
        accion("ticket/" + id + "/eliminar", body, "Eliminando…",
                tambienGasto ? "Ticket y gasto eliminados." : "Ticket quitado de por facturar.");
    }

    /** Registra el ticket como un gasto (movimiento). Pide cuenta, categoría, monto y
     *  fecha; monto y fecha vienen pre-llenados con lo leído del ticket. */
    private void registrar() {
        // The catalog is fetched each time the form opens, and the non-cancelable progress dialog
        // blocks the screen until the callback dismisses it.
        ProgressDialog pd = progreso("Cargando cuentas…");
        Ui.fondo(this, () -> new Api(this).get("catalogos"), (cat, err) -> {
            pd.dismiss();
            // On failure only a toast appears and no form is shown.
            if (err != null) { Toast.makeText(this, err.getMessage(), Toast.LENGTH_LONG).show(); return; }
            LinearLayout form = Ui.columna(this);
            int p = Ui.dp(this, 20);
            form.setPadding(p, Ui.dp(this, 8), p, 0);

            form.addView(Ui.etiqueta(this, "Cuenta con la que pagaste"));
            // Position 0 is the Sin cuenta placeholder, which idElegido turns into id 0.
            Spinner cuenta = lista(cat.optJSONArray("cuentas"), "Sin cuenta", 0);
            form.addView(cuenta);

            // "Sugerida por CIFRA" va primero y se envía como id 0; las demás
            // vienen del catálogo.
            form.addView(Ui.etiqueta(this, "Categoría"));
            Spinner categoria = lista(cat.optJSONArray("categorias"), "Sugerida por CIFRA", 0);
            form.addView(categoria);

            form.addView(Ui.etiqueta(this, "Monto"));
            // total_cents is prefilled as pesos, so 12345 becomes 123.45. Locale.US keeps the dot
            // decimal whatever the device locale is, and a zero or negative total leaves the field
            // empty.
            long total = ticket.optLong("total_cents");
            EditText monto = Ui.campo(this, "0.00",
                    total > 0 ? String.format(Locale.US, "%.2f", total / 100.0) : "",
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            form.addView(monto);

            form.addView(Ui.etiqueta(this, "Fecha (AAAA-MM-DD)"));
            EditText fecha = Ui.campo(this, "", ticket.optString("fecha"),
                    InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
            form.addView(fecha);

            ScrollView sv = new ScrollView(this);
            sv.addView(form);
            new AlertDialog.Builder(this)
                    .setTitle("Registrar como gasto")
                    .setView(sv)
                    .setPositiveButton("Registrar", (d, w) -> {
                        try {
                            JSONObject body = new JSONObject();
                            // The ids are resolved against the same catalog arrays the spinners
                            // were built from, so the positions line up.
                            body.put("cuenta_id", idElegido(cuenta, cat.optJSONArray("cuentas")));
                            body.put("categoria_id", idElegido(categoria, cat.optJSONArray("categorias")));
                            // Amount and date are sent as trimmed text, not cents, so parsing
                            // happens on the server. A rejection comes back as the error toast in
                            // accion.
                            body.put("monto", monto.getText().toString().trim());
                            body.put("fecha", fecha.getText().toString().trim());
                            accion("ticket/" + id + "/registrar", body,
                                    "Registrando…", "Gasto registrado en CIFRA.");
                        } catch (Exception e) {
                            // Only a failure while building the body lands here. A rejected
                            // request is reported by accion instead.
                            Toast.makeText(this, "Revisa los datos.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cancelar", null).show();
        });
    }

    /**
     * Corrige el movimiento registrado de la foto: clase, cuenta, monto, fecha
     * y concepto.
     */
    private void corregir(JSONObject mov) {
        ProgressDialog pd = progreso("Cargando cuentas…");
        Ui.fondo(this, () -> new Api(this).get("catalogos"), (cat, err) -> {
            pd.dismiss();
            if (err != null) { Toast.makeText(this, err.getMessage(), Toast.LENGTH_LONG).show(); return; }
            JSONArray cuentas = cat.optJSONArray("cuentas");
            // Spinner positions are shifted by the Sin cuenta placeholder, so a match at index i
            // selects position i + 1. With no match or a null catalog the placeholder stays
            // selected. If several accounts share the id, the last one wins.
            int seleccion = 0;
            if (cuentas != null)
                for (int i = 0; i < cuentas.length(); i++)
                    if (cuentas.optJSONObject(i).optInt("id") == mov.optInt("cuenta_id"))
                        seleccion = i + 1;

            LinearLayout form = Ui.columna(this);
            int p = Ui.dp(this, 20);
            form.setPadding(p, Ui.dp(this, 8), p, 0);

            form.addView(Ui.etiqueta(this, "Es"));
            Spinner clase = new Spinner(this);
            clase.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"Gasto o salida de dinero", "Ingreso o entrada de dinero"}));
            // Position 1 means ingreso. Anything else, including a missing clase, starts on the
            // expense option.
            clase.setSelection("ingreso".equals(mov.optString("clase")) ? 1 : 0);
            form.addView(clase);

            form.addView(Ui.etiqueta(this, "Cuenta"));
            Spinner cuenta = lista(cuentas, "Sin cuenta", seleccion);
            form.addView(cuenta);

            form.addView(Ui.etiqueta(this, "Monto"));
            // monto_cents is shown as pesos, so 4550 becomes 45.50. A missing value shows 0.00.
            EditText monto = Ui.campo(this, "0.00",
                    String.format(Locale.US, "%.2f", mov.optLong("monto_cents") / 100.0),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            form.addView(monto);

            form.addView(Ui.etiqueta(this, "Fecha (DD/MM/AAAA o AAAA-MM-DD)"));
            EditText fecha = Ui.campo(this, "", mov.optString("fecha"),
                    InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
            form.addView(fecha);

            form.addView(Ui.etiqueta(this, "Concepto"));
            EditText concepto = Ui.campo(this, "", mov.optString("concepto"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            form.addView(concepto);

            ScrollView sv = new ScrollView(this);
            sv.addView(form);
            new AlertDialog.Builder(this)
                    .setTitle("Corregir lo registrado")
                    .setView(sv)
                    .setPositiveButton("Guardar", (d, w) -> {
                        try {
                            JSONObject body = new JSONObject();
                            // The movement id comes from the object captured when the ticket was
                            // loaded. The class is sent as ingreso for position 1 and egreso
                            // otherwise.
                            body.put("movimiento_id", mov.optInt("id"));
                            body.put("clase", clase.getSelectedItemPosition() == 1 ? "ingreso" : "egreso");
                            body.put("cuenta_id", idElegido(cuenta, cuentas));
                            body.put("monto", monto.getText().toString().trim());
                            body.put("fecha", fecha.getText().toString().trim());
                            body.put("concepto", concepto.getText().toString().trim());
                            accion("ticket/" + id + "/corregir", body, "Guardando…", "Corregido en CIFRA.");
                        } catch (Exception e) {
                            Toast.makeText(this, "Revisa los datos.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cancelar", null).show();
        });
    }

    /** Vuelve a leer la foto con Claude (quita lo anterior y clasifica de cero). */
    private void releer() {
        ProgressDialog pd = progreso("Claude está leyendo la foto otra vez…");
        // Posts an empty body. The response lists the movements produced by the new reading.
        Ui.fondo(this, () -> new Api(this).post("ticket/" + id + "/releer", new JSONObject()), (resp, err) -> {
            pd.dismiss();
            if (err != null) {
                new AlertDialog.Builder(this).setTitle("No se pudo").setMessage(err.getMessage())
                        .setPositiveButton("Entendido", null).show();
                return;
            }
            StringBuilder msg = new StringBuilder();
            JSONArray items = resp.optJSONArray("items");
            // Each item becomes one line: a check mark when resultado is registrado, otherwise a
            // note that it already existed. Then come the date, concept, a plus or minus sign by
            // class, the amount text, and the account when present. Null entries are skipped.
            if (items != null)
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    msg.append("registrado".equals(it.optString("resultado")) ? "✓ " : "• Ya estaba: ")
                            .append(it.optString("fecha")).append(" · ").append(it.optString("concepto"))
                            .append(" · ").append("ingreso".equals(it.optString("clase")) ? "+" : "−")
                            .append(it.optString("monto"));
                    if (!it.optString("cuenta").isEmpty()) msg.append(" · ").append(it.optString("cuenta"));
                    msg.append("\n");
                }
            // With no item lines, the server's error text is shown, or if that is empty, a message
            // that the photo is queued to be read.
            if (msg.length() == 0)
                msg.append(resp.optString("error").isEmpty() ? "Quedó para que Claude la lea." : resp.optString("error"));
            // MINIATURAS is cleared for this id before reloading, as facturar does after a
            // successful invoice.
            MainActivity.MINIATURAS.remove(id);
            new AlertDialog.Builder(this).setTitle("Leído otra vez").setMessage(msg.toString().trim())
                    .setPositiveButton("Listo", null).show();
            // cargar runs right after the result dialog opens, so the screen refreshes behind it.
            cargar();
        });
    }

    private void facturar() {
        LinearLayout form = Ui.columna(this);
        int p = Ui.dp(this, 20);
        form.setPadding(p, Ui.dp(this, 8), p, 0);
        form.addView(Ui.etiqueta(this, "Código de facturación del ticket"));
        // Prefilled with the code read from the ticket. An empty field is sent as an empty string,
        // and the hint says the server then reads the code itself.
        EditText code = Ui.campo(this, "Déjalo vacío para que CIFRA lo lea",
                ticket.optString("codigo_facturacion"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        form.addView(code);

        new AlertDialog.Builder(this)
                .setTitle("Facturar")
                .setMessage("CIFRA pide la factura al portal de la gasolinera con tus datos fiscales, guarda el XML y lo liga al gasto. Tarda de 10 a 30 segundos.")
                .setView(form)
                .setPositiveButton("Facturar", (d, w) -> {
                    JSONObject body = new JSONObject();
                    try { body.put("codigo", code.getText().toString().trim()); } catch (Exception ignored) {}
                    // Uses its own progress dialog instead of accion because the success message
                    // needs uuid and total from the response.
                    ProgressDialog pd = progreso("Facturando… puede tardar hasta 30 segundos");
                    Ui.fondo(this, () -> new Api(this).post("ticket/" + id + "/facturar", body), (resp, err) -> {
                        pd.dismiss();
                        if (err != null) {
                            new AlertDialog.Builder(this).setTitle("No se pudo facturar")
                                    .setMessage(err.getMessage()).setPositiveButton("Entendido", null).show();
                            return;
                        }
                        // The uuid and total lines are appended only when the server sent them.
                        // For example, an empty uuid and total give just Factura lista.
                        String msg = "Factura lista"
                                + (resp.optString("uuid").isEmpty() ? "." : ":\n" + resp.optString("uuid"))
                                + (resp.optString("total").isEmpty() ? "" : "\nTotal: " + resp.optString("total"));
                        new AlertDialog.Builder(this).setTitle("Facturado").setMessage(msg)
                                .setPositiveButton("Listo", null).show();
                        MainActivity.MINIATURAS.remove(id);
                        cargar();
                    });
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /** Ejecuta una acción POST con su propio progreso y recarga el ticket si sale bien. */
    private void accion(String ruta, JSONObject body, String msgCarga, String msgOk) {
        // Both errors and success end in a toast, but only success reloads the ticket. After a
        // failure the screen keeps its previous state.
        ProgressDialog pd = progreso(msgCarga);
        Ui.fondo(this, () -> new Api(this).post(ruta, body), (resp, err) -> {
            pd.dismiss();
            Toast.makeText(this, err != null ? err.getMessage() : msgOk, Toast.LENGTH_LONG).show();
            if (err == null) cargar();
        });
    }

    private ProgressDialog progreso(String msg) {
        // Indeterminate and not cancelable, so the user cannot dismiss it. Every caller dismisses
        // it first thing in its result callback.
        return ProgressDialog.show(this, null, msg, true, false);
    }

    /** Spinner con una opción inicial y los nombres de un catálogo. */
    private Spinner lista(JSONArray items, String primera, int seleccionada) {
        // Position 0 always holds the given first option, and catalog entry i sits at position i +
        // 1, the offset idElegido relies on. A null catalog yields a spinner with only the first
        // option.
        List<String> nombres = new ArrayList<>();
        nombres.add(primera);
        if (items != null)
            for (int i = 0; i < items.length(); i++)
                nombres.add(items.optJSONObject(i).optString("nombre"));
        Spinner s = new Spinner(this);
        s.setAdapter(new android.widget.ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, nombres));
        s.setSelection(seleccionada);
        return s;
    }

    /** ID elegido en un spinner con opción inicial (la opción inicial es 0). */
    private int idElegido(Spinner s, JSONArray items) {
        int pos = s.getSelectedItemPosition();
        // Position 0 (the first option), -1 (no selection), a null catalog, or a position past the
        // catalog all give 0. Otherwise, position 3, for example, reads the id of catalog entry 2.
        if (pos <= 0 || items == null || pos - 1 >= items.length()) return 0;
        return items.optJSONObject(pos - 1).optInt("id");
    }
}
