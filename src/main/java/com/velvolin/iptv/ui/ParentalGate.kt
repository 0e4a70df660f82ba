/*
 * The parental PIN prompt, with "Forgot PIN?" that accepts the provider's reset code (from the
 * remote config) instead; a correct reset code turns the PIN off.
 */
package com.velvolin.iptv.ui

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs

object ParentalGate {
    /** Runs [onOk] at once without a PIN, else after the PIN (or the reset code) is given. */
    fun check(act: Activity, onOk: () -> Unit) {
        val pin = Prefs.parentalPin(act)
        if (pin.isNullOrEmpty()) { onOk(); return }
        val input = EditText(act).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = "PIN"
        }
        val dlg = AlertDialog.Builder(act).setTitle(R.string.locked).setView(input)
            .setPositiveButton(R.string.cont) { _, _ ->
                if (input.text.toString().trim() == pin) onOk() else Toast.makeText(act, "Wrong PIN", Toast.LENGTH_SHORT).show()
            }.setNegativeButton(R.string.cancel, null)
        showWithForgot(act, dlg, onOk)
    }

    /** Shows [dlg] with a "Forgot PIN?" button; [onReset] runs once the reset code was accepted. */
    fun showWithForgot(act: Activity, dlg: AlertDialog.Builder, onReset: () -> Unit) {
        dlg.setNeutralButton(R.string.forgot_pin) { _, _ -> askResetCode(act, onReset) }.show()
    }

    private fun askResetCode(act: Activity, onReset: () -> Unit) {
        val code = Prefs.parentalResetCode(act)
        if (code.isNullOrBlank()) { Toast.makeText(act, R.string.reset_code_unavailable, Toast.LENGTH_LONG).show(); return }
        val input = EditText(act).apply { inputType = InputType.TYPE_CLASS_TEXT; hint = act.getString(R.string.reset_code_hint) }
        AlertDialog.Builder(act).setTitle(R.string.reset_pin_title).setMessage(R.string.reset_pin_msg).setView(input)
            .setPositiveButton(R.string.cont) { _, _ ->
                if (input.text.toString().trim() == code) {
                    Prefs.setParentalPin(act, null)
                    Toast.makeText(act, R.string.pin_reset_done, Toast.LENGTH_SHORT).show()
                    onReset()
                } else Toast.makeText(act, R.string.reset_code_wrong, Toast.LENGTH_SHORT).show()
            }.setNegativeButton(R.string.cancel, null).show()
    }
}
