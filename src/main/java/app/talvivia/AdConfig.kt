package app.talvivia

/** One entry of the ads list: the images to show and the page a click opens. */
data class AdConfig(val bannerImage: String, val interstitialImage: String, val targetUrl: String)
