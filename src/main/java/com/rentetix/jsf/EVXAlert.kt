/*
 * Shows an alert the user can only leave through its buttons: OK always, and Cancel only when a
 * cancel callback is given.
 */
package com.rentetix.jsf

import android.content.Context
import android.view.KeyEvent

import androidx.appcompat.app.AlertDialog

fun showAlert(context: Context, title:String?, message:String?, ok: () -> Unit, cancel: (() -> Unit)?) {
    val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(context.resources.getString(R.string.ok)) {_,_ ->
        ok()
    }
    if (cancel != null) {
        builder.setNegativeButton(context.resources.getString(R.string.cancel)) {_,_ ->
            cancel()
        }
    }
    // Consuming the back and search keys, together with blocking outside touches, prevents
    // dismissal without a choice.
    builder.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }.show().setCanceledOnTouchOutside(false)
}
