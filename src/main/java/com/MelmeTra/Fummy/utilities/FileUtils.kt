/*
 * Provides file helpers for a game launcher: recursive deletion, 7z and RGSSA archive extraction,
 * engine detection from marker files, title lookup in config files, MIME typing, and a WebView
 * request handler. interceptRequest is the main path. It maps a request URL to a local file and
 * answers some names with bundled assets. It then rejects anything outside the game folder via
 * isInsideFolder and patches plugins.js. On a miss it tries pathMap (keyed by normalizeAssetKey),
 * sibling extensions, placeholder assets and finally a 404. The suspend helpers only move the
 * blocking versions onto Dispatchers.IO, and every logE call needs AlriRa.scope to be set first.
 */
package com.MelmeTra.Fummy.utilities

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import android.widget.TextView
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.getBoolean
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.xiaozhu.lib7zip.ZipUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.util.Locale

/**
 * A singleton object, so its state is shared app-wide; the only state it holds is the
 * whitelistedScripts list.
 */
object FileUtils {
    // extractRGSSA lives in libalrira, which Constants' init loads.
    init { Constants }

    /**
     * Depth-first: children are removed before the folder itself, since File.delete fails on a
     * non-empty directory. For a plain file listFiles returns null, so only the final delete runs.
     * Failures are logged and swallowed, so callers get no signal that something remained.
     */
    fun deleteDir(dir: File) {
        try {
            // The parent-path and "."/".." checks keep the recursion from climbing out of dir if a
            // listing ever yields those entries.
            dir.listFiles()?.forEach { child ->
                if (child.absolutePath != dir.parentFile?.absolutePath &&
                    child.name != "." && child.name != "..") {
                    deleteDir(child)
                }
            }
            // Reached for files and folders alike; a folder still holding an undeletable child
            // fails here and is only logged.
            if (!dir.delete()) {
                logE("FileUtils : Failed to delete ${dir.absolutePath}")
            }
        } catch (e: Exception) {
            logE("FileUtils : ${e.message}")
        }
    }

    // Coroutine suspend version of deleteDir
    suspend fun deleteDirAsync(dir: File) = withContext(Dispatchers.IO) {
        deleteDir(dir)
    }

    /**
     * Creates the output folder if needed and runs the bundled 7z as one command string,
     * extracting with full paths and overwriting existing files (-aoa). It throws IOException for
     * any mapped non-success code, so callers must catch it.
     */
    suspend fun extract7zAsync(archive: File, folder: File): Unit = withContext(Dispatchers.IO) {
        if (!folder.exists()) folder.mkdirs()

        // The whole command is one string, so spaces are escaped to keep each path a single
        // argument, e.g. "/sdcard/My Game.7z" becomes "/sdcard/My\ Game.7z".
        val archivePath = archive.absolutePath.replace(" ", "\\ ")
        val outputPath = folder.absolutePath.replace(" ", "\\ ")

        if (TextUtils.isEmpty(archivePath) || TextUtils.isEmpty(outputPath)) {
            throw IllegalArgumentException("zipPath or outputPath is null")
        }

        // The exit code is mapped to a result type; anything but success is thrown, so the caller
        // sees the failure
        when (ZipUtils.excuteCommand("7z x $archivePath -o$outputPath -aoa")) {
            0 -> ZipUtils.ResultType.RESULT_SUCCESS
            1 -> ZipUtils.ResultType.RESULT_WARNING
            2 -> ZipUtils.ResultType.RESULT_FAULT
            7 -> ZipUtils.ResultType.RESULT_COMMAND
            8 -> ZipUtils.ResultType.RESULT_MEMORY
            255 -> ZipUtils.ResultType.RESULT_SUER_STOP
            else -> ZipUtils.ResultType.RESULT_SUCCESS
        }.also { if (it != ZipUtils.ResultType.RESULT_SUCCESS) throw IOException("7z: $it") }
    }

