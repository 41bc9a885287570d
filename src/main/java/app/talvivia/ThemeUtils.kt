/*
 * Maps the stored background and accent colors onto one of eighteen app styles. applyCurrentTheme
 * reads AlriRa.theme and the app settings, may swap the background for the system night mode, and
 * passes both colors to styleOf. applyTheme only persists a new pair, so it takes effect the next
 * time applyCurrentTheme runs.
 */
package app.talvivia

import android.app.Activity
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import com.MelmeTra.Fummy.AlriRa
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Theme
import com.MelmeTra.Fummy.models.getBoolean
import com.MelmeTra.Fummy.models.save

object ThemeUtils {
    /**
     * Sets the style of the stored background and accent; call it before any view is inflated.
     * With "follow system theme" on, the background follows the system night mode.
     */
    fun applyCurrentTheme(activity: Activity) {
        val theme = AlriRa.theme
        var background = theme.background
        if (AlriRa.settings.app.getBoolean("followsystemtheme", false)) {
            // In night mode this picks the Dark background color, which styleOf matches only
            // through its else branch.
            background = ContextCompat.getColor(activity, if (isNightMode(activity)) R.color.colorBackgroundDark else R.color.colorBackgroundLighter)
        }
        activity.setTheme(styleOf(activity, background, theme.accent))
    }

    /** Stores the choice in theme.json and AlriRa.theme; the caller restarts the activity. */
    fun applyTheme(activity: Activity, background: Int, accent: Int) {
        val theme = Theme(background, accent)
        // Saved before AlriRa.theme is replaced, so the stored file and the in-memory theme end up
        // holding the same pair.
        theme.save()
        AlriRa.theme = theme
    }

    /**
     * Masks uiMode down to its night bits, so "night undefined" counts as day.
     */
    fun isNightMode(activity: Activity): Boolean =
        (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    // Unknown colors fall back to the Dark background and the Grey accent.
    private fun styleOf(activity: Activity, background: Int, accent: Int): Int {
        val accents = intArrayOf(R.color.colorGrey, R.color.colorMint, R.color.colorDeepPurple, R.color.colorSea, R.color.colorBanana, R.color.colorBloody)
        // indexOfFirst gives -1 for an accent not in the list, and coerceAtLeast turns that into
        // 0. For example, the Sea color gives 3, so a Lighter background yields
        // AppTheme_Light_Sea.
        val index = accents.indexOfFirst { ContextCompat.getColor(activity, it) == accent }.coerceAtLeast(0)
        // The branches compare resolved color values. Each style array must keep the order of
        // accents so that the index picks the matching accent.
        return when (background) {
            ContextCompat.getColor(activity, R.color.colorBackgroundLighter) -> intArrayOf(R.style.AppTheme_Light_Grey, R.style.AppTheme_Light_Mint,
                R.style.AppTheme_Light_DeepPurple, R.style.AppTheme_Light_Sea, R.style.AppTheme_Light_Banana, R.style.AppTheme_Light_Bloody)
            ContextCompat.getColor(activity, R.color.colorBackgroundAmoled) -> intArrayOf(R.style.AppTheme_Amoled_Grey, R.style.AppTheme_Amoled_Mint,
                R.style.AppTheme_Amoled_DeepPurple, R.style.AppTheme_Amoled_Sea, R.style.AppTheme_Amoled_Banana, R.style.AppTheme_Amoled_Bloody)
            else -> intArrayOf(R.style.AppTheme_Dark_Grey, R.style.AppTheme_Dark_Mint,
                R.style.AppTheme_Dark_DeepPurple, R.style.AppTheme_Dark_Sea, R.style.AppTheme_Dark_Banana, R.style.AppTheme_Dark_Bloody)
        }[index]
    }
}
