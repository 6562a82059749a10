/*
 * A help panel that inflates its layout, swallows touches so views behind it stay inert, and
 * scales in and out with an animation. It runs show then hide: show resets the scroll position,
 * scale and offset and then grows the panel in place. Hide shrinks it back and sets it to GONE
 * once the animation ends. Show reads the parent's size, so it needs the parent already laid out.
 */
package com.rentetix.jsf

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.android.synthetic.main.view_help.view.*

class HelpView : ConstraintLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        inflate(context, R.layout.view_help, this)

        // Returning true consumes every touch, so taps on the panel never reach the views
        // underneath.
        setOnTouchListener { _, _ ->
            true
        }

        scrollView.outlineProvider = CornerRadiusProvider(context, 10f)

        closeButton.setOnClickListener { touchCloseButton() }
    }

    // Pairs with the touch listener above so accessibility clicks are reported and also consumed.
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun show(parent: ConstraintLayout) {
        // Each opening starts at the top even if the panel was left scrolled down.
        scrollView.fullScroll(ScrollView.FOCUS_UP)

        val density = context.resources.displayMetrics.density
        // The start offset is measured from the panel's laid-out position. For example, a parent
        // of 1080x1920 at density 3 gives dx = 540 - 120 = 420 and dy = -960 + 108 = -852, which
        // is toward the upper right.
        val dx = parent.width / 2f - 40f * density
        val dy = -parent.height / 2f + 36f * density
        
        scaleX = 0f
        scaleY = 0f
        translationX = dx
        translationY = dy
        visibility = View.VISIBLE
        animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .setDuration(500)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
    }

    private fun hide() {
        val density = context.resources.displayMetrics.density
        // Uses the scroll view's size rather than the parent's, so the shrink target differs from
        // show's start point.
        val dx = scrollView.width / 2f - 20f * density
        val dy = -scrollView.height / 2f + 20f * density
    
        // Scale and offset stay at their hidden values after this; show sets them again before
        // animating.
        animate()
                .scaleX(0f)
                .scaleY(0f)
                .translationX(dx)
                .translationY(dy)
                .setDuration(300)
                .withEndAction { visibility = View.GONE }
                .start()
    }

    private fun touchCloseButton() {
        hide()

    }
}
