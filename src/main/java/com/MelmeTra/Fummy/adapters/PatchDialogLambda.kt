/*
 * Runs as the file chooser's callback, launched on the main dispatcher of AlriRa.scope. It first
 * shows a progress dialog that cannot be cancelled, then reads game metadata from the picked
 * archive with RGA.getGameAsync and copies each non-blank title, version, execFile or icon onto
 * item. It then extracts the archive with RGA.unrgaAsync and passes the progress bar along: xp, vx
 * and ace types go into a patch subfolder, and every other type goes straight into the game
 * folder. Finally it puts item back into the list, writes it into the map from GameMapLoader and
 * saves that map, then refreshes the adapter and replaces the progress dialog with a completion
 * dialog.
 */
package com.MelmeTra.Fummy.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatTextView
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.GameMapLoader
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.utilities.RGA
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile

// Applies the chosen patch archive to the game, then stores the updated game entry.
class PatchDialogLambda(
    private val dialog: MaterialDialog,
    private val adapter: GameListAdapter,
    private val fileFilter: (File) -> Boolean,
    private val context: Context,
    private val item: Game,
    private val viewHolder: GameListAdapter.GameViewHolder
) : Function2<MaterialDialog, File, Unit> {
    override fun invoke(chooser: MaterialDialog, file: File) {
        AlriRa.scope!!.launch(Dispatchers.Main) {
            var progressDialog: MaterialDialog? = null
            var progressBar: LinearProgressIndicator? = null
            // The progress dialog is built in a runnable posted to the main looper, and both vars
            // are captured so that later steps can feed the bar and dismiss the dialog.
            Handler(Looper.getMainLooper()).post {
                progressDialog = MaterialDialog(dialog.context)
                    .cancelable(false)
                    .customView(R.layout.dialog_progress)
                progressBar = progressDialog?.getCustomView()?.findViewById(R.id.dialogProgressBar)
                val textView =
                    progressDialog?.getCustomView()?.findViewById<AppCompatTextView>(R.id.dialogProgressText)
                textView?.text = context.getText(R.string.patching_game)
                progressDialog?.show()
            }
            val zipFile = ZipFile(file)
            val game = RGA.getGameAsync(zipFile)
            // When the archive yields no metadata, item keeps all its current fields and only the
            // extraction below takes place.
            if (game != null) {
                // Game Title
                if (!game.title.isNullOrBlank()) {
                    item.title = game.title
                }
                // Game Version
                if (!game.version.isNullOrBlank()) {
                    item.version = game.version
                }
                // Game ExecFile
                if (!game.execFile.isNullOrBlank()) {
                    item.execFile = game.execFile
                }
                // Game Icon
                if (!game.icon.isNullOrBlank()) {
                    item.icon = game.icon
                }
            }
            // The check matches substrings, so any type string that contains xp, vx or ace, such
            // as one ending in vx, extracts into folder/patch.
            if (item.type.contains("xp") || item.type.contains("vx") || item.type.contains("ace")) {
                val dest = File(item.folder + File.separator + "patch")
                RGA.unrgaAsync(context, ZipFile(file), dest, progressBar)
            } else {
                RGA.unrgaAsync(context, ZipFile(file), File(item.folder), progressBar)
            }
            // Update list
            adapter.gameList.removeAt(viewHolder.adapterPosition)
            adapter.gameList.add(viewHolder.adapterPosition, item)
            // The stored map is reloaded and item is written under its id, so a patched game
            // replaces its own entry instead of adding a second one.
            val gameMap = GameMapLoader.load()
            gameMap.map[item.id] = item
            gameMap.save()
            Handler(Looper.getMainLooper()).post {
                adapter.notifyDataSetChanged()
                // Show completion message
                progressDialog?.dismiss()
                val completionDialog = MaterialDialog(context)
                completionDialog.title(R.string.patch)
                completionDialog.message(R.string.patch_completed)
                completionDialog.positiveButton(R.string.ok) { completionDialog.dismiss() }
                completionDialog.show()
            }
        }
    }
}
