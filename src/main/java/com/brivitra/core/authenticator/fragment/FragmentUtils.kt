/*
 * Finds the nearest ancestor of a fragment that implements a given callback type.
 */
package com.brivitra.core.authenticator.fragment

import androidx.fragment.app.Fragment

class FragmentUtils {
    companion object {
        fun <T> getCallback(fragment: Fragment, callbackClass: Class<T>, requireImmediate: Boolean): T {
            var callbackContainerInstance: Any? = fragment.parentFragment ?: fragment.activity
            ?: throw IllegalStateException("Fragment is not attached")

            // When lookup may skip levels, climbs parent fragments until one matches; if none
            // does, it stops at the top fragment without trying the activity, and the check below
            // throws.
            if (!requireImmediate && callbackContainerInstance is Fragment) {
                while (!callbackClass.isAssignableFrom(callbackContainerInstance!!.javaClass)) {
                    callbackContainerInstance = (callbackContainerInstance as Fragment).parentFragment
                        ?: break
                }
            }

            if (!callbackClass.isAssignableFrom(callbackContainerInstance!!.javaClass))
                throw ClassCastException(callbackContainerInstance.javaClass.name + " must implement " + callbackClass.name)

            @Suppress("UNCHECKED_CAST")
            return callbackContainerInstance as T
        }
    }
}
