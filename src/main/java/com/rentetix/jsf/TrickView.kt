/*
 * Shows a trick effect as an asset image inside a scroll view that grows in from zero scale. hide
 * removes the view and drops the image. Both return early when ContentView's shouldShow or
 * shouldHide refuses.
 */
package com.rentetix.jsf

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ScrollView
import kotlinx.android.synthetic.main.view_trick.view.*

import java.io.IOException

class TrickView : ContentView {

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_trick, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_trick, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.view_trick, this)
    }

    fun show(trick: TrickData) {
        if (!shouldShow(trick.image)) { return }
        try {
            // An image of "card" opens trick/card.jpg. A missing file throws IOException, and the
            // view then shows no image instead of failing.
            val stream = context.assets.open("trick/${trick.image}.jpg")
            val bitmap = stream.use { BitmapFactory.decodeStream(it) }
            explainImageView.setImageBitmap(bitmap)
        } catch (e: IOException) {
            explainImageView.setImageDrawable(null)
        }
        // Scrolling to the top and collapsing to zero scale before the view turns visible means
        // each show starts at the top and grows to full size over 400 ms.
        scrollView.fullScroll(ScrollView.FOCUS_UP)
        scrollView.scaleX = 0f
        scrollView.scaleY = 0f
        visibility = View.VISIBLE
        scrollView.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(400)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    fun hide() {
        if (!shouldHide()) { return }
        visibility = View.GONE
        // Clearing the image lets the bitmap go while the view is hidden.
        explainImageView.setImageDrawable(null)
    }
}
