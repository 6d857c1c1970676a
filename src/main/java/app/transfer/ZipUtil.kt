package app.transfer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.devlomi.fireapp.utils.MyApp
import com.two3four.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Zips folders and files into one archive and reports the size of each file
 * added to it.
 */
class ZipUtil {

    private val progress = MutableLiveData<Long>()

    private val folderName = MyApp.context().getString(R.string.app_folder_name)

    private suspend fun addFileToZip(entryPathPrefix: String, filePath: String, out: ZipOutputStream?) {
        val file = File(filePath)

        // Subfolders are skipped, so only the top level of each folder is archived.
        if (file.isDirectory) return

        val buffer = ByteArray(1024)
        val fileInputStream = FileInputStream(filePath)
        // Entry name is prefix plus file name only, so a blank prefix gives a name starting with
        // "/".
        out?.putNextEntry(ZipEntry("$entryPathPrefix/${file.name}"))
        while (true) {

            val read = fileInputStream.read(buffer)
            // A read of 0 also ends the copy, not just -1 at end of stream.
            if (read <= 0) {
                break
            }

            //write the file to the output
            out?.write(buffer, 0, read)
        }
        fileInputStream.close()

        // Reports the size of the file just added, not a running total; observers must sum values
        // themselves. Set on the main thread, so no report is merged into the next one.
        withContext(Dispatchers.Main) { progress.value = file.length() }
    }

    fun getProgress(): LiveData<Long> = progress

    /**
     * Zips the contents of the given folders and the given files into [targetZipPath]
     */
    suspend fun zipFolders(folders: Array<String>, filesPath: Array<String>, targetZipPath: String) {
        val fos = FileOutputStream(targetZipPath)

        val zos = ZipOutputStream(fos)

        for (eachPath: String in folders) {
            val folderToZip = File(eachPath)
            // list() returns null for a missing or unreadable folder, which makes the !! throw.
            val fileList = folderToZip.list()
            for (file: String in fileList!!) {
                val child = folderToZip
                // Folders directly under the app folder keep only their own name; deeper ones also
                // keep their parent's name, for example "media/images".
                val folderName = if (child.parentFile.name == this.folderName)
                    child.name
                else "${child.parentFile.name}/${child.name}"

                val filePath = "$eachPath/$file"
                addFileToZip(folderName, filePath, zos)

            }
        }
        for (filePath: String in filesPath) {
            val file = File(filePath).toString()
            // Loose files get an empty prefix, so their entries sit at the archive root.
            addFileToZip("", file, zos)
        }

        zos.flush()
        // Closing writes the central directory; without it the archive is unreadable.
        zos.close()

    }
}
