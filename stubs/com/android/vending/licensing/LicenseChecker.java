/*
 * Stand-in for outside code that no registry serves: the licence checker of the old Google Play
 * licensing library (r1). There is no licence server here: checkAccess() always answers
 * callback.dontAllow(), posted on the main thread. It contacts nothing, makes no key and lets
 * nothing pass. onDestroy() drops an answer that has not been delivered yet.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /** Always refuses: posts callback.dontAllow() to the main thread. */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow();
            }
        });
    }

    /** Cancels any answer still waiting to be delivered. */
    public synchronized void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
