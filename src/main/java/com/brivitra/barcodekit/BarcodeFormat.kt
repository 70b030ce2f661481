package com.brivitra.barcodekit

enum class BarcodeFormat private constructor(val formatValue: Int) {
    QR_CODE(256),
    OTHER(-1);

    companion object {

        /**
         * Any value not listed, such as 1, maps to OTHER.
         */
        fun fromValue(value: Int): BarcodeFormat {
            return BarcodeFormat.values().firstOrNull { it.formatValue === value } ?: OTHER
        }
    }
}
