package com.garlator.dyrz.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA for the server envelope: a certificate is Base64 DER X.509, an app key Base64 PKCS#8.
 */
public class SSLUtils {
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String SHA256_RSA = "SHA256withRSA";

    /**
     * Encrypts with the certificate's public key, block by block (PKCS#1 leaves 11 bytes of each
     * block for padding).
     */
    public static byte[] publicKeyEnc(String certBase64, byte[] data) throws Exception {
        PublicKey key = certPublicKey(certBase64);
        return crypt(Cipher.ENCRYPT_MODE, key, data, blockSize(key) - 11);
    }

    /**
     * Decrypts with the app's private key, one key-sized block at a time.
     */
    public static byte[] privateKeyDec(byte[] data, String privateKeyBase64) throws Exception {
        PrivateKey key = privateKey(privateKeyBase64);
        return crypt(Cipher.DECRYPT_MODE, key, data, blockSize(key));
    }

    public static byte[] sign(byte[] data, String privateKeyBase64) throws Exception {
        Signature signature = Signature.getInstance(SHA256_RSA);
        signature.initSign(privateKey(privateKeyBase64));
        signature.update(data);
        return signature.sign();
    }

    public static boolean verifySign(String certBase64, byte[] sign, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(SHA256_RSA);
        signature.initVerify(certPublicKey(certBase64));
        signature.update(data);
        return signature.verify(sign);
    }

    /**
     * Signs the UTF-8 text with SHA256withRSA (rsa2) or SHA1withRSA and gives Base64 without line
     * breaks; null when the key can't sign.
     */
    public static String sign(String content, String privateKeyBase64, boolean rsa2) {
        try {
            Signature signature = Signature.getInstance(rsa2 ? SHA256_RSA : "SHA1withRSA");
            signature.initSign(privateKey(privateKeyBase64));
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The hidden key is not decoded here: no decoder ships with this build, so it fails plainly.
     */
    public static String des3decode(String key, String data) throws Exception {
        throw new GeneralSecurityException("des3decode: no decoder for the hidden key");
    }

    private static PublicKey certPublicKey(String certBase64) throws GeneralSecurityException {
        byte[] der = Base64.decode(certBase64, Base64.DEFAULT);
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    private static PrivateKey privateKey(String privateKeyBase64) throws GeneralSecurityException {
        byte[] der = Base64.decode(privateKeyBase64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static int blockSize(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] crypt(int mode, Key key, byte[] data, int block) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            byte[] part = cipher.doFinal(data, off, Math.min(block, data.length - off));
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
