/*
 * Stand-in for outside code that no registry serves: the AES obfuscator of the old Google Play
 * licensing library (r1). It makes no key and decodes nothing: unobfuscate() always throws
 * ValidationException, which callers treat as "not decodable".
 */
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }

    @Override
    public String unobfuscate(String obfuscated) throws ValidationException {
        throw new ValidationException("stand-in AESObfuscator decodes nothing");
    }
}
