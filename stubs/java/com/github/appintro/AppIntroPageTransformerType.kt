// Stand-in for AppIntro's AppIntroPageTransformerType (com.github.appintro): how a slide's views move in
package com.github.appintro

/**
 * Only Parallax exists here; AppIntro also has Fade, Zoom, Flow, SlideOver and Depth.
 */
sealed class AppIntroPageTransformerType {
    /** Title, image and description slide in at the page width divided by their factor. */
    class Parallax(
        val titleParallaxFactor: Double = 1.0,
        val imageParallaxFactor: Double = -1.0,
        val descriptionParallaxFactor: Double = 2.0
    ) : AppIntroPageTransformerType()
}
