/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a java.security.Provider of
 * that name with a KeyStore (aliases to secret keys, in memory, load(null) accepted) and an AES
 * KeyGenerator that takes a KeyGenParameterSpec and keeps the key under its alias. The host (the
 * start and the tests) registers it with Llavero.registrar() before the app runs.
 */
package llavero;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class Llavero extends Provider {
    /** The phone's keys by alias; they outlive the app's process, as on a phone. */
    private static final Map<String, SecretKey> LLAVES = new ConcurrentHashMap<>();

    public Llavero() {
        super("AndroidKeyStore", "1.0", "Llavero del celular (sustituto)");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Almacen.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", Generador.class.getName(), null, null));
    }

    public static void registrar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new Llavero());
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return LLAVES.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return LLAVES.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey llave = LLAVES.get(alias);
            return llave == null ? null : new KeyStore.SecretKeyEntry(llave);
        }
        @Override public boolean engineIsKeyEntry(String alias) { return LLAVES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { LLAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(LLAVES.keySet()); }
        @Override public int engineSize() { return LLAVES.size(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            LLAVES.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    }

    public static final class Generador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Hace falta un KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the spec's key size and alias are used later, so its purposes, block modes,
            // padding and user-authentication settings are ignored here, whereas AndroidKeyStore
            // enforces them on the key it makes.
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("Hace falta un KeyGenParameterSpec");
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                // The key comes from the default software AES generator, so its bytes can be read
                // with getEncoded, unlike an AndroidKeyStore key, whose material stays inside the
                // keystore and for which getEncoded gives null.
                KeyGenerator aes = KeyGenerator.getInstance("AES");
                aes.init(spec.getKeySize());
                SecretKey llave = aes.generateKey();
                LLAVES.put(spec.getKeystoreAlias(), llave);
                return llave;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
