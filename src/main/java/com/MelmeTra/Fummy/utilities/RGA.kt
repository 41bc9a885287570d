/*
 * Packs and unpacks game archives with zip4j and reads a game's metadata from the game.cfg entry
 * inside an archive. Every public method is a suspend function that switches to Dispatchers.IO, so
 * callers may invoke them from the main thread. Progress bars passed in are updated by posting to
 * the view or to the main looper. Failures are logged to Logcat and, through a launch on
 * AlriRa.scope, to LogUtils; getGameAsync, isValidAsync and rgaAsync report them to callers as
 * null or false rather than as exceptions.
 */
package com.MelmeTra.Fummy.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.talvivia.ZipExtractor
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.models.Game
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.progress.ProgressMonitor
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

object RGA {
	/**
	 * Runs ZipExtractor.extractEntry on the IO dispatcher and returns its result unchanged.
	 */
	suspend fun extractFileAsync(entryName: String, zipFile: ZipFile, destination: File) = withContext(Dispatchers.IO) { ZipExtractor.extractEntry(entryName, zipFile, destination) }

	/**
	 * Resolves both paths canonically, so "../" segments and symlinks are followed before
	 * comparing. For base /data/x, "../y" becomes /data/y and fails. Appending the separator also
	 * rejects a sibling such as /data/xy, which a bare prefix test would accept.
	 */
	private fun isInsideDirectory(base: File, name: String): Boolean {
		val basePath = base.canonicalPath
		val targetPath = File(base, name).canonicalPath
		return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
	}

	/**
	 * Parses game.cfg as key=value lines and returns null if the entry is missing or any step
	 * throws.
	 */
	suspend fun getGameAsync(file: ZipFile): Game? = withContext(Dispatchers.IO) {
		var game: Game? = null
		try {
			val inputStream = file.getInputStream(file.getFileHeader("game.cfg"))
			val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
			var line: String? = reader.readLine()
			var id = ""
			var title = ""
			var execFile = ""
			var iconFileName = ""
			var version = ""
			var type = ""
			while (line != null) {
				if (line.contains("=")) {
					// Only the text between the first and second "=" is kept as the value, and a
					// later line with the same key overwrites an earlier one. "title=" yields an
					// empty value rather than an index error, and lines without "=" or with
					// unknown keys are ignored.
					val values = line.split("=")
					val key = values[0]
					if (key == "title") {
						title = values[1]
					} else if (key == "id") {
						id = values[1]
					} else if (key == "execFile") {
						execFile = values[1]
					} else if (key == "icon") {
						iconFileName = values[1]
					} else if (key == "version") {
						version = values[1]
					} else if (key == "type") {
						type = values[1]
					}
				}
				line = reader.readLine()
			}
			reader.close()
			// A missing or blank id is derived from the title, so the game folder path below always
			// has a non-empty last segment.
			if (id.isBlank()) id = LauncherUtils.generateGameId(title)
			// The !! throws when external storage is unavailable; the catch below then turns that
			// into a null result.
			val gameFolder: String = AlriRa.applicationContext.getExternalFilesDir(null)!!.absolutePath + File.separator + id
			game = Game(title, id, gameFolder, execFile, iconFileName, version, type)
		} catch (e: Exception) {
			val errorMessage = "RGA : " + e.message
			val context: Context = AlriRa.applicationContext
			Log.d("AlriRa", errorMessage)
			AlriRa.scope!!.launch(Dispatchers.IO) { LogUtils.log(context, errorMessage) }
		}
		game
	}

	/**
	 * Any exception thrown while checking the archive is logged and treated as an invalid archive.
	 */
	suspend fun isValidAsync(zipFile: ZipFile): Boolean = withContext(Dispatchers.IO) {
		try {
			return@withContext zipFile.isValidZipFile
		} catch (e: Exception) {
			val errorMessage = "RGA : " + e.message
			val context: Context = AlriRa.applicationContext
			Log.d("AlriRa", errorMessage)
			AlriRa.scope!!.launch(Dispatchers.IO) { LogUtils.log(context, errorMessage) }
			return@withContext false
		}
	}

