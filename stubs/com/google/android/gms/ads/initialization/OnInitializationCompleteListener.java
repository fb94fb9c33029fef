/*
 * Stand-in for Google's ad SDK, which no registry here serves: told when initialization ends.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