    /**
     * Probes the parent folder of the given file for engine marker files, in a fixed order where
     * the first match wins, and returns an empty string when nothing matches. Example:
     * "/g/Game.exe" next to "/g/Game.rgss3a" yields "rpgmvxace".
     */
    fun findGameType(file: File): String {
        val root = file.parent
        return when {
            // The MZ check comes first because the MV checks look for a different core script; a
            // folder holding both would be reported as rpgmmz.
            File("$root/js/rmmz_core.js").exists() -> "rpgmmz"
            File("$root/www/js/rpg_core.js").exists() ||
            File("$root/js/rpg_core.js").exists() -> "rpgmmv"
            // The RGSS checks also accept an archive named after the probed file itself, e.g.
            // "/g/Foo.exe" with "/g/Foo.rgss3a".
            File("$root/Game.rgss3a").exists() ||
            File("$root/Data/System.rvdata2").exists() ||
            File("$root/${file.nameWithoutExtension}.rgss3a").exists() -> "rpgmvxace"
            File("$root/Game.rgss2a").exists() ||
            File("$root/Data/System.rvdata").exists() ||
            File("$root/${file.nameWithoutExtension}.rgss2a").exists() -> "rpgmvx"
            File("$root/Game.rgssad").exists() ||
            File("$root/Data/System.rxdata").exists() ||
            File("$root/${file.nameWithoutExtension}.rgssad").exists() -> "rpgmxp"
            // The tyrano and renpy checks come before the html check, so a folder with main.html
            // plus a game directory is reported as renpy.
            File("$root/tyrano").exists() -> "tyrano"
            File("$root/renpy").exists() ||
            (File("$root/game").exists() && File("$root/game").isDirectory) -> "renpy"
            // Here the probed file's own extension is checked, not a marker in the folder.
            file.extension.contentEquals("html") ||
            File("$root/main.html").exists() -> "html"
            file.extension == "swf" -> "flash"
            else -> ""
        }
    }

    /**
     * Despite the parameter name, findGameType treats the argument as a file and probes its
     * parent.
     */
    suspend fun findGameTypeAsync(folder: File): String = withContext(Dispatchers.IO) {
        return@withContext findGameType(folder)
    }

    /** Walks also yield folders, so only readable plain files count. */
    fun isValidFile(file: File): Boolean = file.isFile && file.canRead()

    /**
     * A plain string prefix test on the path, with no canonicalisation, so "/sdcard/../x" still
     * counts as inside if the prefix matches.
     */
    fun isInExternalStorage(path: String): Boolean {
        return path.startsWith(Environment.getExternalStorageDirectory().absolutePath)
    }

