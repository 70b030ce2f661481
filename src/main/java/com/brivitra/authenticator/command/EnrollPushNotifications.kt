/*
 * Request and response shapes for push-notification enrollment; the response has no fields.
 */
package com.brivitra.authenticator.command

class EnrollPushNotifications {

	data class Request(
		val DeviceToken: String,
		val EnvironmentGUID: String,
		val PlatformID: Int,
		val OSVersion: String,
		val Version: String
	)

	class Response

}
