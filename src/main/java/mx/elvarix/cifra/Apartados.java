/*
 * Defines the phone's navigation as a fixed table of sections, each row with a group label, a
 * route and a title. It also maps the few routes that have a native tab to that tab's index.
 */
package mx.elvarix.cifra;

/** Estructura de navegación del celular: grupo, ruta y título de cada apartado. */
public final class Apartados {
    /**
     * Each row is {group, route, title}. Rows of one group are contiguous, in the order listed,
     * and every route is distinct and starts with a slash.
     */
    public static final String[][] LISTA = {
        {"Principal","/","Tablero"},
        {"Principal","/calendario","Calendario de pagos"},
        {"Principal","/calendario-compras","Calendario de compras"},
        {"Principal","/calendario-cobros","Calendario de cobros"},
        {"Principal","/recordatorios","Recordatorios"},
        {"Movimientos","/movimientos","Movimientos"},
        {"Movimientos","/por-concepto","Por concepto o comercio"},
        {"Movimientos","/traspasos","Traspasos entre mis cuentas"},
        {"Movimientos","/contrapartes","Enviado y recibido"},
        {"Movimientos","/duplicados","Quitar duplicados"},
        {"Cuentas y deudas","/cuentas","Cuentas y tarjetas"},
        {"Cuentas y deudas","/estado-cuenta","Estado de cuenta por tarjeta"},
        {"Cuentas y deudas","/deudas","Deudas y préstamos"},
        {"Cuentas y deudas","/compras-tienda","Compras por tienda en línea"},
        {"Cobros y pagos","/recurrentes","Cobros y pagos recurrentes"},
        {"Cobros y pagos","/estado-cobros","Estado de nómina y cobros"},
        {"Cobros y pagos","/recibos","Recibos"},
        {"Estados de cuenta","/estados-cuenta","Subir y leer estados de cuenta"},
        {"Estados de cuenta","/cargar","Cargar estados de cuenta"},
        {"Estados de cuenta","/conciliacion","Conciliación"},
        {"Estados de cuenta","/bodega","Bodega de XML y estados"},
        {"Impuestos y facturas","/impuestos","Pago de impuestos"},
        {"Impuestos y facturas","/pagos","Conciliar pagos y CFDI"},
        {"Impuestos y facturas","/tickets","Tickets por facturar"},
        {"Negocios y catálogos","/negocios","Mis negocios"},
        {"Negocios y catálogos","/empresas","Empresas"},
        {"Negocios y catálogos","/contactos","Contactos"},
        {"Negocios y catálogos","/categorias","Categorías"},
        {"Negocios y catálogos","/catalogo","Comercios e instituciones"},
        {"Sistema","/config","Configuración"},
        {"Sistema","/bitacora","Bitácora"},
        {"Sistema","/actualizar","Actualizar CIFRA (subir paquete)"}
    };

    private Apartados() {}

    /** Índice de pestaña nativa o -1 si la ruta no tiene una. */
    public static int pestana(String ruta) {
        // ruta must not be null, because a switch on a null String throws NullPointerException.
        // Only /calendario (tab 0) and /tickets (tab 2) have native tabs, so any other route,
        // including the root "/", gives -1.
        switch (ruta) {
            case "/calendario": return Icono.CALENDARIO;
            case "/tickets": return Icono.TICKETS;
            default: return -1;
        }
    }
}
