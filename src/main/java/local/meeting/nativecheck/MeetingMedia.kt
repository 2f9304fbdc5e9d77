/*
 * Declares the media session a meeting drives: it enters with a grant and reports lifecycle
 * through Events, controls the microphone, speaker, per-participant muting and sharing, and then
 * exits. Optional operations have default bodies that return false, return null or do nothing, so
 * an implementation can leave a feature out. Remote share rendering uses a view from
 * createRemoteShareView that is later passed to startRemoteShare for a user.
 */
package local.meeting.nativecheck

import android.content.Context
import android.view.View
import org.json.JSONException

interface MeetingMedia {
    interface Events {
        fun entered(result: Long)
        fun error(code: Int)
        /**
         * By default the message is dropped and only the code is forwarded.
         */
        fun error(code: Int, message: String?) = error(code)
        fun audioLevel(level: Int) {}
        fun exited(reason: Int)
        fun connectionLost() {}
        fun connectionAuthorizationExpired() {}
        fun localLeaseExpired() {}
        fun connectionRecovered() {}
        fun audioTraffic(sentKbps: Int, receivedKbps: Int) {}
    }

    fun enter(grant: MeetingGrant, events: Events)
    fun setSpeakerEnabled(enabled: Boolean): Boolean = false
    fun startMicrophone()
    fun stopMicrophone()
    fun setParticipantAudioMuted(mediaUserId: String, muted: Boolean): Boolean = false
    fun setRemoteRoster(members: List<MeetingLifecycleMember>, mutedPrincipals: Set<String>) = Unit
    fun createRemoteShareView(context: Context): View? = null
    fun setRemoteShareEvents(events: RemoteShareEvents?) = Unit
    fun startRemoteShare(userId: String, view: View) = Unit
    fun stopRemoteShare(userId: String) = Unit
    fun startSharing(events: (ShareEvent, Int?) -> Unit)
    fun stopSharing()

    interface RemoteShareEvents {
        fun available(userId: String, available: Boolean)
        fun frameSize(userId: String, width: Int, height: Int) {}
        fun firstFrame(userId: String)
        fun userLeft(userId: String)
    }

    /**
     * May throw JSONException while reading the grant, and false by default means the session was
     * not renewed.
     */
    @Throws(JSONException::class)
    fun renew(grant: MeetingGrant): Boolean = false
    fun exit()
}
