/*
 * Mobile Vision processor that turns each detection frame into at most one barcode. It copies the
 * detected items into a list, keeps those the filter accepts, and lets the select behavior pick
 * one, and a non-null pick goes to the current callback. The callback defaults to a no-op, so
 * frames that arrive with no listener are dropped.
 */
package com.brivitra.barcodekit

import android.util.SparseArray
import com.brivitra.barcodekit.barcodefilter.BarcodeFilter
import com.brivitra.barcodekit.barcodefilter.SelectBarcodeBehavior
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode

class BarcodeDetectorProcessor(
        private val _barcodeFilter: BarcodeFilter,
        private val _barcodeSelectBehavior: SelectBarcodeBehavior) : Detector.Processor<Barcode> {

    companion object {
        val DUMMY_CALLBACK = object : Callback {
            override fun onBarcodeReceived(barcode: Barcode) {
            }
        }
    }

    private var _callback: Callback = DUMMY_CALLBACK

    override fun receiveDetections(barcodes: Detector.Detections<Barcode>) {
        val barcode = _barcodeSelectBehavior.getBarcode(
                filter(barcodes.detectedItems, _barcodeFilter::filter))
        if (barcode != null) {
            sendBarcodeToReceiver(barcode)
        }
    }

    /**
     * Entries are copied by index position rather than key, so all are kept in order before
     * filtering, and an empty array gives an empty list.
     */
    private fun <T>filter(items: SparseArray<T>, predicate: (T)->Boolean): List<T> {
        val result = ArrayList<T>(items.size())
        for(i in 0..items.size()-1) {
            result.add(items.valueAt(i))
        }
        return result.filter(predicate)
    }

    private fun sendBarcodeToReceiver(barcode: Barcode) {
        _callback.onBarcodeReceived(barcode)
    }

    override fun release() {

    }

    fun setCallback(callback: Callback?) {
        _callback = callback ?: DUMMY_CALLBACK
    }

    interface Callback {
        fun onBarcodeReceived(barcode: Barcode)
    }
}
