/*
 * Gathers small static helpers, exposed to Java through @JvmStatic, that build strings by
 * concatenation or StringBuilder appends. Several take a caller's builder, append to it, and
 * return its whole content, so the builder keeps the added text afterwards. A few also log at
 * debug level, add a trace to a KryoException, or create new Kotlin Ref holders. Concatenating a
 * null object gives the text "null".
 */
package app.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import app.data.SizeProvider
import app.talvivia.BinaryUtils
import com.MelmeTra.Fummy.AlriRa
import com.esotericsoftware.kryo.KryoException
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser

object StringHelper {
    /**
     * Computes outputStart + (input - inputStart) * inputEnd: with input 5, inputStart 2, inputEnd
     * 3 and outputStart 10, the result is 10 + 3 * 3 = 19.
     */
    @JvmStatic
    fun mapRange(input: Float, inputStart: Float, inputEnd: Float, outputStart: Float): Float =
            outputStart + (input - inputStart) * inputEnd

    @JvmStatic
    fun sumWithSize(data: SizeProvider, carry: Int, block: Int): Int = data.size() + carry + block

    @JvmStatic
    fun concatObject(key: String, data: Object?): String = key + data

    @JvmStatic
    fun concatStrings(key: String, data: String): String = key + data

    @JvmStatic
    fun concatThreeStrings(key: String, data: String, suffix: String): String = key + data + suffix

    /**
     * Returns everything in the builder, including text that was there before this call.
     */
    @JvmStatic
    fun appendTwo(builder: StringBuilder, key: String, data: String): String {
        builder.append(key)
        builder.append(data)
        return builder.toString()
    }

    @JvmStatic
    fun appendParserPosition(parser: XmlPullParser, buffer: StringBuilder, state: String): String {
        buffer.append(parser.getPositionDescription())
        buffer.append(state)
        return buffer.toString()
    }

    @JvmStatic
    fun newBuilder(value: String): StringBuilder = StringBuilder().append(value)

    @JvmStatic
    fun newBuilderWithInt(name: String, attributeIndex: Int, value: String): StringBuilder =
            StringBuilder().append(name).append(attributeIndex).append(value)

    @JvmStatic
    fun newBuilderPair(namespace: String, name: String): StringBuilder =
            StringBuilder().append(namespace).append(name)

    @JvmStatic
    fun newBuilderTriple(namespace: String, name: String, value: String): StringBuilder =
            StringBuilder().append(namespace).append(name).append(value)

    /**
     * Returns a new holder whose element starts at 0.
     */
    @JvmStatic
    fun newIntRef(value: Any?): Ref.IntRef {
        return Ref.IntRef()
    }

    /**
     * Reads the application context from the companion, logs the message under the tag, and
     * returns that context.
     */
    @JvmStatic
    fun logContext(app: AlriRa.Companion, tag: String, message: String, companion: AlriRa.Companion): Context {
        val context = app.applicationContext
        Log.d(tag, message)
        return context
    }

    /**
     * Returns a new holder whose element starts as null.
     */
    @JvmStatic
    fun newObjectRef(value: Any?): Ref.ObjectRef<Any?> {
        return Ref.ObjectRef<Any?>()
    }

    /**
     * Whatever is already in trace comes first, then the class name and className; the builder's
     * full text becomes one Kryo trace entry.
     */
    @JvmStatic
    fun addTraceWithClassName(key: Class<*>, trace: StringBuilder, className: String, data: KryoException) {
        trace.append(key.getName())
        trace.append(className)
        data.addTrace(trace.toString())
    }

    @JvmStatic
    fun logFragment(trace: StringBuilder, data: Fragment, message: String) {
        trace.append(data)
        Log.d(message, trace.toString())
    }

    @JvmStatic
    fun appendFormatted(digits: Long, position: Int, buffer: StringBuilder): String {
        buffer.append(BinaryUtils.toPaddedBinary(digits, position))
        return buffer.toString()
    }

    @JvmStatic
    fun stackTraceString(data: Exception, buffer: StringBuilder, separator: String): String {
        buffer.append(Log.getStackTraceString(data))
        return buffer.toString()
    }

    @JvmStatic
    fun concatInt(data: String, key: Int): String = data + key

    @JvmStatic
    fun concatLong(data: String, key: Long): String = data + key

    @JvmStatic
    fun concatUri(data: String, key: Uri): String = data + key

    @JvmStatic
    fun concatFragment(value: String, fragment: Fragment, suffix: String): String =
            value + fragment + suffix
}
