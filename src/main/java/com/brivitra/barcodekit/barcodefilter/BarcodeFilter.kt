package com.brivitra.barcodekit.barcodefilter

import com.google.android.gms.vision.barcode.Barcode

/**
 * Basic interface used to determine whether or not a barcode would be supported
 * by a particular workflow.
 */
interface BarcodeFilter {
    /**
     * True keeps the barcode for this workflow; false excludes it.
     */
    fun filter(barcode: Barcode): Boolean
}
