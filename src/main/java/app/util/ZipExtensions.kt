/*
 * Extracts a zip archive into a directory and rejects any entry whose resolved path lies outside
 * that directory. Two helpers copy bytes between a stream and a file.
 */
package app.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipFile

suspend fun unzip(source: File, targetDir: File?, onProgress: (Long) -> Unit) {
    // With no targetDir, a/b/data.zip unpacks into a/b/data.
    val target = targetDir ?: File(
        source.parentFile.absolutePath + File.separator + source.nameWithoutExtension
    )

    if (!target.exists()) {
        target.mkdirs()
    }

    val targetPath = target.canonicalPath

    ZipFile(source).use { zip ->
        zip
            .entries()
            .asSequence()
            .map { ZipIO(it, File(target.absolutePath + File.separator + it.name)) }
            .onEach { file ->
                val outputPath = file.output.canonicalPath
                // Canonical paths resolve .. segments, so an entry named ../x fails this check and
                // stops extraction. Entries written before it stay on disk.
                if (outputPath != targetPath &&
                    !outputPath.startsWith(targetPath + File.separator)
                ) {
                    throw IOException("Zip entry is outside of the target directory: ${file.entry.name}")
                }
            }
            .map { file ->
                file.output.parentFile?.let { f -> if (!f.exists()) f.mkdirs() }
                file
            }
            .filter { !it.entry.isDirectory }
            .forEach { (entry, output) ->
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(output).use { input.copyTo(it) }
                    // Reports the entry's uncompressed size, which is -1 when the archive does not
                    // record it.
                    onProgress(entry.size)
                }
            }
    }
}

fun OutputStream.copyFileTo(file: File) {
    use {
        file.inputStream()
            .use { it.copyTo(this) }
    }
}

fun InputStream.copyStreamTo(file: File) {
    use {
        file.outputStream()
            .use { this.copyTo(it) }
    }
}
