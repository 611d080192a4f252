/*
 * Stand-in for outside code that no registry serves: the server-managed policy of the old Google
 * Play licensing library (r1). It stores nothing and decides nothing; the stand-in
 * LicenseChecker never consults it.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
