/*
 * Collects scan log entries while recording is on and writes them to scanLog.json in the scan
 * directory, as a single object holding a logEntries array. Entries passed to addLogEntry while
 * recording is off are discarded, so recording must be turned on before entries arrive.
 */
package cubi.casa.cubicapture.utils

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonWriter
import cubi.casa.cubicapture.processing.JsonBatchWriter
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter

class ScanLog {

    private val _scanLogs: MutableList<LogEntry> = mutableListOf()

    var recording: Boolean = false

    val scanLogs: List<LogEntry>
        get() = _scanLogs

    fun addLogEntry(logEntry: LogEntry) {
        if (!recording) {
            return
        }
        _scanLogs.add(logEntry)
    }

    fun writeScanLogJson(
        scanDirectory: File?,
        onWriteError: (Exception) -> Unit) {

        val outputFile = File(scanDirectory, FILE_NAME)
        val gson = GsonBuilder().setPrettyPrinting().create()
        try {
            // Streams the JSON through a UTF-8 writer instead of building one string. outputStream
            // replaces any existing file, and only an IOException reaches onWriteError.
            outputFile.outputStream().use { outputStream ->
                JsonWriter(OutputStreamWriter(outputStream, "UTF-8")).use { writer ->
                    writer.setIndent("  ")
                    writer.beginObject()
                    JsonBatchWriter.writeJsonArray(writer, "logEntries", scanLogs, gson)
                    writer.endObject()
                }
            }
        } catch (io: IOException) {
            onWriteError(io)
        }
    }

    companion object {
        const val FILE_NAME = "scanLog.json"
    }
}
