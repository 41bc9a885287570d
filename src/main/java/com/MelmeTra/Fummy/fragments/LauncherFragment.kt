/*
 * Shows the saved games in a grid and runs the flow that adds a new game to them. onCreateView
 * fills the shared games list and hands that same instance to the adapter; the floating button
 * opens the add-game dialog. The dialog collects a title, version, executable and optional icon,
 * then a background job checks the file, finds its game type, saves a Game into the loaded game
 * map and refills games from it. showAddGameDialogWithIntent pre-fills that dialog from a URI. It
 * depends on showAddGameDialog having first set the lateinit view fields, gameFile and gameIcon.
 */
package com.MelmeTra.Fummy.fragments

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.clear
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.adapters.GameListAdapter
import com.MelmeTra.Fummy.models.Game
import com.MelmeTra.Fummy.models.GameMapLoader
import com.MelmeTra.Fummy.models.getString
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.utilities.FileUtils
import com.MelmeTra.Fummy.utilities.LauncherUtils
import com.MelmeTra.Fummy.utilities.LogUtils
import com.MelmeTra.Fummy.views.GridListManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import app.launcher.list.GameSwipeCallback
import app.launcher.core.util.UriPathUtils
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The games list and the grid's adapter share one list, which the add flow later clears and
 * refills in place.
 */
class LauncherFragment : Fragment() {
    lateinit var gListView: RecyclerView
    lateinit var games: MutableList<Game>

    private lateinit var addGameDialog: MaterialDialog
    private lateinit var gameTitleLay: TextInputLayout
    private lateinit var gameFileText:MaterialTextView
    private lateinit var gameIconImageView: ImageView
    private lateinit var gameIconText : MaterialTextView
    private lateinit var  gameFile: String
    private lateinit var gameIcon: String

    private var itemTouchHelper: ItemTouchHelper? = null

    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Read once when the fragment is constructed, so AlriRa.applicationContext must already be
     * usable then. The dimension id is looked up by reflection, and any failure gives 0, so icons
     * loaded with this radius are drawn with square corners.
     */
    private val cornerRadius: Float = (try {
        val field =
            R.dimen::class.java.getDeclaredField("_6sdp")
        AlriRa.applicationContext.resources.getDimension(field.getInt(field)).roundToInt()
    } catch (e: Exception) {
        0
    }).toFloat()
    private val accentColor = AlriRa.theme.accent

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Applied before inflating so the layout's strings resolve in that locale.
        LauncherUtils.applySystemLocale(requireActivity())

        val rootLayout = inflater.inflate(
            R.layout.fragment_launcher, container, false
        )
        gListView = rootLayout.findViewById(R.id.gameListView)
        val addFolderBtn: FloatingActionButton = rootLayout.findViewById(R.id.addFolderBtn)

        games = LauncherUtils.getGameList()


        // Same reflective lookup as cornerRadius; if it fails, the cell size passed to
        // GridListManager is 0.
        val gameListCellSize = try {
            val field =
                R.dimen::class.java.getDeclaredField("_64sdp")
            AlriRa.applicationContext.resources.getDimension(field.getInt(field)).roundToInt()
        } catch (e: Exception) {
            0
        }
        gListView.layoutManager = GridListManager(requireActivity(), gameListCellSize).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        val adapter = GameListAdapter(games, accentColor)
        // The swipe callback gets the same adapter that is set on the grid below, so swipe
        // handling acts on the list the grid shows.
        val callback: ItemTouchHelper.Callback = GameSwipeCallback(adapter)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper?.attachToRecyclerView(gListView)

        gListView.adapter = adapter

        addFolderBtn.setOnClickListener {

            showAddGameDialog(requireContext())
        }


