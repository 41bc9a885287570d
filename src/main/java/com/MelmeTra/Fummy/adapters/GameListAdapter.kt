/*
 * Binds a mutable list of games to card rows and also serves as the swipe and drag listener for
 * that list. Each bind sets the title, loads the icon file on an IO coroutine, and keeps that job
 * on the holder so a rebind can cancel it. Drag moves reorder the backing list in place.
 * onItemCleared either saves the new order into AlriRa.gameMap or, for the row that onItemSwiped
 * last recorded, opens a bottom sheet of actions for that game, so onItemSwiped must run before
 * the matching clear.
 */
package com.MelmeTra.Fummy.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import app.launcher.list.ConsumeLongClickListener
import app.launcher.list.GameSwipeCallback
import coil.clear
import coil.load
import coil.size.Scale
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.GameMap
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.utilities.Constants
import com.MelmeTra.Fummy.utilities.LauncherUtils
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.textview.MaterialTextView
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class GameListAdapter constructor(private val gList: MutableList<Game>, private val accentColor: Int?) :
  RecyclerView.Adapter<GameListAdapter.GameViewHolder>(), GameSwipeCallback.GameSwipeListener {

  /**
   * Returns the backing list itself, so callers see the reorders made by onItemMoved.
   */
  val gameList: MutableList<Game> get() = gList
  /**
   * Starts at 0, so position 0 matches in onItemCleared until onItemSwiped records another row.
   */
  private var selectedPosition = 0
  private var sizePx: Float = 0.0f

  init {
    // Looks up the _3sdp dimension by reflection on R.dimen and rounds it to whole pixels, e.g.
    // 7.5 becomes 8 and is stored as 8.0f. If the field or resource lookup throws, the value is 0.
    sizePx = try {
      val idField = R.dimen::class.java.getDeclaredField("_3sdp")
      AlriRa.instance.resources.getDimension(idField.getInt(idField)).roundToInt()
    } catch (e: Exception) {
      0
    }.toFloat()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.card_game, parent, false)

    return GameViewHolder(view, accentColor)
  }

  override fun getItemCount(): Int = gList.size

  override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
    val game = gList[position]

    val title = holder.itemView.findViewById<MaterialTextView>(R.id.titleView)
    val icon = holder.itemView.findViewById<AppCompatImageView>(R.id.iconView)

    title.text = game.title

    // A blank id is derived from the title, so the per-game folder under external files still has
    // a key.
    val id = game.id.ifBlank {
      LauncherUtils.generateGameId(game.title)
    }

    // A fresh IO scope is made on every bind; only the Job kept on the holder allows cancelling
    // it.
    val ioScope = CoroutineScope(Dispatchers.IO)

    // A recycled row drops the lookup of the game it showed before, so that icon can't land in it.
    holder.iconJob?.cancel()
    holder.iconJob = ioScope.launch {
      // Tries these paths in order: icon as given, icon relative to game.folder, icon under
      // <externalFiles>/<id>/, and finally <externalFiles>/<id>/icon.png. A blank icon goes
      // straight to that last path. For example, icon "www/icon.png" with folder "/sdcard/G"
      // resolves to "/sdcard/G/www/icon.png" only if no such relative path exists first. The !!
      // throws if external storage returns null.
      val iconFile =
        if (game.icon.isNullOrBlank()) {
          File("${holder.itemView.context.getExternalFilesDir(null)!!.absolutePath}${File.separator}${id}${File.separator}icon.png")
        } else {
          if (File(game.icon ?: "").exists()) {
            File(game.icon ?: "")
          } else {
            if (File("${game.folder}${File.separator}${game.icon ?: ""}").exists()) {
              File("${game.folder}${File.separator}${game.icon ?: ""}")
            } else {
              if (File("${holder.itemView.context.getExternalFilesDir(null)!!.absolutePath}${File.separator}${id}${File.separator}${game.icon ?: ""}").exists()) {
                File("${holder.itemView.context.getExternalFilesDir(null)!!.absolutePath}${File.separator}${id}${File.separator}${game.icon ?: ""}")
              } else {
                File("${holder.itemView.context.getExternalFilesDir(null)!!.absolutePath}${File.separator}${id}${File.separator}icon.png")
              }
            }
          }
        }

      // Clears the old image on the main thread before the new request starts, so a recycled view
      // doesn't show the previous game's icon.
      withContext(Dispatchers.Main) {
        icon.clear()
      }
      // The non-short-circuit and evaluates both checks; isFile rejects a directory that has the
      // icon's name.
      if (iconFile.exists() and iconFile.isFile) {
        icon.load(iconFile) {
          scale(Scale.FILL)
          crossfade(false)
          placeholder(R.drawable.icon)
        }
      } else {
        // Falls back to the bundled asset icon. A null accentColor gives the name icon--1.png.
        icon.load("file:///android_asset/icon/icon-${holder.accentColor ?: -1}.png".toUri()) {
          scale(Scale.FILL)
          crossfade(false)
          placeholder(R.drawable.icon)
        }
      }
    }

    // Listeners are reset on every bind so a click acts on the game now bound to this row.
    holder.itemView.setOnLongClickListener(ConsumeLongClickListener)
    holder.itemView.setOnClickListener(GameClickListener(game))
  }

  /**
   * Adjacent swaps shift every item in between by one, so the list matches notifyItemMoved. For
   * example, from=1, to=3 on [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B].
   */
  override fun onItemMoved(from: Int, to: Int) {
    if (from < to) {
      for (i in from until to) {
        Collections.swap(gList, i, i + 1)
      }
    } else {
      for (i in from downTo (to + 1)) {
        Collections.swap(gList, i, i - 1)
      }
    }
    notifyItemMoved(from, to)
  }

  override fun onItemCleared(viewHolder: GameViewHolder) {
    val context = viewHolder.itemView.context
    // A stale position past the end of the list does nothing.
    if (viewHolder.position >= gList.size) return
    val game = gList[viewHolder.position]
    
    if (viewHolder.position != selectedPosition) {
      // Runs for any cleared row except the swiped one, so it acts as the end-of-drag save. The !!
      // throws if AlriRa.scope is null.
      AlriRa.scope!!.launch(Dispatchers.IO) {
        // associateBy keeps the list order, so the saved map follows the on-screen order. With
        // duplicate ids, only one entry survives: it keeps the first occurrence's position but the
        // last game.
        val gameMap = gList.associateBy { it.id }.toMutableMap()
        // Persist the current order
        AlriRa.gameMap = GameMap(gameMap).also { it.save() }
      }
      
      return
    }
    
    val id = game.id.ifBlank {
      LauncherUtils.generateGameId(game.title)
    }

    val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
      cornerRadius(16f)
    }

    var items: List<String> = emptyList()

    // The actions depend on the engine type: VX and VX Ace add decrypt and script packing, XP also
    // adds map optimising, and types starting with "rpgmm" add plugin editing. Cancel is last in
    // every list.
    if (game.type == "rpgmvx" || game.type == "rpgmvxace") {
      items = listOf(
        context.getString(R.string.patch),
        context.getString(R.string.export),
        context.getString(R.string.decrypt),
        context.getString(R.string.unpack_repack_scripts),
        context.getString(R.string.edit),
        context.getString(R.string.delete),
        context.getString(R.string.cancel)
      )
    } else if (game.type == "rpgmxp") {
      items = listOf(
        context.getString(R.string.patch),
        context.getString(R.string.export),
        context.getString(R.string.decrypt),
        context.getString(R.string.unpack_repack_scripts),
        context.getString(R.string.optimize_maps),
        context.getString(R.string.edit),
        context.getString(R.string.delete),
        context.getString(R.string.cancel)
      )
    } else if (game.type.startsWith("rpgmm")) {
      items = listOf(
        context.getString(R.string.patch),
        context.getString(R.string.export),
        context.getString(R.string.decrypt),
        context.getString(R.string.edit_plugins),
        context.getString(R.string.edit),
        context.getString(R.string.delete),
        context.getString(R.string.cancel)
      )
    } else {
      items = listOf(
        context.getString(R.string.patch),
        context.getString(R.string.export),
        context.getString(R.string.edit),
        context.getString(R.string.delete),
        context.getString(R.string.cancel)
      )
    }

    dialog.title(text = game.title)
    // An engine type missing from Constants.engineNames shows an empty engine name.
    dialog.message(
      text = context.getString(
        R.string.game_info,
        game.version,
        Constants.engineNames[game.type] ?: ""
      )
    )

    // Unlike the row icon, only the raw path and the folder-relative path are tried here before
    // falling back to the bundled asset.
    val iconFile = if (File(game.icon ?: "").exists()) {
      File(game.icon ?: "")
    } else {
      File("${game.folder}${File.separator}${game.icon ?: ""}")
    }

    if (iconFile.exists() and iconFile.isFile) {
      dialog.icon(drawable = Drawable.createFromPath(iconFile.absolutePath))
    } else {
      // assets.open throws if no asset exists for this accent value.
      dialog.icon(drawable = context.assets.open("icon/icon-${accentColor ?: -1}.png").use { Drawable.createFromStream(it, null) })
    }

    dialog.listItems(items = items, selection = GameOptionsClick(context, game, this, viewHolder))
    dialog.show()
  }

  /**
   * Remembers the swiped row so the following onItemCleared opens its options sheet.
   */
  override fun onItemSwiped(viewHolder: GameViewHolder) {
    selectedPosition = viewHolder.position
  }

  // ViewHolder class
  class GameViewHolder(view: View, val accentColor: Int?) : RecyclerView.ViewHolder(view) {
    /**
     * Holds the icon load running for this row, so the next bind can cancel it first.
     */
    var iconJob: Job? = null
  }
}
