package cubi.casa.cubicapture.processing

import cubi.casa.cubicapture.utils.FeedbackGatherer
import cubi.casa.cubicapture.utils.PhotoCapturer
import cubi.casa.cubicapture.utils.ScanLog
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Utility for zipping scan data.
 *
 * Packages video, ARKit data, and config.json files into a single zip bundle.
 */
object ScanZipper {

    private const val BUFFER_SIZE = 16384

    // Files that must be present in the scan directory
    internal val requiredFileNames = listOf(
        ARDataWriter.FILE_NAME,
        ConfigJsonWriter.FILE_NAME,
        VideoEncoder.FILE_NAME,
    )

    // Optional files in the scan directory that should be added to the zip archive if they exist
    private val additionalFileNames = listOf(
        "intrinsics.json",
        "allDepthFrames.bin",
        "feedbackData.json",
        ScanLog.FILE_NAME,
        FeedbackGatherer.FILE_NAME,
        PhotoCapturer.JSON_FILE_NAME,
    )

    /**
     * Creates a zip file from the scan directory contents.
     *
     * Required files (arkitData.json, config.json and video.mp4)
     * must be present in the scan directory. Additional files are included only if they exist.
     *
     * The operation runs asynchronously and delivers the result to the main thread.
     *
     * @param scanDirectory Directory containing the scan files.
     * @param zipFile Target zip file to create or overwrite.
     * @param onSuccess Called with the created zip file on completion.
     * @param onError Called with the exception if zipping fails.
     */
    fun zip(
        scanDirectory: File,
        zipFile: File,
        onSuccess: (File) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // A new scope is created per call and nothing keeps it, so the job cannot be cancelled
        // from outside and runs until it finishes.
        CoroutineScope(Dispatchers.IO).launch {
            val requiredFiles = requiredFileNames.map { File(scanDirectory, it) }

            // Missing required files are reported together through onError before any zip is
            // written, so an existing archive stays untouched in that case.
            val missingFiles = requiredFiles.filterNot { it.exists() }
            if (missingFiles.isNotEmpty()) {
                val missingFilesString = missingFiles.joinToString { it.name }
                val e = MissingRequiredFilesException("Missing required files: $missingFilesString")
                // Both callbacks run on the main thread, never on the IO thread doing the work.
                withContext(Dispatchers.Main) {
                    onError(e)
                }
                return@launch
            }

            // Gathering runs outside the try block, so an exception thrown while listing photos is
            // not passed to onError.
            val filesToZip = gatherFilesToZip(scanDirectory, requiredFiles)

            try {
                writeZipFile(zipFile, filesToZip)

                withContext(Dispatchers.Main) {
                    onSuccess(zipFile)
                }
            } catch (e: Exception) { // Catches IOExceptions and SecurityExceptions
                withContext(Dispatchers.Main) {
                    onError(e)
                }
            }
        }
    }

    /**
     * Collects required and available optional files to include in the zip archive.
     *
     * Optional files and captured photos that are missing are silently ignored.
     *
     * @param scanDirectory Directory containing the scan files.
     * @param requiredFiles Files that must be present (already verified to exist).
     * @return List of all files to be included in the zip archive.
     */
    internal fun gatherFilesToZip(scanDirectory: File, requiredFiles: List<File>): List<File> {
        val additionalFiles = additionalFileNames
            .map { File(scanDirectory, it) }
            .filter { it.exists() }

        val capturedPhotos = PhotoCapturer.getCapturedPhotos(scanDirectory)

        // Including all required files, additional files, and captured photos in the zip file
        return requiredFiles + additionalFiles + capturedPhotos
    }

    /**
     * Writes the given files into a zip archive.
     *
     * The input streams are properly closed using the `.use` function, which automatically closes them
     * at the end of the block or if an exception occurs. Even though `ZipOutputStream.putNextEntry()` and
     * `ZipOutputStream.write()` throw exceptions automatically when needed,
     * explicit checks are done to ensure the existing archive file is deleted before writing a new one.
     *
     * @param zipFile The output zip file to be created.
     * @param filesToZip List of files to include in the archive.
     * @return The created zip file on success.
     * @throws IOException if the existing archive file cannot be deleted.
     */
    internal fun writeZipFile(zipFile: File, filesToZip: List<File>): File {

        // Deleting first means a failed write never leaves a stale archive that looks complete.
        if (zipFile.exists() && !zipFile.delete()) {
            throw IOException("Failed to delete existing zip file: ${zipFile.absolutePath}")
        }

        // The use block closes the zip stream even on failure, but a partly written archive is
        // left on disk.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), BUFFER_SIZE)).use { out ->
            val buffer = ByteArray(BUFFER_SIZE)

            // Entries are named by file name only, so two files with the same name make
            // putNextEntry throw a duplicate entry error.
            for (file in filesToZip) {
                FileInputStream(file).use { fis ->
                    BufferedInputStream(fis, buffer.size).use { origin ->
                        out.putNextEntry(ZipEntry(file.name))
                        var len: Int
                        // One 16384 byte buffer serves every file; read returns -1 at end of
                        // stream, and only len bytes from each read are written.
                        while ((origin.read(buffer).also { len = it }) != -1) { // may throw exception
                            out.write(buffer, 0, len)
                        }
                        out.closeEntry()
                    }
                }
            }
        }
        return zipFile
    }
}
