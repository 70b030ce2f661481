package com.brivitra.authenticator

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.barcode.BarcodeDetector
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** Plays the device's Play services: present unless a test says otherwise. */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServices {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = available

    companion object {
        var available = ConnectionResult.SUCCESS

        @Resetter @JvmStatic
        fun reset() { available = ConnectionResult.SUCCESS }
    }
}

/** Plays the barcode detector's native library: loaded unless a test says otherwise. */
@Implements(BarcodeDetector::class)
class ShadowBarcodeDetector {
    @Implementation
    fun isOperational(): Boolean = operational

    companion object {
        var operational = true

        @Resetter @JvmStatic
        fun reset() { operational = true }
    }
}
