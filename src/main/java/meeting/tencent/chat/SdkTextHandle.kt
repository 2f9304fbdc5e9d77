/*
 * Marker interface with no members, used as the handle type inside SdkTextRecord.
 */
package meeting.tencent.chat

interface SdkTextHandle
