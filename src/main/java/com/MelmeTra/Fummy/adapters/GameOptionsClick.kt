/*
 * Dispatches a tap on one game's options sheet to the matching action. Patch and export open file
 * or folder choosers, decrypt searches for an archive in the background, and plugin editing opens
 * its own screen. Edit and delete open dialogs whose listeners receive the adapter, game and row
 * viewHolder so they can change the list. Each action builds its dialogs fresh after the sheet is
 * dismissed.
 */
package com.MelmeTra.Fummy.adapters

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.launcher.list.EditGameClickListener
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.PluginEditorActivity
import com.MelmeTra.Fummy.models.Game
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Handles a tap on the game options sheet. The items differ by engine type, so the tapped item is
 * told apart by its text. Unpack/repack scripts, optimize maps and cancel only close the sheet.
 */
class GameOptionsClick(
    val ctx: Context,
    val game: Game,
    private val adapter: GameListAdapter,
    private val viewHolder: GameListAdapter.GameViewHolder
) : (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(sheet: MaterialDialog, index: Int, text: CharSequence) {
        // Dismissed first for every text, including those no branch below matches.
        sheet.dismiss()
        // Branches compare against strings resolved at tap time, so the sheet must build its items
        // from the same string resources and locale.
        when (text.toString()) {
            ctx.getString(R.string.patch) -> MaterialDialog(ctx).show {
                title(R.string.patch)
                // PatchDialogLambda gets the dialog, adapter, filter, game and row viewHolder, so
                // the chosen patch can be applied and the row updated.
                fileChooser(ctx, filter = PatchFileFilter, selection = PatchDialogLambda(this, adapter, PatchFileFilter, ctx, game, viewHolder))
                positiveButton(R.string.choose)
                negativeButton(R.string.cancel, click = DismissDialogAlternateAction(this))
            }
            // The export target is a folder that receives <id>.rga.
            ctx.getString(R.string.export) -> MaterialDialog(ctx).show {
                title(R.string.export)
                // ExportDialogFileListener gets the dialog, filter, context and game to write the
                // export into the chosen folder.
                folderChooser(ctx, filter = ExportDialogFileFilter, selection = ExportDialogFileListener(this, ExportDialogFileFilter, ctx, game))
                positiveButton(R.string.choose)
                negativeButton(R.string.cancel, click = DismissDialogAction(this))
            }
            // The archive is looked for off the main thread.
            ctx.getString(R.string.decrypt) -> CoroutineScope(Dispatchers.IO).launch { ArchiveDialogOwner(this@GameOptionsClick).run() }
            // The plugin editor receives the game folder under the "gameFolder" extra.
            ctx.getString(R.string.edit_plugins) ->
                ctx.startActivity(Intent(ctx, PluginEditorActivity::class.java).putExtra("gameFolder", game.folder))
            ctx.getString(R.string.edit) -> showEditDialog()
            ctx.getString(R.string.delete) -> {
                // Built but not shown here; it is handed, non-cancelable, to DeleteGameAction.
                val progDialog = MaterialDialog(ctx).cancelable(false).customView(R.layout.dialog_progress)
                MaterialDialog(ctx).show {
                    title(text = game.title)
                    // Toggling the checkbox triggers no action by itself.
                    checkBoxPrompt(R.string.delete_game_files, onToggle = CheckPromptToggleIgnored())
                    positiveButton(R.string.delete, click = DeleteGameAction(adapter, progDialog, game, ctx, viewHolder))
                    negativeButton(R.string.cancel, click = DismissDeleteDialog())
                }
            }
        }
    }

    /**
     * Reuses the add-game dialog, filled in with the game's title and version. The game file
     * stays as it is, so its button is hidden.
     */
    private fun showEditDialog() {
        // The custom view is attached before show, so its widgets can be found and filled first.
        val editDialog = MaterialDialog(ctx).customView(R.layout.dialog_addgame)
        val view = editDialog.getCustomView()
        val titleLay = view.findViewById<TextInputLayout>(R.id.joiAddGameViewTitleLay)
        val versionLay = view.findViewById<TextInputLayout>(R.id.joiAddGameViewVersionLay)
        val gameIconText = view.findViewById<TextView>(R.id.joiAddGameViewIconPathText)
        val gameIconImageView = view.findViewById<ImageView>(R.id.joiAddGameViewIconPathImageView)
        titleLay.editText?.setText(game.title)
        versionLay.editText?.setText(game.version)
        view.findViewById<View>(R.id.joiAddGameViewGamePathButton).visibility = View.GONE
        // The icon chosen in the chooser reaches the save listener through this shared ref.
        val iconRef = Ref.ObjectRef<String?>()
        view.findViewById<View>(R.id.joiAddGameViewIconPathButton)
            .setOnClickListener(EditDialogClickListener(ctx, game, iconRef, gameIconText, gameIconImageView))
        view.findViewById<View>(R.id.joiAddGameViewAddGameButton)
            .setOnClickListener(EditGameClickListener(adapter, game.title, titleLay, game.version, versionLay, game, iconRef, viewHolder, editDialog, ctx))
        // Shown only after both listeners are in place.
        editDialog.show()
    }
}