    /**
     * Chooses a parser by file suffix and returns null when the suffix is unknown, the key is
     * absent or reading fails. The early returns inside use still close the stream.
     */
    fun readGameTitle(file: File): String? {
        return when {
            // Takes the text between the first and second '=' of the first "Title=" line, e.g.
            // "Title=My Game" gives "My Game".
            file.name.endsWith("ini") -> {
                FileInputStream(file).use { stream ->
                    try {
                        for (line in stream.bufferedReader().lineSequence()) {
                            if (line.contains("=")) {
                                val parts = line.split("=")
                                if (parts[0] == "Title") {
                                    return parts[1]
                                }
                            }
                        }
                    } catch (e: Exception) {
                        logE("RGA : ${Log.getStackTraceString(e)}")
                    }
                }
                null
            }
            // Any parse error or missing gameTitle key is logged and yields null.
            file.name.endsWith("json") -> {
                try {
                    val jsonText = file.readText()
                    JSONObject(jsonText).getString("gameTitle")
                } catch (e: Exception) {
                    logE("RGA : ${e.message}")
                    null
                }
            }
            // Example: `define config.name = _("My Game")` gives " My Game" (leading space kept),
            // since _, quotes and parentheses are stripped, including any underscores in the title
            // itself.
            file.name.endsWith("rpy") -> {
                FileInputStream(file).use { stream ->
                    try {
                        for (line in stream.bufferedReader().lineSequence()) {
                            if (line.contains("config.name")) {
                                // Text after a second '=' on the line is dropped.
                                val name = line.split("=")[1]
                                    .replace("_", "")
                                    .replace("(", "")
                                    .replace(")", "")
                                    .replace("\"", "")
                                return name
                            }
                        }
                    } catch (e: Exception) {
                        logE("RGA : ${Log.getStackTraceString(e)}")
                    }
                }
                null
            }
            // Same stripping as the rpy branch plus ';', e.g. `System.title = "Game";` gives "
            // Game".
            file.name.endsWith("tjs") -> {
                FileInputStream(file).use { stream ->
                    try {
                        for (line in stream.bufferedReader().lineSequence()) {
                            if (line.contains("System.title")) {
                                val name = line.split("=")[1]
                                    .replace("_", "")
                                    .replace("(", "")
                                    .replace(")", "")
                                    .replace("\"", "")
                                    .replace(";", "")
                                return name
                            }
                        }
                    } catch (e: Exception) {
                        logE("RGA : ${Log.getStackTraceString(e)}")
                    }
                }
                null
            }
            else -> null
        }
    }

