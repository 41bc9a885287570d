// Stand-in for AppIntro's AppIntro activity (com.github.appintro): shows the added slides in order with Skip/Next/Done
package com.github.appintro

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

open class AppIntro : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private var current = 0
    private var backLocked = false
    private var parallax: AppIntroPageTransformerType.Parallax? = null
    private lateinit var container: FrameLayout
    private lateinit var skipButton: Button
    lateinit var nextButton: Button
        private set
    lateinit var doneButton: Button
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Subclasses add their slides again on every create, so only the position is restored, not the fragments.
        super.onCreate(null)
        current = savedInstanceState?.getInt(CURRENT) ?: 0
        // Slides sit in a plain FrameLayout and change only through the buttons and back. AppIntro
        // itself pages them in a ViewPager that can also be swiped.
        container = FrameLayout(this).apply { id = View.generateViewId() }
        skipButton = button("SKIP") { goTo(slides.lastIndex) }
        nextButton = button("NEXT") { goTo(current + 1) }
        doneButton = button("DONE") { if (respected(current)) onDonePressed(slides[current]) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply {
                addView(skipButton)
                addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
                addView(nextButton)
                addView(doneButton)
            })
        })
        updateButtons()
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        id = View.generateViewId()
        this.text = text
        setOnClickListener { onClick() }
    }

    /** A SlidePolicy slide that is not respected is told so and holds the intro. */
    private fun respected(index: Int): Boolean {
        val slide = slides[index]
        if (slide !is SlidePolicy || slide.isPolicyRespected()) return true
        slide.onUserIllegallyRequestedNextPage()
        return false
    }

    private fun goTo(target: Int) {
        var index = current
        while (index < minOf(target, slides.lastIndex) && respected(index)) index++
        show(index)
    }

    private fun show(index: Int) {
        val slide = slides[index]
        if (index == current && slide.isAdded) return
        val transaction = supportFragmentManager.beginTransaction()
        slides.getOrNull(current)?.takeIf { it.isAdded }?.let { transaction.hide(it) }
        if (slide.isAdded) transaction.show(slide) else transaction.add(container.id, slide)
        transaction.commitNow()
        val direction = if (index > current) 1 else -1
        current = index
        updateButtons()
        parallax?.run {
            mapOf(AppIntroFragment.TITLE to titleParallaxFactor, AppIntroFragment.IMAGE to imageParallaxFactor,
                AppIntroFragment.DESCRIPTION to descriptionParallaxFactor).forEach { (tag, factor) ->
                slide.view?.findViewWithTag<View>(tag)?.apply {
                    translationX = (direction * container.width / factor).toFloat()
                    animate().translationX(0f)
                }
            }
        }
    }

    private fun updateButtons() {
        val last = current >= slides.lastIndex
        nextButton.visibility = if (last) View.GONE else View.VISIBLE
        doneButton.visibility = if (last) View.VISIBLE else View.GONE
    }

    fun addSlide(fragment: Fragment) {
        slides += fragment
        if (slides.lastIndex == current) show(current)
        updateButtons()
    }

    fun setTransformer(transformer: AppIntroPageTransformerType) {
        // Only the Parallax type is accepted; any other transformer fails this cast with a
        // ClassCastException. AppIntro's own setTransformer also takes types such as Fade, Zoom
        // and Depth.
        parallax = transformer as AppIntroPageTransformerType.Parallax
    }

    fun setSystemBackButtonLocked(locked: Boolean) {
        backLocked = locked
    }

    fun setSkipButtonEnabled(enabled: Boolean) {
        skipButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    fun setNavBarColor(color: Int) {
        window.navigationBarColor = color
    }

    fun setDoneText(text: CharSequence?) {
        doneButton.text = text
    }

    /** Done ends the intro; subclasses do their own work first. */
    protected open fun onDonePressed(currentFragment: Fragment?) {
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CURRENT, current)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            backLocked -> {}
            current > 0 -> show(current - 1)
            else -> super.onBackPressed()
        }
    }

    private companion object {
        const val CURRENT = "appintro.current"
    }
}
