/*
 * Static empty provider and status callbacks that take the listener explicitly and ignore every
 * argument.
 */
package unnamed;

import android.os.Bundle;

import androidx.core.location.LocationListenerCompat;

// Default (no-op) implementations of the LocationListenerCompat callbacks.
public final class LocationListenerDispatch {

    public static void onProviderEnabled(LocationListenerCompat listener, String provider) {}

    public static void onProviderDisabled(LocationListenerCompat listener, String provider) {}

    /**
     * status and extras are never read, so a null Bundle passes through without effect.
     */
    public static void onStatusChanged(LocationListenerCompat listener, String provider, int status, Bundle extras) {}
}
