/*
 * Robolectric tests for QR-code enrollment, run through shadowed Play Services and barcode
 * detection. One test adds an account by scan from the list screen and checks both what is stored
 * and what code is shown. The others feed detections into the scan activity and cover the camera
 * permission flow and the exits when scanning cannot start. The snackbars helper walks the view
 * tree, so the assertions see every message on screen at once.
 */
package com.brivitra.authenticator

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.brivitra.otpkit.keystore.OtpAccountStore
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.R as MaterialR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric only shadows instrumented classes, so the gms packages are listed for the two
 * shadows to take effect.
 */
@Config(shadows = [ShadowPlayServices::class, ShadowBarcodeDetector::class],
    instrumentedPackages = ["com.google.android.gms.common", "com.google.android.gms.vision"])
class ScanJobTest : AppTest() {
    private val uri = "otpauth://totp/jdoe?secret=$SECRET&issuer=Brivitra"

    @Test
    fun scannedAccountIsStoredAndItsCodeShown() {
        val list = launchAccepted()
        addByScan(list, uri)

        // single() fails unless the scan stored exactly one account; the label comes from the URI
        // path and the issuer from its query.
        val account = OtpAccountStore.getOtpAccounts(context).single()
        assertEquals(listOf("jdoe", "Brivitra"), listOf(account.label, account.issuer))
        val shown = texts(dialog()!!.window!!.decorView)
        assertTrue(shown.contains("QR code scanned"))
        // The expected code uses SHA1, 30 seconds and 6 digits because uri names no algorithm,
        // period or digits.
        assertTrue(shown.contains(rfc6238(SECRET, "HmacSHA1", 30, 6)))
        assertTrue(texts(list.findViewById(R.id.content_frame2)).contains(rfc6238(SECRET, "HmacSHA1", 30, 6)))
    }

    @Test
    fun keepsOnlyASingleOtpAuthQrCodeInView() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val controller = launchScan()
        val scan = controller.get()
        // The scan ignores an EAN-13 code and two QR codes seen together, so no message appears
        // even though the payload is valid.
        detect(scan, qr(uri).apply { format = Barcode.EAN_13 })
        detect(scan, qr(uri), qr(uri))
        assertEquals(0, snackbars(scan).size)
        detect(scan, qr("https://example.com"))
        detect(scan, qr("otpauth://totp/jdoe?issuer=B"))
        // A plain web link and an otpauth URI without a secret together leave exactly one message,
        // and the activity stays open for another try.
        assertEquals(listOf("This QR code is not a valid authenticator code"), snackbars(scan))
        assertFalse(scan.isFinishing)

        // Pausing and resuming clears the message; an empty period parameter is then rejected like
        // any other invalid payload.
        controller.pause().resume()
        idle()
        assertEquals(0, snackbars(scan).size)
        detect(scan, qr("$uri&period="))
        assertEquals(listOf("This QR code is not a valid authenticator code"), snackbars(scan))
    }

    @Test
    fun asksForTheCameraAndOffersSettingsAfterAFinalDenial() {
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val scan = launchScan().get()
        assertEquals(listOf("The camera is needed to scan QR codes."), snackbars(scan))
        scan.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        val request = shadowOf(scan).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        // -1 is PackageManager.PERMISSION_DENIED; with the rationale flag now false the denial
        // counts as final, so the snackbar action opens the app's settings instead.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        idleFor(1000)
        assertEquals(listOf("The camera is needed to scan QR codes."), snackbars(scan))
        scan.findViewById<TextView>(MaterialR.id.snackbar_action).also { assertEquals("Settings", it.text.toString()) }.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scan).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun endsWhenPlayServicesOrTheDetectorAreMissing() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // With the detector reported as not operational, a dialog explains that scanning cannot
        // work, and its positive button finishes the activity.
        ShadowBarcodeDetector.operational = false
        val noLibraries = launchScan().get()
        assertTrue(texts(dialog()!!.window!!.decorView).contains("The libraries needed to scan QR codes could not be loaded."))
        clickDialogButton(Dialog.BUTTON_POSITIVE)
        assertTrue(noLibraries.isFinishing)

        ShadowPlayServices.available = ConnectionResult.SERVICE_MISSING
        val noPlayServices = launchScan().get()
        dialog()!!.dismiss()
        idle()
        assertTrue(noPlayServices.isFinishing)
    }

    private fun launchScan() =
        launch(Intent(context, com.brivitra.authenticator.barcoding.QRCodeOTPScanActivity::class.java))

    /**
     * Collects the text of every snackbar text view under the decor view, depth-first in child
     * order; an empty list means no snackbar is showing.
     */
    private fun snackbars(activity: Activity): List<String> {
        fun find(view: View): List<String> = when {
            view.id == MaterialR.id.snackbar_text -> listOf((view as TextView).text.toString())
            view is android.view.ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return find(activity.window.decorView)
    }
}
