package com.brivitra.authenticator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.graphics.Paint
import android.view.ViewGroup
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start (README): launches the launcher activity, prints what the screen shows and
 * saves a screenshot to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class AppStart : AppTest() {
    @Test
    fun start() {
        val activity = launch().get()
        // lets the content's fade-in animation finish
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val screen = activity.window.decorView
        println("SCREEN: " + texts(screen))
        val dialog = ShadowDialog.getLatestDialog()
        dialog?.let { println("DIALOG: " + texts(it.window!!.decorView)) }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialog?.window?.decorView?.let { view ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            // the dialog's window background fills the whole window here: paint only its panel
            val panel = (view as ViewGroup).getChildAt(0)
            canvas.drawRect(panel.left.toFloat(), panel.top.toFloat(), panel.right.toFloat(), panel.bottom.toFloat(),
                Paint().apply { color = 0xFF424242.toInt() })
            view.background = null
            view.draw(canvas)
        }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT: target/start.png")
    }
}
