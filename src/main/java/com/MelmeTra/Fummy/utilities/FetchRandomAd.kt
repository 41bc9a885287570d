/*
 * Downloads the ads list, parses each entry into an AdConfig, and picks one at random for the
 * banner callback.
 */
package com.MelmeTra.Fummy.utilities

import android.util.Log
import app.talvivia.AdConfig
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import org.json.JSONArray
import java.net.URL

/**
 * Stores one randomly chosen ad into ad.element. It leaves ad untouched when nothing could be
 * fetched or parsed.
 */
internal fun fetchRandomAd(ad: Ref.ObjectRef<AdConfig?>) {
    val ads: MutableList<AdConfig> = ArrayList<AdConfig>()
    try {
        // This is a blocking network read, so it must not run on the main thread.
        val jsonList = URL("https://content-host.example/assets/ads.json").readText()

        // A bad entry stops parsing there. Entries parsed before it stay in ads and can still be
        // chosen.
        JSONArray(jsonList).apply {
            for (i in 0 until length()) {
                val jsonObject = getJSONObject(i)
                ads.add(
                    AdConfig(
                        jsonObject.getString("bannerImage"),
                        jsonObject.getString("interstitialImage"),
                        jsonObject.getString("targetUrl")
                    )
                )
            }
        }
    } catch (e: Exception) {
        // A network or parse failure is only logged, and the list keeps whatever was parsed.
        Log.d("AlriRa", "Can't check ads.")
    }
    if (ads.isEmpty()) {
        return
    }
    // nextInt(size) is uniform over 0 until size, e.g. three ads give index 0, 1 or 2.
    ad.element = ads[Random.nextInt(ads.size)]
}
