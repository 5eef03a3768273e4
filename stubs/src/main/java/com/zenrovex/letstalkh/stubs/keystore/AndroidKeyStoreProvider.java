/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider (the Android Keystore), which Robolectric lacks:
 * KeyStoreManager, MasterKey and Tink's Android keystore client (EncryptedSharedPreferences, EncryptedFile)
 * all need it. It holds real AES keys, generated here, in a static map for the life of the JVM, and, when the
 * system property letstalkh.keystore.file names a file (the start command's phone does), in that file too, so a
 * phone started again keeps its keys: nothing is hardware-backed, the keys are plain SecretKeySpecs, and a key's
 * purposes, block modes and authentication settings are not enforced. The ciphers stay with the JDK's or Conscrypt's providers.
 * Only what the app and those libraries call is here: KeyStore "AndroidKeyStore" (load(null), containsAlias,
 * getKey, deleteEntry, aliases, size) and KeyGenerator "AES" initialised with a KeyGenParameterSpec.
 *
 * Registered by stubs/src/main/security/android-keystore.security (-Djava.security.properties in
 * app/pom.xml), so the JDK loads it with the system class loader, outside Robolectric's sandbox: it must
 * not link against android.* classes, and reads the KeyGenParameterSpec through reflection.
 */
package com.zenrovex.letstalkh.stubs.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    private static final String FILE = System.getProperty("letstalkh.keystore.file");

    static {
        if (FILE != null && new File(FILE).isFile()) {
            Properties stored = new Properties();
            try (InputStream in = new FileInputStream(FILE)) {
                stored.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            stored.forEach((alias, key) -> KEYS.put((String) alias, new SecretKeySpec(Base64.getDecoder().decode((String) key), "AES")));
        }
    }

    /** Writes the keys to the file, when there is one, after every change. */
    private static synchronized void save() {
        if (FILE == null) return;
        Properties stored = new Properties();
        KEYS.forEach((alias, key) -> stored.setProperty(alias, Base64.getEncoder().encodeToString(key.getEncoded())));
        try (OutputStream out = new FileOutputStream(FILE)) {
            stored.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore: AES keys in memory");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    public static final class Store extends java.security.KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            save();
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("Cannot initialize without a KeyGenParameterSpec");
            int size;
            try { // the spec is an android.* class of Robolectric's sandbox: read it through reflection
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            keySize = size == -1 ? 128 : size; // the keystore's default AES size
            if (keySize != 128 && keySize != 192 && keySize != 256)
                throw new InvalidAlgorithmParameterException("Unsupported key size: " + keySize);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key); // a new key under an existing alias replaces the old one, as on a device
            save();
            return key;
        }
    }
}