    /**
     * These extensions are mapped here directly; any other goes to the platform MimeTypeMap, which
     * can return null, and WebResourceResponse is then built with a null type.
     */
    fun getMimeType(file: File): String? {
        val extension = file.extension
        return when (extension) {
            "js" -> "text/javascript"
            "woff" -> "application/font-woff"
            "woff2" -> "application/font-woff2"
            "ttf" -> "font/truetype"
            "eot" -> "application/vnd.ms-fontobject"
            "svg" -> "image/svg+xml"
            "wasm" -> "application/wasm"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
    }

    /**
     * Native extractor that writes into outPath and reports success as a Boolean.
     */
    external fun extractRGSSA(filePath: String, outPath: String): Boolean

    /**
     * Runs extractRGSSA on an IO coroutine while a blocking progress dialog shows. When the job
     * completes it reports success or failure in a dialog and, on success, tries to delete the
     * archive. Returns immediately; results arrive only via those dialogs.
     */
    fun extractRGSSAWithProgress(context: Context, file: File) {
        var progDialog: MaterialDialog? = null
        // The dialog is built on the main looper. Later dismiss calls are posted to the same
        // looper, so they run after this block has created and shown it.
        Handler(Looper.getMainLooper()).post {
            progDialog = MaterialDialog(context)
                .cancelable(false)
                .customView(R.layout.dialog_progress)
            val progressBar = progDialog?.getCustomView()?.findViewById<LinearProgressIndicator>(R.id.dialogProgressBar)
            val progressText = progDialog?.getCustomView()?.findViewById<TextView>(R.id.dialogProgressText)
            progressBar?.isIndeterminate = true
            progressText?.setText(R.string.extracting_archive)
            progDialog?.show()
        }

        // Written from the IO coroutine and read in the completion handler, which runs only after
        // the job ends.
        var success = true
        val job = CoroutineScope(Dispatchers.IO).launch {
            success = extractRGSSA(file.absolutePath, file.parent)
        }

        // A non-null cause (e.g. an exception from the native call) and a false return are both
        // shown as the same extraction error.
        job.invokeOnCompletion {
            if (it != null || !success) {
                Handler(Looper.getMainLooper()).post {
                    progDialog?.dismiss()
                    val errorDialog = MaterialDialog(context)
                    errorDialog.title(R.string.error)
                    errorDialog.message(R.string.error_could_not_extract_archive)
                    errorDialog.positiveButton(R.string.ok) { errorDialog.dismiss() }
                    errorDialog.show()
                }
            } else {
                // The archive sits in the folder it was extracted into; deleting it is best
                // effort, and the success dialog text says whether that worked.
                var deleted = true
                try { deleted = file.delete() } catch (e: Exception) { deleted = false }
                Handler(Looper.getMainLooper()).post {
                    progDialog?.dismiss()
                    val successDialog = MaterialDialog(context)
                    successDialog.message(
                        if (deleted) R.string.archive_extracted
                        else R.string.archive_extracted_but_could_not_deleted
                    )
                    successDialog.positiveButton(R.string.ok) { successDialog.dismiss() }
                    successDialog.show()
                }
            }
        }
    }

    /**
     * Returns false when the lowercased full path contains any listed word anywhere, parent
     * folders included. Example: "/sdcard/System/img/pictures/a.png" is not plain because of
     * "system".
     */
    fun isPlainAsset(file: File): Boolean {
        val lowerPath = file.absolutePath.lowercase(Locale.getDefault())
        return !(lowerPath.contains("gui") ||
                lowerPath.contains("animations") ||
                lowerPath.contains("characters") ||
                lowerPath.contains("faces") ||
                lowerPath.contains("parallaxes") ||
                lowerPath.contains("battlebacks1") ||
                lowerPath.contains("battlebacks2") ||
                lowerPath.contains("sv_actors") ||
                lowerPath.contains("sv_enemies") ||
                lowerPath.contains("system") ||
                lowerPath.contains("tilesets") ||
                lowerPath.contains("fogs"))
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. An empty input still creates an empty
     * destination file. Errors are logged, not thrown, and the input stream is left open for the
     * caller.
     */
    suspend fun writeIsToFileAsync(inputStream: InputStream, destination: File) = withContext(Dispatchers.IO) {
        try {
            val buffer = ByteArray(8 * 1024)
            // The first read happens before the output is opened, so a failing input throws before
            // destination is created or truncated.
            var bytesRead = inputStream.read(buffer)
            FileOutputStream(destination).use { output ->
                while (bytesRead != -1) {
                    output.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
            }
        } catch (e: Exception) {
            logE("FileUtils : ${e.message}")
        }
    }

    /**
     * Builds a lookup key by lowercasing the path, dropping the extension and removing the listed
     * punctuation; spaces and '/' stay. Example: "/g/img/hero-1 (2).png" becomes "/g/img/hero1 2".
     * pathMap lookups only hit when the map's keys use this same form.
     */
    fun normalizeAssetKey(file: File): String {
        return file.absolutePath.lowercase(Locale.ROOT).removeSuffix("." + file.extension)
            .replace("$", "")
            .replace("%", "")
            .replace("&", "")
            .replace("+", "")
            .replace("^", "")
            .replace("\"", "")
            .replace("'", "")
            .replace("#", "")
            .replace("-", "")
            .replace("!", "")
            .replace("{", "")
            .replace("}", "")
            .replace("[", "")
            .replace("]", "")
            .replace("(", "")
            .replace(")", "")
            .replace("?", "")
    }

    /**
     * Scripts whose lowercased file name is in this list are answered by interceptRequest with an
     * empty body, so the game loads them as no-ops.
     */
    val whitelistedScripts = listOf(
        "archeia_steamworks.js",
        "khascore.js",
        "khasgraphics.js",
        "khasadvancedlighting.js",
        "khasultralighting.js",
        "hime_pretitleevents.js",
        "clipboard_llule.js"
    )

    /**
     * Decides the response for one WebView request. The checks run in order: blanked scripts,
     * bundled asset hooks, the folder boundary, then the file on disk (with plugins.js patching).
     * After those come pathMap, sibling-format fallbacks and placeholder assets, and finally a
     * 404. The first match returns, so moving a check changes which source wins.
     */
    fun interceptRequest(
        url: String,
        folder: String,
        pathMap: Map<String, String>,
        logFile: File,
        extractorLog: Boolean,
        isMz: Boolean
    ): WebResourceResponse {
        val file = File(URLDecoder.decode(url, "UTF-8")
            .replace("file://", "")
            .replace("http://127.0.0.1:4263", folder)
            .replace("\\", "/")
            .replace("//", "/"))

        // Used only when the file is absent on disk, to look up a replacement path in pathMap.
        var fileKey = normalizeAssetKey(file)
        if (file.extension.contains('?')) {
            // The key has already lost its '?' characters, so only cut when one is left
            val questionIndex = fileKey.indexOf('?')
            if (questionIndex != -1) {
                fileKey = fileKey.substring(0, questionIndex)
            }
        }

        // Matched on the lowercased name, so "KhasCore.js" is blanked too.
        if (file.extension == "js") {
            if (whitelistedScripts.contains(file.name.lowercase(Locale.getDefault()))) {
                return WebResourceResponse(
                    getMimeType(file),
                    "UTF-8",
                    ByteArrayInputStream("".toByteArray())
                )
            }
        }

        // Hook JoiMV.js
        if (url.contains("JoiMV.js")) {
            // These hooks match anywhere in the raw URL and run before the folder check, so the
            // bundled asset is served wherever the request points. The order matters: a URL with
            // "CopyTextMZ.js" also contains "CopyText.js"? No, it does not, but a name such as
            // "MyJoiMV.js" would still hit the first hook.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                AlriRa.applicationContext.assets.open("rpgm/JoiMV.js")
            )
        }

        // Hook NWJS.js
        if (url.contains("NWJS.js")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                AlriRa.applicationContext.assets.open("NWJS.js")
            )
        }

        // Hook Cheat_Menu.js
        if (url.contains("Cheat_Menu.js")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                AlriRa.applicationContext.assets.open("rpgm/Cheat_Menu.js")
            )
        }

        // Add Cheat_Menu.css
        if (url.contains("Cheat_Menu.css")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                AlriRa.applicationContext.assets.open("rpgm/Cheat_Menu.css")
            )
        }

