/*
 * Asks the user to pass the phone's own screen lock, choosing the mechanism by Android version,
 * and reports the outcome through the Listo callback. A phone without a secure lock gets true at
 * once. On versions below 29 the answer does not come through Listo but as an activity result.
 */
package mx.elvarix.cifra;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/** Desbloqueo del celular (clave, patrón, PIN, huella o rostro). */
public final class Candado {
    public static final long ESPERA_MS = 60_000;
    public static final int REQ_BLOQUEO = 51;

    public interface Listo { void listo(boolean ok); }

    private Candado() {}

    public static boolean disponible(Context ctx) {
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    /** Pide el desbloqueo. Sin bloqueo de pantalla configurado, deja pasar. */
    public static void pedir(Activity act, Listo listo) {
        if (!disponible(act)) { listo.listo(true); return; }
        // API 30 and up list biometrics and device credential explicitly, while API 29 allows the
        // device credential through the older flag.
        if (Build.VERSION.SDK_INT >= 30) {
            autenticar(act, new BiometricPrompt.Builder(act)
                .setTitle("Desbloquear CIFRA")
                .setSubtitle("Usa tu huella, rostro o el bloqueo del celular")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build(), listo);
        } else if (Build.VERSION.SDK_INT >= 29) {
            autenticar(act, new BiometricPrompt.Builder(act)
                .setTitle("Desbloquear CIFRA")
                .setSubtitle("Usa tu huella, rostro o el bloqueo del celular")
                .setDeviceCredentialAllowed(true).build(), listo);
        } else {
            // Pantalla completa de clave o patrón; el resultado vuelve con REQ_BLOQUEO.
            KeyguardManager km = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
            Intent intent = km.createConfirmDeviceCredentialIntent(
                "Desbloquear CIFRA", "Usa tu huella, rostro o el bloqueo del celular");
            // A null intent means there is no lock to confirm, so access is granted.
            if (intent == null) { listo.listo(true); return; }
            // listo is not called on this path. The outcome arrives in the activity's
            // onActivityResult under request code REQ_BLOQUEO.
            act.startActivityForResult(intent, REQ_BLOQUEO);
        }
    }

    private static void autenticar(Activity act, BiometricPrompt prompt, Listo listo) {
        // Callbacks run on the main thread. Failed attempts are not handled here, so the prompt
        // stays open and listo is called only on success or on an error, which includes
        // cancellation.
        prompt.authenticate(new CancellationSignal(), act.getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    listo.listo(true);
                }
                @Override public void onAuthenticationError(int code, CharSequence msg) {
                    listo.listo(false);  // cancelado o error
                }
            });
    }
}
