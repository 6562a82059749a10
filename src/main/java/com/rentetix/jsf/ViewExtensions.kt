/*
 * Gives views touch feedback: while a finger is down or moving, the view gets a highlight colour
 * or half opacity, and any other action restores it.
 */
package com.rentetix.jsf

import android.graphics.Color
import android.view.MotionEvent
import android.view.View

fun View.setBackgroundColorWhenTouchDown(color: Int) {
    setOnTouchListener { view, event ->
        when(event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                view.setBackgroundColor(color)
            } else -> {
                view.setBackgroundColor(Color.TRANSPARENT)
            }
        }
        // Returning false leaves the event unconsumed, so click handling still runs.
        false
    }
}

fun View.translucentWhenTouchDown() {
    setOnTouchListener { view, event ->
        when(event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                view.alpha = 0.5f
            } else -> {
                view.alpha = 1f
            }
        }
        false
    }
}
