/*
 * Pulls one named entry out of an open zip4j archive into a chosen file.
 */
package app.talvivia

import net.lingala.zip4j.ZipFile
import java.io.File

object ZipExtractor {
    /**
     * Extracts the single entry entryName to destination. A missing entry or any failure gives false.
     */
    fun extractEntry(entryName: String, zipFile: ZipFile, destination: File): Boolean {
        return try {
            val header = zipFile.getFileHeader(entryName) ?: return false
            // The entry is written into destination's folder under destination's own name, not the
            // entry's.
            zipFile.extractFile(header, destination.parent, destination.name)
            true
        } catch (e: Exception) {
            false
        }
    }
}
