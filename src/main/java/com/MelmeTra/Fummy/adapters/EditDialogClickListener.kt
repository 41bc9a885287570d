/*
 * Handles a click by opening a file chooser rooted at the game's folder that lists directories and
 * png, webp, ico, jpg and jpeg files. When a regular file is picked, its path goes into the shared
 * selectedPathRef for the caller to read later. Its name is shown in gameIconText, and Coil loads
 * it into gameIconImageView as a preview.
 */
package com.MelmeTra.Fummy.adapters

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Game
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import kotlin.jvm.internal.Ref
import java.io.File

internal class EditDialogClickListener(
   private val context: Context,
   private val game: Game,
   private val selectedPathRef: Ref.ObjectRef<String?>,
   private val gameIconText: TextView,
   private val gameIconImageView: ImageView
) : View.OnClickListener {
   override fun onClick(view: View?) {
      // Directories are kept so the user can navigate. Extension matching is case-sensitive, so a
      // file such as ICON.PNG is hidden.
      val fileFilter: (File) -> Boolean = { it.isDirectory || it.extension == "png" || it.extension == "webp" || it.extension == "ico" || it.extension == "jpg" || it.extension == "jpeg" }
      val dialog = MaterialDialog(context).title(R.string.chose_file)
         .negativeButton(R.string.cancel, null, { it.cancel() })
         .positiveButton(R.string.choose, null, null)
      dialog.fileChooser(context, File(game.folder), fileFilter) { _, file ->
            if (file.isFile) {
               selectedPathRef.element = file.path
               gameIconText.text = file.name
               // With no dialog corner radius the preview gets square corners, since all four
               // radii become 0.
               val radius = dialog.cornerRadius ?: 0f
               val uri = Uri.fromFile(file)
               // Preview the chosen icon with the dialog's corner radius
               Coil.imageLoader(gameIconImageView.context).enqueue(ImageRequest.Builder(gameIconImageView.context).apply {
                  data(uri)
                  target(gameIconImageView)
                  memoryCachePolicy(CachePolicy.ENABLED)
                  allowHardware(false)
                  transformations(RoundedCornersTransformation(radius, radius, radius, radius))
                  scale(Scale.FILL)
               }.build())
            }
         }
      dialog.show()
   }
}
