/*
 * Builds PushFragmentDelegateParams step by step. The tag defaults to the class name, the
 * arguments to null and both flags to false.
 */
package com.brivitra.core.authenticator.infrastructure

import android.os.Bundle
import androidx.fragment.app.Fragment

class PushFragmentDelegateParamsBuilder<F : Fragment>(
    private val fragmentClass: Class<F>
) {
    private var tag: String = fragmentClass.name
    private var args: Bundle? = null
    private var clearStack: Boolean = false
    private var animate: Boolean = false

    infix fun setTag(tag: String) = apply { this.tag = tag }
    infix fun setArguments(args: Bundle?) = apply { this.args = args }
    /**
     * clearStack and animate can only switch their flags on; nothing here turns them back off.
     */
    fun clearStack() = apply { clearStack = true }
    fun animate() = apply { animate = true }

    fun build() = PushFragmentDelegateParams(fragmentClass, tag, args, clearStack, animate)
}
