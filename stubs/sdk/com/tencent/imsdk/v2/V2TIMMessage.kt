// Stand-in for the Tencent IM SDK (not served by any registry): a one-to-one text message as the app
// reads it. See V2TIMManager.kt for how the stand-in works.
package com.tencent.imsdk.v2

class V2TIMTextElem internal constructor(val text: String?)

class V2TIMMessage internal constructor() {
    var msgID: String? = null
        internal set
    var sender: String? = null
        internal set
    /** The other party of the one-to-one conversation. */
    var userID: String? = null
        internal set
    var groupID: String? = null
        internal set
    var isSelf: Boolean = false
        internal set
    var elemType: Int = 0
        internal set
    /** 1 sending, 2 sent, 3 failed, 4 deleted from this user's view. */
    var status: Int = 1
        internal set
    var cloudCustomData: String? = null
    var textElem: V2TIMTextElem? = null
        internal set
    /** The service's message sequence: history pages continue below it. */
    internal var sequence = 0L
}
