package com.MelmeTra.Fummy.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Settings
import com.MelmeTra.Fummy.models.SettingsLoader
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.models.toPrimativeData
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.actions.negativeButton
import com.afollestad.materialdialogs.actions.positiveButton
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.selectedFile
import java.io.File
import kotlin.jvm.internal.Ref

class SettingsFragment : Fragment() {
    // Expands or collapses a settings section and rotates its arrow; section 0 uses an ImageView arrow
    private class SetsToggleListener(private val section:Int, private val layout:Any, private val arrow:Any) : View.OnClickListener {
        /**
         * Only sections 0 to 5 are handled; any other value throws when the view is clicked.
         */
        override fun onClick(view: View) = when(section) {
            0 -> {
                val lay = (layout as LinearLayout)
                // Any state other than VISIBLE, whether GONE or INVISIBLE, counts as collapsed.
                // The rotation targets are absolute, 180 and 0, so quick repeated clicks never
                // push the arrow past those angles.
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageView).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageView).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            1 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            2 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            3 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            4 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            5 -> {
                val lay = (layout as LinearLayout)
                if(lay.visibility != View.VISIBLE) {
                    (arrow as ImageButton).animate().rotation(180f).setDuration(1000).start()
                    lay.visibility = View.VISIBLE
                 } else {
                    (arrow as ImageButton).animate().rotation(0f).setDuration(1000).start()
                    lay.visibility = View.GONE
                }
            }
            else -> throw NullPointerException()
        }
    }
    /**
     * Inner so it can reach the fragment's context and defaultFolder.
     */
    private inner class FontPickerListener(private val ref:Ref.ObjectRef<Settings>) : View.OnClickListener {
        override fun onClick(view: View) {
            val dialog = MaterialDialog(requireContext())
            // Directories pass so the user can browse into them; files match only on a "ttf"
            // extension, compared in lower case, so "FONT.TTF" is accepted.
            val ttfFilter: (File) -> Boolean = f@{
                if(it.isDirectory)
                    return@f true
                else
                    return@f (it.extension.toLowerCase() contentEquals "ttf")
            }
            dialog.title(R.string.choose)
            dialog.fileChooser(context = requireContext(),
                initialDirectory = defaultFolder.run(::File),
                filter = ttfFilter)
            { dialog, file ->

            }
            // The file is read here rather than in the chooser callback, so the setting changes
            // only when OK is pressed with a file selected; OK with nothing selected leaves it as
            // it was.
            dialog.positiveButton(R.string.ok) { dialog ->
                if(dialog.selectedFile() != null) {
                    (this.ref.element).rpg.put("customFont", dialog.selectedFile()?.absolutePath?.run(::toPrimativeData)
                            ?: "".run(::toPrimativeData))
                    (this.ref.element).save()
                }
            }
            // Clear stores an empty string as customFont and saves at once, without asking for a
            // file.
            dialog.negativeButton (R.string.clear) {
                (this.ref.element).rpg.put("customFont", "".run(::toPrimativeData))
                (this.ref.element).save()
            }
            dialog.show()
        }
    }
    @Suppress("SameParameterValue")
    private fun loadDefault(ref:Ref.ObjectRef<Settings>) {
        val newSettings = SettingsLoader.loadDefault()
        AlriRa.updateSettings(newSettings)
        // Replacing the element of the shared ref, rather than the ref itself, lets listeners
        // built with this ref, such as FontPickerListener, act on the new defaults afterwards.
        ref.element = newSettings
        newSettings.save()
    }
}
