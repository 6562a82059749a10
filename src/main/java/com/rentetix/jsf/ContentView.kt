/*
 * Keeps a shown/hidden flag tied to one key and consumes every touch on the view, so touches never
 * reach views behind it. shouldShow and shouldHide return true only when the state changes.
 */
package com.rentetix.jsf

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

open class ContentView : ConstraintLayout {

    protected var isShow = false
    private var last: String? = null
    /**
     * Example: shouldShow("a") is true, a second shouldShow("a") is false, then shouldShow("b") is
     * true because a new key resets the flag.
     */
    fun shouldShow(key:String): Boolean {
        if (key != this.last) {
            isShow = false
            this.last = null
        }
        if (isShow) {
            return false
        }
        isShow = true
        this.last = key
        return true
    }

    fun shouldHide(): Boolean {
        if (!isShow) {
            return false
        }
        isShow = false
        this.last = null
        return true
    }

    constructor(context: Context) : super(context) {
        // Each constructor installs the listener that consumes all touches.
        setOnTouchListener { _, _ -> true }
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setOnTouchListener { _, _ -> true }
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setOnTouchListener { _, _ -> true }
    }


    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
