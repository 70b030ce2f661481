/*
 * Base scanning screen that gets camera permission, builds a barcode detector and camera source
 * that send frames to a BarcodeDetectorProcessor, and closes with the first barcode the processor
 * reports. onCreate wires up the surface callback and the processor, then either builds the camera
 * or asks for permission. onResume starts the camera and attaches this activity as the processor
 * callback, and onPause stops the camera and detaches it. The camera starts only when a camera
 * source exists and the surface is available, so startIfReady runs from both onResume and
 * surfaceChanged.
 */
package com.brivitra.barcodekit

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.brivitra.barcodekit.barcodefilter.BarcodeFilter
import com.brivitra.barcodekit.barcodefilter.SelectBarcodeBehavior
import com.brivitra.core.authenticator.activity.AuthenticatorActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.snackbar.Snackbar

abstract class BarcodeCameraActivity :
    AuthenticatorActivity(),
    BarcodeDetectorProcessor.Callback {

    /**
     * Built in onCreate from the subclass's filter and selection behavior, and handed to the
     * detector in initCamera.
     */
    private lateinit var _barcodeProcessor: BarcodeDetectorProcessor
    /**
     * Null until initCamera succeeds, and stays null without permission or when the detector is
     * not operational, so every use is null-safe.
     */
    private var _cameraSource: CameraSource? = null

    /**
     * True from surfaceChanged until surfaceDestroyed, and the camera can only start while it
     * holds.
     */
    private var _surfaceAvailable = false
    private lateinit var _surfaceView: SurfaceView

    /**
     * Action on the rationale snackbar, which asks again with false so the rationale is not shown
     * a second time.
     */
    private val _cameraPermissionRationaleAccept = View.OnClickListener {
        requestCameraPermissions(false)
    }

    /**
     * Opens this app's system settings page, and the return lands in onActivityResult under the
     * same request code, where permission is checked again.
     */
    private val _launchSettingsActivityClickListener = View.OnClickListener {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        startActivityForResult(intent, CAMERA_PERMISSION_REQUEST_CODE)
    }

    abstract fun getBarcodeFilter(): BarcodeFilter
    abstract fun getSelectBarcodeBehavior(): SelectBarcodeBehavior

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast if the layout, by default camera_layout_simple, has no surface_view.
        _surfaceView = findViewById(R.id.surface_view)
            ?: throw IllegalStateException("Layout must have a SurfaceView with ID surface_view")
        _surfaceView.holder.addCallback(SurfaceCallback())

        _barcodeProcessor = BarcodeDetectorProcessor(getBarcodeFilter(), getSelectBarcodeBehavior())

        // Without permission the camera source is not built here, and onRequestPermissionsResult
        // builds it after a grant.
        if (hasCameraPermissions()) {
            initCamera()
        } else {
            requestCameraPermissions(true)
        }
    }

    override fun getContentLayoutId(): Int {
        return R.layout.camera_layout_simple
    }

    override fun onResume() {
        super.onResume()
        // This may run before the surface exists, and then the actual start waits for
        // surfaceChanged.
        startCamera()
        // While paused, the processor holds its no-op callback, so detections never finish the
        // activity off-screen.
        _barcodeProcessor.setCallback(this)
    }

    override fun onPause() {
        super.onPause()
        // Stop keeps the source for the next resume, and only onDestroy releases it.
        _cameraSource?.stop()
        _barcodeProcessor.setCallback(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        _cameraSource?.release()
    }

    private fun hasCameraPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermissions(checkShouldShowRationale: Boolean) {
        // With false the rationale step is skipped and the system dialog is requested directly.
        val shouldShowRationale =
            checkShouldShowRationale &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)

        if (shouldShowRationale) {
            val rationaleText = getString(R.string.camera_permission_rationale)
            val actionTitle = getString(R.string.camera_permission_rationale_accept)
            getDefaultSnackbarDelegate().showSnackbar(rationaleText, Snackbar.LENGTH_INDEFINITE,
                actionTitle, _cameraPermissionRationaleAccept)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {
        // Only the first entry is checked because only CAMERA is requested, and an empty array, as
        // from a cancelled request, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if(granted) {
            if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
                initCamera()
                startCamera()
            }
        } else {
            // After a denial, false here means the system will no longer show its dialog, so only
            // the settings page can grant the permission.
            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)
            if(!shouldShowRationale) {
                val rationaleText = getString(R.string.camera_permission_rationale)
                val actionTitle = getString(R.string.camera_permission_rationale_settings)
                getDefaultSnackbarDelegate().showSnackbar(rationaleText, Snackbar.LENGTH_INDEFINITE,
                    actionTitle, _launchSettingsActivityClickListener)
            } else {
                // Otherwise the rationale snackbar is shown before the next request.
                requestCameraPermissions(true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Settings may return without a grant, and then the rationale or request cycle starts
            // over.
            if(hasCameraPermissions()) {
                initCamera()
                startCamera()
            } else {
                requestCameraPermissions(true)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBarcodeReceived(barcode: Barcode) {
        // The processor may call back off the main thread, so finishing is moved to the UI thread.
        runOnUiThread {
            finishWithBarcode(barcode)
        }
    }

    private fun initCamera() {
        val detector = BarcodeDetector.Builder(this)
                .build()
        // The error dialog is shown only once; if it is already present, setup goes on
        if(!detector.isOperational &&
                supportFragmentManager.findFragmentByTag(LibraryDownloadFailedDialog::class.java.name) == null) {
            LibraryDownloadFailedDialog().show(supportFragmentManager, LibraryDownloadFailedDialog::class.java.name)
            return
        }

        // Detections pass through the processor so that filtering and selection happen before the
        // callback.
        detector.setProcessor(_barcodeProcessor)
        val builder = CameraSource.Builder(this, detector)
                .setAutoFocusEnabled(true)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15.0f)

        // Requests a preview the size of the display in pixels, and without a display the
        // builder's default size is used.
        windowManager?.defaultDisplay?.let {
            val displayMetrics = DisplayMetrics()
            it.getMetrics(displayMetrics)
            builder.setRequestedPreviewSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
        _cameraSource = builder.build()
    }

    private fun startCamera() {
        // Play services must be usable before starting, and otherwise its error dialog is shown
        // and dismissing it closes the screen.
        val googleApiAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(applicationContext)
        if (googleApiAvailable != ConnectionResult.SUCCESS) {
            val errorDialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(this, googleApiAvailable, 0)!!
            errorDialog.setOnDismissListener { finish() }
            errorDialog.show()
        } else {
            startIfReady()
        }
    }

    /**
     * CameraSource.start throws SecurityException when camera permission is missing.
     */
    @Throws(SecurityException::class)
    private fun startIfReady() {
        // A null source, from missing permission or a non-operational detector, makes this a
        // no-op.
        if (_surfaceAvailable) {
            _cameraSource?.start(_surfaceView.holder)
        }
    }

    inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Readiness is set here rather than in surfaceCreated, since this call follows
            // creation once the surface has its size.
            _surfaceAvailable = true
            startIfReady()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            _surfaceAvailable = false
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
        }
    }

    /**
     * Subclasses may override this to hand the barcode over differently, and the default puts it
     * in the result intent and closes.
     */
    protected open fun finishWithBarcode(barcode: Barcode) {
        setResult(Activity.RESULT_CANCELED, getResultIntent(barcode))
        finish()
    }

    /**
     * Shown when the detector reports it is not operational, and confirming closes the hosting
     * activity.
     */
    class LibraryDownloadFailedDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_loading_libraries_message)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        activity?.finish()
                    }
                    .create()
        }
    }

    companion object {
        /**
         * Shared by the permission request and the settings launch so both return paths re-check
         * the camera.
         */
        private const val CAMERA_PERMISSION_REQUEST_CODE = 1000

        private const val RESULT_BARCODE_VALUE = "ResultBarcodeValue"

        /**
         * Barcode is Parcelable, so the whole object travels in the extra, and
         * getBarcodeFromResult reads it back under the same key.
         */
        fun getResultIntent(barcode: Barcode): Intent {
            val result = Intent()
            result.putExtra(RESULT_BARCODE_VALUE, barcode)
            return result
        }

        fun getBarcodeFromResult(result: Intent?): Barcode? {
            // Null for a null intent or a missing extra, for example when the user left without
            // scanning.
            return result?.getParcelableExtra(RESULT_BARCODE_VALUE)
        }
    }
}