        // Hook CopyText.js
        if (url.contains("CopyText.js")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                AlriRa.applicationContext.assets.open("rpgm/CopyText.js")
            )
        }

        // Hook CopyTextMZ.js
        if (url.contains("CopyTextMZ.js")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                AlriRa.applicationContext.assets.open("rpgm/CopyTextMZ.js")
            )
        }

        // The 404 is returned for paths that resolve outside the game folder (e.g. via ".." or a
        // symlink) before any disk access.
        if (!isInsideFolder(file, folder)) {
            return WebResourceResponse(
                "text/html",
                "UTF-8",
                404,
                "Resource not found.",
                mapOf("Content-Length" to "0"),
                ByteArrayInputStream(ByteArray(0))
            )
        }

        // A directory request gets an empty body rather than a listing or a 404.
        if (file.isDirectory) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                ByteArrayInputStream("".toByteArray())
            )
        } else if (file.exists()) {
            // Matched as a substring of the full path, so any file whose path contains
            // "plugins.js" takes this branch.
            if (file.absolutePath.contains("plugins.js")) {
                if (extractorLog) {
                    logE(logFile, "Injecting Plugins")
                }
                // The plugin list is patched by replacing its first '[' so the new entries load
                // before the game's own plugins. The uselocalsaves setting (default true) decides
                // whether JoiMV is added for MV. MZ only ever gets CopyTextMZ, and only when
                // copyText is on.
                return if (getBoolean(AlriRa.settings.html, "uselocalsaves", true)) {
                    val reader = FileInputStream(file).bufferedReader()
                    try {
                        var fileStr = reader.readText()
                        reader.close()
                        // The else text is a bare newline, so with copyText off the MZ file is
                        // served with only an extra line break.
                        fileStr = if (isMz) {
                            fileStr.replaceFirst("[", "[\n${if (getBoolean(AlriRa.settings.rpg, "copyText", false)) "{\"name\":\"CopyTextMZ\",\"status\":true,\"description\":\"Copy texts from windows.\",\"parameters\":{}}," else "\n"}")
                        } else {
                            fileStr.replaceFirst("[", "[\n{\"name\":\"JoiMV\",\"status\":true,\"description\":\"Replace StorageManager functions with JoiPlayer functions\",\"parameters\":{}},\n{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},${if (getBoolean(AlriRa.settings.rpg, "copyText", false)) "\n{\"name\":\"CopyText\",\"status\":true,\"description\":\"Copy texts from windows.\",\"parameters\":{}}," else "\n"}")
                        }
                        WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            ByteArrayInputStream(fileStr.toByteArray())
                        )
                    } catch (e: Exception) {
                        // If reading or patching fails, the unpatched file is served as is.
                        WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            FileInputStream(file)
                        )
                    }
                } else {
                    // With local saves off, MV still gets Cheat_Menu and MZ content is served
                    // unchanged.
                    val reader = FileInputStream(file).bufferedReader()
                    try {
                        var fileStr = reader.readText()
                        reader.close()
                        if (!isMz) {
                            fileStr = fileStr.replaceFirst(
                                "[",
                                "[\n{\"name\":\"Cheat_Menu\",\"status\":true,\"description\":\"Cheat Menu\",\"parameters\":{}},"
                            )
                        }
                        return WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            ByteArrayInputStream(fileStr.toByteArray())
                        )
                    } catch (e: Exception) {
                        WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            FileInputStream(file)
                        )
                    }
                }
            }

            // Any request whose path contains "system/loading.png", in any case, is answered with
            // the bundled loading image instead of the game's.
            if (file.absolutePath.lowercase(Locale.getDefault()).contains("system/loading.png")) {
                return WebResourceResponse(
                    getMimeType(file),
                    "UTF-8",
                    AlriRa.applicationContext.assets.open("rpgm/Loading.png")
                )
            }

            // Every other existing file is streamed straight from disk; the stream is handed to
            // the WebView.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                FileInputStream(file)
            )
        } else if (pathMap.containsKey(fileKey)) {
            // The !! is safe only because containsKey was just checked on the same key.
            val patchFile = File(pathMap[fileKey]!!)
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                FileInputStream(patchFile)
            )
        } else { // Attempting to load a file that doesn't exists
            // Each fallback swaps the requested format for one on disk, e.g. "bgm/a.m4a" tries
            // "bgm/a.ogg", and returns it only if that file exists. replace changes every
            // occurrence of the text in the path, not only the extension. If no fallback file
            // exists, control goes on to the placeholder checks.
            if (file.name.contentEquals("index.html")) {
                if (File(file.absolutePath.replace("index.html", "main.html")).exists()) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(File(file.absolutePath.replace("index.html", "main.html")))
                    )
                }
            } else if (file.extension == "m4a") {
                if (File(file.absolutePath.replace("m4a", "ogg")).exists()) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(File(file.absolutePath.replace("m4a", "ogg")))
                    )
                }
            } else if (file.extension == "bmp") {
                if (File(file.absolutePath.replace("bmp", "png")).exists()) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(File(file.absolutePath.replace("bmp", "png")))
                    )
                }
            } else if (file.extension == "mp4") {
                if (File(file.absolutePath.replace("mp4", "webm")).exists()) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(File(file.absolutePath.replace("mp4", "webm")))
                    )
                }
            } else if (file.extension == "txt") {
                if (File(file.absolutePath.replace("txt", "sl")).exists()) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(File(file.absolutePath.replace("txt", "sl")))
                    )
                }
            } else if (url.contains("//")) {
                if (File(file.absolutePath.replace("//", "/")).exists()) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(File(file.absolutePath.replace("//", "/")))
                    )
                }
            }

            // Missing images get a bundled placeholder so a gap does not stop the game.
            if (file.extension == "png" || file.extension == "jpg" || file.extension == "bmp" || file.extension == "jpeg" || file.extension == "gif" || file.extension == "webp")
                return WebResourceResponse(
                    getMimeType(file),
                    "UTF-8",
                    AlriRa.applicationContext.assets.open("null.png")
                )

            // Missing audio likewise gets a bundled placeholder sound.
            if (file.extension == "ogg" || file.extension == "m4a" || file.extension == "mp3" || file.extension == "wav" || file.extension == "opus")
                return WebResourceResponse(
                    getMimeType(file),
                    "UTF-8",
                    AlriRa.applicationContext.assets.open("null.ogg")
                )

            // For a missing encrypted asset, the first file with the same extension found by a
            // walk of the parent folder (falling back to the whole game folder) is served in its
            // place. Which file that is depends on walk order.
            if (file.extension == "rpgmvp") {
                file.parentFile.walk().forEach { f ->
                    if (f.extension.endsWith("rpgmvp")) {
                        return WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            FileInputStream(f)
                        )
                    }
                }
                File(folder).walk().forEach { f ->
                    if (f.extension.endsWith("rpgmvp")) {
                        return WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            FileInputStream(f)
                        )
                    }
                }
            } else if (file.extension == "rpgmvo") {
                file.parentFile.walk().forEach { f ->
                    if (f.extension.endsWith("rpgmvo")) {
                        return WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            FileInputStream(f)
                        )
                    }
                }
                File(folder).walk().forEach { f ->
                    if (f.extension.endsWith("rpgmvo")) {
                        return WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            FileInputStream(f)
                        )
                    }
                }
            } else if (file.extension == "rpgmvm") {
                file.parentFile.walk().forEach { f ->
                    if (f.extension.endsWith("rpgmvm")) {
                        return WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            FileInputStream(f)
                        )
                    }
                }
                File(folder).walk().forEach { f ->
                    if (f.extension.endsWith("rpgmvm")) {
                        return WebResourceResponse(
                            getMimeType(file),
                            "UTF-8",
                            FileInputStream(f)
                        )
                    }
                }
            }

            // Logged only when extractor logging is on; the 404 is returned either way.
            if (extractorLog) {
                logE(logFile, "Missing file : ${file.absolutePath}")
            }

            return WebResourceResponse(
                "text/html",
                "UTF-8",
                404,
                "Resource not found.",
                mapOf("Content-Length" to "0"),
                ByteArrayInputStream(ByteArray(0))
            )
        }
    }

    /**
     * Canonicalises both paths, which resolves ".." and symlinks, then checks for equality or a
     * prefix ending in the separator. An empty folder disables the check, and any canonicalisation
     * error counts as outside.
     */
    fun isInsideFolder(file: File, folder: String): Boolean {
        if (folder.isEmpty()) return true
        return try {
            val base = File(folder).canonicalFile
            val target = file.canonicalFile
            // The trailing separator stops sibling folders from matching, e.g. base "/g/a" accepts
            // "/g/a/x" but not "/g/ab/x".
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            target.path == base.path || target.path.startsWith(prefix)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Logcat gets the message at debug level despite the name.
     */
    private fun logE(message: String) {
        // Writes to logcat right away and to the log file asynchronously. AlriRa.scope must be
        // set first, or the !! throws.
        val context = AlriRa.applicationContext
        Log.d("AlriRa", message)
        AlriRa.scope!!.launch(Dispatchers.IO) {
            com.MelmeTra.Fummy.utilities.LogUtils.log(context, message)
        }
    }

    /**
     * Same as the other logE, but the asynchronous write goes to the given log file instead of the
     * context-based log.
     */
    private fun logE(file: File, message: String) {
        val context = AlriRa.applicationContext
        Log.d("AlriRa", message)
        AlriRa.scope!!.launch(Dispatchers.IO) {
            com.MelmeTra.Fummy.utilities.LogUtils.log(file, message)
        }
    }
}
