// Stand-in for AdvancedWebView (im.delight.android.webview): a WebView with desktop-mode and mixed-content switches
package im.delight.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView

open class AdvancedWebView : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Desktop mode: a desktop user agent (Linux in place of Android, no "Mobile") and a wide, zoomed-out page. */
    fun setDesktopMode(enabled: Boolean) {
        settings.userAgentString = if (enabled) settings.userAgentString.orEmpty()
            .replace(Regex("\\(Linux; Android[^)]*\\)"), "(X11; Linux x86_64)").replace(" Mobile", "") else null
        // Zoom and its built-in controls are left alone here, whereas AdvancedWebView switches
        // them with desktop mode.
        settings.useWideViewPort = enabled
        settings.loadWithOverviewMode = enabled
    }

    fun setMixedContentAllowed(allowed: Boolean) {
        settings.mixedContentMode =
            if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
}
