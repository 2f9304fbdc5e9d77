/*
 * Groups nine read-only values into one record with value-based equality, hashing and copy.
 */
package local.meeting.nativecheck

/**
 * Only tail may be null; every other property must be supplied when constructing.
 */
data class TimelinePosition(
    val scrolling: Boolean,
    val firstIndex: Int,
    val firstOffset: Int,
    val distance: Int,
    val total: Int,
    val viewportEnd: Int,
    val tail: String?,
    val following: Boolean,
    val canScrollForward: Boolean,
)
