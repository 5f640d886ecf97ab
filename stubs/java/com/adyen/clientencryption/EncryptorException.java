/*
 * Stand-in for the exception of Adyen's client-side encryption library (com.adyen.clientencryption),
 * which no registry serves.
 */
package com.adyen.clientencryption;

public class EncryptorException extends Exception {

    public EncryptorException(String message, Throwable cause) {
        super(message, cause);
    }
}
