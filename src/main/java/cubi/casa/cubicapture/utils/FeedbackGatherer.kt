/*
 * Tracks open feedback conditions per type while recording, closes them into a finished list, and
 * writes that list with a duration to a JSON file. startEvent opens at most one event per type in
 * a map; endEvent or endAllEvents stamps the end frame, appends the event to events and clears its
 * slot. Only startEvent checks recording, so events already open can still be closed after
 * recording stops.
 */
package cubi.casa.cubicapture.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonWriter

import cubi.casa.cubicapture.processing.JsonBatchWriter

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class FeedbackGatherer {

    var recording: Boolean = false
    val events = mutableListOf<FeedbackEvent>()
    private val eventMap = mutableMapOf<EventType, FeedbackEvent?>()

    fun startEvent(eventType: EventType, frameIndex: Int) {
        if (!recording) return
        // A repeated start for a type that is already open keeps the original event and its
        // earlier start frame.
        val event = eventMap[eventType] ?: run {
            FeedbackEvent(eventType, frameIndex).also { eventMap[eventType] = it }
        }
        eventMap[eventType] = event
    }

    fun endEvent(type: EventType, endFrame: Int) {
        eventMap[type]?.let {
            add(event = it, endFrame = endFrame)
            eventMap[type] = null
        }
    }

    fun endAllEvents(endFrame: Int) {
        // Open events are closed in the map's key order, and their slots are set to null rather
        // than removed.
        for ((key, value) in eventMap) {
            value?.let {
                add(event = it, endFrame = endFrame)
                eventMap[key] = null
            }
        }
    }

    private fun add(event: FeedbackEvent, endFrame: Int) {
        event.endFrame = endFrame
        events.add(event)
    }

    /**
     * Only an IOException reaches onWriteError; any existing file is replaced, with "duration"
     * written before the "events" array.
     */
    fun writeFeedbackJson(scanDirectory: File?,duration: Int, onWriteError: (Exception) -> Unit) {
        val outputFile: File = File(scanDirectory, FILE_NAME)
        val gson: Gson = GsonBuilder().setPrettyPrinting().create()
        try {
            FileOutputStream(outputFile).use { fos ->
                JsonWriter(OutputStreamWriter(fos, "UTF-8")).use { writer ->
                    writer.setIndent("  ")
                    writer.beginObject()
                    writer.name("duration").value(duration)
                    JsonBatchWriter.writeJsonArray(writer, "events", events, gson)
                    writer.endObject()
                }
            }
        } catch (e: IOException) {
            onWriteError(e)
        }
    }

    companion object {
        const val FILE_NAME = "feedback.json"
    }
}
