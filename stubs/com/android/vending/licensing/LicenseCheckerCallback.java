/*
 * Stand-in for outside code that no registry serves: the result callback of the old Google Play
 * licensing library (r1, package com.android.vending.licensing). The stand-in LicenseChecker
 * only ever calls dontAllow().
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    /** The application may be used. */
    void allow();

    /** The application may not be used. */
    void dontAllow();

    /** The check could not be made; the code says why. */
    void applicationError(ApplicationErrorCode errorCode);

    /** Reasons a licence check could not be made. */
    enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME,
        NON_MATCHING_UID,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY,
        MISSING_PERMISSION
    }
}
