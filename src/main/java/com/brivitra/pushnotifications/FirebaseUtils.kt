package com.brivitra.pushnotifications

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * An object providing various utility functions related to Firebase.
 * Provides the ability to initialise a default Firebase app instance and check Google Play Services is enabled.
 * Generates a Firebase token asynchronously using coroutine continuation.
 */
internal object FirebaseUtils {

    /**
     * Default Firebase app instance properties.
     */
    private const val DEFAULT_FIREBASE_APP_NAME = "default"
    /**
     * These three values go unchanged into the FirebaseOptions for the named instance built in
     * initialiseFirebaseApp, not into the default instance.
     */
    private const val DEFAULT_APPLICATION_ID = "YOUR_FIREBASE_APPLICATION_ID"
    private const val DEFAULT_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
    private const val DEFAULT_API_KEY = "YOUR_FIREBASE_API_KEY"

    /**
     * Returns a boolean indicating whether Google Play Services is available to the device.
     * @param context       The context used to check whether Google Play Services is available.
     * @return true         Google Play Services is available
     * @return false        Google Play Services is unavailable
     */
    fun isGooglePlayServicesEnabled(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * A suspending function to retrieve the Firebase Cloud Messaging token asynchronously.
     * Uses continuation to suspend the current coroutine until the result is available, returning a String if it is, null if not.
     * @return The Firebase Cloud Messaging token.
     * @return Null if the token was unavailable.
     */
    suspend fun getFirebaseToken(): String? {
        // The task is taken once, before suspending, so that every listener below is attached to
        // the same token request.
        val firebaseTask = FirebaseMessaging.getInstance().token

        // Suspends the caller until one of the listeners resumes the continuation. Task listeners
        // added without an executor run on the main thread, so the caller resumes there.
        return suspendCoroutine { cont ->

            // Travel down a happy path!
            firebaseTask.addOnSuccessListener {

                cont.resume(it)
            }

            // Fall back on a sad path
            firebaseTask.addOnFailureListener {

                cont.resume(null)
            }
        }
    }

    /**
     * A function returning a [FirebaseApp] instance using the provided name or the default name.
     * @param name        Optional name for the app instance, defaults to the default name.
     * @return            A [FirebaseApp] instance.
     */
    private fun getFirebaseAppInstance(name: String = DEFAULT_FIREBASE_APP_NAME): FirebaseApp {
        // Get the app instance
        return FirebaseApp.getInstance(name)
    }

    /**
     * A function attempting to initialise a default Firebase application instance.
     * @param context       The context used to initialise the Firebase application.
     * @param name          Optional name for the app instance, defaults to the default name.
     */
    fun initialiseFirebaseApp(context: Context, name: String = DEFAULT_FIREBASE_APP_NAME) {
        // Initialise the default app
        FirebaseApp.initializeApp(context)

        // Build the options for the named app instance
        val firebaseAppInstance =
            FirebaseOptions.Builder().setApplicationId(DEFAULT_APPLICATION_ID).setProjectId(DEFAULT_PROJECT_ID)
                .setApiKey(DEFAULT_API_KEY).build()

        // This is a second, named instance next to the default one created above. Each name can be
        // initialised only once per process; calling again with the same name throws
        // IllegalStateException.
        FirebaseApp.initializeApp(context, firebaseAppInstance, name)
    }
}
