/*
 * Stand-in for outside code that no registry serves: the policy type of the old Google Play
 * licensing library (r1). It only lets a policy be handed to the stand-in LicenseChecker, which
 * never consults it; nothing in this project calls a member of it.
 */
package com.android.vending.licensing;

public interface Policy {
}
