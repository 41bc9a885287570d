/*
 * Starts the banner ad flow for a layout.
 */
package com.MelmeTra.Fummy.utilities

import android.widget.RelativeLayout
import app.talvivia.AdConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

object AdUtils {
    /** Fetches the ad list off the main thread, then adds a random banner to this layout. */
    fun RelativeLayout.loadBanner() {
        // Shared by the fetch and the completion callback; it stays null until an ad is chosen.
        val ad = Ref.ObjectRef<AdConfig?>()
        // The callback runs after fetchRandomAd returns, on the thread that completes the job.
        CoroutineScope(Dispatchers.IO).launch { fetchRandomAd(ad) }.invokeOnCompletion(ShowBannerOnCompletion(this, ad))
    }
}
