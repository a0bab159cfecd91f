/*
 * Two RecyclerView adapters feed ScanPlayback's horizontal lists. ScanEventAdapter shows every
 * event of the scan and reports row taps back to its listener. ActiveEventAdapter shows only the
 * events covering the frame on screen. Each holds a list replaced whole by submit, which redraws
 * every row with notifyDataSetChanged instead of computing a diff.
 */
package cubi.casa.cubicapture

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cubi.casa.cubicapture.databinding.ActiveEventLayoutBinding
import cubi.casa.cubicapture.databinding.ScanEventLayoutBinding

/**
 * The events list of [ScanPlayback]: a row per event with its name and start time; tapping a
 * row tells the [listener].
 */
internal class ScanEventAdapter(
    private val listener: ScanEventListener,
    private val timeText: (frame: Int) -> String,
) : RecyclerView.Adapter<ScanEventAdapter.ViewHolder>() {
    /**
     * Replaced, never edited, by submit; until the first submit the list shows no rows.
     */
    private var events: List<ScanEvent> = emptyList()

    class ViewHolder(val binding: ScanEventLayoutBinding) : RecyclerView.ViewHolder(binding.root)

    @SuppressLint("NotifyDataSetChanged")
    fun submit(events: List<ScanEvent>) {
        this.events = events
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ScanEventLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = events[position]
        holder.binding.nameText.text = event.name
        // The start time comes from the owner's formatter; ScanPlayback passes its toTimeString.
        holder.binding.timeText.text = timeText(event.startFrame)
        // bindingAdapterPosition is read at tap time, so it reflects changes since binding; for a
        // holder no longer bound it is RecyclerView.NO_POSITION.
        holder.binding.root.setOnClickListener { listener.onScanEventClick(event, holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = events.size
}

/**
 * The active events of [ScanPlayback]: the events whose span holds the current frame.
 */
internal class ActiveEventAdapter : RecyclerView.Adapter<ActiveEventAdapter.ViewHolder>() {
    private var events: List<ScanEvent> = emptyList()

    class ViewHolder(val binding: ActiveEventLayoutBinding) : RecyclerView.ViewHolder(binding.root)

    @SuppressLint("NotifyDataSetChanged")
    fun submit(events: List<ScanEvent>) {
        // showFrame submits on every frame it shows. This List equality check, element by element,
        // skips the redraw while the same events stay active, instead of rebinding all rows each
        // frame.
        if (events == this.events) return
        this.events = events
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ActiveEventLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.nameText.text = events[position].name
    }

    override fun getItemCount() = events.size
}
