/*
 * Shows a torch effect: show hands the TorchData to the manager's torchOn and, for each boolean
 * its callback reports, shows either the on image or the off image. hide hides the view and calls
 * torchOff. Both return early when ContentView's shouldShow or shouldHide refuses, so the manager
 * is driven only when those checks allow it.
 */
package com.rentetix.jsf

import android.content.Context
import android.util.AttributeSet
import android.view.View
import kotlinx.android.synthetic.main.view_torch.view.*

class TorchView : ContentView {

    private lateinit var torchManager: EVXTorchManager

    // Every constructor inflates the layout and then creates its own manager, so the manager
    // exists before show or hide can run.
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_torch, this)
        torchManager = EVXTorchManager(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_torch, this)
        torchManager = EVXTorchManager(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.view_torch, this)
        torchManager = EVXTorchManager(context)
    }

    fun show(torch: TorchData) {
        if (!shouldShow(torch.intervalMsec)) { return }
        visibility = View.VISIBLE
        torchManager.torchOn(torch) {
            when {
                it -> {
                    torchOnView.visibility = View.VISIBLE
                    torchOffView.visibility = View.INVISIBLE
                }
                !it -> {
                    torchOnView.visibility = View.INVISIBLE
                    torchOffView.visibility = View.VISIBLE
                }
            }
        }
    }

    fun hide() {
        if (!shouldHide()) { return }
        visibility = View.GONE
        torchManager.torchOff()
    }
}