	/**
	 * Returns false when the source folder is missing or zipping throws, and true otherwise.
	 */
	suspend fun rgaAsync(zipFile: ZipFile, dir: File, progressBar: LinearProgressIndicator?): Boolean = withContext(Dispatchers.IO) {
		try {
			if (dir.exists()) {
				// An existing archive file is deleted first, so the folder's contents replace it
				// rather than being added to old entries.
				if (zipFile.file.exists()) zipFile.file.delete()
				val zipParameters = ZipParameters()
				zipParameters.isIncludeRootFolder = false
				// addFolder returns at once in threaded mode; the loop below polls the monitor
				// until it stops being busy. The bar is a view, so its progress is set on the main thread.
				zipFile.isRunInThread = true
				zipFile.addFolder(dir, zipParameters)
				while (zipFile.progressMonitor.state == ProgressMonitor.State.BUSY) {
					val done = zipFile.progressMonitor.percentDone
					// The percentage is read into done before posting, so the view receives the
					// value from this poll and not a later one.
					progressBar?.post { progressBar.progress = done }
					Thread.sleep(50)
				}
				return@withContext true
			} else return@withContext false
		} catch (e: Exception) {
			return@withContext false
		}
	}

	/**
	 * Returns true whenever the archive exists, even if some entries fail; those failures are only
	 * logged and counted.
	 */
	suspend fun unrgaAsync(context: Context, zipFile: ZipFile, dir: File, progressBar: LinearProgressIndicator?): Boolean = withContext(Dispatchers.IO) {
		if (!dir.exists()) dir.mkdirs()
		if (!zipFile.file.exists()) {
			val errorMessage = "RGA : File " + zipFile.file.absolutePath + " does not exists."
			val appContext: Context = AlriRa.applicationContext
			Log.d("AlriRa", errorMessage)
			AlriRa.scope!!.launch(Dispatchers.IO) { LogUtils.log(appContext, errorMessage) }
			return@withContext false
		} else {
			val extractingMessage: String = "RGA : Extracting " + zipFile.file.name
			run {
				val appContext: Context = AlriRa.applicationContext
				Log.d("AlriRa", extractingMessage)
				AlriRa.scope!!.launch(Dispatchers.IO) { LogUtils.log(appContext, extractingMessage) }
				val failedFiles = ArrayList<String>()
				var entrySize = 0F
				val handler = Handler(Looper.getMainLooper())
				var progress = 0F

				val fileHeaders: List<FileHeader> = zipFile.fileHeaders
				var fileCount = fileHeaders.size
				// The byte count that the stream reports as available is used as the archive size
				// and serves as the progress denominator.
				val archiveSize = FileInputStream(zipFile.file).use { it.available() }

				// Synchronous mode makes each extractFile call finish on this IO thread before the
				// next entry starts.
				zipFile.isRunInThread = false
				for (fileHeader in fileHeaders) {
					var fileName = fileHeader!!.fileName
					if (!fileHeader.isFileNameUTF8Encoded) fileName = String(fileHeader.fileName.toByteArray(Charsets.UTF_8), Charsets.UTF_8)
					// Progress is computed before the entry is extracted, so it counts only
					// entries already done. With an archive size of 1000 and entries of 400 and
					// 600 compressed bytes, the bar shows 0 and then 40. Directories and failed
					// entries add nothing.
					progress = entrySize / archiveSize * 100f
					try {
						// The entry name is checked against the target folder before anything is
						// written.
						if (!isInsideDirectory(dir, fileName)) throw IOException("Entry is outside of the target directory")
						if (!fileHeader.isDirectory) {
							zipFile.extractFile(fileHeader, dir.absolutePath, fileName)
							while (zipFile.progressMonitor.state == ProgressMonitor.State.BUSY);
							
							handler.post { progressBar?.progress = progress.toInt() }
							entrySize += fileHeader.compressedSize.toFloat()
						} else {
							val directoryPath = dir.absolutePath + File.separator + fileName
							val dirFile = File(directoryPath)
							dirFile.mkdirs()
						}
						// Only entries that succeed decrement the counter, so its final value
						// equals the number of failed entries, which is the figure reported as the
						// error count.
						fileCount--
					} catch (e: Exception) {
						failedFiles.add(fileHeader.fileName)
						val errorMessage: String = "Could not extract : " + fileHeader.fileName + ". Exception : " + e.message
						Log.d("AlriRa", errorMessage)
						AlriRa.scope!!.launch(Dispatchers.IO) { LogUtils.log(appContext, errorMessage) }
					}
				}

				if (!failedFiles.isEmpty()) {
					val failedCountMessage: String = "RGA : Could not extract " + failedFiles.size + " file(s)"
					Log.d("AlriRa", failedCountMessage)
					AlriRa.scope!!.launch(Dispatchers.IO) { LogUtils.log(appContext, failedCountMessage) }
				}

				val extractedMessage = "RGA : File " + zipFile.file.absolutePath + " extracted. Error count = " + fileCount
				Log.d("AlriRa", extractedMessage)
				AlriRa.scope!!.launch(Dispatchers.IO) {
					LogUtils.log(appContext, extractedMessage)
				}
				return@withContext true
			}
		}
	}
}
