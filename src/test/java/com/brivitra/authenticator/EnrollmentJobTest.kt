package com.brivitra.authenticator

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.brivitra.authenticator.accounts.fragment.AccountHostFragment
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.google.android.gms.common.ConnectionResult
import com.google.android.material.R as MaterialR
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * The shadows report Play services, the barcode detector and the Firebase token; their resetters
 * restore the defaults between tests.
 */
@Config(shadows = [ShadowPlayServices::class, ShadowBarcodeDetector::class, ShadowFirebaseMessaging::class],
    instrumentedPackages = ["com.google.android.gms.common", "com.google.android.gms.vision", "com.google.firebase.messaging"])
class EnrollmentJobTest : AppTest() {
    /**
     * Created and started with each test instance, and it also sets the default HTTPS socket
     * factory to trust its certificate.
     */
    private val server: MockWebServer = localHttpsServer()
    private lateinit var list: Activity

    @After
    fun stopServer() = server.shutdown()

    private fun uri(label: String, link: String = server.url("/api/Enroll").toString()) =
        "otpauth://totp/$label?secret=$SECRET&issuer=Brivitra&registrationLink=$link&registrationToken=reg-token"

    /**
     * The list is launched once per test, so later enrollments in the same test add more cards to
     * it; any dialog left after the scan is dismissed.
     */
    private fun enroll(label: String, link: String = server.url("/api/Enroll").toString(), afterScan: () -> Unit = {}) {
        if (!::list.isInitialized) list = launchAccepted()
        addByScan(list, uri(label, link), afterScan)
        dialog()?.dismiss()
    }

    /**
     * Looks the account up by label, then its failure by uniqueID; null means no failure is
     * recorded.
     */
    private fun failure(label: String) = OtpAccountStore.getOtpAccounts(context).single { it.label == label }
        .let { OtpAccountStore.getFailedEnrollments(context).getFailedEnrollmentDetails(it.uniqueID) }

    private fun workers() = (list as FragmentActivity).supportFragmentManager
        .findFragmentByTag(AccountHostFragment::class.java.name)!!.childFragmentManager.fragments
        .count { it.tag!!.startsWith("com.brivitra.authenticator.pushnotifications") }

    private fun awaitFailure(label: String) = await { failure(label) != null }.let { failure(label)!! }

    /**
     * One entry per card: the error message when the error frame is visible, otherwise null.
     */
    private fun errorShown() = cards(list).map { card ->
        card.findViewById<View>(R.id.enrollment_error_frame).takeIf { it.visibility == View.VISIBLE }
            ?.let { card.findViewById<TextView>(R.id.enrollment_error_message).text.toString() }
    }

    @Test
    fun enrollsTheScannedAccount() {
        server.enqueue(MockResponse().setBody("{}"))
        enroll("jdoe")
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // The registration token from the URI is sent as the bearer credential.
        assertEquals("Bearer reg-token", request.getHeader("Authorization"))
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        // Fields expected in the body: DeviceToken is the shadowed Firebase token, EnvironmentGUID
        // the new account's uniqueID, PlatformID "2" and Version "11.2".
        assertEquals(listOf("device-token", "${OtpAccountStore.getOtpAccounts(context).single().uniqueID}", "2", "11.2"),
            listOf("DeviceToken", "EnvironmentGUID", "PlatformID", "Version").map { body[it].asString })
        assertTrue(body.has("OSVersion"))
        // Waiting for the worker fragments to go ensures the response has been handled before the
        // absence of a failure is checked.
        await { workers() == 0 }
        assertNull(failure("jdoe"))
        assertEquals(listOf(null), errorShown())
    }

    @Test
    fun unauthorizedIsAFinalFailureThatCanBeDismissed() {
        // A 401 answer is stored as a failure with canRetry false.
        server.enqueue(MockResponse().setResponseCode(401))
        enroll("jdoe")
        assertEquals(false, awaitFailure("jdoe").canRetry)
        assertEquals(listOf("Enrollment failed permanently"), errorShown())
        cards(list)[0].findViewById<View>(R.id.enrollment_details_button).performClick()
        idle()
        assertTrue(texts(dialog()!!.window!!.decorView).containsAll(listOf("OK", "Dismiss")))
        // The negative button is Dismiss, and it deletes the stored failure.
        clickDialogButton(Dialog.BUTTON_NEGATIVE)
        assertNull(failure("jdoe"))
    }

    @Test
    fun serverErrorOrNoAnswerIsRetried() {
        // A 500 answer is stored as retriable, and the list offers a Retry snackbar.
        server.enqueue(MockResponse().setResponseCode(500))
        enroll("jdoe")
        assertEquals(true, awaitFailure("jdoe").canRetry)
        assertEquals(listOf("Enrollment failed"), errorShown())
        await { snackbarAction() != null }
        assertEquals("Retry", snackbarAction()!!.text.toString())

        server.enqueue(MockResponse().setBody("{}"))
        snackbarAction()!!.performClick()
        // The retry must send a second request and its worker must finish before the failure is
        // gone.
        await { server.requestCount == 2 && workers() == 0 }
        assertNull(failure("jdoe"))
        assertEquals(listOf(null), errorShown())

        // After shutdown nothing listens on the port, so the connection fails and that is recorded
        // as retriable as well.
        server.shutdown()
        enroll("nobody-home", "https://127.0.0.1:${server.port}/api/Enroll")
        assertEquals(true, awaitFailure("nobody-home").canRetry)
    }

    @Test
    fun noPlayServicesNoTokenOrABadLinkIsAFailure() {
        // With no token, getToken fails and the enrollment fails for good; the token is restored
        // for the next enrollment in this test.
        ShadowFirebaseMessaging.token = null
        enroll("no-token")
        assertEquals(false, awaitFailure("no-token").canRetry)
        ShadowFirebaseMessaging.token = "device-token"

        // afterScan runs inside the scan activity before its result reaches the list, so Play
        // services already read as missing when enrollment starts.
        enroll("no-play-services") { ShadowPlayServices.available = ConnectionResult.SERVICE_MISSING }
        assertEquals(false, awaitFailure("no-play-services").canRetry)
        ShadowPlayServices.available = ConnectionResult.SUCCESS

        // A link that is not a URL fails for good, while a plain-HTTP link fails as retriable.
        enroll("malformed", "nowhere")
        assertEquals(false, awaitFailure("malformed").canRetry)
        enroll("plain-http", "http://127.0.0.1:${server.port}/api/Enroll")
        assertEquals(true, awaitFailure("plain-http").canRetry)
        // None of these four enrollments reached the server with a request.
        assertEquals(0, server.requestCount)
    }

    private fun snackbarAction() = list.findViewById<TextView>(MaterialR.id.snackbar_action)
}
