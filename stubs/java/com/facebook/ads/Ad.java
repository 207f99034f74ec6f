// Stand-in for Audience Network's Ad: no registry serves the SDK here; no ad is ever served.
package com.facebook.ads;

public interface Ad {
}
