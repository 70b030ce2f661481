/*
 * Accepts a barcode only when the value extracted by getFilterValue appears in supportedValues.
 */
package com.brivitra.barcodekit.barcodefilter

import com.google.android.gms.vision.barcode.Barcode

class SimpleBarcodeValueFilter<T>(
    private val supportedValues: Set<T>,
    private val getFilterValue: (Barcode) -> T
) : BarcodeFilter {
    override fun filter(barcode: Barcode): Boolean {
        val filterValue: T = getFilterValue(barcode)
        // The set lookup relies on T having consistent equals and hashCode.
        return supportedValues.contains(filterValue)
    }
}
