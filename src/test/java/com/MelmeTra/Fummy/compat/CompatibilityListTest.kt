/*
 * Tests CompatibilityListActivity against a compatibility service run as a python3 process over a
 * JSON data file. withService starts the service on a free loopback port, points the compat.url
 * system property at it, and always stops it and clears the property when the block ends. Tests
 * read the data file to see what the service stored. Helpers open the list from the launcher menu,
 * lay out the RecyclerView to reach its cards, fill in the rate form and run the filter dialog,
 * each waiting for asynchronous loads before reading.
 */
package com.MelmeTra.Fummy.compat

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.NoUncaughtExceptions
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.CompatibilityListActivity
import com.MelmeTra.Fummy.activities.MainActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.materialspinner.MaterialSpinner
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files

/** The compatibility list against the stand-in service (stubs/compat/compat_service.py). */
class CompatibilityListTest : AppTest() {
    @get:Rule val uncaught = NoUncaughtExceptions()

    /**
     * Builds one service record whose _id is the name's length, so "Old Dungeon" gets 11. Without
     * a patch the patch field holds the string "null".
     */
    private fun entry(name: String, type: String, rating: String, patch: String = "null", confirmed: Boolean = true, issues: String = "") =
        """{"name":"$name","version":"1.0","type":"$type","rating":"$rating","issues":"$issues","patch":"$patch","_id":${name.length},"confirmed":$confirmed}"""

    /** Runs the stand-in service on a free port with [entries] as its data file, compat.url pointing at it. */
    private fun withService(vararg entries: String, block: (File) -> Unit) {
        val data = File(Files.createTempDirectory("compat").toFile(), "compat.json")
        data.writeText(entries.joinToString(",", "[", "]"))
        // Binding port 0 picks a free loopback port. The socket is closed at once so the service
        // can bind that port.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val service = ProcessBuilder("python3", File("stubs/compat/compat_service.py").absolutePath, data.path, "$port")
            .redirectErrorStream(true).start()
        try {
            // Reading the first line blocks until the service prints its banner, so no request is
            // sent before it listens. With stderr merged, a start-up error would fail this check.
            assertTrue(service.inputStream.bufferedReader().readLine().startsWith("compat stand-in"))
            System.setProperty("compat.url", "http://127.0.0.1:$port/api/compat.php")
            block(data)
        } finally {
            service.destroy()
            System.clearProperty("compat.url")
        }
    }

