/*
 * Accepts a scanned barcode only when it is a QR code whose display value parses as a valid OTP
 * account URI. Two static sub-filters check the format and the content. Both checks run for every
 * barcode. A QR code that fails the URI check fires the registered callback rather than being
 * accepted.
 */
package com.brivitra.authenticator.barcoding

import android.net.Uri

import com.brivitra.barcodekit.BarcodeFormat
import com.brivitra.barcodekit.barcodefilter.BarcodeFilter
import com.brivitra.barcodekit.barcodefilter.SimpleBarcodeValueFilter
import com.brivitra.otpkit.OtpAccount
import com.google.android.gms.vision.barcode.Barcode

class QRCodeOTPFilter : BarcodeFilter {

	companion object {

		private val QR_CODE_FORMAT_FILTER = SimpleBarcodeValueFilter(
			supportedValues = setOf(BarcodeFormat.QR_CODE),
			getFilterValue = ::getBarcodeFormat
		)

		private val OTP_AUTH_URL_FILTER = object : BarcodeFilter {
			override fun filter(barcode: Barcode): Boolean {
				return isValidBarcode(barcode = barcode)
			}
		}

		private fun getBarcodeFormat(barcode: Barcode) = BarcodeFormat.fromValue(barcode.format)

		private fun isValidBarcode(barcode: Barcode) = OtpAccount.isValidUri(uri = Uri.parse(barcode.displayValue))

	}

	private var onNonOtpQrCodeFound: (() -> Unit) = {}

	override fun filter(barcode: Barcode): Boolean {
		val isQrCode = QR_CODE_FORMAT_FILTER.filter(barcode)
		val isOtpAuthUrl = OTP_AUTH_URL_FILTER.filter(barcode)
		// Fires on every call that sees a non-OTP QR code, so any debouncing is up to the
		// callback.
		if (isQrCode && !isOtpAuthUrl) {
			onNonOtpQrCodeFound()
		}

		return (isQrCode && isOtpAuthUrl)
	}

	fun setOnNonOtpQrCodeFound(callback: (() -> Unit)?) {
		// Null resets the callback to a no-op, so filter can always invoke it.
		this.onNonOtpQrCodeFound = callback ?: {}
	}

}
