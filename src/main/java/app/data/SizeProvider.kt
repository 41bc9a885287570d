/*
 * Declares one method that reports a size as an Int.
 */
package app.data

interface SizeProvider {
    fun size(): Int
}
