/*
 * Tests extraction of RPG Maker archives found next to a game. The archive helper encodes a
 * version 1 or version 3 archive in memory from name and byte pairs. Each test places it in a game
 * folder, accepts the extraction prompt and compares every extracted file with the source list,
 * then checks the archive was deleted. Truncated, path-escaping and wrong-version archives must
 * show the error dialog, keep the archive and write nothing else.
 */
package com.MelmeTra.Fummy.backup

import android.content.Intent
import android.net.Uri
import android.view.View
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.utilities.LauncherUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import io.paperdb.Paper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File

/** RGSSAD (v1) and RGSS3A (v3) archives extracted next to themselves. */
class RgssaTest : AppTest() {

    /** RPG Maker archive writer: v1 keeps one running key for the index, v3 an index of offsets with a key per file. */
    private fun archive(version: Int, entries: List<Pair<String, ByteArray>>): ByteArray {
        // u32 writes an Int little-endian, low byte first. write(int) keeps only the low 8 bits,
        // so 0x01020304 becomes 04 03 02 01.
        val out = ByteArrayOutputStream()
        fun u32(v: Int) = repeat(4) { out.write(v ushr (8 * it)) }
        // crypt XORs byte i with byte i mod 4 of k and advances k to k*7+3 after every fourth
        // byte, with Int arithmetic wrapping. A final partial word still uses the current k.
        fun crypt(data: ByteArray, start: Int) {
            var k = start
            data.forEachIndexed { i, b -> out.write(b.toInt() xor (k ushr (8 * (i % 4)))); if (i % 4 == 3) k = k * 7 + 3 }
        }
        // The header is the ASCII signature, a zero byte, then the version byte.
        out.write("RGSSAD".toByteArray() + byteArrayOf(0, version.toByte()))
        if (version == 1) {
            // Version 1 uses a single running key that advances after every length field and every
            // name character. The data is encrypted from a copy, so the next entry's name length
            // uses the key value the data started with.
            var key = 0xDEADCAFE.toInt()
            for ((name, data) in entries) {
                u32(name.length xor key); key = key * 7 + 3
                for (c in name) { out.write(c.code xor key); key = key * 7 + 3 }
                u32(data.size xor key); key = key * 7 + 3
                crypt(data, key)
            }
        } else {
            // Version 3 writes the seed raw. Every index field is XORed with seed*9+3, and file
            // i's data is keyed by (i+77)*1000003.
            val seed = 0x1234567
            val key = seed * 9 + 3
            u32(seed)
            // The first data offset is 8 header bytes, 4 seed bytes, 16 bytes plus the name per
            // entry, and the 4-byte end field. For one entry named "a.txt" that is 16+21=37.
            var offset = 16 + entries.sumOf { 16 + it.first.length }
            for ((i, entry) in entries.withIndex()) {
                u32(offset xor key); u32(entry.second.size xor key); u32((i + 77) * 1000003 xor key); u32(entry.first.length xor key)
                entry.first.forEachIndexed { j, c -> out.write(c.code xor (key ushr (8 * (j % 4)))) }
                offset += entry.second.size
            }
            // Written raw, this field decodes to 0 under the key, which ends the index.
            u32(key)
            entries.forEachIndexed { i, entry -> crypt(entry.second, (i + 77) * 1000003) }
        }
        return out.toByteArray()
    }

    /**
     * The entries cover a 70001-byte file whose length leaves a partial final key word, nested
     * backslash paths and an empty file.
     */
    private val files = listOf(
            "Data\\Scripts.rxdata" to ByteArray(70001) { (it * 31 + it / 256).toByte() },
            "Graphics\\Titles\\title.png" to byteArrayOf(1, 2, 3, 4, 5, 6, 7),
            "Audio\\SE\\empty.ogg" to ByteArray(0))

    private fun main(data: Uri? = null): MainActivity {
        Paper.book().write("androidsdialog", true)
        // Data is handed in through an ACTION_VIEW intent. The key write keeps the storage warning
        // from being the latest dialog.
        return Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, data)).setup().get()
    }

    private fun shown(dialog: android.app.Dialog) = texts(dialog.window!!.decorView).joinToString("\n")

    private fun waitForDialog(text: String): MaterialDialog {
        waitFor { ShadowDialog.getLatestDialog().let { it is MaterialDialog && it.isShowing && shown(it).contains(text) } }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    private fun assertExtracted(folder: File) = files.forEach { (name, data) ->
        assertArrayEquals(name, data, File(folder, name.replace('\\', '/')).readBytes())
    }

    @Test
    fun xpGameAddedWithItsArchiveOffersExtraction() {
        val folder = File(app.getExternalFilesDir(null), "games/XP Game").apply { mkdirs() }
        File(folder, "Game.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        val rgssad = File(folder, "Game.rgssad").apply { writeBytes(archive(1, files)) }

        // opened with the app: the add-game dialog comes filled in; Add saves the game, then the prompt
        val main = main(Uri.fromFile(File(folder, "Game.exe")))
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.joiAddGameViewAddGameButton) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.joiAddGameViewAddGameButton).performClick()
        // After Add, the extraction prompt names the archive found beside the game.
        val prompt = waitForDialog("Game.rgssad")
        prompt.getActionButton(WhichButton.POSITIVE).performClick()
        waitForDialog(main.getString(R.string.archive_extracted))
        assertExtracted(folder)
        // The archive is deleted once extraction has succeeded.
        assertFalse(rgssad.exists())
    }

    @Test
    fun vxAceArchiveIsExtractedAndABadOneShowsTheError() {
        val main = main()
        val folder = File(app.getExternalFilesDir(null), "games/Ace").apply { mkdirs() }
        val rgss3a = File(folder, "Game.rgss3a").apply { writeBytes(archive(3, files)) }
        // The prompt is opened directly, without adding a game.
        LauncherUtils.showRGSSAExtractDialog(main, rgss3a)
        waitForDialog("Game.rgss3a").getActionButton(WhichButton.POSITIVE).performClick()
        waitForDialog(main.getString(R.string.archive_extracted)).dismiss()
        assertExtracted(folder)
        assertFalse(rgss3a.exists())

        // cut short, an entry outside the folder, a wrong signature: the error dialog, the archive
        // kept and nothing written
        val v3 = archive(3, files)
        // Three bad archives: the v3 archive cut short by one byte, a v1 archive with an entry
        // stepping up through "..", and a version 2 header.
        val bad = listOf(v3.copyOf(v3.size - 1), archive(1, listOf("ok.txt" to byteArrayOf(1), "..\\escaped.txt" to byteArrayOf(2))),
                archive(2, files))
        for ((i, bytes) in bad.withIndex()) {
            // Each bad archive gets its own bad<i>/game folder, and the walk covers the bad<i>
            // level, so a file written one step up would be caught.
            val dir = File(app.getExternalFilesDir(null), "bad$i/game").apply { mkdirs() }
            val file = File(dir, "Game.rgssad").apply { writeBytes(bytes) }
            LauncherUtils.showRGSSAExtractDialog(main, file)
            waitForDialog("Game.rgssad").getActionButton(WhichButton.POSITIVE).performClick()
            waitForDialog(main.getString(R.string.error_could_not_extract_archive)).dismiss()
            assertTrue(file.exists())
            assertEquals(listOf(file), dir.parentFile!!.walk().filter { it.isFile }.toList())
        }
    }
}
