/*
 * Shows a one-time introduction carousel built on the AppIntro library. onCreate first sets the
 * app's default locale to the system language, then locks back navigation, turns off skipping and
 * adds seven slides in a fixed order, including terms and privacy pages. Pressing Done records
 * that the intro was completed, opens MainActivity and closes this screen.
 */
package com.MelmeTra.Fummy.activities

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.fragments.PrivacyPolicyFragment
import com.MelmeTra.Fummy.fragments.TOSFragment
import com.MelmeTra.Fummy.models.Intro
import com.MelmeTra.Fummy.models.save
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment
import com.github.appintro.AppIntroPageTransformerType

import java.util.Locale

class IntroActivity : AppIntro() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Change from system-wide locale to application locale
        val sysLocale = Resources.getSystem().configuration.locale
        // Only the language code is kept, so any country or variant in the system locale is
        // dropped before it is applied.
        val sysLanguage = sysLocale.language

        var myLocale = Locale(sysLanguage)
        var res: Resources = resources
        var conf = Configuration(res.configuration)
        Locale.setDefault(myLocale)
        conf.setLocale(myLocale)
        // This runs before any slide text is read, so every string lookup below happens after the
        // locale change.
        baseContext.resources.updateConfiguration(conf, baseContext.resources.displayMetrics)

        val color = resources.getColor(R.color.colorBackgroundDark)

        setTransformer(AppIntroPageTransformerType.Parallax(
            1.0,
            -1.0,
            2.0
        ))
        // With back locked and skip turned off, the user has to page through every slide,
        // including terms and privacy, to reach Done.
        setSystemBackButtonLocked(true)
        setSkipButtonEnabled(false)
        setStatusBarColor(color)
        setNavBarColor(color)
        addSlide(AppIntroFragment.newInstance(
            resources.getString(R.string.intro1_title),
            resources.getString(R.string.intro1_desc),
            imageDrawable = R.drawable.icon,
            backgroundColor = color
        ))
        addSlide(AppIntroFragment.newInstance(
            resources.getString(R.string.intro2_title),
            resources.getString(R.string.intro2_desc),
            imageDrawable = R.drawable.easy,
            backgroundColor = color
        ))
        addSlide(AppIntroFragment.newInstance(
            resources.getString(R.string.intro3_title),
            resources.getString(R.string.intro3_desc),
            imageDrawable = R.drawable.games,
            backgroundColor = color
        ))
        addSlide(AppIntroFragment.newInstance(
            resources.getString(R.string.intro4_title),
            resources.getString(R.string.intro4_desc),
            imageDrawable = R.drawable.cheat,
            backgroundColor = color
        ))
        // The order of the addSlide calls is the page order, so terms and privacy come after the
        // four feature slides and before the storage slide.
        addSlide(TOSFragment())
        addSlide(PrivacyPolicyFragment())
        addSlide(AppIntroFragment.newInstance(
            resources.getString(R.string.intro5_title),
            resources.getString(R.string.intro5_desc),
            imageDrawable = R.drawable.storage,
            backgroundColor = color
        ))
        setDoneText(resources.getString(R.string.ok))
    }

    public override fun onDonePressed(currentFragment: Fragment?) {
        // The completed state is saved before MainActivity starts and this activity finishes.
        Intro(true).save()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
        super.onDonePressed(currentFragment)
    }
}
