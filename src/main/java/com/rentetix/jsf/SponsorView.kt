/*
 * Drops a sponsor image from above the parent into place and later slides it down out of the view.
 * show() loads "sponsor/<image>.png" from assets, then animates the image's translationY from
 * minus the parent's height to 0 over 600 ms. hide() moves it down by this view's height over 400
 * ms. It sets the view to GONE and clears the image only if isShow is false when that animation
 * ends.
 */
package com.rentetix.jsf

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import java.io.IOException

class SponsorView : ContentView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        inflate(context, R.layout.view_sponsor, this)
    }

    fun show(parent: ConstraintLayout, sponsor: SponsorData) {
        if (!shouldShow(sponsor.image)) return

        // The start offset is one parent height above, for example a 1920 px parent gives -1920.
        val h: Float = (- parent.height).toFloat()
        try {
            val inputStream = context.assets.open("sponsor/" + sponsor.image + ".png")
            // use closes the asset stream even if decoding throws.
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
        } catch (e: IOException) {
            // If the asset cannot be opened, the image is cleared, and the empty view still slides
            // in.
            findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
        }

        findViewById<ImageView>(R.id.imageView).apply {
            translationY = h
        }
        super.setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.imageView).animate()
            .translationY(0f)
            .setDuration(600)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    fun hide() {
        if (!shouldHide()) return

        // The slide-out distance is this view's own height, not the parent's height used in
        // show().
        val h = height.toFloat()
        findViewById<ImageView>(R.id.imageView).animate()
            .translationY(h)
            .setDuration(400)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                // This is checked when the animation ends, so a show() that starts during the
                // slide-out keeps the view visible.
                if (!isShow) {
                    setVisibility(View.GONE)
                    findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
                }
            }
            .start()
    }
}
