/*
 * Lets a caller register a listener for login losses; the parameter accepts null.
 */
package meeting.tencent.chat

interface LoginSdkLossSource {
    fun observeLoss(listener: ((LoginSdkLoss) -> Unit)?)
}
