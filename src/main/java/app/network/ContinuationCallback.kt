/*
 * Bridges an asynchronous OkHttp call to a suspended coroutine: a response or a failure resumes
 * the continuation, and calling this object as a cancellation handler cancels the call.
 */
package app.network

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ContinuationCallback(
    private val call: Call,
    private val continuation: CancellableContinuation<Response>
) : Callback, (Throwable?) -> Unit {

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }

    override fun onFailure(call: Call, e: IOException) {
        // A failure on a call that was already cancelled is not passed into the continuation.
        if (!call.isCanceled()) continuation.resumeWithException(e)
    }

    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (ignored: Throwable) {}
    }
}
