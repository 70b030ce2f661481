/*
 * Fills a list adapter with every integer of a progression, shown in the given layout; 1..10 step
 * 3 gives 1, 4, 7, 10.
 */
package com.brivitra.core.authenticator.model

import android.content.Context
import android.widget.ArrayAdapter
import androidx.annotation.LayoutRes
import kotlin.ranges.IntProgression

class IntRangeArrayAdapter(
    context: Context,
    progression: IntProgression,
    @LayoutRes layout: Int = android.R.layout.simple_list_item_1
) : ArrayAdapter<Int>(context, layout, progression.toList())
