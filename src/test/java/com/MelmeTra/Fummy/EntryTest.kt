/*
 * Robolectric tests of how the app starts. SplashActivity sends a first start to IntroActivity.
 * Once intro.json records the intro as finished, later starts go straight to MainActivity. The
 * first test pages through the intro with the Next button and checks that each policy slide holds
 * the pager until its checkbox is ticked. It then follows Done into MainActivity, whose game grid
 * must come up empty. The second test saves a finished intro first and checks that the Uri given
 * to the splash is passed on.
 */
package com.MelmeTra.Fummy

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.MelmeTra.Fummy.activities.IntroActivity
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.activities.SplashActivity
import com.MelmeTra.Fummy.fragments.PrivacyPolicyFragment
import com.MelmeTra.Fummy.fragments.TOSFragment
import com.MelmeTra.Fummy.models.Intro
import com.MelmeTra.Fummy.models.IntroLoader
import com.MelmeTra.Fummy.models.save
import com.google.android.material.checkbox.MaterialCheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/** First start, later starts, the launcher screen. */
class EntryTest : AppTest() {

    /**
     * Launches SplashActivity with an ACTION_MAIN intent. With the default null data the intent
     * carries no Uri, which matches a plain launcher start.
     */
    private fun startSplash(data: Uri? = null) =
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).setData(data)).setup().get()

    @Test
    fun firstStartWalksTheIntroAndDoneOpensTheEmptyLauncher() {
        startSplash()
        val introIntent = nextStarted()
        assertEquals(IntroActivity::class.java.name, introIntent.component!!.className)
        val intro = start<IntroActivity>(introIntent)

        // four picture slides, then the terms and the privacy slides hold the pager until ticked
        repeat(4) { intro.nextButton.performClick(); waitFor { true } }
        for (policy in listOf(TOSFragment::class.java, PrivacyPolicyFragment::class.java)) {
            // The last visible fragment is taken as the slide on screen, because slides the pager
            // has already passed can stay in the fragment manager.
            val slide = intro.supportFragmentManager.fragments.last { it.isVisible }
            assertEquals(policy, slide.javaClass)
            intro.nextButton.performClick(); waitFor { true }
            // Pressing Next before the box is ticked must leave the same slide instance showing.
            assertEquals(slide, intro.supportFragmentManager.fragments.last { it.isVisible })
            // Both policy slides use the tosCheckBox id, so the same lookup works on each slide's
            // own view.
            slide.requireView().findViewById<MaterialCheckBox>(R.id.tosCheckBox).isChecked = true
            intro.nextButton.performClick(); waitFor { true }
        }
        // the storage slide is the last: Done saves intro.json and opens MainActivity
        intro.doneButton.performClick()
        // Both the reloaded model and the file on disk are checked, so the finished flag must have
        // been written to storage and not only held in memory.
        assertTrue(IntroLoader.load().finished)
        assertTrue(File(app.filesDir, "intro.json").exists())
        val mainIntent = nextStarted()
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)
        assertTrue(intro.isFinishing)

        val main = start<MainActivity>(mainIntent)
        val grid = main.findViewById<RecyclerView>(R.id.gameListView)
        // The adapter is attached asynchronously, so the test waits for it. With no games saved
        // the grid then has zero items.
        waitFor { grid.adapter != null }
        assertEquals(0, grid.adapter!!.itemCount)
    }

    @Test
    fun laterStartGoesStraightToMainHandingOnTheData() {
        // Saving a finished Intro before the splash starts makes it skip the intro.
        Intro(true).save()
        val data = Uri.fromFile(File(app.filesDir, "game.swf"))
        startSplash(data)
        val next = nextStarted()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The Uri the splash received must reach MainActivity unchanged.
        assertEquals(data, next.data)
    }
}