    private fun openList(): CompatibilityListActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.actionbar_compatibility)
        val list = start<CompatibilityListActivity>(nextStarted())
        // The adapter is set only once the list data has loaded.
        waitFor { list.findViewById<RecyclerView>(R.id.compatList).adapter != null }
        return list
    }

    private fun cards(list: CompatibilityListActivity): List<View> {
        val view = list.findViewById<RecyclerView>(R.id.compatList)
        // Cards exist as child views only after an exact measure and layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /**
     * The first text of a card is the game name.
     */
    private fun names(list: CompatibilityListActivity) = cards(list).map { texts(it).first() }

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun dialogTexts() = texts(dialog().window!!.decorView)

    /** Add button, OK on the help dialog, then the form filled in; returns the form after Rate. */
    private fun rate(list: CompatibilityListActivity, name: String, version: String = "1.2", issues: String = ""): MaterialDialog {
        list.findViewById<View>(R.id.compatAddButton).performClick()
        assertTrue(dialog().isShowing)
        // OK on the help dialog opens the rating form, which becomes the latest dialog.
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        val form = dialog()
        form.findViewById<TextInputLayout>(R.id.rateNameInputLay).editText!!.setText(name)
        form.findViewById<TextInputLayout>(R.id.rateVersionInputLay).editText!!.setText(version)
        form.findViewById<TextInputLayout>(R.id.rateIssueInputLay).editText!!.setText(issues)
        // Type index 4 and rating index 1 are stored as RPG Maker MV and Gold, as the stored-entry
        // check below expects.
        form.findViewById<MaterialSpinner>(R.id.rateTypeSpinner).selectedIndex = 4
        form.findViewById<MaterialSpinner>(R.id.rateRatingSpinner).selectedIndex = 1
        form.findViewById<View>(R.id.rateRateButton).performClick()
        return form
    }

    private fun filter(list: CompatibilityListActivity, type: Int, query: String): List<String> {
        val old = list.findViewById<RecyclerView>(R.id.compatList).adapter
        list.findViewById<View>(R.id.compatFilterButton).performClick()
        val filterDialog = dialog()
        filterDialog.findViewById<MaterialSpinner>(R.id.filterTypeSpinner).selectedIndex = type
        filterDialog.findViewById<AppCompatEditText>(R.id.filterSearchEditText).setText(query)
        filterDialog.findViewById<View>(R.id.filterFilterButton).performClick()
        // Filtering installs a new adapter, so the wait is on the reference changing, not on the
        // item count.
        waitFor { list.findViewById<RecyclerView>(R.id.compatList).adapter !== old }
        return names(list)
    }

    @Test
    fun listShowsConfirmedCardsByRatingDownloadsPatchAndStoresARating() = withService(
        entry("Old Dungeon", "RPG Maker XP", "Gold", patch = "http://127.0.0.1:9/p/old-dungeon.rga", issues = "Slow maps"),
        entry("Sample Quest", "RPG Maker MV", "Garbage"),
        entry("Pending Game", "HTML", "Silver", confirmed = false),
    ) { data ->
        val list = openList()
        val cards = cards(list)
        // The unconfirmed entry is left out, and the confirmed ones keep the data file's order.
        assertEquals(listOf("Old Dungeon", "Sample Quest"), cards.map { texts(it).first() })
        val colour = { id: Int -> ContextCompat.getColor(list, id) }
        assertEquals(colour(R.color.colorGold), cards[0].findViewById<MaterialCardView>(R.id.compatCardView).cardBackgroundColor.defaultColor)
        assertEquals(colour(R.color.colorGarbage), cards[1].findViewById<MaterialCardView>(R.id.compatCardView).cardBackgroundColor.defaultColor)
        assertEquals(View.VISIBLE, cards[0].findViewById<View>(R.id.compatPatchIcon).visibility)
        assertEquals(View.GONE, cards[1].findViewById<View>(R.id.compatPatchIcon).visibility)

        // the details of a card with a patch hand the download to DownloadManager
        cards[0].performClick()
        assertTrue(dialogTexts().containsAll(listOf("Old Dungeon", "RPG Maker XP", "Gold", "Slow maps")))
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        val downloads = shadowOf(list.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The download id is not known, so the first request found among ids 0 to 9 is taken.
        val request = (0L..9L).firstNotNullOf { downloads.getRequest(it) }
        assertEquals("http://127.0.0.1:9/p/old-dungeon.rga", shadowOf(request).uri.toString())
        // The download is saved under the last path segment of the patch URL.
        assertEquals("old-dungeon.rga", shadowOf(request).destination.lastPathSegment)

        // rating: help dialog, the form, then the service stores an unconfirmed entry, every character intact
        rate(list, "Forest & Friends: a+b #1 100%", version = "1.0&x", issues = "Black screen\non start")
        waitFor { dialogTexts().contains(list.getString(R.string.rate_submitted)) }
        // The rating is appended as the fourth record.
        assertEquals(4, JSONArray(data.readText()).length())
        val stored = JSONArray(data.readText()).getJSONObject(3)
        // Here the name comes back with "&" stored as "_-" while every other character is kept.
        // The version keeps "&", and the issues keep their line break.
        assertEquals("Forest _- Friends: a+b #1 100%", stored.getString("name"))
        assertEquals("1.0&x|RPG Maker MV|Gold|Black screen\non start|13|false",
            listOf("version", "type", "rating", "issues", "_id", "confirmed").joinToString("|") { stored.get(it).toString() })

        list.findViewById<View>(R.id.compatCloseButton).performClick()
        val back = nextStarted()
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // Close returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP set and finishes the list.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(list.isFinishing)
    }

    @Test
    fun rateFormRefusesBlankShortBadAndDuplicateNames() = withService(entry("Sample Quest", "RPG Maker MV", "Gold")) { data ->
        val list = openList()
        val before = data.readText()
        // A blank name or a version of only a space must show the missing-field message inside the
        // form and keep the form open.
        for ((name, version) in listOf("" to "1.0", "Valid Name" to " ")) {
            val form = rate(list, name, version)
            waitFor { texts(form.window!!.decorView).contains(list.getString(R.string.rate_missing_name_or_version)) }
            assertTrue(form.isShowing)
            form.dismiss()
            // run the looper before the next tap, as a user's pause does: a snackbar queued behind
            // one not yet hidden is only weakly held, and a GC then drops it
            waitFor { !form.isShowing }
        }
        // Invalid names, and a name equal to an existing one apart from case and punctuation,
        // close the form and show a dialog with that single message.
        val refusals = listOf("A-b!" to R.string.rate_invalid_game_name, "Big Butt Quest" to R.string.rate_invalid_game_name,
            "sample-QUEST!" to R.string.rate_game_exists)
        for ((name, message) in refusals) {
            val form = rate(list, name)
            // The refusal is a separate dialog, so the wait is for the latest dialog to change.
            waitFor { dialog() != form }
            assertFalse(form.isShowing)
            assertEquals(listOf(list.getString(message)), dialogTexts())
            dialog().dismiss()
        }
        // No refused or incomplete rating may reach the data file.
        assertEquals(before, data.readText())
    }

    @Test
    fun filterKeepsTheEngineAndOrdersByAscendingScore() = withService(
        entry("Dragon Dragon", "RPG Maker MV", "Gold"),
        entry("Quest for Glory", "RPG Maker MV", "Gold"),
        entry("Dragon Quest", "RPG Maker MV", "Gold"),
        entry("Dragon Tales", "RPG Maker XP", "Gold"),
        entry("Draogn", "RPG Maker MV", "Gold"),
    ) {
        val list = openList()
        // engine only: the list order is kept
        assertEquals(listOf("Dragon Tales"), filter(list, 2, ""))
        // exact hits score 10 each, others word hits plus similarity; 0.25 or less is dropped; lowest score first, ties kept in order
        assertEquals(listOf("Draogn", "Dragon Quest", "Dragon Tales", "Dragon Dragon"), filter(list, 0, "dragon"))
        // a query with capitals scores as its lowercase form
        assertEquals(listOf("Draogn", "Dragon Quest", "Dragon Dragon"), filter(list, 5, "Dragon"))
    }

    @Test
    fun ratingTheServiceNeverGetsShowsTheErrorNotSubmitted() {
        lateinit var list: CompatibilityListActivity
        // The list is opened while the service runs, and withService stops it on return, so the
        // rating below reaches no listener.
        withService(entry("Sample Quest", "RPG Maker MV", "Gold")) { list = openList() }
        // the service has stopped: the request fails
        rate(list, "Forest Friends")
        waitFor { dialogTexts().contains(list.getString(R.string.could_not_load_data)) }
        assertFalse(dialogTexts().contains(list.getString(R.string.rate_submitted)))
    }

    @Test
    fun loadFailureShowsTheErrorDialogWhoseOkReturnsToTheLauncher() {
        // No process listens on this freshly freed port, so loading the list fails.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("compat.url", "http://127.0.0.1:$port/api/compat.php")
        try {
            // The list is started directly, so its load runs at once against the dead port.
            val list = Robolectric.buildActivity(CompatibilityListActivity::class.java).setup().get()
            waitFor { dialogTexts().contains(list.getString(R.string.could_not_load_data)) }
            dialog().getActionButton(WhichButton.POSITIVE).performClick()
            assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
            assertTrue(list.isFinishing)
        } finally {
            System.clearProperty("compat.url")
        }
    }
}
