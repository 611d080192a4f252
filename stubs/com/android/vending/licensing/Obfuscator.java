/*
 * Stand-in for outside code that no registry serves: the obfuscator type of the old Google Play
 * licensing library (r1). The only implementation here, the stand-in AESObfuscator, decodes
 * nothing.
 */
package com.android.vending.licensing;

public interface Obfuscator {
    /** Decodes an obfuscated string; throws ValidationException when it cannot. */
    String unobfuscate(String obfuscated) throws ValidationException;
}
