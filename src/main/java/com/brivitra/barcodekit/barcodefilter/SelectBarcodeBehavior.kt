/*
 * Contract for choosing one barcode from a collection, or returning null.
 */
package com.brivitra.barcodekit.barcodefilter

import com.google.android.gms.vision.barcode.Barcode

interface SelectBarcodeBehavior {
    fun getBarcode(barcodes: Collection<Barcode>): Barcode?
}
