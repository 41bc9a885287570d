/*
 * Builds the banner view once the ad job completes. It reads the ad chosen by fetchRandomAd from
 * the shared ref, then on the main thread shows the layout and adds a rounded, centered ImageView.
 * Coil loads the banner image into that view, and a click opens the ad's page.
 */
package com.MelmeTra.Fummy.utilities

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import app.talvivia.AdConfig
import app.ui.widget.ViewHelper
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import kotlin.jvm.internal.Ref

/**
 * This is a completion callback. On success with a chosen ad, it adds a banner image to the
 * layout. On an error or with no ad, it does nothing.
 */
internal class ShowBannerOnCompletion(
    private val layout: RelativeLayout,
    private val ad: Ref.ObjectRef<AdConfig?>
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        // A failed or cancelled job skips this block and leaves the layout untouched.
        if (throwable == null) {
            if (ad.element == null) {
                return
            }
            // The callback may run off the UI thread, so view changes are posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                // The layout is made visible before the banner is added.
                layout.visibility = View.VISIBLE
                val context = layout.context

                // Each call adds a new ImageView; earlier banners in the layout are not removed.
                ImageView(context).apply {
                    // Full width, with a fixed height of 42 converted through getSdpDimension.
                    layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewHelper.getSdpDimension(42, context)
                    ).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                        // This gives equal left, right and bottom margins and no top margin.
                        ViewHelper.getSdpDimension(6, context).let { margin ->
                            setMargins(
                                margin, 0, margin,
                                margin
                            )
                        }
                    }
                    // FIT_CENTER keeps the image's aspect ratio inside the fixed-height box.
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // The click opens targetUrl. A missing handler or a bad URL gets logged
                    // instead of crashing.
                    setOnClickListener {
                        try {
                            // The URL is read from the ref at click time.
                            layout.context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(ad.element?.targetUrl)
                                )
                            )
                        } catch (e: Exception) {
                            LogUtils.log("Launcher : ${e.message}")
                        }
                    }
                    // enqueue loads asynchronously, and the image appears in this view when ready.
                    // Its corners are rounded with a radius of 4 from getSdpDimension.
                    // allowHardware(false) asks for a software bitmap rather than a hardware one.
                    Coil.imageLoader(context).enqueue(
                        ImageRequest.Builder(context)
                            .data(ad.element?.bannerImage)
                            .target(this)
                            .transformations(
                                RoundedCornersTransformation(
                                    ViewHelper.getSdpDimension(4, context).toFloat()
                                )
                            )
                            .scale(Scale.FIT)
                            .allowHardware(false)
                            .build()
                    )
                }.let { layout.addView(it) }
            }
            return
        }
    }
}
