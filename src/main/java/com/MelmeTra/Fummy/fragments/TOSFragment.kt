/*
 * A terms-of-service slide for an AppIntro flow that renders bundled HTML terms and blocks moving
 * on until the user ticks a checkbox. The checkbox listener writes policyAccepted, and the intro
 * library reads it through isPolicyRespected to decide whether the next page may open. The terms
 * text is read on an IO coroutine and applied to the text view on the main thread.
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

class TOSFragment : Fragment(), SlidePolicy {
    override fun isPolicyRespected(): Boolean {
        return policyAccepted
    }

    /**
     * Intentionally empty, so the blocked swipe or button press simply does nothing.
     */
    override fun onUserIllegallyRequestedNextPage() {}

    /**
     * Starts false, so the slide is locked until the box is ticked.
     */
    private var policyAccepted = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tos, container, false)

        val tosWebview = view.findViewById<MaterialTextView>(R.id.tosWebview)

        val tosCheckBox = view.findViewById<MaterialCheckBox>(R.id.tosCheckBox)
        val tosCheckBoxText = view.findViewById<TextView>(R.id.tosCheckBoxText)
        val tosTitle = view.findViewById<TextView>(R.id.tosTitleText)

        tosCheckBoxText.text = requireContext().getText(R.string.tos_accept)
        tosTitle.text = requireContext().getText(R.string.tos)
        tosCheckBox.isChecked = false


        // The flag follows the box in both directions, so unticking locks the slide again.
        tosCheckBox.setOnCheckedChangeListener { _, isChecked -> policyAccepted = isChecked }


       // Load the terms from assets off the main thread, then show them on the main thread. The
       // exception handler keeps a failure from ending the app; it is logged below.
       val loadJob = CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
            // This runs on an IO thread; if the fragment is detached by then, requireContext
            // throws and the failure goes to the handler.
            val tosHtml = requireContext().assets.open("tos.html").bufferedReader().use { it.readText() }

            withContext(Dispatchers.Main) {
                // The two-argument overload exists from API 24; older devices use the deprecated
                // single-argument form.
                tosWebview.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Html.fromHtml(tosHtml, Html.FROM_HTML_MODE_LEGACY)
                else @Suppress("DEPRECATION") Html.fromHtml(tosHtml)

                // Without this movement method, links in the rendered HTML show but do not respond
                // to taps.
                tosWebview.movementMethod = LinkMovementMethod.getInstance()
            }
        }
        // The completion callback gets null on success and the exception or cancellation cause
        // otherwise.
        loadJob.invokeOnCompletion {
            if (it != null)
                Log.d("AlriRa", Log.getStackTraceString(it))
        }

        return view
    }
}
