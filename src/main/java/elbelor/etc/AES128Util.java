/*
 * Encrypts strings to Base64 text and back with AES. Each call builds a fresh Cipher through
 * createCipher from the same key string, so instances share no cipher state and text decodes only
 * with an identical key.
 */
package elbelor.etc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS5 padding) 암복호화 class입니다.<br>
 * key 문자열의 앞 16 byte(UTF-8, 모자라면 0으로 채움)를 key와 IV로 함께 사용하며, 암호문은 Base64 문자열로 주고받습니다.
 */
public class AES128Util {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final String key;

    /**
     * @param key key 문자열. null이면 encode/decode 시에 예외가 발생합니다.
     */
    public AES128Util(String key) {
        this.key = key;
    }

    /**
     * PKCS5 always adds padding: a 5-byte string becomes one 16-byte block (24 Base64 characters),
     * and a 16-byte string becomes two blocks (44 characters).
     */
    public String aesEncode(String str) throws Exception {
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        byte[] encrypted = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public String aesDecode(String str) throws Exception {
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(str));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private Cipher createCipher(int mode) throws Exception {
        if (key == null || key.isEmpty()) throw new IllegalStateException("AES key is empty");
        // The cut counts UTF-8 bytes, not characters, so a key of ten 2-byte characters keeps only
        // its first 16 bytes.
        byte[] keyBytes = new byte[16];
        byte[] src = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, keyBytes.length));

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return cipher;
    }
}
