/*
 * Slides a player card in from the left and out to the right. show fills the image, name, kana and
 * detail from a PlayerData and puts every panel one parent width to the left. It then makes the
 * view visible and animates each panel back to zero with staggered delays. hide slides the panels
 * right by the view's own width. It sets the view GONE after the last end action, if isShow is
 * false by then.
 */
package com.rentetix.jsf

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.android.synthetic.main.view_player.view.*
import java.io.IOException

class PlayerView : ContentView {

    /**
     * Only str is compared, against PlayerData.layout; any other string hides both name panels.
     */
    enum class PlayerLayoutType(val str: String) {
        Up("up"),
        Down("down")
    }

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.view_player, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.view_player, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        View.inflate(context, R.layout.view_player, this)
    }

    fun show(parent: ConstraintLayout, player: PlayerData) {
        if(!shouldShow(player.name)) {
            return
        }

        // Negative, so panels start off screen to the left; a 1080-pixel-wide parent gives -1080.
        val diff = -parent.width.toFloat()

        try {
            val imageStream = context.assets.open("player/${player.image}.jpg")
            // use closes the asset stream after decoding; a missing image file throws IOException,
            // which leaves the image empty.
            imageView.setImageBitmap(imageStream.use { BitmapFactory.decodeStream(it) })
        } catch (e: IOException)  {
            imageView.setImageDrawable(null)
        }

        nameUpLabel.text = player.name
        kanaUpLabel.text = player.kana
        nameUpView.visibility = when (player.layout) {
            PlayerLayoutType.Up.str -> View.VISIBLE
            PlayerLayoutType.Down.str -> View.GONE
            else -> View.GONE
        }

        nameDownLabel.text = player.name
        kanaDownLabel.text = player.kana
        nameDownView.visibility = when (player.layout) {
            PlayerLayoutType.Up.str -> View.GONE
            PlayerLayoutType.Down.str -> View.VISIBLE
            else -> View.GONE
        }

        detailLabel.text = player.detail

        mainView.translationX = diff
        nameUpView.translationX = diff
        nameDownView.translationX = diff
        detailView.translationX = diff

        setVisibility(View.VISIBLE)

        fun showAnimation(view: View, delay: Long, duration: Long) {
            view.animate().translationX(0f)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }

        showAnimation(mainView,   0, 600)

        // The visibility set above decides which name panel animates, so at most one gets the 150
        // ms delay.
        if (nameUpView.visibility == View.VISIBLE) {
            showAnimation(nameUpView, 150, 600)
        }

        if (nameDownView.visibility == View.VISIBLE) {
            showAnimation(nameDownView, 150, 600)
        }

        // Detail starts at 300 ms and runs 800 ms, so it finishes last, at 1100 ms.
        showAnimation(detailView, 300, 800)
    }

    fun hide() {
        if(!shouldHide()) {
            return
        }

        // The view's own positive width, so panels leave to the right.
        val diff = width.toFloat()

        // Main, detail and the name panel left visible, if any, each give an end action.
        var ends = 0
        // Both counters are local to this call, so each hide keeps its own count.
        var count = 0
        // Hides the whole view once every slide-out animation has finished
        fun completionProcess() {
            // ends is complete before any animation can end, since each hideAnimation call raises
            // it first; with one name panel shown, ends is 3 and the third end hides the view.
            count++

            if (count == ends && !isShow) {
                setVisibility(View.GONE)
            }
        }

        fun hideAnimation(view: View, delay: Long, duration: Long) {
            ends++
            view.animate().translationX(diff)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { completionProcess() }
                .start()
        }

        // Name panels leave first, then detail at 150 ms and main at 300 ms, the reverse of show.
        hideAnimation(mainView,  300, 600)

        if (nameUpView.visibility == View.VISIBLE) {
            hideAnimation(nameUpView, 0, 600)
        }

        if (nameDownView.visibility == View.VISIBLE) {
            hideAnimation(nameDownView, 0, 600)
        }

        hideAnimation(detailView, 150, 800)
    }
}
