/*
 * Saves the edits made in a game's edit dialog. On click it reads the title and version fields and
 * builds a new Game that keeps the old id, folder, executable and type, taking the icon from
 * iconRef when it is set and the old icon otherwise. It writes that game into a freshly loaded
 * game map, saves the map and publishes it to AlriRa.gameMap, then updates the adapter row and
 * returns to the launcher. The dialog is dismissed at the end, whether or not the row update
 * worked.
 */
package app.launcher.list

import android.content.Context
import android.view.View
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.adapters.GameListAdapter
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.GameMapLoader
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.utilities.LogUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.iKelvin.R
import app.util.StringHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class EditGameClickListener(
    private val adapter: GameListAdapter,
    var title: String,
    private val gameTitleLayout: TextInputLayout,
    var version: String?,
    private val gameVersionLayout: TextInputLayout,
    private val game: Game,
    val iconRef: Ref.ObjectRef<String?>,
    private val viewHolder: GameListAdapter.GameViewHolder,
    private val dialog: MaterialDialog,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Get new values (also for the ones not changed)
        title = gameTitleLayout.editText?.text?.toString() ?: ""
        version = gameVersionLayout.editText?.text?.toString()
        // Make a new game object
        val updatedGame = Game(
                title, game.id, game.folder, game.execFile,
                iconRef.element ?: game.icon, version, game.type
        )
        // Replace modified game data in map
        val gameMapLoader = GameMapLoader.load()
        // The map is saved before the row check below, so the edit persists even when the row can
        // no longer be updated.
        gameMapLoader.map[game.id] = updatedGame
        gameMapLoader.save()
        AlriRa.gameMap = gameMapLoader
        try {
            val curPos = viewHolder.adapterPosition
            // Remember curPos may be -1 if the item got removed
            // So we gotta make sure the curPos present in list.
            if (curPos < 0 || curPos >= adapter.gameList.size) {
                Snackbar.make(dialog.view, R.string.error, Snackbar.LENGTH_LONG).show()
                return
            }
            // Notify that list data is changed and refresh the list view
            adapter.gameList[curPos] = updatedGame
            adapter.notifyItemChanged(curPos)
            adapter.notifyDataSetChanged()
            // The cast expects a MainActivity context; any other context throws and lands in the
            // catch below, which logs the error and shows the error snackbar.
            val activity = context as MainActivity
            activity.navigateToLauncher()
        } catch (e: Exception) {
            val errMsg = StringHelper.stackTraceString(e, StringHelper.newBuilder("Error: "), "message")
            val logContext = StringHelper.logContext(
                AlriRa.Companion, "AlriRa", errMsg, AlriRa.Companion
            )
            // Logging is launched on the IO dispatcher in AlriRa.scope, so the click handler does
            // not wait for it.
            AlriRa.scope!!.launch(Dispatchers.IO) { LogUtils.log(logContext, errMsg) }
            Snackbar.make(dialog.view, R.string.error, Snackbar.LENGTH_LONG).show()
        }
        dialog.dismiss()
    }
}
