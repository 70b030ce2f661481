/*
 * Shows a self-rescheduling countdown for an OtpAccount, animates a progress bar and reports each
 * new code. Attaching to a window starts a loop on the main-thread Handler: start runs update and
 * then posts itself again after the interval, and detaching removes the pending callback. setOtp,
 * setInterval and setOnCodeUpdated set the state the loop reads on each tick, so they take effect
 * from the next tick. Without an account, a tick does nothing but reschedule.
 */
package com.brivitra.authenticator.accounts.view

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.brivitra.authenticator.R
import com.brivitra.otpkit.OtpAccount

class CountDownTimerView : FrameLayout {

    private val _textView: TextView
    private val _progressBar: ProgressBar
    private val _handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Re-enters start, so each tick schedules the next one; stop removes this same instance.
     */
    private val _updateRunnable = Runnable { start() }
    private var _onCodeUpdated: ((String) -> Unit)? = null
    /**
     * Tick period in milliseconds; the holder replaces the 1 ms default with 100 ms through
     * setInterval.
     */
    private var _interval: Long = DEFAULT_INTERVAL
    private var _otpAccount: OtpAccount? = null

    private fun start() {
        update()
        _handler.postDelayed(_updateRunnable, _interval)
    }

    private fun stop() {
        _handler.removeCallbacks(_updateRunnable)
    }

    /**
     * Writes the counter as text and as a pluralized accessibility description, then animates the
     * progress bar. When the counter equals the account's period, a new OTP is generated and
     * passed to the callback, so the shown code refreshes only on that tick.
     */
    private fun update() {
        _otpAccount?.let {
            val counterValue = it.generateCounterValue()
            _textView.text = "$counterValue"
            _textView.contentDescription = resources.getQuantityString(
                R.plurals.valid_for_x_seconds, counterValue, counterValue
            )

            updateProgressBarProgress(it.getCounterPercentValue())

            if (counterValue == it.period) {
                _onCodeUpdated?.invoke(it.generateOTP())
            }
        }
    }

    private fun updateProgressBarProgress(percentValue: Double) {
        // The progress fraction is scaled by 10000, so 0.25 becomes 2500. It animates linearly
        // from the current progress over one interval, so each animation ends as the next tick
        // begins.
        val animator = ValueAnimator.ofInt(_progressBar.progress, (percentValue * 10000).toInt())
        animator.interpolator = LinearInterpolator()
        animator.startDelay = 0
        animator.duration = _interval
        animator.addUpdateListener {
            _progressBar.progress = it.animatedValue as Int
        }
        animator.start()
    }

    /**
     * Ticking runs only while the view is attached, so detached or recycled views leave no
     * callbacks pending on the main looper.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    fun setOnCodeUpdated(onCodeUpdated: (String) -> Unit) {
        _onCodeUpdated = onCodeUpdated
    }

    /**
     * Each constructor inflates the same layout into this frame and looks up the counter text and
     * the progress bar.
     */
    constructor(context: Context) : super(context) {
        val inflater = LayoutInflater.from(context)
        val inflatedView = inflater.inflate(R.layout.count_down_timer_view, this, true)

        _textView = inflatedView.findViewById(R.id.counter_value_text)
        _progressBar = inflatedView.findViewById(R.id.progress_bar)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        val inflatedView = inflater.inflate(R.layout.count_down_timer_view, this, true)

        _textView = inflatedView.findViewById(R.id.counter_value_text)
        _progressBar = inflatedView.findViewById(R.id.progress_bar)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflater = LayoutInflater.from(context)
        val inflatedView = inflater.inflate(R.layout.count_down_timer_view, this, true)

        _textView = inflatedView.findViewById(R.id.counter_value_text)
        _progressBar = inflatedView.findViewById(R.id.progress_bar)
    }

    /**
     * Rejects zero or negative intervals, which would make the loop repost with no delay.
     */
    fun setInterval(intervalInMs: Long) {
        if (intervalInMs <= 0) {
            throw IllegalArgumentException("Cannot have a non-positive or zero interval: $intervalInMs")
        }

        _interval = intervalInMs
    }

    fun setOtp(otpAccount: OtpAccount) {
        _otpAccount = otpAccount
    }

    companion object {
        private const val DEFAULT_INTERVAL = 1L
    }
}
