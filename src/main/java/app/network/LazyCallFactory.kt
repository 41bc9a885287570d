package app.network

import okhttp3.Call
import okhttp3.Request

/** A [Call.Factory] that lazily obtains an instance of the base [Call.Factory]. */
internal class LazyCallFactory(
    private val lazyFactory: Lazy<Call.Factory>
) : Call.Factory {
    /**
     * The base factory is resolved on the first request, not at construction.
     */
    override fun newCall(request: Request) = lazyFactory.value.newCall(request)
}
