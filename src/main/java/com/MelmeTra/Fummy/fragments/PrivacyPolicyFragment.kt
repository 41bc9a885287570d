/*
 * Shows a privacy-policy slide in an AppIntro flow: it fills the title and checkbox labels from
 * string resources, reads privacy.html from the app assets on a background coroutine, renders it
 * as styled text, and lets the slide advance only while the checkbox is ticked.
 */
package com.MelmeTra.Fummy.fragments

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.MelmeTra.Fummy.R
import com.github.appintro.SlidePolicy
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrivacyPolicyFragment: Fragment(), SlidePolicy {
    /**
     * Starts false, so the slide blocks advancing until the box is ticked; unticking sets it back
     * to false.
     */
    private var policyAccepted = false
    override fun isPolicyRespected(): Boolean = policyAccepted
    override fun onUserIllegallyRequestedNextPage() { }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) : View {
        val view = inflater.inflate(R.layout.fragment_tos, container,false)
        val tosWebview = view.findViewById<MaterialTextView>(R.id.tosWebview)
        val tosCheckBox = view.findViewById<MaterialCheckBox>(R.id.tosCheckBox)
        val tosCheckBoxText = view.findViewById<TextView>(R.id.tosCheckBoxText)
        val tosTitle = view.findViewById<TextView>(R.id.tosTitleText)

        tosCheckBoxText.text = requireContext().getText(R.string.privacypolicy_accept)
        tosTitle.text = requireContext().getText(R.string.privacypolicy)
        // Cleared before the listener is attached, so the box and policyAccepted both start
        // unticked and false.
        tosCheckBox.isChecked = false
        tosCheckBox.setOnCheckedChangeListener { _, isChecked ->
            policyAccepted = isChecked
        }

        // Load the policy HTML off the main thread, then show it with clickable links
        // The exception handler keeps a failure from ending the app; it is logged below.
        CoroutineScope(Dispatchers.Default).launch(CoroutineExceptionHandler { _, _ -> }) {
            val policyHtml = requireContext()
                .assets
                .open("privacy.html").bufferedReader().use { it.readText() }

            withContext(Dispatchers.Main) {
                // API 24 and above use the overload that takes flags; older versions only have the
                // single-argument form.
                tosWebview.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    Html.fromHtml(policyHtml, Html.FROM_HTML_MODE_LEGACY)
                } else Html.fromHtml(policyHtml)
                // Without this movement method, links in the rendered HTML would show but not
                // respond to taps.
                tosWebview.movementMethod = LinkMovementMethod.getInstance()
            }
        }.invokeOnCompletion {
            // A null cause means loading and display finished normally; any failure or
            // cancellation is written to the debug log.
            if (it != null) {
                Log.d("AlriRa", Log.getStackTraceString(it))
            }
        }

        return view
    }
}
