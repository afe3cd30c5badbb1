/*
 * Provides static crypto helpers: a SHA-256 hex digest of a string, and AES encryption or
 * decryption chosen by the Operation and Mode enums. Strings become bytes through CAUtil.
 * Encrypted output is returned as Base64 and decryption expects Base64 input, so an ENCRYPT result
 * can be fed back as DECRYPT input with the same key, mode and IV. The enums carry int raw values
 * so callers can select them from numbers.
 */
package com.alderel.cafeaturekit;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CACrypt {
    /**
     * Hashes the CAUtil byte form of str and returns CAUtil's hex form of the 32-byte digest.
     */
    public static String sha256(String str) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(CAUtil.dataFromString(str));
        return CAUtil.hexStringFromData(messageDigest.digest());
    }

    /**
     * The key length is not checked here; Cipher.init throws InvalidKeyException for lengths AES
     * does not accept. CBC needs a 16-byte IV or init throws InvalidAlgorithmParameterException.
     * The iv argument is read only in CBC mode.
     */
    public static String AES128Crypt(Operation operation, Mode mode, String AESKey,
            String iv, String string) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] AESKeyData = CAUtil.dataFromString(AESKey);
        SecretKeySpec secretKeySpec = new SecretKeySpec(AESKeyData, "AES");
        String transformation;
        switch (mode) {
            case ECB: {
                transformation = "AES/ECB/PKCS5Padding";
                break;
            }
            case CBC: {
                transformation = "AES/CBC/PKCS5Padding";
                break;
            }
            default: {
                throw new IllegalArgumentException("不支持的加密模式");
            }
        }
        Cipher cipher = Cipher.getInstance(transformation);
        if (mode == Mode.CBC) {
            byte[] ivData = CAUtil.dataFromString(iv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivData);
            cipher.init(operation == Operation.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                secretKeySpec, ivParameterSpec);
        } else {
            cipher.init(operation == Operation.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                secretKeySpec);
        }
        // Encryption takes the plain string's bytes and decryption takes the Base64-decoded
        // string; a wrong key or corrupted input usually surfaces as BadPaddingException.
        byte[] data = cipher.doFinal(operation == Operation.ENCRYPT ?
            CAUtil.dataFromString(string) : CAUtil.dataFromBase64String(string));
        if (operation == Operation.ENCRYPT) {
            return CAUtil.base64StringFromData(data);
        } else {
            return CAUtil.stringFromData(data);
        }
    }

    public enum Operation {
        ENCRYPT(0),
        DECRYPT(1);

        /**
         * Scans the constants in order: fromRawValue(1) returns DECRYPT, and any value other than
         * 0 or 1 throws IllegalArgumentException.
         */
        public static Operation fromRawValue(int rawValue) {
            for (Operation operation : Operation.values()) {
                if (operation.getRawValue() == rawValue) {
                    return operation;
                }
            }
            throw new IllegalArgumentException("Unknow Operation: " + rawValue);
        }

        public final int rawValue;

        Operation(int rawValue) {
            this.rawValue = rawValue;
        }

        public int getRawValue() {
            return rawValue;
        }
    }

    public enum Mode {
        ECB(0),
        CBC(1);

        public static Mode fromRawValue(int rawValue) {
            for (Mode mode : Mode.values()) {
                if (mode.getRawValue() == rawValue) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Unknow Mode: " + rawValue);
        }

        public final int rawValue;

        Mode(int rawValue) {
            this.rawValue = rawValue;
        }

        public int getRawValue() {
            return rawValue;
        }
    }
}
