/*
 * Encrypts and decrypts prompt template text with AES-GCM. Every call derives the key from the
 * current value of the setting, so text encrypted under one value cannot be decrypted after the
 * value changes.
 */
package kd.ai.gai.core.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.domain.dto.Prompt;

/**
 * Encrypts prompt templates with AES (GCM) under a key made from the gai.prompt.key setting.
 * The text is Base64 of a random 12-byte IV followed by the cipher text.
 */
public class Encrypt {

    private static final int IV_LENGTH = 12;

    private Encrypt() {
    }

    /** The prompt's template, encrypted. */
    public static String encrypt(Prompt prompt) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each call means the same template encrypts to a different text
            // every time.
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(prompt.getPrompt().getBytes(StandardCharsets.UTF_8));
            // The IV is stored in front of the cipher text, where decrypt reads it back.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("提示词加密失败", e);
        }
    }

    /** The plain template of an encrypted one. */
    public static String decrypt(String cipherText) {
        try {
            byte[] all = Base64.getDecoder().decode(cipherText);
            // The first 12 bytes are the IV; the rest is the cipher text with the GCM tag.
            byte[] iv = Arrays.copyOf(all, IV_LENGTH);
            byte[] data = cipher(Cipher.DECRYPT_MODE, iv).doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("提示词解密失败", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        String setting = System.getProperty("gai.prompt.key", "gai-prompt-key-16");
        // SHA-256 gives 32 bytes; keeping the first 16 gives an AES-128 key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(setting.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag length; both directions must use the same value.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
