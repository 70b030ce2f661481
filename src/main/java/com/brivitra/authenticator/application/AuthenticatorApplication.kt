/*
 * Initialises Firebase push-notification support once, at process start, right after the base
 * Application setup.
 */
package com.brivitra.authenticator.application

import android.app.Application

import com.brivitra.pushnotifications.FirebaseUtils

class AuthenticatorApplication : Application() {

	override fun onCreate() {
		super.onCreate()

		FirebaseUtils.initialiseFirebaseApp(this)
	}

}
