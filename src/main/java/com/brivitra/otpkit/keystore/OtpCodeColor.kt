/*
 * Lists the six token colors, each pairing a color resource with a title string. They are used to
 * tint color-choice menu items, which share one item id and are ordered by ordinal, and to assign
 * default account colors.
 */
package com.brivitra.otpkit.keystore

import android.content.Context
import android.graphics.PorterDuff
import android.view.Menu
import androidx.core.content.ContextCompat
import com.brivitra.otpkit.R

internal enum class OtpCodeColor(private val _colorRes: Int, private val _colorTitle: Int) {
    Red(R.color.token_red, R.string.color_red),
    Blue(R.color.token_blue, R.string.color_blue),
    Green(R.color.token_green, R.string.color_green),
    Grey(R.color.token_grey, R.string.color_grey),
    Yellow(R.color.token_yellow, R.string.color_yellow),
    White(R.color.token_white, R.string.color_white);

    fun getColorInt(context: Context) = ContextCompat.getColor(context, _colorRes)

    fun addToMenu(menu: Menu, context: Context) {
        with(menu.add(
            0,
            R.id.change_color_item,
            ordinal,
            context.getString(_colorTitle)))
        {
            setIcon(R.drawable.simple_circle_drawable_32dp)
            icon?.setColorFilter(getColorInt(context), PorterDuff.Mode.SRC_ATOP)
        }
    }

    companion object {
        fun getNextDefaultColor(context: Context): OtpCodeColor {
            val colorCount = values().size
            // This cycles by account count: 3 stored accounts give (3 - 1) % 6 = 2, which is
            // Green, and 7 accounts wrap back to index 0, Red.
            val colorIndex = (OtpAccountStore.getOtpAccountCount(context) - 1) % colorCount
            return values()[colorIndex]
        }
    }
}
