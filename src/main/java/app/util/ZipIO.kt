/*
 * Pairs one archive entry with the file it is written to.
 */
package app.util

import java.io.File
import java.util.zip.ZipEntry

data class ZipIO(
    val entry: ZipEntry,
    val output: File
)
