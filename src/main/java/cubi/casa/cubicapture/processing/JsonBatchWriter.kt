package cubi.casa.cubicapture.processing

import com.google.gson.Gson
import com.google.gson.stream.JsonWriter

/**
 * Writes a list as a named JSON array in batches, as ARDataWriter writes its arrays, so no more
 * than one batch is held as JSON text at a time.
 */
object JsonBatchWriter {
    private const val BATCH_SIZE = 100

    fun <T> writeJsonArray(writer: JsonWriter, name: String, list: List<T>, gson: Gson) {
        writer.name(name).beginArray()
        // 250 items go in batches 0–99, 100–199 and 200–249; an empty list writes [].
        for (startIndex in list.indices step BATCH_SIZE) {
            val batch = list.subList(startIndex, minOf(startIndex + BATCH_SIZE, list.size))
            // The batch's own brackets are stripped so its elements join the array opened above.
            writer.jsonValue(gson.toJson(batch).removeSurrounding("[", "]").trim())
        }
        writer.endArray()
    }
}
