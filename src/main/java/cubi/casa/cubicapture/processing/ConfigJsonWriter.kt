/*
 * Writes a fixed config.json into a scan directory, listing six path strings (two empty, the rest
 * relative to that directory), and reports the outcome through exactly one of two callbacks. The
 * content never depends on the scan, so repeated calls produce the same file.
 */
package cubi.casa.cubicapture.processing

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import cubi.casa.cubicapture.data.Config
import java.io.File
import java.io.IOException

object ConfigJsonWriter {

    const val FILE_NAME = "config.json"

    fun writeJson(
        scanDirectory: File?,
        onWriteSuccess: () -> Unit,
        onWriteError: (e: Exception) -> Unit
    ) {
        // A null scanDirectory makes File resolve the name against the process working directory.
        val outputFile = File(scanDirectory, FILE_NAME)
        val configJson =
            Config(
                "",
                "./arkitData.json",
                "./video.mp4",
                "",
                "./feedback.json",
                "./scanLog.json"
            )

        try {
            // createNewFile returns false if the file already exists; writeText then overwrites
            // it.
            outputFile.createNewFile()

            // Convert the config object to JSON
            val gson: Gson = GsonBuilder().setPrettyPrinting().create()
            val jsonString: String = gson.toJson(configJson)
            outputFile.writeText(jsonString)

            onWriteSuccess()
        } catch (e: IOException) {

            // Only IOException is routed here; other exceptions propagate to the caller.
            onWriteError(e)
        }
    }
}
