/*
 * Exposes Node-style synchronous file calls, clipboard access and a WebGL flag to a WebView page
 * through @JavascriptInterface methods. A path from the page first has the game folder prefix
 * stripped by resolvePath, then is collapsed by normalizeSegments, and is finally joined under
 * gameDir or dataDir. useGameDir picks the single root that writes, renames, deletes, mkdir and
 * directory listings use. Read and query calls instead try several places in order: the game
 * folder, the same path with "/www/" collapsed, the raw absolute path if it lies inside either
 * root, and then dataDir. The save helpers keep their own "save" subfolder under the write root.
 */
package app.talvivia

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.models.getBoolean
import com.MelmeTra.Fummy.utilities.FileUtils
import com.MelmeTra.Fummy.utilities.LogUtils
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class NwjsApi(context: Context, gameFolder: File, id: String) {
    var context: Context = context
    var dataDir: File
    var gameDir = gameFolder
    /**
     * Evaluated once when the object is built, from gameDir's path at that moment, so later
     * changes to gameDir do not change where writes go.
     */
    var useGameDir = FileUtils.isInExternalStorage(gameDir.absolutePath)

    init {
        // A per-id folder inside the app's external files directory; the !! makes construction
        // throw if getExternalFilesDir returns null.
        dataDir = File("${context.getExternalFilesDir(null)!!.absolutePath}${File.separator}$id")
    }

    // Strips the game directory (with or without its last "/www") from the front of an absolute path.
    fun resolvePath(path: String): String {
        // With gameDir "/sdcard/g/www", "/sdcard/g/www/data/a.json" becomes "/data/a.json".
        return if (path.startsWith(gameDir.absolutePath)) {
            path.replace(gameDir.absolutePath, "")
        } else if (path.startsWith(gameDir.absolutePath.removeSuffix("/www"))) {
            path.replace(gameDir.absolutePath.removeSuffix("/www"),"")
        } else {
            // Relative paths and paths outside the game folder pass through unchanged and are
            // later treated as relative to a root.
            path
        }
    }

    @JavascriptInterface
    fun appendFileSync(path: String, data: String) {
        // Dropping ".." segments in normalizeSegments keeps the joined path from climbing above
        // the chosen root.
        val relPath = normalizeSegments(resolvePath(path))

        try {

            val out: File = if (useGameDir) {
                File(gameDir.absolutePath + File.separator + relPath)
            } else {
                File(dataDir.absolutePath + File.separator + relPath)
            }

            // Creates any missing parent folders so that opening the stream does not fail on a new
            // subfolder.
            if ((out.parentFile != null) and !out.parentFile!!.exists() )
            {
                out.parentFile?.mkdirs()
            }
            // Opens in append mode, so the file is created if it is absent and existing content is
            // kept.
            FileOutputStream(out, true).bufferedWriter().use { f ->
                f.append(data)
                f.close()
            }
        } catch (e: IOException) {
            val err = "NWJSApi : " + Log.getStackTraceString(e)
            LogUtils.log(err)
        }
    }

    // Collapses empty, "." and ".." segments into a "/"-prefixed path.
    fun normalizeSegments(path: String): String {
        // "a/./b//../c" splits into a, ., b, "", .., c, leaves the stack [a, c] and returns
        // "/a/c". A leading ".." on an empty stack is dropped, so "../x" gives "/x", and an empty
        // input gives "".
        val parts = path.split("/").toList()
        var stack: MutableList<String> = mutableListOf<String>()

        for (part in parts) {
            // isBlank also skips segments that are only whitespace.
            if (part.isBlank() || part.contentEquals(".")) continue
            if (part.contentEquals("..")) {
                if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
                continue
            }
            stack += part
        }
        var result =""
        for (part in stack) {
            result += "/"+part
        }
        return result
    }

    // An absolute path from the page is used only inside the game folder or the data folder.
    private fun isInGameOrDataDir(f: File): Boolean = listOf(gameDir, dataDir).any { FileUtils.isInsideFolder(f, it.absolutePath) }

    @JavascriptInterface
    fun execDir(): String {
            return gameDir.absolutePath
    }

    @JavascriptInterface
    fun existsSync(path: String): Boolean {
        val relPath: String = normalizeSegments(resolvePath(path))
        try {
            // The first try is under the game folder, whatever useGameDir is.
            var file = File("${gameDir.absolutePath}${File.separator}${relPath}")
            if (file.exists()) {
                return true
            } else {
                // Every "/www/" is collapsed to "/", so "/sdcard/g/www/save/f" is also tried as
                // "/sdcard/g/save/f".
                file = File(file.absolutePath.replace("/www/","/"))
                if (file.exists())
                {
                    return true
                }
                // The data folder is checked only when writes go there, because otherwise nothing
                // is written under it.
                if (!useGameDir) {
                    file = File("${dataDir.absolutePath}${File.separator}${relPath}")
                    if (file.exists()) {
                        return true
                    } else {
                        return false
                    }
                }
                return false
            }
        } catch (e: Exception) {
            val err = "NWJSApi : " + Log.getStackTraceString(e)
            LogUtils.log(err)
        }
        return false
    }

    @JavascriptInterface
    fun getClipboard(): String {
        val clipboard: ClipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Returns "" when the clipboard holds no text.
        return clipboard.text?.toString() ?: ""
    }

    @JavascriptInterface
    fun getFile(name: String): String {
        try {
            // The absolute root is normalized only to get a "/"-prefixed form of the same path.
            val basePath = if (useGameDir) normalizeSegments(gameDir.absolutePath) else normalizeSegments(dataDir.absolutePath)
            val saveDir = File("$basePath${File.separator}save")
            // Normalizing the name keeps "../x" inside the save folder, as "/save/x".
            val file = File("${saveDir.absolutePath}${File.separator}${normalizeSegments(name)}")
            if (file.exists()) {
                file.inputStream().bufferedReader().use {
                     return it.readText()
                }
            }
            // A missing file and an empty file both return "", so the page cannot tell them apart.
            return ""
        } catch (e: IOException) {
            val err = "NWJSApi : " + "Cant read save " + e.message

            LogUtils.log(err)
        }
        return ""
    }

    @JavascriptInterface
    fun isDir(path: String): Boolean {
        val relPath: String = normalizeSegments(resolvePath(path))
        try {
            var f = File("${gameDir.absolutePath}${File.separator}${relPath}")
            if (f.exists()) {
                return f.isDirectory
            }
            f = File(f.absolutePath.replace("/www/","/"))
            if (f.exists())
            {
                return f.isDirectory
            }
            // The untouched path is read as absolute here and is accepted only inside the game or
            // data folder.
            f = File(normalizeSegments(path))
            if (f.exists() && isInGameOrDataDir(f)) {
                return f.isDirectory
            }
            else {
                // This last fallback uses dataDir even when useGameDir is set; a missing path
                // gives false.
                f = File("${dataDir.absolutePath}${File.separator}${relPath}")
                return f.isDirectory
            }
        } catch (e: IOException) {
            val err = "readFileSync is failed = " + Log.getStackTraceString(e)
           LogUtils.log(err)
        }
        return false
    }

    @JavascriptInterface
    fun isFile(path: String): Boolean {
        val relPath: String = normalizeSegments(resolvePath(path))
        try {
            // Same four-step lookup as isDir, answering isFile instead.
            var f = File("${gameDir.absolutePath}${File.separator}${relPath}")
            if (f.exists()) {
                return f.isFile
            }
            f = File(f.absolutePath.replace("/www/","/"))
            if (f.exists())
            {
                return f.isFile
            }
            f = File(normalizeSegments(path))
            if (f.exists() && isInGameOrDataDir(f)) {
                return f.isFile
            }
            else {
                f = File("${dataDir.absolutePath}${File.separator}${relPath}")
                return f.isFile
            }
        } catch (e: IOException) {
            val err = "readFileSync is failed = " + Log.getStackTraceString(e)
            LogUtils.log(err)
        }
        return false
    }

    @JavascriptInterface
    fun isFileExists(name: String): Boolean {
        val basePath = if (useGameDir) normalizeSegments(gameDir.absolutePath) else normalizeSegments(dataDir.absolutePath)
        val saveDir = File("$basePath${File.separator}save")

        // Uses the same save folder as saveFile, getFile and removeFile.
        val file = File("${saveDir.absolutePath}${File.separator}${normalizeSegments(name)}")
        return file.exists()
    }

    @JavascriptInterface
    fun isWebGL(): Boolean {
        // Defaults to true when the setting is absent; every call is logged.
        val webglEnabled = AlriRa.settings.html.getBoolean("webgl", true)
        val err = "WebGL = " + webglEnabled
        LogUtils.log(err)
        return webglEnabled
    }

    @JavascriptInterface
    fun mkdirSync(path: String) {
        val relPath = normalizeSegments(resolvePath(path))
        try {
            val out: File = if (useGameDir) {
                File(gameDir.absolutePath + File.separator + relPath)
            } else {
                File(dataDir.absolutePath + File.separator + relPath)
            }
            // mkdirs creates intermediate folders; an existing path, even a file, is left as it
            // is.
            if (!out.exists()) {
                out.mkdirs()
            } else {
                return
            }

        } catch (e: Exception) {
            val err = "NWJSApi : " + Log.getStackTraceString(e)
            LogUtils.log(err)
        }
    }

    @JavascriptInterface
    fun normalizePath(path: String): String {
        // Lets the page collapse a path the same way, for example "a/../b" to "/b".
        return normalizeSegments(path)
    }

    @JavascriptInterface
    fun readFileSync(path: String): String {
        val relPath = normalizeSegments(resolvePath(path))

        try {

            // Reads follow the same lookup order as isFile.
            var f = File("${gameDir.absolutePath}${File.separator}${relPath}")

            if (f.exists()) {
                f.inputStream().bufferedReader().use {
                    return it.readText()
                }
            } else {
                f = File(f.absolutePath.replace("/www/","/"))
                if (f.exists())
                {
                    f.inputStream().bufferedReader().use {
                        return it.readText()
                    }
                }
                f = File(normalizeSegments(path))
                if (f.exists() && isInGameOrDataDir(f))
                {
                    f.inputStream().bufferedReader().use {
                        return it.readText()
                    }
                }
                else {
                    // If this final file is missing, opening it throws FileNotFoundException, an
                    // IOException, so the call returns "".
                    f = File("${dataDir.absolutePath}${File.separator}${relPath}")
                    f.inputStream().bufferedReader().use {
                        return it.readText()
                    }
                }
            }
        } catch (e: IOException) {
            val err = "readFileSync is failed = " + Log.getStackTraceString(e)
            LogUtils.log(err)
        }
        return ""
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun readdirSync(path: String): String {
        val relPath: String = normalizeSegments(resolvePath(path))

        // Lists only the write root, unlike the read calls, which also look elsewhere.
        val dir: File = if (useGameDir) {
            File("${gameDir.absolutePath}${File.separator}$relPath")
        } else {
            File("${dataDir.absolutePath}${File.separator}$relPath")
        }

        val dirs = JSONArray()
        // listFiles is null when dir is missing or not a directory, which yields "[]". Entry order
        // is whatever the file system returns.
        dir.listFiles()?.forEach {
            // Strips the directory prefix so that only entry names such as "file1.rpgsave" are
            // returned.
            val str = it.absolutePath.removePrefix(dir.absolutePath + "/")
            dirs.put(str)
        }
        // Serialized with a 4-space indent; the page still gets valid JSON.
        return dirs.toString(4)
    }

    @JavascriptInterface
    fun removeFile(name: String) {
            val basePath = if (useGameDir) normalizeSegments(gameDir.absolutePath) else normalizeSegments(dataDir.absolutePath)
            val saveDir = File("$basePath${File.separator}save")

            val file = File("${saveDir.absolutePath}${File.separator}${normalizeSegments(name)}")
            if (file.exists()) {
                // The result of delete is ignored, so a failed delete is silent.
                file.delete()
            }
    }

    @JavascriptInterface
    fun renameFileSync(from: String, to: String) {
        val fromPath = normalizeSegments(resolvePath(from))
        val toPath = normalizeSegments(resolvePath(to))

        try {
            // The same folder that the write functions use.
            val base = if (useGameDir) gameDir else dataDir
            val source = File("${base.absolutePath}${File.separator}$fromPath")
            val dest = File("${base.absolutePath}${File.separator}$toPath")

            // The destination's parent folder is created even when no source exists.
            if (!dest.parentFile.exists())
            {
                dest.parentFile.mkdirs()
            }

            // The three rename attempts are independent. Once one succeeds the source is gone, so
            // a later attempt on the same path finds nothing.
            if(source.exists())
            {
                source.renameTo(dest)
            }

            // This is the "/www/"-collapsed form; when the path has no "/www/" it is the same file
            // as source.
            var altSource = File(source.absolutePath.replace("/www/","/"))
            val altDest = File(dest.absolutePath.replace("/www/", "/"))

            if(altSource.exists())
            {
                altSource.renameTo(altDest)
            }

            // The absolute forms are renamed only when both ends are inside the game or data
            // folder.
            altSource = File(normalizeSegments(from))
            val absDest = File(normalizeSegments(to))

            if(altSource.exists() && isInGameOrDataDir(altSource) && isInGameOrDataDir(absDest))
            {
                altSource.renameTo(absDest)
            }

        } catch (e: IOException) {
            val err = "readFileSync is failed = " + Log.getStackTraceString(e)
            LogUtils.log(err)
        }
    }

    @JavascriptInterface
    fun saveFile(name: String, data: String) {

        try {

            val basePath = if (useGameDir) normalizeSegments(gameDir.absolutePath) else normalizeSegments(dataDir.absolutePath)
            val saveDir = File("$basePath${File.separator}save")

            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }

            // Only the save folder itself is created, so a name with a subfolder that does not
            // exist makes the write throw an IOException, which is logged.
            val out = File("${saveDir.absolutePath}${File.separator}${normalizeSegments(name)}")
            // outputStream truncates, so the save is replaced, not appended to.
            out.outputStream().bufferedWriter().use { f ->
                f.write(data)

            }
        } catch (e: IOException) {
            val err = "NWJSApi : " + "Cant write save " + e.message
            LogUtils.log(err)
        }
    }

    @JavascriptInterface
    fun setClipboard(text: String) {
        val clipboard: ClipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the clipboard content with plain text.
        clipboard.text = text
    }

    @JavascriptInterface
    fun unlinkSync(path: String) {
        val relPath = normalizeSegments(resolvePath(path))

        try {
            // Deletes only under the write root; File.delete removes a directory only when it is
            // empty.
            val out: File = if (useGameDir) {
                File(gameDir.absolutePath + File.separator + relPath)
            } else {
                File(dataDir.absolutePath + File.separator + relPath)
            }
            if (out.exists()) {
                out.delete()
            }
        } catch (e: IOException) {
            val err = "AlriRa : " + Log.getStackTraceString(e)
            LogUtils.log(err)
        }
    }

    @JavascriptInterface
    fun writeFileSync(path: String, data: String) {
        val relPath = normalizeSegments(resolvePath(path))

        try {

            // Same target and parent-folder handling as appendFileSync, but the stream truncates
            // existing content.
            val out: File = if (useGameDir) {
                File(gameDir.absolutePath + File.separator + relPath)
            } else {
                File(dataDir.absolutePath + File.separator + relPath)
            }

            if ((out.parentFile != null) and !out.parentFile!!.exists() )
            {
                out.parentFile?.mkdirs()
            }
            out.outputStream().bufferedWriter().use { f ->
                f.write(data)
                f.close()
            }
        } catch (e: IOException) {
            val err = "NWJSApi : " + Log.getStackTraceString(e)
            LogUtils.log(err)
        }
    }

}
