package transition

import coil.request.ImageResult

/** Applies an [ImageResult] to a [TransitionTarget]. */
interface Transition {

    companion object {
        const val DEFAULT_DURATION = 0
    }

    /**
     * Implementations decide how the result's drawable reaches the target.
     */
    suspend fun transition(target: TransitionTarget, result: ImageResult)
}
