/*
 * Rounds a view's corners by giving it a rounded-rectangle outline and turning on outline
 * clipping.
 */
package com.rentetix.jsf

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CornerRadiusProvider(private val context: Context, private val radius:Float): ViewOutlineProvider() {

    override fun getOutline(view: View?, outline: Outline?) {
        view?.apply {
            // radius is in dp: radius 8 at density 2 gives 16 px.
            val density = context.resources.displayMetrics.density
            outline?.setRoundRect(0,0,view.width,view.height,radius*density)
            clipToOutline = true
        }

    }
}
