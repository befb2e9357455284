/*
 * Runs as the JobService behind two jobs that share onStartJob: the hourly periodic job from
 * programar and the one-off JOB_COLA from subirCuandoHayaRed. Both need any network and survive
 * reboots. Each run first uploads the pending ticket queue and announces how many went up. Then,
 * only if the device is linked, it fetches the server summary to refresh the stored name and
 * version and to check alerts. The work runs on its own thread and ends with jobFinished.
 */
package mx.elvarix.cifra;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Tarea de fondo que agenda Android: sube la cola de tickets pendientes
 * y, si el celular está vinculado, revisa el resumen del servidor.
 */
public class TareaJob extends JobService {

    /** Rutina: cada hora, con margen de 20 minutos. */
    private static final int JOB_PERIODICO = 1;
    /** Solo para subir la cola cuando vuelva internet. */
    private static final int JOB_COLA = 2;

    public static void programar(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        // Se agenda una sola vez; persiste tras reiniciar el celular
        if (js.getPendingJob(JOB_PERIODICO) != null) return;
        js.schedule(new JobInfo.Builder(JOB_PERIODICO,
                new ComponentName(c, TareaJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(20))
                .setPersisted(true)
                .build());
    }

    /** Sube la cola cuando vuelva la red. */
    public static void subirCuandoHayaRed(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        // Scheduling with the same JOB_COLA id replaces any earlier request that is still pending.
        js.schedule(new JobInfo.Builder(JOB_COLA, new ComponentName(c, TareaJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    @Override public boolean onStartJob(JobParameters p) {
        // El trabajo va en otro hilo; se avisa al sistema al terminar
        Context ctx = getApplicationContext();
        new Thread(() -> {
            boolean reintentar = false;
            try {
                Bitacora.iniciar(ctx);
                // Primero subir la cola
                int antes = Cola.pendientes(ctx);
                Cola.Resultado sub = Cola.subirTodo(ctx);
                if (sub.subidos > 0) Avisos.ticket(ctx,
                        sub.subidos == 1 ? "Ticket guardado en CIFRA"
                                : sub.subidos + " tickets guardados en CIFRA",
                        "Se subieron los que estaban esperando internet.");
                // Reintento solo si es el JOB de subir la cola, hay pendientes
                // y nada avanzó por un error.
                if (sub.pendientes > 0 && sub.pendientes == antes && !sub.error.isEmpty()
                        && p.getJobId() == JOB_COLA) {
                    reintentar = true;
                }
                // Luego el servidor, si ya hay con quién platicar
                if (!Prefs.vinculado(ctx)) { jobFinished(p, reintentar); return; }
                JSONObject resumen = new Api(ctx).get("resumen");
                Prefs.datosServidor(ctx, resumen.optString("sistema", "CIFRA"),
                        resumen.optString("version"));
                Avisos.revisar(ctx, resumen);
            } catch (Api.Error e) {
                // Connection failures are expected in the background and are not logged.
                if (!e.sinConexion()) Bitacora.error(ctx, "tarea de fondo", e);
            } catch (Exception e) {
                Bitacora.error(ctx, "tarea de fondo", e);
            }
            jobFinished(p, reintentar);
        }).start();
        // True tells the system the job keeps running on the thread until jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters p) {
        // True asks the system to schedule the job again when it stops it early.
        return true; // pedir reagendar
    }
}
