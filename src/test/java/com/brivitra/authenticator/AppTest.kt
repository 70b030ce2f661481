package com.brivitra.authenticator

import android.animation.ValueAnimator
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.SparseArray
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.barcodekit.BarcodeCameraActivity
import com.brivitra.barcodekit.BarcodeDetectorProcessor
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as the launcher does and plays the user's part. Robolectric makes a new
 * Application for each test but keeps FirebaseApp's static instances, so they are cleared after
 * each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    /**
     * The code list starts an animator on every tick, and each frame moves the clock: animators
     * end at once here, or idle() would never end.
     */
    @Before
    fun endAnimators() = ValueAnimator.setDurationScale(0f)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!): ActivityController<Activity> {
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup().also { idle() }
    }

    /** Launches the app and accepts the licence, as on a first start. */
    fun launchAccepted(): Activity = launch().get().also { clickDialogButton(Dialog.BUTTON_POSITIVE) }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun clickDialogButton(which: Int) {
        when (val d = dialog()!!) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
        }
        idle()
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Starts the activity that [from] asked for with startActivityForResult and brings its result back. */
    fun runForResult(from: Activity, setUp: (Activity) -> Unit): Activity {
        val started = shadowOf(from).nextStartedActivityForResult
        val controller = launch(started.intent)
        setUp(controller.get())
        val result = shadowOf(controller.get())
        shadowOf(from).receiveResult(started.intent, result.resultCode, result.resultIntent)
        idle()
        answerNotificationPermission(from, false)
        idleFor(1000) // the fragments' fade animations
        return controller.get()
    }

    private var answered: Any? = null

    /** Answers the notification permission request, when the app made one. */
    fun answerNotificationPermission(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: return
        answered = request
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    fun type(layout: TextInputLayout, text: String) = layout.editText!!.setText(text)

    /** Adds an account through the manual-entry button (or the add FAB, once accounts exist). */
    fun addByHand(list: Activity, name: String, secret: String, setUp: (Activity) -> Unit = {}): Activity {
        if (list.findViewById<View>(R.id.manual_account_setup_button) != null) {
            click(list, R.id.manual_account_setup_button)
        } else {
            click(list, R.id.fab_add)
            click(list, R.id.manual_entry_fab)
        }
        return runForResult(list) {
            type(it.findViewById(R.id.account_name_text_input_layout), name)
            type(it.findViewById(R.id.secret_text_input_layout), secret)
            setUp(it)
            click(it, R.id.create_account_accept_button)
        }
    }

    fun qr(value: String) = Barcode().apply {
        format = Barcode.QR_CODE
        rawValue = value
        displayValue = value
    }

    /** Hands the barcodes to the scan activity's processor, as the detector does for a frame. */
    fun detect(scan: Activity, vararg barcodes: Barcode) {
        val field = BarcodeCameraActivity::class.java.getDeclaredField("_barcodeProcessor").apply { isAccessible = true }
        val items = SparseArray<Barcode>().apply { barcodes.forEachIndexed { i, it -> put(i, it) } }
        (field.get(scan) as BarcodeDetectorProcessor).receiveDetections(Detector.Detections(items, Frame.Metadata(), true))
        idle()
    }

    /** Adds an account by scanning its otpauth:// URI, with the camera permission given. */
    fun addByScan(list: Activity, uri: String, afterScan: () -> Unit = {}): Activity {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        if (list.findViewById<View>(R.id.get_started_button) != null) {
            click(list, R.id.get_started_button)
        } else {
            click(list, R.id.fab_add)
            click(list, R.id.barcode_add_fab)
        }
        return runForResult(list) { detect(it, qr(uri)); afterScan() }
    }

    /** Idles the main looper until the condition holds, while other threads work. */
    fun await(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** The account cards that the list shows, in order. */
    fun cards(list: Activity): List<View> {
        val recycler = list.findViewById<RecyclerView>(R.id.account_list_recycler_view) ?: return emptyList()
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.filter { it.findViewById<View>(R.id.generated_code) != null }
    }

    companion object {
        const val SECRET = "JBSWY3DPEHPK3PXP"

        /** Every shown TextView's text under the view, in layout order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView && view !is EditText -> listOf(view.text.toString())
            view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

/** RFC 6238 computed here, independently of the app, at the current time. */
fun rfc6238(base32: String, algorithm: String, period: Int, digits: Int): String {
    val key = org.apache.commons.codec.binary.Base32().decode(base32)
    val mac = javax.crypto.Mac.getInstance(algorithm).apply { init(javax.crypto.spec.SecretKeySpec(key, algorithm)) }
    val step = System.currentTimeMillis() / 1000 / period
    val hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
    val offset = hash.last().toInt() and 0xf
    val value = (java.nio.ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % Math.pow(10.0, digits.toDouble()).toInt()
    return value.toString().padStart(digits, '0')
}
