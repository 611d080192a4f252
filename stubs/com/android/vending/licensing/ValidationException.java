/*
 * Stand-in for outside code that no registry serves: the exception of the old Google Play
 * licensing library (r1) that says an obfuscated value could not be decoded. The stand-in
 * AESObfuscator throws it for every input.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
