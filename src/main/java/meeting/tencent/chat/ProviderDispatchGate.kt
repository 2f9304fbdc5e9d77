/*
 * Checks run before creating and before sending; false aborts.
 */
package meeting.tencent.chat

interface ProviderDispatchGate {
    fun beforeCreate(): Boolean
    fun beforeSend(): Boolean
}
