/*
 * Runs when the delete prompt is confirmed. On the main dispatcher it dismisses the prompt and
 * shows a progress dialog. It then deletes the game's per-id data folder, and also its source
 * folder if the prompt's checkbox is ticked. Next it drops the id from the saved game map,
 * republishes that map to AlriRa.gameMap, removes the row from the adapter and navigates back to
 * the launcher. Any exception skips the remaining steps, closes the progress dialog and is logged.
 */
package com.MelmeTra.Fummy.adapters

import android.content.Context
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.GameMapLoader
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.utilities.FileUtils
import com.MelmeTra.Fummy.utilities.LogUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

class DeleteGameAction(
    private val adapter: GameListAdapter,
    private val progDialog: MaterialDialog,
    private val item: Game,
    private val ctx: Context,
    private val viewHolder: GameListAdapter.GameViewHolder
) : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            try {
                dialog.dismiss()
                progDialog.show()

                // The !! throws when external storage is unavailable, and the catch then closes
                // the progress dialog before anything is deleted.
                val alriRaDir = dialog.context.getExternalFilesDir(null)!!
                // Per-game data lives under the app's external files directory, named by game id, e.g.
                // <external files>/<id>.
                val locationAlriRaDir = alriRaDir.absolutePath + File.separator + item.id

                // Delete gameData contents
                FileUtils.deleteDirAsync(File(locationAlriRaDir)) // Await the result

                val gameDir = item.folder
                if (dialog.isCheckPromptChecked()) {
                    // Delete source directory of game
                    FileUtils.deleteDirAsync(File(gameDir)) // Await the result
                }

                val gameMap = GameMapLoader.load()
                gameMap.map.remove(item.id)
                gameMap.save()
                AlriRa.gameMap = gameMap


                // If the holder is no longer bound, adapterPosition is -1, removeAt throws and the
                // catch runs after the files and map entry are already gone.
                val position = viewHolder.adapterPosition
                adapter.gameList.removeAt(position)
                adapter.notifyItemRemoved(position)

                // Refresh
                adapter.notifyDataSetChanged()
                (ctx as MainActivity).navigateToLauncher()

                LogUtils.log("Launcher : " + item.title + " is removed from launcher.")
                progDialog.dismiss()


            } catch (e: Exception) {
                progDialog.dismiss() // Still dismiss the progress dialog on error
                LogUtils.log("Launcher : " + e.message)
            }
        }
    }
}
