package com.tencent.tsf.encrypt.algorithm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 for {@link com.tencent.tsf.encrypt.EncryptUtil}, which calls {@code encrypt} and {@code decrypt} by name.
 * <p>
 * The key is the SHA-256 digest of the password's UTF-8 bytes. Ciphertext format: Base64 of a random 12-byte
 * IV followed by the AES/GCM output (ciphertext and 16-byte tag), so a wrong password fails the tag check.
 */
public class AES256 {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String content, String password) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = newCipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String content, String password) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(content);
        byte[] plain = newCipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(in, IV_LENGTH))
                .doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher newCipher(int mode, String password, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
