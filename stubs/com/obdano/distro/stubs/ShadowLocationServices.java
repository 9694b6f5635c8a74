/*
 * Routes callback-and-Looper location requests to Android's GPS provider and ignores the request's
 * priority, unlike Play services, which chooses sources by priority. Any other client method, such
 * as getLastLocation, throws UnsupportedOperationException here, whereas the real client
 * implements it.
 */
package com.obdano.distro.stubs;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider, which this device lacks: the client hands
 * each request on to Android's LocationManager (GPS, the request's interval and distance) and gives every
 * fix to the callback as a LocationResult.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
            FusedLocationProviderClient.class.getClassLoader(),
            new Class<?>[] {FusedLocationProviderClient.class},
            (proxy, method, args) -> {
                String name = method.getName();
                if (name.equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                    LocationRequest request = (LocationRequest) args[0];
                    LocationCallback callback = (LocationCallback) args[1];
                    LocationListener listener =
                        location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    listeners.put(callback, listener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(),
                        request.getMinUpdateDistanceMeters(), listener, (Looper) args[2]);
                    return Tasks.forResult(null);
                }
                if (name.equals("removeLocationUpdates") && args.length == 1 && args[0] instanceof LocationCallback) {
                    LocationListener listener = listeners.remove(args[0]);
                    if (listener != null) locationManager.removeUpdates(listener);
                    return Tasks.forResult(null);
                }
                if (name.equals("hashCode")) return System.identityHashCode(proxy);
                if (name.equals("equals")) return proxy == args[0];
                if (name.equals("toString")) return "FusedLocationProviderClient stand-in";
                throw new UnsupportedOperationException(name);
            });
    }
}
