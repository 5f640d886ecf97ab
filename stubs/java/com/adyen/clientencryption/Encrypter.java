/*
 * Stand-in for the encrypter of Adyen's client-side encryption library (com.adyen.clientencryption),
 * which no registry serves. A payment service is not rebuilt here: encrypt() returns an opaque
 * one-way digest of the text, marked as coming from this stand-in, which no payment server can
 * decrypt or charge, so a card sent with it is refused server side.
 */
package com.adyen.clientencryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypter {

    private final String publicKey;

    public Encrypter(String publicKey) {
        this.publicKey = publicKey;
    }

    public String encrypt(String plainText) throws EncryptorException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(publicKey.getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest(plainText.getBytes(StandardCharsets.UTF_8));
            return "stand-in$" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptorException("SHA-256 unavailable", e);
        }
    }
}
