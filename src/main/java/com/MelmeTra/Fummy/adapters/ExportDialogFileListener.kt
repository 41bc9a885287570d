/*
 * Exports a game into a chosen folder. On the main dispatcher it shows a non-cancelable progress
 * dialog and writes a game.cfg description and an icon.png into the game folder. It then builds an
 * archive in the chosen folder, named after the game id with an .rga extension. RGA.rgaAsync fills
 * the archive while driving the progress bar, and the export counts as a success only if
 * RGA.getGameAsync can then read a game back from it. The progress dialog is dismissed before
 * either the success or the failure dialog is shown.
 */
package com.MelmeTra.Fummy.adapters

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.utilities.FileUtils
import com.MelmeTra.Fummy.utilities.RGA
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile
import java.io.File

internal class ExportDialogFileListener(private val chooserDialog: MaterialDialog, private val fileFilter: (dir: File) -> Boolean, private val ctx: Context, private val item: Game) : Function2<MaterialDialog, File, Unit> {
   override fun invoke(dialog: MaterialDialog, file: File) {
      // Throws if AlriRa.scope has not been set.
      AlriRa.scope!!.launch(Dispatchers.Main) {
         val progressDialog =
            MaterialDialog(chooserDialog.context).cancelable(false).customView(R.layout.dialog_progress, scrollable = false, horizontalPadding = false, noVerticalPadding = false)
         val progressBar =
            progressDialog.getCustomView().findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)
         progressDialog.getCustomView().findViewById<AppCompatTextView>(R.id.dialogProgressText).text = ctx.getText(R.string.exporting_game)
         progressDialog.show()

         // Write the game description that is packed into the archive
         val gameCfgStream = "title=${item.title}\nid=${item.id}\nexecFile=${item.execFile}\nicon=icon.png\nversion=${item.version}\ntype=${item.type}".byteInputStream()
         FileUtils.writeIsToFileAsync(
            gameCfgStream,
            File("${item.folder}${File.separator}game.cfg")
         )

         // The icon may be an absolute path or relative to the game folder; it is packed as icon.png.
         // With no icon the path is the folder itself, which is no file and is not copied.
         val iconFile = (if (File(item.icon ?: "").exists()) File(item.icon!!) else File("${item.folder}${File.separator}${item.icon ?: ""}"))
         // The path check keeps an existing icon.png from being copied onto itself. Otherwise any
         // older icon.png is overwritten.
         if (iconFile.absolutePath != "${item.folder}${File.separator}icon.png" && iconFile.isFile) iconFile.copyTo(
            File("${item.folder}${File.separator}icon.png"), overwrite = true, bufferSize = 2048)

         var success = false
         ZipFile("${file.absolutePath}${File.separator}${item.id}.rga").also { zip ->
            success = RGA.rgaAsync(zip, File(item.folder), progressBar)
            // An archive that was written but cannot be read back as a game is still treated as a
            // failure.
            if (success) success = RGA.getGameAsync(zip) != null
            progressDialog.dismiss()
         }
         // Both result dialogs are built on ctx, not on the chooser dialog's context.
         if (success) {
            MaterialDialog(ctx).title(R.string.export).message(R.string.exported).positiveButton(R.string.ok) {
               it.dismiss()
            }.show()
         } else {
            MaterialDialog(ctx).title(R.string.export).message(R.string.export_failed).positiveButton(R.string.ok) {
               it.dismiss()
            }.show()
         }
      }
   }
}
