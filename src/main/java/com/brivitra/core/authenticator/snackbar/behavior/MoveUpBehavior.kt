/*
 * Lifts an attached view so a Snackbar does not cover it; CoordinatorLayout treats each
 * SnackbarLayout as a dependency and calls back as it moves.
 */
package com.brivitra.core.authenticator.snackbar.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import kotlin.math.min

internal class MoveUpBehavior : CoordinatorLayout.Behavior<View> {
    data class DependencyAndChild(val dependency: View, val child: View)

    constructor() : super()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // A 120-pixel snackbar that is fully shown (translationY 0) lifts the child by 120. One
        // slid down by 120 gives 0, and min never moves the child down.
        child.translationY = min(0f, dependency.translationY - dependency.height.toFloat())
        return true
    }
}
