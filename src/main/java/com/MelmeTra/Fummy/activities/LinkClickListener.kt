/*
 * Turns a click into one of three outside actions, picked by the type given at construction: two
 * open a web page through ACTION_VIEW, and one opens a mail app addressed to support. Any other
 * type throws NullPointerException.
 */
package com.MelmeTra.Fummy.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View

import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.utilities.LogUtils

// type 0 opens the website, 1 the community invite, 2 composes a support e-mail
class LinkClickListener(
    private val type: Int,
    private val activity: MainActivity
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            0 -> {
                // startActivity throws ActivityNotFoundException when no app can view the link.
                // Catching the exception keeps the click from crashing the activity and sends the
                // stack trace to logcat and to LogUtils instead.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://launcher.example")))
                } catch (e: Exception) {
                    val message = "Launcher : " + Log.getStackTraceString(e)
                    val context: Context = AlriRa.applicationContext
                    Log.d("AlriRa", message)
                    LogUtils.log(context, message)
                }
            }
            1 -> {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/example")))
                } catch (e: Exception) {
                    val message = "Launcher : " + Log.getStackTraceString(e)
                    val context: Context = AlriRa.applicationContext
                    Log.d("AlriRa", message)
                    LogUtils.log(context, message)
                }
            }
            2 -> {
                val intent = Intent(Intent.ACTION_SENDTO)
                // With ACTION_SENDTO, the bare mailto: uri limits the match to e-mail apps. The
                // recipient goes separately into EXTRA_EMAIL as an array.
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@launcher.example"))
                // Checking resolveActivity first avoids the exception startActivity would throw.
                // With no mail app installed, the click does nothing.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