        return rootLayout
    }



    /**
     * Builds a fresh dialog on every call and reassigns the lateinit view fields, so older
     * listeners are not reused. A separate non-cancelable progress dialog covers the background
     * add work.
     */
    fun showAddGameDialog(context: Context) {
        addGameDialog = MaterialDialog(requireContext()).customView(R.layout.dialog_addgame)
        val view = addGameDialog.getCustomView()

        // Progress view
        val progressDialog = MaterialDialog(requireContext())
            .cancelable(false)
            .customView(R.layout.dialog_progress)

        val progressDialogView = progressDialog.getCustomView()
        val progressBar = progressDialogView.findViewById<LinearProgressIndicator>(
            R.id.dialogProgressBar
        )


        gameTitleLay = view.findViewById(R.id.joiAddGameViewTitleLay)

        val gameVersionLayout = view.findViewById<TextInputLayout>(R.id.joiAddGameViewVersionLay)
        val iconPathButton = view.findViewById<MaterialButton>(R.id.joiAddGameViewIconPathButton)
        gameIconText = view.findViewById(R.id.joiAddGameViewIconPathText)
        gameIconImageView = view.findViewById(R.id.joiAddGameViewIconPathImageView)
        val gamePathButton = view.findViewById<MaterialButton>(R.id.joiAddGameViewGamePathButton)
        gameFileText = view.findViewById(R.id.joiAddGameViewGamePathText)
        val addGameButton = view.findViewById<MaterialButton>(R.id.joiAddGameViewAddGameButton)

        // Cleared per dialog so a path from an earlier dialog is not added again. The blank check
        // in the add handler relies on this empty starting value.
        gameIcon = ""
        gameFile = ""
        var gameTitle = ""
        var gameVersion = ""


        progressBar.isIndeterminate = true




        gamePathButton.setOnClickListener {
            MaterialDialog(it.context)
                .title(R.string.chose_file)
                .negativeButton(R.string.cancel) { dialog -> dialog.cancel() }
                .positiveButton(R.string.choose)
                .show {
                    // The filter shows directories plus files whose extension exactly matches one
                    // of the listed lowercase names.
                    fileChooser(requireContext(),
                        filter = {
                            it.isDirectory || it.extension == "exe" || it.extension == "html" || it.extension == "sh" || it.extension == "py" || it.extension == "swf"
                        },
                        initialDirectory = File(
                            if (gameFile.isNotBlank()) {
                                // Once an executable is chosen, the chooser reopens in its folder.
                                // For example, after /sdcard/Games/Foo/game.exe it starts in
                                // /sdcard/Games/Foo; otherwise it starts at the defFolder setting,
                                // or at external storage.
                                File(gameFile).parent
                            } else {
                                AlriRa.settings.app.getString(
                                    "defFolder",
                                    Environment.getExternalStorageDirectory().absolutePath
                                )
                            }
                        )
                    ) { _, file ->
                        if (file.isFile) {
                            gameFile = file.path
                            gameFileText.text = file.name

                            // Keep media scanners out of the game folder
                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    File(file.parent + "/.nomedia").createNewFile()
                                    File(file.parent + "/.noscan").createNewFile()
                                } catch (e: Exception) {
                                    // Marker files are optional
                                }
                            }
                        }
                    }
                }
        }

        iconPathButton.setOnClickListener {
            MaterialDialog(it.context)
                .title(R.string.chose_file)
                .negativeButton(R.string.cancel) { dialog -> dialog.cancel() }
                .positiveButton(R.string.choose)
                .show {
                    fileChooser(requireContext(),
                        filter = { file -> file.isDirectory || file.extension == "png" || file.extension == "webp" || file.extension == "ico" || file.extension == "jpg" || file.extension == "jpeg" },
                        initialDirectory = File(
                            AlriRa.settings.app.getString(
                                "defFolder",
                                Environment.getExternalStorageDirectory().absolutePath
                            )
                        )
                    ) { _, file ->
                        if (file.isFile) {
                            gameIcon = file.path
                            gameIconText.text = file.name
                            // The preview uses the chooser dialog's own corner radius, treated as
                            // 0f when it is null, not the fragment's cornerRadius field. Hardware
                            // bitmaps are turned off for this load.
                            gameIconImageView.load(Uri.fromFile(file)) {
                                memoryCachePolicy(CachePolicy.ENABLED)
                                allowHardware(false)
                                val dialogCornerRadius = this@show.cornerRadius ?: 0f
                                transformations(
                                    RoundedCornersTransformation(
                                        dialogCornerRadius, dialogCornerRadius, dialogCornerRadius, dialogCornerRadius
                                    )
                                )
                                scale(Scale.FILL)

                            }
                        }
                    }
                }
        }

        addGameButton.setOnClickListener {
            // Text is read when the button is clicked, so edits made after choosing files are
            // included. A missing EditText gives an empty string.
            gameTitle = gameTitleLay.editText?.editableText?.toString() ?: ""
            gameVersion = gameVersionLayout.editText?.editableText?.toString() ?: ""
            // The id comes from the title alone. A new game whose title yields an existing id
            // replaces that entry when it is stored in the map below.
            val gameId = LauncherUtils.generateGameId(gameTitle)
            val gameExecFile = File(gameFile)
            val gameFolder = gameExecFile.parent
            val execFile = gameExecFile.name
            var rgssaFile: File? = null
            var gameType = ""

            // A blank title or blank executable path stops here with a snackbar on the add dialog,
            // which stays open.
            if (gameTitle.isBlank() or gameFile.isBlank()) {
                Snackbar.make(
                    addGameDialog.view,
                    R.string.name_or_file_empty,
                    Snackbar.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            addGameDialog.dismiss()
            progressDialog.show()

            // Launched in the fragment's scope with SupervisorJob, so a failure here is passed to
            // the completion handler below and does not cancel other jobs in that scope.
            coroutineScope.launch(Dispatchers.IO) {
                // Large executables may be self-extracting archives
                withContext(Dispatchers.IO) {
                    // A file that cannot be opened skips extraction; the type check below then
                    // finds no type for a missing file and the add is refused.
                    val stream = try { FileInputStream(gameExecFile) } catch (e: Exception) { return@withContext }
                    // The bytes available from a fresh stream are taken as the file's size. At 15
                    // * 1024 * 1024 = 15728640 bytes or less, the stream is closed and extraction
                    // is skipped.
                    if (stream.available() <= 15 * 1024 * 1024) {
                        stream.close()
                        return@withContext
                    }
                    try {
                        // Extracts into the executable's own folder. Errors are only logged, so
                        // the add goes on with whatever files are present.
                        FileUtils.extract7zAsync(gameExecFile, File(gameFolder ?: ""))
                    } catch (e: Exception) {
                        Log.d("AlriRa", "7z error " + Log.getStackTraceString(e))
                    }
                    stream.close()
                }

                // findGameTypeAsync is called only for an existing file; otherwise gameType stays
                // empty.
                withContext(Dispatchers.IO) {
                    if (File(gameFile).exists()) {
                        gameType = FileUtils.findGameTypeAsync(File(gameFile))
                    }
                }

                // An empty type means the file is unsupported. The progress dialog is closed and a
                // snackbar is shown on the UI thread, because this code runs on an IO thread.
                if (gameType.isBlank()) {
                    activity?.runOnUiThread {
                        progressDialog.dismiss()
                        Snackbar.make(
                            requireView(),
                            R.string.joiaddgameview_gametype_not_supported,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                    // The completion handler below still runs after this return and clears the
                    // dialog's fields.
                    return@launch
                }

                withContext(Dispatchers.IO) {
                    try {
                        // Unlike the marker files written when the file is chosen, these are
                        // created only if missing, and failure is just logged.
                        val noMediaFile = File("$gameFolder/.nomedia")
                        val noSearchFile = File("$gameFolder/.nosearch")
                        if (!noMediaFile.exists()) {
                            noMediaFile.createNewFile()
                        }
                        if (!noSearchFile.exists()) {
                            noSearchFile.createNewFile()
                        }
                    } catch (e: Exception) {
                        LogUtils.log("Could not create dot files.")
                    }

                    val newGame = Game(
                        gameTitle,
                        gameId,
                        gameFolder,
                        execFile,
                        gameIcon,
                        gameVersion,
                        gameType
                    )

                    // The map is reloaded from storage before the new entry goes in, so the saved
                    // copy holds every stored game plus this one. AlriRa.gameMap is then pointed
                    // at that same object.
                    val gameMap = GameMapLoader.load()
                    gameMap.map[gameId] = newGame
                    gameMap.save()

                    AlriRa.gameMap = gameMap
                    // The shared list is rebuilt from the map's values, so its order follows the
                    // map's iteration order, not insertion into the list. The grid reads it on the
                    // main thread, so it is changed there and the grid told at once.
                    withContext(Dispatchers.Main) {
                        games.clear()
                        games.addAll(gameMap.map.values)
                        gListView.adapter?.notifyDataSetChanged()
                    }

                    var rpgmakerGameArchive: File? = null
                    // Looks for an RPG Maker archive beside the executable. The extension is
                    // lowercased, so case does not matter, and the loop stops at the first match
                    // in listFiles order. A null listing leaves no archive.
                    val files = File(gameFolder).listFiles()
                    if (files != null) {
                        for (file in files) {
                            when (file.extension.lowercase()) {
                                "rgss2a", "rgss3a", "rgssad" -> {
                                    rpgmakerGameArchive = file
                                    break
                                }
                            }
                        }
                    }
                    // Stored for the completion handler, which offers extraction only for rpgmxp
                    // games.
                    rgssaFile = rpgmakerGameArchive
                }
            }.invokeOnCompletion { e ->
                if (e != null) {
                    // On failure the progress dialog is closed and the error logged, and then the
                    // UI block below still runs.
                    progressDialog.dismiss()
                    LogUtils.log("Could not extract file. " + Log.getStackTraceString(e))
                }
                // A fragment no longer attached has no screen to update.
                activity?.runOnUiThread {
                    // The adapter holds games, so it is told to show the rebuilt contents.
                    gListView.adapter?.notifyDataSetChanged()
                    progressDialog.dismiss()
                    gameTitleLay.editText?.editableText?.clear()
                    gameVersionLayout.editText?.editableText?.clear()
                    gameIconText.text = ""
                    gameFileText.text = ""
                    // For example, type rpgmxp with Game.rgssad found opens the extract dialog for
                    // that archive. Any other type, or no archive, skips it.
                    if (gameType.contentEquals("rpgmxp") and (rgssaFile != null)) {
                        LauncherUtils.showRGSSAExtractDialog(requireContext(), rgssaFile!!)
                    }
                }
            }
        }

        // Dismissing by any route, including the add button's own dismiss, clears the form's
        // visible fields. gameFile and gameIcon keep their values until the next showAddGameDialog
        // call.
        addGameDialog
            .onDismiss {
                gameTitleLay.editText?.editableText?.clear()
                gameVersionLayout.editText?.editableText?.clear()
                gameIconText.text = ""
                gameFileText.text = ""
            }
            .show()
    }

    /**
     * Calls showAddGameDialog first so the view fields and the gameFile and gameIcon state exist
     * before they are filled in. A null or blank resolved path leaves the empty dialog as it is.
     */
    fun showAddGameDialogWithIntent(uri: Uri) {
        val filePath = UriPathUtils.getPath(requireContext(), uri)
        LogUtils.log("File path = ${filePath ?: ""}")
        showAddGameDialog(requireContext())
        if (!filePath.isNullOrBlank()) {
            val execFile = File(
                if (filePath.startsWith("file://")) filePath.removePrefix("file://") else filePath
            )
            // The first file in this order that exists gives the title: Game.ini next to Game.exe,
            // then www/data/System.json, data/System.json, game/options.rpy and
            // data/system/Config.tjs. With none of them, the folder name is used. Any exception
            // yields null, which fills an empty title.
            val gameTitle: String? = try {
                val iniFile = File(execFile.parent + File.separator + execFile.nameWithoutExtension + ".ini")
                val wwwSystemJsonFile = File(execFile.parent + File.separator + "www/data/System.json")
                val systemJsonFile = File(execFile.parent + File.separator + "data/System.json")
                val optionsRpyFile = File(execFile.parent + File.separator + "game/options.rpy")
                val configTjsFile = File(execFile.parent + File.separator + "data/system/Config.tjs")
                when {
                    iniFile.exists() -> FileUtils.readGameTitle(iniFile)
                    wwwSystemJsonFile.exists() -> FileUtils.readGameTitle(wwwSystemJsonFile)
                    systemJsonFile.exists() -> FileUtils.readGameTitle(systemJsonFile)
                    optionsRpyFile.exists() -> FileUtils.readGameTitle(optionsRpyFile)
                    configTjsFile.exists() -> FileUtils.readGameTitle(configTjsFile)
                    else -> execFile.parentFile.name
                }
            } catch (e: Exception) {
                Log.d("Warning", Log.getStackTraceString(e))
                null
            }

            gameTitleLay.editText?.editableText?.clear()
            gameTitleLay.editText?.editableText?.append(gameTitle ?: "")
            gameFile = execFile.absolutePath
            gameFileText.text = execFile.name
            // Removes any image left in the view before the new icon search.
            gameIconImageView.clear()

            var iconFile: File? = null
            // The icon search runs in a background scope. iconFile is written there and read back
            // in the completion handler.
            CoroutineScope(Dispatchers.IO).launch {
                val gamePath = execFile.parentFile.absolutePath
                val gameType = FileUtils.findGameType(execFile)
                val imageExtensions = listOf("jpg", "jpeg", "png", "webp", "ico")

                // First image directly inside the folder
                val imageIn = { folder: File ->
                    folder.listFiles()?.firstOrNull { it != null && imageExtensions.contains(it.extension) }
                }
                // First image anywhere below the game folder
                val imageBelow = {
                    File(gamePath).walk().firstOrNull {
                        FileUtils.isValidFile(it) and imageExtensions.contains(it.extension)
                    }
                }

                // Each type tries its likeliest spots first. For rpgmmv, www/icon/icon.png wins if
                // it exists; otherwise the first image in the game folder, then one in
                // www/img/pictures, then the first image anywhere below. Unknown types get no
                // icon.
                iconFile = when (gameType) {
                    "rpgmvxace", "rpgmvx", "rpgmxp" -> {
                        val titlesFolder = File("$gamePath/Graphics/Titles")
                        val titles1Folder = File("$gamePath/Graphics/Titles1")
                        imageIn(File(gamePath))
                            ?: (if (titlesFolder.exists()) imageIn(titlesFolder) else null)
                            ?: (if (titles1Folder.exists()) imageIn(titles1Folder) else null)
                            ?: imageBelow()
                    }
                    "rpgmmv" -> {
                        val iconPng = File("$gamePath/www/icon/icon.png")
                        val picturesFolder = File("$gamePath/www/img/pictures")
                        if (iconPng.exists()) {
                            iconPng
                        } else {
                            imageIn(File(gamePath))
                                ?: (if (picturesFolder.exists()) imageIn(picturesFolder) else null)
                                ?: imageBelow()
                        }
                    }
                    "rpgmmz" -> {
                        val iconPng = File("$gamePath/icon/icon.png")
                        val picturesFolder = File("$gamePath/img/pictures")
                        if (iconPng.exists()) {
                            iconPng
                        } else {
                            imageIn(File(gamePath))
                                ?: (if (picturesFolder.exists()) imageIn(picturesFolder) else null)
                                ?: imageBelow()
                        }
                    }
                    "tyrano", "html" -> imageIn(File(gamePath))
                    "renpy" -> {
                        val windowIcon = File("$gamePath/game/gui/window_icon.png")
                        val gameIconPng = File("$gamePath/game/icon.png")
                        val foregroundIcon = File("$gamePath/game/android-icon_foreground.png")
                        val iconIco = File("$gamePath/icon.ico")
                        // The Android foreground icon is preferred, window_icon.png is the last
                        // fixed path checked, and a tree-wide search is the final fallback.
                        when {
                            foregroundIcon.exists() -> foregroundIcon
                            gameIconPng.exists() -> gameIconPng
                            iconIco.exists() -> iconIco
                            windowIcon.exists() -> windowIcon
                            else -> imageBelow()
                        }
                    }
                    else -> null
                }
            }.invokeOnCompletion { e ->
                if (e == null) {
                    activity?.runOnUiThread {
                        val icon = iconFile
                        if (icon != null) {
                            // Uses the fragment's cornerRadius, which is 0f if the dimension
                            // lookup failed.
                            gameIconImageView.load(Uri.fromFile(icon)) {
                                memoryCachePolicy(CachePolicy.ENABLED)
                                allowHardware(false)
                                transformations(
                                    RoundedCornersTransformation(
                                        cornerRadius, cornerRadius, cornerRadius, cornerRadius
                                    )
                                )
                                scale(Scale.FILL)
                            }
                            gameIconText.text = iconFile?.name ?: ""
                            gameIcon = iconFile?.absolutePath ?: ""
                        }
                    }
                }
            }

            addGameDialog.show()
        }
    }

    /**
     * Builds a new layout manager with the cell size looked up again, the same way as in
     * onCreateView, so the grid is laid out afresh for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val gameListCellSize = try {
            val field =
                R.dimen::class.java.getDeclaredField("_64sdp")
            AlriRa.applicationContext.resources.getDimension(field.getInt(field)).roundToInt()
        } catch (e: Exception) {
            0
        }
        gListView.layoutManager = GridListManager(
            requireActivity(),
            gameListCellSize
        ).apply { orientation = LinearLayoutManager.VERTICAL }
    }
}
