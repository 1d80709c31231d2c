// Stand-in for the Google Mobile Ads SDK, which no registry here serves and which is not rebuilt:
// the status handed to OnInitializationCompleteListener; the app reads none of it.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the SDK's getAdapterStatusMap.
 */
public interface InitializationStatus {}
