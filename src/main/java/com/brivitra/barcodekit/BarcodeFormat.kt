/*
 * Maps Mobile Vision format constants to this enum, and any value other than QR code becomes
 * OTHER.
 */
package com.brivitra.barcodekit

import com.google.android.gms.vision.barcode.Barcode

enum class BarcodeFormat(val formatValue: Int) {
    QR_CODE(Barcode.QR_CODE),
    OTHER(-1);

    companion object {

        fun fromValue(value: Int): BarcodeFormat {
            return values().firstOrNull { it.formatValue == value } ?: OTHER
        }
    }
}
