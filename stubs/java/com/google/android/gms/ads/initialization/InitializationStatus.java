// Stand-in for Google Mobile Ads' InitializationStatus: no registry serves the SDK here; no ad is ever served.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
