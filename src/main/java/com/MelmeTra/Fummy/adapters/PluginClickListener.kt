/*
 * Opens a dialog with the plugin's name and description and a single button. The button shows the
 * disable string when the plugin's status is true and the enable string otherwise. Pressing it
 * flips the status stored at position in the adapter's plugin list, redraws only that row and
 * closes the dialog.
 */
package com.MelmeTra.Fummy.adapters

import android.content.Context
import android.view.View
import app.launcher.list.PluginListAdapter
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.MVPlugin
import com.afollestad.materialdialogs.MaterialDialog

class PluginClickListener(private val adapter: PluginListAdapter, private val context: Context, private val plugin: MVPlugin, private val position: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        val dialog = MaterialDialog(context)
        dialog.title(text = plugin.name)
        dialog.message(text = plugin.description)
        val buttonText = if (plugin.status) {
            context.getString(R.string.disable)
        } else {
            context.getString(R.string.enable)
        }
        dialog.positiveButton(text = buttonText) {
            adapter.plugins[position].status = !plugin.status
            adapter.notifyItemChanged(position)
            dialog.dismiss()
        }
        dialog.show()
    }
}
