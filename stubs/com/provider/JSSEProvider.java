/*
 * Stand-in for outside code that no registry serves: a JSSE security provider that the email
 * client registers once before its first mail session. It adds no services, so the platform's
 * own SSL stays in use.
 */
package com.provider;

import java.security.Provider;

public final class JSSEProvider extends Provider {

    public JSSEProvider() {
        super("HarmonyJSSE", "1.0", "Harmony JSSE Provider");
    }
}
