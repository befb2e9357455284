/*
 * Stand-in for the CIFRA server, which is this product's own backend and can't be had here: a
 * small in-memory HTTPS server on localhost that answers the /movil/ requests the app sends, each
 * answer computed from the requests and its state. It starts with a one-time link code, a user
 * whose login asks for a second-factor code, a few accounts, categories and monthly payments, and
 * prints the code, the user and each second-factor code it "sends". Tickets and captures are read
 * from their text and QR with simple patterns; statements are read from plain CSV lines
 * (date, concept, amount). The web system's pages are plain pages titled "<ruta> · CIFRA".
 *
 * Start: mvn -q test-compile exec:java [-Dexec.args=PORT] (8443 by default).
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servidor {
    public static final String SISTEMA = "CIFRA de prueba", VERSION = "1.6.7";
    public static final String CORREO = "ana@cifra.test", CLAVE = "secreta123";

    private static final SecureRandom AZAR = new SecureRandom();
    private static final Pattern TOTAL = Pattern.compile("(?i)total[^0-9\\n]*([0-9][0-9,]*\\.[0-9]{2})");
    private static final Pattern MONTO = Pattern.compile("([0-9][0-9,]*\\.[0-9]{2})");
    private static final Pattern FECHA = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}|\\d{2}/\\d{2}/\\d{4})");
    private static final Pattern RFC = Pattern.compile("\\b([A-ZÑ&]{3,4}\\d{6}[A-Z0-9]{3})\\b");
    private static final Pattern CODIGO = Pattern.compile("(?i)(?:codigo|código|folio de facturaci[oó]n)[=:\\s]+([A-Z0-9-]{4,})");
    private static final Pattern ACCION = Pattern.compile("ticket/(\\d+)/(registrar|corregir|releer|facturar|eliminar)");

    private final HttpsServer http;
    private String codigoVinculo = numero();
    private String codigoEnviado = "";
    private final Set<String> tokens = new HashSet<>();
    private final Set<String> sesiones = new HashSet<>();
    private final Map<Integer, JSONObject> tickets = new TreeMap<>();
    private final Map<Integer, byte[]> archivos = new HashMap<>();
    private final Map<Integer, JSONObject> movimientos = new LinkedHashMap<>();
    private final Set<String> capturas = new HashSet<>();
    /** Statements already read, by SHA-256. */
    private final Set<String> estados = new HashSet<>();
    private final JSONArray cuentas = new JSONArray(), categorias = new JSONArray(), pagos = new JSONArray();
    private int siguiente = 1;

    private Servidor(int puerto) throws Exception {
        cuenta(1, "Nómina", "1234", "cifra", "Débito");
        cuenta(2, "Tarjeta Oro", "5678", "claude", "Crédito");
        for (String c : new String[]{"Comida", "Gasolina", "Oficina"})
            categorias.put(new JSONObject().put("id", categorias.length() + 1).put("nombre", c));
        pago("renta", 1, "Renta", 850000);
        pago("luz", 15, "Luz", 64000);
        pago("oro", 28, "Pago Tarjeta Oro", 320000);

        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("servidor.llaves", "target/llaves/servidor.p12"))) {
            llaves.load(in, "cifra123".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, "cifra123".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::atender);
        http.start();
        System.out.println("CIFRA (sustituto) en " + url());
        System.out.println("Código de vinculación: " + codigoVinculo);
        System.out.println("Usuario: " + CORREO + " / " + CLAVE);
    }

    /** Starts a server on localhost; port 0 takes a free one. */
    public static Servidor iniciar(int puerto) throws Exception { return new Servidor(puerto); }

    public static void main(String[] args) throws Exception {
        iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    }

    public String url() { return "https://localhost:" + http.getAddress().getPort(); }
    public synchronized String codigoVinculo() { return codigoVinculo; }
    /** The last second-factor code "sent" by e-mail. */
    public synchronized String codigoEnviado() { return codigoEnviado; }
    public synchronized List<JSONObject> movimientos() { return new ArrayList<>(movimientos.values()); }
    public void detener() { http.stop(0); }

    private static String numero() { return String.format(Locale.ROOT, "%06d", AZAR.nextInt(1_000_000)); }

    private void cuenta(int id, String nombre, String terminacion, String metodo, String grupo) throws Exception {
        cuentas.put(new JSONObject().put("id", id).put("nombre", nombre).put("terminacion", terminacion)
                .put("metodo", metodo).put("grupo", grupo).put("ultimo_txt", ""));
    }

    private void pago(String clave, int dia, String titulo, long cents) throws Exception {
        pagos.put(new JSONObject().put("clave", clave).put("dia", dia).put("titulo", titulo).put("cents", cents));
    }

    // ───────────────────────────── HTTP ─────────────────────────────

    private static final class Falla extends Exception {
        final int estado;
        boolean necesitaCodigo;
        Falla(int estado, String mensaje) { super(mensaje); this.estado = estado; }
    }

    private void atender(HttpExchange x) throws IOException {
        try {
            String ruta = x.getRequestURI().getPath();
            byte[] cuerpo = x.getRequestBody().readAllBytes();
            if (!ruta.startsWith("/movil/")) { pagina(x, ruta); return; }
            String r = ruta.substring("/movil/".length());
            JSONObject respuesta;
            synchronized (this) {
                if (r.equals("vincular")) respuesta = vincular(new JSONObject(texto(cuerpo)));
                else if (r.equals("entrar")) respuesta = entrar(new JSONObject(texto(cuerpo)));
                else {
                    String auth = x.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))
                        throw new Falla(401, "Este celular ya no está vinculado.");
                    if (r.equals("web")) { web(x); return; }
                    if (r.matches("ticket/\\d+/archivo")) { archivo(x, ticket(r)); return; }
                    respuesta = movil(x.getRequestMethod(), r, cuerpo, x.getRequestHeaders().getFirst("Content-Type"));
                }
            }
            enviar(x, 200, "application/json", respuesta.put("ok", true).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Falla f) {
            enviar(x, f.estado, "application/json", error(f.getMessage(), f.necesitaCodigo));
        } catch (Exception e) {
            enviar(x, 400, "application/json", error("Petición no válida: " + e.getMessage(), false));
        }
    }

    private static byte[] error(String mensaje, boolean necesitaCodigo) {
        return ("{\"ok\":false,\"error\":" + JSONObject.quote(mensaje)
                + (necesitaCodigo ? ",\"necesita_codigo\":true}" : "}")).getBytes(StandardCharsets.UTF_8);
    }

    private static void enviar(HttpExchange x, int estado, String tipo, byte[] datos) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(estado, datos.length == 0 ? -1 : datos.length);
        try (OutputStream out = x.getResponseBody()) { out.write(datos); }
    }

    private static String texto(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private JSONObject movil(String metodo, String r, byte[] cuerpo, String tipo) throws Exception {
        boolean post = metodo.equals("POST");
        if (!post && r.equals("resumen")) return resumen();
        if (!post && r.equals("tickets")) return listaTickets();
        if (!post && r.equals("catalogos")) return new JSONObject().put("cuentas", cuentas).put("categorias", categorias);
        if (!post && r.equals("edc/cuentas")) return edcCuentas();
        if (!post && r.matches("ticket/\\d+")) {
            JSONObject t = ticket(r);
            return new JSONObject().put("ticket", t).put("facturar_disponible", !t.optString("codigo_facturacion").isEmpty());
        }
        if (post && (r.equals("ticket") || r.equals("captura") || r.equals("edc/subir"))) {
            Map<String, byte[]> partes = multipart(cuerpo, tipo);
            if (!partes.containsKey("archivo")) throw new Falla(400, "Falta el archivo.");
            if (partes.get("archivo").length == 0) throw new Falla(422, "El archivo está vacío.");
            return r.equals("ticket") ? nuevoTicket(partes) : r.equals("captura") ? captura(partes) : edcSubir(partes);
        }
        JSONObject datos = post ? new JSONObject(cuerpo.length == 0 ? "{}" : texto(cuerpo)) : null;
        if (post && r.equals("edc/conocidos")) return conocidos(datos.getJSONArray("archivos"));
        Matcher m = ACCION.matcher(r);
        if (post && m.matches()) return accion(ticket("ticket/" + m.group(1)), m.group(2), datos);
        throw new Falla(404, "No existe /movil/" + r);
    }

    // ───────────────────────────── vincular ─────────────────────────────

    private JSONObject vincular(JSONObject d) throws Exception {
        if (codigoVinculo.isEmpty() || !codigoVinculo.equals(d.optString("codigo")))
            throw new Falla(422, "El código de vinculación no es válido o ya se usó.");
        codigoVinculo = "";
        return nuevoToken();
    }

    private JSONObject entrar(JSONObject d) throws Exception {
        if (!CORREO.equalsIgnoreCase(d.optString("email")) || !CLAVE.equals(d.optString("pass")))
            throw new Falla(422, "Correo o contraseña incorrectos.");
        if (codigoEnviado.isEmpty() || !codigoEnviado.equals(d.optString("codigo"))) {
            codigoEnviado = numero();
            System.out.println("Código enviado a " + CORREO + ": " + codigoEnviado);
            Falla f = new Falla(422, "Te enviamos un código a " + CORREO + ". Escríbelo para entrar.");
            f.necesitaCodigo = true;
            throw f;
        }
        codigoEnviado = "";
        return nuevoToken();
    }

    private JSONObject nuevoToken() throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return new JSONObject().put("token", token).put("sistema", SISTEMA).put("version", VERSION);
    }

    // ───────────────────────────── resumen ─────────────────────────────

    private JSONObject resumen() throws Exception {
        int porRegistrar = 0, sinFactura = 0;
        long total = 0;
        for (JSONObject t : tickets.values()) {
            boolean pendiente = t.getString("estatus").equals("pendiente");
            boolean registrado = t.getString("estatus").equals("registrado") && !t.getBoolean("facturado");
            if (pendiente) porRegistrar++;
            if (registrado) sinFactura++;
            if (pendiente || registrado) total += t.getLong("total_cents");
        }
        LocalDate hoy = LocalDate.now();
        JSONObject p = new JSONObject().put("vencidos", new JSONArray()).put("hoy", new JSONArray()).put("proximos", new JSONArray());
        for (int i = 0; i < pagos.length(); i++) {
            JSONObject pago = pagos.getJSONObject(i);
            LocalDate fecha = hoy.withDayOfMonth(Math.min(pago.getInt("dia"), hoy.lengthOfMonth()));
            String grupo = fecha.isBefore(hoy) ? "vencidos" : fecha.isEqual(hoy) ? "hoy" : "proximos";
            p.getJSONArray(grupo).put(new JSONObject().put("clave", pago.getString("clave") + "-" + fecha)
                    .put("fecha", fecha.toString()).put("titulo", pago.getString("titulo")).put("monto", pesos(pago.getLong("cents"))));
        }
        return new JSONObject().put("sistema", SISTEMA).put("version", VERSION)
                .put("por_facturar", porRegistrar + sinFactura).put("por_facturar_total_cents", total)
                .put("por_registrar", porRegistrar).put("gastos_sin_factura", sinFactura).put("pagos", p);
    }

    private static String pesos(long cents) {
        return String.format(Locale.US, "$%,.2f", cents / 100.0);
    }

    // ───────────────────────────── tickets ─────────────────────────────

    private JSONObject ticket(String ruta) throws Falla {
        JSONObject t = tickets.get(Integer.parseInt(ruta.split("/")[1]));
        if (t == null) throw new Falla(404, "Ese ticket no existe.");
        return t;
    }

    private JSONObject listaTickets() throws Exception {
        JSONArray lista = new JSONArray();
        List<Integer> ids = new ArrayList<>(tickets.keySet());
        for (int i = ids.size() - 1; i >= 0; i--) {
            JSONObject t = tickets.get(ids.get(i));
            JSONObject fila = new JSONObject();
            for (String k : new String[]{"id", "comercio", "total_cents", "fecha", "estatus", "facturado", "tiene_foto"})
                fila.put(k, t.get(k));
            lista.put(fila);
        }
        return new JSONObject().put("tickets", lista);
    }

    private JSONObject nuevoTicket(Map<String, byte[]> p) throws Exception {
        String sha = sha(p.get("archivo"));
        for (JSONObject t : tickets.values())
            if (t.getString("sha").equals(sha)) return new JSONObject().put("id", t.getInt("id")).put("duplicado", true).put("ticket", t);
        String ocr = texto(p.getOrDefault("texto_ocr", new byte[0])), qr = texto(p.getOrDefault("qr", new byte[0]));
        String todo = ocr + "\n" + qr;
        int id = siguiente++;
        JSONObject t = new JSONObject().put("id", id).put("sha", sha).put("texto_ocr", ocr).put("qr", qr)
                .put("rfc_emisor", buscar(RFC, todo)).put("codigo_facturacion", buscar(CODIGO, todo))
                .put("estatus", "pendiente").put("facturado", false).put("tiene_foto", true).put("ia_lista", true)
                .put("nota", texto(p.getOrDefault("nota", new byte[0])));
        leer(t);
        tickets.put(id, t);
        archivos.put(id, p.get("archivo"));
        return new JSONObject().put("id", id).put("duplicado", false).put("ticket", t);
    }

    /** Reads the ticket's store, total and date from its text and QR. */
    private static void leer(JSONObject t) throws Exception {
        String ocr = t.getString("texto_ocr"), todo = ocr + "\n" + t.getString("qr");
        t.put("comercio", primeraLinea(ocr)).put("total_cents", cents(buscar(TOTAL, todo)))
                .put("fecha", fecha(buscar(FECHA, todo)));
    }

    private JSONObject captura(Map<String, byte[]> p) throws Exception {
        if (!capturas.add(sha(p.get("archivo"))))
            return new JSONObject().put("duplicado", true).put("mensaje", "Esa captura ya estaba en CIFRA.");
        String ocr = texto(p.getOrDefault("texto_ocr", new byte[0]));
        long monto = cents(buscar(TOTAL, ocr).isEmpty() ? buscar(MONTO, ocr) : buscar(TOTAL, ocr));
        if (monto == 0) return new JSONObject().put("duplicado", false).put("mensaje", "No se encontró un monto en la captura.");
        String clase = ocr.toLowerCase(Locale.ROOT).matches("(?s).*(recibiste|dep[oó]sito|abono).*") ? "ingreso" : "egreso";
        JSONObject mov = movimiento(clase, cuentaEn(ocr), monto, fecha(buscar(FECHA, ocr)), primeraLinea(ocr));
        return new JSONObject().put("duplicado", false).put("movimiento", mov).put("mensaje",
                "Se registró " + (clase.equals("ingreso") ? "un ingreso" : "un gasto") + " de " + pesos(monto)
                        + " · " + mov.getString("concepto"));
    }

    private void archivo(HttpExchange x, JSONObject t) throws Exception {
        byte[] datos = archivos.get(t.getInt("id"));
        boolean pdf = datos.length > 4 && new String(datos, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF");
        enviar(x, 200, pdf ? "application/pdf" : "image/jpeg", datos);
    }

    private JSONObject accion(JSONObject t, String que, JSONObject d) throws Exception {
        JSONObject mov = t.optJSONObject("movimiento");
        switch (que) {
            case "registrar": {
                if (!t.getString("estatus").equals("pendiente")) throw new Falla(422, "Ese ticket ya no está por registrar.");
                long monto = montoValido(d.optString("monto"));
                String fecha = fechaValida(d.optString("fecha"));
                JSONObject nuevo = movimiento("egreso", d.optInt("cuenta_id"), monto, fecha, t.getString("comercio"));
                nuevo.put("categoria_id", d.optInt("categoria_id"));
                t.put("movimiento", nuevo).put("estatus", "registrado");
                return new JSONObject().put("movimiento", nuevo);
            }
            case "corregir": {
                if (mov == null || mov.getInt("id") != d.optInt("movimiento_id"))
                    throw new Falla(422, "Ese movimiento no es de este ticket.");
                if (!d.optString("clase").matches("ingreso|egreso")) throw new Falla(422, "Clase no válida.");
                mov.put("monto_cents", montoValido(d.optString("monto"))).put("fecha", fechaValida(d.optString("fecha")))
                        .put("clase", d.getString("clase")).put("cuenta_id", d.optInt("cuenta_id"))
                        .put("concepto", d.optString("concepto"));
                return new JSONObject().put("movimiento", mov);
            }
            case "releer": {
                if (mov != null) movimientos.remove(mov.getInt("id"));
                leer(t);
                JSONObject nuevo = movimiento("egreso", cuentaEn(t.getString("texto_ocr")), t.getLong("total_cents"),
                        t.getString("fecha"), t.getString("comercio"));
                t.put("movimiento", nuevo).put("estatus", "registrado");
                return new JSONObject().put("items", new JSONArray().put(new JSONObject().put("resultado", "registrado")
                        .put("fecha", nuevo.getString("fecha")).put("concepto", nuevo.getString("concepto"))
                        .put("clase", "egreso").put("monto", pesos(nuevo.getLong("monto_cents")))
                        .put("cuenta", nombreCuenta(nuevo.getInt("cuenta_id")))));
            }
            case "facturar": {
                String codigo = d.optString("codigo").isEmpty() ? t.getString("codigo_facturacion") : d.optString("codigo");
                if (codigo.isEmpty()) throw new Falla(422, "Este ticket no tiene código de facturación.");
                if (t.getBoolean("facturado")) throw new Falla(422, "Ese ticket ya está facturado.");
                t.put("facturado", true).put("codigo_facturacion", codigo);
                return new JSONObject().put("uuid", UUID.randomUUID().toString().toUpperCase(Locale.ROOT))
                        .put("total", pesos(t.getLong("total_cents")));
            }
            default: {
                t.put("estatus", "descartado");
                if (d.optBoolean("gasto") && mov != null) {
                    movimientos.remove(mov.getInt("id"));
                    t.remove("movimiento");
                }
                return new JSONObject();
            }
        }
    }

    private JSONObject movimiento(String clase, int cuenta, long cents, String fecha, String concepto) throws Exception {
        int id = siguiente++;
        JSONObject m = new JSONObject().put("id", id).put("clase", clase).put("cuenta_id", cuenta)
                .put("monto_cents", cents).put("fecha", fecha).put("concepto", concepto);
        movimientos.put(id, m);
        return m;
    }

    // ───────────────────────────── estados de cuenta ─────────────────────────────

    private JSONObject edcCuentas() throws Exception {
        Map<String, JSONArray> grupos = new LinkedHashMap<>();
        for (int i = 0; i < cuentas.length(); i++) {
            JSONObject c = cuentas.getJSONObject(i);
            grupos.computeIfAbsent(c.getString("grupo"), g -> new JSONArray()).put(c);
        }
        JSONArray lista = new JSONArray();
        for (Map.Entry<String, JSONArray> g : grupos.entrySet())
            lista.put(new JSONObject().put("grupo", g.getKey()).put("cuentas", g.getValue()));
        return new JSONObject().put("ia", true).put("ia_nombre", "Claude").put("grupos", lista);
    }

    private JSONObject conocidos(JSONArray lista) throws Exception {
        JSONArray salida = new JSONArray();
        for (int i = 0; i < lista.length(); i++) {
            JSONObject a = lista.getJSONObject(i);
            boolean conocido = estados.contains(a.getString("sha"));
            int cuenta = conocido ? 0 : cuentaEn(a.optString("nombre"));
            salida.put(new JSONObject().put("sha", a.getString("sha")).put("estado", conocido ? "conocido" : "nuevo")
                    .put("cuenta_id", cuenta).put("cuenta", nombreCuenta(cuenta)));
        }
        return new JSONObject().put("archivos", salida);
    }

    private JSONObject edcSubir(Map<String, byte[]> p) throws Exception {
        String sha = sha(p.get("archivo")), nombre = texto(p.getOrDefault("nombre", new byte[0]));
        if (estados.contains(sha)) return new JSONObject().put("leido", false).put("estatus", "conocido");
        int cuenta = Integer.parseInt(texto(p.getOrDefault("cuenta_id", "0".getBytes())).trim());
        if (cuenta == 0) cuenta = cuentaEn(nombre);
        if (nombreCuenta(cuenta).isEmpty())
            return new JSONObject().put("leido", false).put("mensaje", "No se sabe de qué cuenta es " + nombre + ".");
        int cargados = 0, repetidos = 0;
        for (String linea : texto(p.get("archivo")).split("\r?\n")) {
            String[] c = linea.split(",");
            if (c.length != 3) continue;
            String fecha;
            long cents;
            try {
                fecha = fechaValida(c[0].trim());
                cents = new BigDecimal(c[2].trim()).movePointRight(2).longValueExact();
            } catch (Exception e) { continue; }
            boolean repetido = false;
            for (JSONObject m : movimientos.values())
                repetido |= m.getInt("cuenta_id") == cuenta && m.getString("fecha").equals(fecha)
                        && m.getString("concepto").equals(c[1].trim()) && m.getLong("monto_cents") == Math.abs(cents);
            if (repetido) { repetidos++; continue; }
            movimiento(cents < 0 ? "egreso" : "ingreso", cuenta, Math.abs(cents), fecha, c[1].trim());
            cargados++;
        }
        if (cargados + repetidos == 0)
            return new JSONObject().put("leido", false).put("mensaje", "No se encontraron movimientos en " + nombre + ".");
        estados.add(sha);
        for (int i = 0; i < cuentas.length(); i++)
            if (cuentas.getJSONObject(i).getInt("id") == cuenta) cuentas.getJSONObject(i).put("ultimo_txt", nombre);
        return new JSONObject().put("leido", true).put("cargados", cargados).put("repetidos", repetidos)
                .put("cuenta", nombreCuenta(cuenta)).put("mensaje", cargados + " movimientos cargados");
    }

    /** The account whose last digits the text carries, or 0. */
    private int cuentaEn(String texto) throws Exception {
        for (int i = 0; i < cuentas.length(); i++)
            if (texto.contains(cuentas.getJSONObject(i).getString("terminacion"))) return cuentas.getJSONObject(i).getInt("id");
        return 0;
    }

    private String nombreCuenta(int id) throws Exception {
        for (int i = 0; i < cuentas.length(); i++)
            if (cuentas.getJSONObject(i).getInt("id") == id) return cuentas.getJSONObject(i).getString("nombre");
        return "";
    }

    // ───────────────────────────── sistema web ─────────────────────────────

    private void web(HttpExchange x) throws IOException {
        String sesion = UUID.randomUUID().toString();
        sesiones.add(sesion);
        String ruta = x.getRequestURI().getQuery() == null ? "/" : x.getRequestURI().getQuery().replaceFirst("^r=", "");
        x.getResponseHeaders().add("Set-Cookie", "sesion=" + sesion + "; Path=/; Secure; HttpOnly");
        x.getResponseHeaders().set("Location", ruta.startsWith("/") ? ruta : "/");
        x.sendResponseHeaders(302, -1);
        x.close();
    }

    private void pagina(HttpExchange x, String ruta) throws IOException {
        String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
        boolean dentro;
        synchronized (this) {
            dentro = sesiones.stream().anyMatch(s -> cookie.contains("sesion=" + s));
        }
        String titulo = (dentro ? ruta : "Entrar") + " · CIFRA";
        enviar(x, 200, "text/html; charset=utf-8", ("<!doctype html><title>" + titulo + "</title><h1>" + titulo + "</h1>")
                .getBytes(StandardCharsets.UTF_8));
    }

    // ───────────────────────────── lectura ─────────────────────────────

    private static Map<String, byte[]> multipart(byte[] cuerpo, String tipo) throws Falla {
        if (tipo == null || !tipo.contains("boundary=")) throw new Falla(400, "Se esperaba multipart.");
        String frontera = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
        String todo = new String(cuerpo, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> partes = new HashMap<>();
        for (int i = todo.indexOf(frontera); i >= 0; ) {
            int inicio = i + frontera.length() + 2, siguienteParte = todo.indexOf("\r\n" + frontera, inicio);
            if (siguienteParte < 0) break;
            int datos = todo.indexOf("\r\n\r\n", inicio) + 4;
            Matcher nombre = Pattern.compile("name=\"([^\"]*)\"").matcher(todo.substring(inicio, datos));
            if (nombre.find()) partes.put(nombre.group(1), java.util.Arrays.copyOfRange(cuerpo, datos, siguienteParte));
            i = siguienteParte + 2;
        }
        return partes;
    }

    private static String sha(byte[] datos) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(datos)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String buscar(Pattern p, String texto) {
        Matcher m = p.matcher(texto);
        return m.find() ? m.group(1) : "";
    }

    private static String primeraLinea(String texto) {
        for (String l : texto.split("\n")) if (!l.trim().isEmpty()) return l.trim();
        return "";
    }

    private static long cents(String monto) {
        return monto.isEmpty() ? 0 : new BigDecimal(monto.replace(",", "")).movePointRight(2).longValue();
    }

    /** A date read from a ticket as AAAA-MM-DD, or "" when there is none. */
    private static String fecha(String texto) {
        try { return fechaValida(texto); } catch (Falla f) { return ""; }
    }

    private static String fechaValida(String texto) throws Falla {
        try {
            return texto.contains("/") ? LocalDate.parse(texto, DateTimeFormatter.ofPattern("dd/MM/uuuu")).toString()
                    : LocalDate.parse(texto).toString();
        } catch (Exception e) {
            throw new Falla(422, "La fecha «" + texto + "» no es válida (AAAA-MM-DD o DD/MM/AAAA).");
        }
    }

    private static long montoValido(String texto) throws Falla {
        try {
            long cents = new BigDecimal(texto.replace(",", "").replace("$", "").trim()).movePointRight(2).longValueExact();
            if (cents <= 0) throw new ArithmeticException();
            return cents;
        } catch (Exception e) {
            throw new Falla(422, "El monto «" + texto + "» no es válido.");
        }
    }
}
