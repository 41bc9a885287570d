// Stand-in for AppIntro's SlidePolicy (com.github.appintro): a slide that can hold the intro until its policy is respected
package com.github.appintro

interface SlidePolicy {
    /**
     * A function here, where AppIntro declares isPolicyRespected as a val property.
     */
    fun isPolicyRespected(): Boolean

    fun onUserIllegallyRequestedNextPage()
}
