package transition

import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult

/** A [Transition] that immediately sets the result's drawable on the target. */
object NoneTransition : Transition {

    /**
     * Both result kinds hand over the result's drawable with no animation; success and error go to
     * matching target callbacks.
     */
    override suspend fun transition(target: TransitionTarget, result: ImageResult) {
        when (result) {
            is SuccessResult -> target.onSuccess(result.drawable)
            is ErrorResult -> target.onError(result.drawable)
        }
    }

    override fun toString() = "coil.transition.${javaClass.simpleName}"
}
