/*
 * Immutable set of class, tag, arguments and flags that describes one fragment push.
 */
package com.brivitra.core.authenticator.infrastructure

import android.os.Bundle
import androidx.fragment.app.Fragment

data class PushFragmentDelegateParams<F : Fragment>(
    val fragmentClass: Class<F>,
    val tag: String,
    val arguments: Bundle?,
    val clearStack: Boolean,
    val animate: Boolean
)
