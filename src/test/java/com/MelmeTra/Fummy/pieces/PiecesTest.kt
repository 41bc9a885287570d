/*
 * Runs single library helpers through small real scenes. These are the launcher grid's column
 * count, a pad button's text label, ParcelAdapter field round trips, LazyCallFactory with
 * ContinuationCallback against a local NanoHTTPD server, and NoneTransition plus bindGridItemTitle
 * on plain views. Each test stands alone. Only the HTTP test starts a server, through serve, and
 * it stops that server itself.
 */
package com.MelmeTra.Fummy.pieces

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.network.ContinuationCallback
import app.network.LazyCallFactory
import app.parcel.ParcelAdapter
import app.ui.dialog.bindGridItemTitle
import app.ui.widget.TextDrawable
import coil.decode.DataSource
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.MelmeTra.Fummy.AppTest
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.activities.MainActivity
import com.MelmeTra.Fummy.activities.TyranoActivity
import com.MelmeTra.Fummy.models.Intro
import com.MelmeTra.Fummy.models.save
import com.MelmeTra.Fummy.views.GridListManager
import com.afollestad.materialdialogs.bottomsheets.BasicGridItem
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import transition.NoneTransition
import transition.TransitionTarget
import java.io.IOException

/**
 * The library pieces, each through the job that uses it, or a short example for the unjoined ones.
 * PairSecondComparator and ExitConfirmListener are run by compat/CompatibilityListTest and players/TyranoAndFlashTest.
 */
class PiecesTest : AppTest() {

    /** A 127.0.0.1 server answering every request with [body]. */
    private fun serve(body: String) = object : NanoHTTPD("127.0.0.1", 0) {
        // Port 0 lets the system pick a free port, which is read back through listeningPort;
        // start(5000, false) sets a 5000 ms socket timeout and runs on a non-daemon thread.
        override fun serve(session: IHTTPSession) = newFixedLengthResponse(Response.Status.OK, "application/json", body)
    }.apply { start(5000, false) }

    @Test
    fun launcherGridFitsAsManyColumnsAsItsWidthHolds() {
        Intro(true).save()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = main.findViewById<RecyclerView>(R.id.gameListView)
        val column = main.resources.getDimensionPixelSize(R.dimen._64sdp)
        waitFor { grid.adapter != null && grid.width > 0 }
        // Columns are the inner width divided by the column size, rounded down: a grid 720 px wide
        // with 16 px padding each side and 128 px columns gives (720 - 32) / 128 = 5.
        val fits = (grid.width - grid.paddingLeft - grid.paddingRight) / column
        assertTrue(fits > 1)
        assertEquals(fits, (grid.layoutManager as GridListManager).spanCount)
    }

    @Test
    fun padButtonsShowTheMappedKeyAsTheirLabel() {
        // aKeyCode maps the A button to Q, so its label should read Q.
        val intent = Intent().putExtra("gameFolder", "").putExtra("aKeyCode", KeyEvent.KEYCODE_Q)
        val player = Robolectric.buildActivity(TyranoActivity::class.java, intent).setup().get()
        val label = player.findViewById<ImageButton>(R.id.aButton).drawable as TextDrawable
        val canvas = Canvas()
        label.setBounds(0, 0, 80, 80)
        label.draw(canvas)
        // keyCodeToString gives KEYCODE_Q, and with the prefix removed the first drawn text must
        // be Q.
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Q).removePrefix("KEYCODE_"), shadowOf(canvas).getDrawnTextEvent(0).text)
    }

    @Test
    fun parcelAdapterReadsBackTheFieldsItWrote() {
        val parcel = Parcel.obtain()
        ParcelAdapter(parcel).apply {
            // Each value carries a field number; field 4 is never written, so the later readInt
            // for it returns the given default -1.
            writeInt(7, 1)
            writeString("seven", 2)
            writeByteArray(byteArrayOf(1, 2), 3)
            writeBoolean(true, 5)
            // closeField ends the record before the position is rewound for reading.
            closeField()
        }
        parcel.setDataPosition(0)
        ParcelAdapter(parcel).apply {
            assertEquals(7, readInt(0, 1))
            assertEquals("seven", readString(null, 2))
            assertArrayEquals(byteArrayOf(1, 2), readByteArray(null, 3))
            assertEquals(-1, readInt(-1, 4))
            assertTrue(readBoolean(false, 5))
        }
        parcel.recycle()
    }

    @Test
    fun lazyCallFactoryAndContinuationCallbackAwaitAnHttpCall() = runBlocking {
        val server = serve("pong")
        var built = 0
        // The counter shows when the lazy client is built: not at all before the first call, and
        // once in total after two calls.
        val factory = LazyCallFactory(lazy { built++; OkHttpClient() })
        suspend fun get(port: Int) = suspendCancellableCoroutine<Response> { continuation ->
            val call = factory.newCall(Request.Builder().url("http://127.0.0.1:$port/").build())
            val callback = ContinuationCallback(call, continuation)
            // The same callback is registered for cancellation and handed to enqueue, so it sees
            // both the call's outcome and a cancelled coroutine.
            continuation.invokeOnCancellation(callback)
            call.enqueue(callback)
        }
        assertEquals(0, built)
        val port = server.listeningPort
        assertEquals("pong", get(port).use { it.body()!!.string() })
        // With the server stopped, the same port refuses the connection, and the failure must come
        // back out of get as an IOException.
        server.stop()
        try {
            get(port)
            fail("a refused connection resumes with its IOException")
        } catch (e: IOException) {
        }
        assertEquals(1, built)
    }

    @Test
    fun noneTransitionAndGridItemBinderSetWhatTheyCarry() = runBlocking {
        val image = ImageView(app)
        val target = object : TransitionTarget {
            override val view get() = image
            override val drawable get() = image.drawable
            override fun onSuccess(result: Drawable) = image.setImageDrawable(result)
            override fun onError(error: Drawable?) = image.setImageDrawable(error)
        }
        val request = ImageRequest.Builder(app).data("icon.png").build()
        val loaded = ColorDrawable(Color.RED)
        val broken = ColorDrawable(Color.BLACK)
        // NoneTransition sets the result's drawable at once: the success drawable on success and
        // the error drawable on failure.
        NoneTransition.transition(target, SuccessResult(loaded, request, ImageResult.Metadata(null, false, DataSource.DISK, false)))
        assertSame(loaded, image.drawable)
        NoneTransition.transition(target, ErrorResult(broken, request, IOException()))
        assertSame(broken, image.drawable)

        val title = TextView(app)
        // The grid item's title text is copied into the given TextView.
        BasicGridItem(0, "Rename").bindGridItemTitle(title)
        assertEquals("Rename", title.text.toString())
    }
}
