/*
 * Camera screen that scans for OTP QR codes by plugging a QRCodeOTPFilter and a selection rule
 * into BarcodeCameraActivity. The selection rule returns a barcode only when exactly one is
 * detected; with several, it reports that and returns none. The filter's non-OTP callback is
 * attached in onResume and cleared in onPause, so the invalid-code warning is only raised while
 * the screen is in the foreground. A single snackbar field keeps repeated invalid scans from
 * stacking messages.
 */
package com.brivitra.authenticator.barcoding

import android.os.Bundle

import com.brivitra.authenticator.R
import com.brivitra.barcodekit.BarcodeCameraActivity
import com.brivitra.barcodekit.barcodefilter.BarcodeFilter
import com.brivitra.barcodekit.barcodefilter.SelectBarcodeBehavior
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class QRCodeOTPScanActivity : BarcodeCameraActivity() {

	private var _snackbar: Snackbar? = null

	private val _barcodeFilter = QRCodeOTPFilter()
	private val _barcodeSelectBehavior = object : SelectBarcodeBehavior {
		override fun getBarcode(barcodes: Collection<Barcode>): Barcode? {
			return when (barcodes.size) {
				0    -> null
				1    -> barcodes.first()
				else -> {
					onMultipleBarcodesDetected()
					null
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setHasActionBar(hasActionBar = false)
	}

	override fun onResume() {
		super.onResume()

		_barcodeFilter.setOnNonOtpQrCodeFound(callback = this::onNonOtpQrCodeFound)
	}

	override fun onPause() {
		super.onPause()

		// Dismiss snackbar if shown
		_snackbar?.dismiss()

		_barcodeFilter.setOnNonOtpQrCodeFound(callback = null)
	}

	private fun onMultipleBarcodesDetected() {
	}

	private fun onNonOtpQrCodeFound() {
		// Only show snackbar if there isn't already one showing
		if (_snackbar != null) return

		_snackbar = getDefaultSnackbarDelegate().showSnackbar(
			getString(R.string.invalid_qr_code),
			Snackbar.LENGTH_LONG
		).apply {
			addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
				override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
					super.onDismissed(transientBottomBar, event)

					// Clearing the field here lets the next invalid scan show a fresh snackbar;
					// the dismiss call in onPause also ends up here.
					_snackbar = null
				}
			})
		}
	}

	override fun getContentLayoutId() = R.layout.qr_code_otp_scan_camera

	override fun getBarcodeFilter(): BarcodeFilter = _barcodeFilter

	override fun getSelectBarcodeBehavior(): SelectBarcodeBehavior = _barcodeSelectBehavior

}
