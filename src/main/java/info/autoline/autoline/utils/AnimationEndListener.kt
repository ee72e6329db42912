/*
 * Implementers need only onAnimationEnd, since the repeat and start callbacks default to empty
 * bodies.
 */
package info.autoline.autoline.utils

import android.view.animation.Animation

interface AnimationEndListener : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {}
    override fun onAnimationStart(animation: Animation?) {}
}
