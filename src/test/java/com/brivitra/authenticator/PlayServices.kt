package com.brivitra.authenticator

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.io.IOException
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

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

/** Plays Firebase's servers: hands back the token that a test chooses, or fails without one. */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> = token?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        var token: String? = "device-token"

        @Resetter @JvmStatic
        fun reset() { token = "device-token" }
    }
}

/** The registration and acknowledge servers' stand-in: HTTPS on 127.0.0.1, trusted by the app's connections. */
fun localHttpsServer(): MockWebServer {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
    val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory())
    return MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
}
