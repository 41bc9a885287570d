/*
 * Formats a Long as binary digits with leading zeros; longer results are never truncated.
 */
package app.talvivia

object BinaryUtils {
    /** The binary digits of value, left-padded with zeros to length, e.g. (5, 6) gives "000101". */
    fun toPaddedBinary(value: Long, length: Int): String = java.lang.Long.toBinaryString(value).padStart(length, '0')
}
