/*
 * Stand-in for Google's ad SDK, which no registry here serves: the status of an initialization.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
