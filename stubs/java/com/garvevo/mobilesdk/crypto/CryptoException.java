// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.crypto.CryptoException.
package com.garvevo.mobilesdk.crypto;

public class CryptoException extends Exception {
    public CryptoException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
