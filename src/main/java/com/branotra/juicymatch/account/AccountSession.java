/*
 * Keeps the signed-in account in a private preferences file, encrypting only the token with an
 * Android keystore key held under one alias. save uses AES-GCM on API 23 and later and RSA before
 * that, and prefixes the stored text with "aes:" or "rsa:" so token can pick the matching
 * decryption. The token is decrypted again on every read, and any stored value that fails to
 * decode clears the whole file. The user id and email are stored as given and read back directly.
 */
package com.branotra.juicymatch.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public final class AccountSession {
    /**
     * Both branches create and look up their key under this alias, so renaming it makes existing
     * tokens undecryptable and token then clears the session.
     */
    private static final String KEY_ALIAS = "JuicyMatchAccountSessionV1";

    private final Context context;
    private final SharedPreferences preferences;

    public AccountSession(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("account_session", Context.MODE_PRIVATE);
    }

    /**
     * Encrypts the token, then writes it with the user id and email in one synchronous commit,
     * throwing if the write fails so no caller assumes a session that was never stored. The key is
     * created on the first save and reused after that.
     */
    public synchronized void save(String token, String userId, String email) throws Exception {
        String encrypted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyStore store = keyStore();
            if (!store.containsAlias(KEY_ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
            // Initialising without an IV lets the cipher choose a fresh random one, which is read
            // back and stored ahead of the ciphertext because decryption needs it.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, store.getKey(KEY_ALIAS, null));
            // Base64 output never contains a colon, so "aes:IV:ciphertext" splits into exactly
            // three parts in token.
            encrypted = "aes:" + encode(cipher.getIV()) + ":"
                    + encode(cipher.doFinal(token.getBytes("UTF-8")));
        } else {
            // Older devices have no keystore AES keys, so an RSA key pair is used instead.
            KeyStore store = keyStore();
            if (!store.containsAlias(KEY_ALIAS)) {
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 25);
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS)
                        .setSubject(new X500Principal("CN=Juicy Match Account"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(new Date()).setEndDate(end.getTime())
                        .build());
                generator.generateKeyPair();
            }
            // doFinal runs once over the whole token, so the token must fit in a single padded RSA
            // block or the save throws.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    store.getCertificate(KEY_ALIAS).getPublicKey());
            encrypted = "rsa:" + encode(cipher.doFinal(
                    token.getBytes("UTF-8")));
        }
        boolean saved = preferences.edit().putString("token", encrypted)
                .putString("user_id", userId).putString("email", email).commit();
        if (!saved) throw new IllegalStateException("Session storage failed");
    }

    /**
     * Returns null without touching storage when no token is stored; an unknown prefix, a wrong
     * part count, an "aes" value on a device below API 23 or any decryption error clears the
     * session before returning null.
     */
    public synchronized String token() {
        String encrypted = preferences.getString("token", null);
        if (encrypted == null) return null;
        try {
            String[] parts = encrypted.split(":");
            KeyStore store = keyStore();
            if (parts.length == 3 && parts[0].equals("aes")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV saved with the ciphertext is passed back in; a failed tag check makes
                // doFinal throw, which ends in clear.
                cipher.init(Cipher.DECRYPT_MODE,
                        store.getKey(KEY_ALIAS, null),
                        new GCMParameterSpec(128, decode(parts[1])));
                return new String(cipher.doFinal(decode(parts[2])), "UTF-8");
            }
            if (parts.length == 2 && parts[0].equals("rsa")) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE,
                        store.getKey(KEY_ALIAS, null));
                return new String(cipher.doFinal(decode(parts[1])), "UTF-8");
            }
        } catch (Exception ignored) {
        }
        // A token that cannot be read drops the whole session.
        clear();
        return null;
    }

    /**
     * Decrypts through token on every call, so a corrupt token signs the user out as a side
     * effect.
     */
    public boolean isSignedIn() {
        return token() != null;
    }

    public String email() {
        return preferences.getString("email", "");
    }

    public String userId() {
        return preferences.getString("user_id", "");
    }

    /**
     * Removes the token, user id and email together; apply writes in the background, unlike the
     * commits in save.
     */
    public synchronized void clear() {
        preferences.edit().clear().apply();
    }

    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private static byte[] decode(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    /**
     * The AndroidKeyStore has to be loaded, with a null parameter, before aliases or keys can be
     * read.
     */
    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }
}
