// Stand-in for AppIntro's AppIntroFragment (com.github.appintro): a slide with a title, an image and a description
package com.github.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

class AppIntroFragment : Fragment() {
    /**
     * Builds plain views in code, with fixed white text and padding, unlike AppIntro, which
     * inflates its own layout and lets newInstance set text colours and fonts.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        fun text(key: String, size: Float) = TextView(requireContext()).apply {
            tag = key
            text = args.getCharSequence(key)
            textSize = size
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(args.getInt(BACKGROUND))
            addView(text(TITLE, 28f))
            addView(ImageView(context).apply {
                tag = IMAGE
                setImageResource(args.getInt(IMAGE))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(text(DESCRIPTION, 16f))
        }
    }

    companion object {
        internal const val TITLE = "title"
        internal const val IMAGE = "image"
        internal const val DESCRIPTION = "description"
        private const val BACKGROUND = "background"

        @JvmStatic
        fun newInstance(
            title: CharSequence? = null,
            description: CharSequence? = null,
            imageDrawable: Int = 0,
            backgroundColor: Int = 0
        ) = AppIntroFragment().apply {
            arguments = Bundle().apply {
                putCharSequence(TITLE, title)
                putCharSequence(DESCRIPTION, description)
                putInt(IMAGE, imageDrawable)
                putInt(BACKGROUND, backgroundColor)
            }
        }
    }
}
