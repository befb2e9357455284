/*
 * One test a job (shared/PLAN.md numbers them), each from MainActivity, TicketActivity or the
 * background job, against the server stand-in.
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
import android.webkit.CookieManager;
import android.webkit.WebView;

import servidor.Servidor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

public class TrabajosTest extends Prueba {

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
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        MainActivity app = abrir();
        assertTrue(textos(vista(app)).contains("Desbloquear CIFRA"));
        assertFalse(textos(vista(app)).contains("Ajustes"));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancelado");
        assertTrue(textos(vista(app)).contains("Desbloquear CIFRA"));
        clic(vista(app), "Desbloquear");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        esperarTexto(vista(app), "Ajustes");
    }

    @Test public void vincularConCodigo() throws Exception {
        MainActivity app = abrir();
        campo(vista(app), "https://…").setText(servidor.url());
        clic(vista(app), "Vincular");
        assertTrue(textos(vista(app)).contains("Escribe la dirección y el código."));
        assertFalse(Prefs.vinculado(ctx));
        campo(vista(app), "Código de vinculación").setText(servidor.codigoVinculo());
        clic(vista(app), "Vincular");
        esperarTexto(vista(app), "Ajustes");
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
        CookieManager.getInstance().setCookie(servidor.url(), "sesion=abc");
        Prefs.texto(ctx, "web_sesion", "123");
        clic(vista(app), "Ajustes");
        clic(vista(app), "Desvincular");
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
        assertEquals(servidor.url() + "/movil/web?r=/duplicados", shadowOf(web).getLastLoadedUrl());
        assertTrue(textos(vista(app)).contains("Quitar duplicados"));
    }
}
