package cubi.casa.cubicapture

/**
 *  A helper Comparator for [ScanEvent].
 *  Sorts the list of scan events in ascending order by their scan start frame.
 */
class ScanEventStartFrameComparator : Comparator<ScanEvent> {
    /**
     * Events with the same start frame compare as equal.
     */
    override fun compare(firstEvent: ScanEvent, secondEvent: ScanEvent): Int {
        return compareValues(firstEvent.startFrame, secondEvent.startFrame)
    }
}
