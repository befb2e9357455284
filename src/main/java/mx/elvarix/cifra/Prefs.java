/*
 * Keeps the app's settings in one private SharedPreferences file: server URL, system name, server
 * version, alert and fingerprint switches, and free text keys such as web_sesion. The device token
 * is written only through cifrar and read back through descifrar. Both use one AES-256 GCM key
 * that lives in the Android Keystore under ALIAS and is created the first time it is needed.
 * Writes use apply, so they return before the data reaches disk.
 */
package mx.elvarix.cifra;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Conexión con el servidor + nombre del sistema + token del celular
 * + los avisos locales que cada quien se enciende o se apaga.
 * El token se guarda cifrado con una llave del Keystore de Android (AES-GCM).
 */
public final class Prefs {
    private static final String ARCHIVO = "cifra";
    private static final String ALIAS = "cifra-llave-app";

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        // Goes through the application context, so every caller reaches the same file.
        return c.getApplicationContext().getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE);
    }

    public static String url(Context c) { return sp(c).getString("url", ""); }
    public static String sistema(Context c) { return sp(c).getString("sistema", "CIFRA"); }
    public static String versionServidor(Context c) { return sp(c).getString("version_srv", ""); }
    /**
     * A token that fails to decrypt reads as "", so the device then counts as unlinked.
     */
    public static boolean vinculado(Context c) { return !url(c).isEmpty() && !token(c).isEmpty(); }

    // Avisos locales que cada quien prende o apaga
    public static boolean avisarFacturas(Context c) { return sp(c).getBoolean("av_facturas", true); }
    public static boolean avisarPagos(Context c) { return sp(c).getBoolean("av_pagos", true); }
    public static void avisarFacturas(Context c, boolean v) { sp(c).edit().putBoolean("av_facturas", v).apply(); }
    public static void avisarPagos(Context c, boolean v) { sp(c).edit().putBoolean("av_pagos", v).apply(); }
    // Si se pide la huella
    public static boolean pedirHuella(Context c) { return sp(c).getBoolean("huella", true); }
    public static void pedirHuella(Context c, boolean v) { sp(c).edit().putBoolean("huella", v).apply(); }

    // Textos sueltos guardados por clave
    public static String texto(Context c, String clave) { return sp(c).getString(clave, ""); }
    public static void texto(Context c, String clave, String valor) { sp(c).edit().putString(clave, valor).apply(); }

    /**
     * A null or empty system name is stored as "CIFRA" and a null version as "". If cifrar fails,
     * the token is stored as "" and vinculado stays false.
     */
    public static void guardarVinculo(Context c, String url, String token, String sistema, String version) {
        sp(c).edit().putString("url", url)
                .putString("token", cifrar(token))
                .putString("sistema", sistema == null || sistema.isEmpty() ? "CIFRA" : sistema)
                .putString("version_srv", version == null ? "" : version)
                .apply();
    }

    public static void datosServidor(Context c, String sistema, String version) {
        // Unlike guardarVinculo, the values are stored exactly as given, without defaults.
        sp(c).edit().putString("sistema", sistema).putString("version_srv", version).apply();
    }

    public static void desvincular(Context c) {
        // url and sistema are kept, so vinculado turns false while the server address stays for
        // relinking.
        sp(c).edit().remove("token").remove("version_srv").apply();
    }

    public static String token(Context c) {
        String cifrado = sp(c).getString("token", "");
        return cifrado.isEmpty() ? "" : descifrar(cifrado);
    }

    // ===== Llave en la bóveda de Android (AES-GCM) =====

    private static SecretKey llave() throws Exception {
        KeyStore boveda = KeyStore.getInstance("AndroidKeyStore");
        // A Keystore has to be loaded before any lookup; AndroidKeyStore takes no stream.
        boveda.load(null);
        if (boveda.containsAlias(ALIAS)) {
            // The existing key is reused, so every stored value stays readable as long as the
            // Keystore keeps this alias.
            return ((KeyStore.SecretKeyEntry) boveda.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        // The key is limited to GCM without padding, which matches the "AES/GCM/NoPadding" cipher
        // used below.
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    private static String cifrar(String texto) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, llave());
            // The IV comes from the cipher after init, because it is random and has to be stored
            // with the data.
            byte[] iv = c.getIV();
            byte[] datos = c.doFinal(texto.getBytes(StandardCharsets.UTF_8));
            byte[] todo = new byte[1 + iv.length + datos.length];
            todo[0] = (byte) iv.length;
            System.arraycopy(iv, 0, todo, 1, iv.length);
            System.arraycopy(datos, 0, todo, 1 + iv.length, datos.length);
            // The "k1:" prefix marks this format; descifrar rejects anything without it.
            return "k1:" + Base64.encodeToString(todo, Base64.NO_WRAP);
        } catch (Exception e) {
            Bitacora.error(null, "cifrar la llave", e);
            // The caller then stores "" as the token.
            return "";
        }
    }

    private static String descifrar(String guardado) {
        try {
            // Anything without the prefix reads as an empty token.
            if (!guardado.startsWith("k1:")) return "";
            byte[] todo = Base64.decode(guardado.substring(3), Base64.NO_WRAP);
            int largoIv = todo[0];
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; the IV is read from position 1 using the length from
            // the first byte.
            c.init(Cipher.DECRYPT_MODE, llave(),
                    new GCMParameterSpec(128, todo, 1, largoIv));
            // Ciphertext and tag start right after the length byte and the IV.
            byte[] claro = c.doFinal(todo, 1 + largoIv, todo.length - 1 - largoIv);
            return new String(claro, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Si la llave ya no sirve, el token queda vacío: se registra para que se note
            Bitacora.error(null, "leer la llave", e);
            return "";
        }
    }
}
