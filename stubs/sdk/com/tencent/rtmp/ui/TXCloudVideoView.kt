/*
 * Stand-in for TRTC's render view (com.tencent.liteav:LiteAVSDK_TRTC). The served SDK loads Android
 * native libraries and needs Tencent's media servers; here the view is a plain container into which
 * no video is ever drawn. Only what the app calls is kept (stubs/sdk/README.md).
 */
package com.tencent.rtmp.ui

import android.content.Context
import android.widget.FrameLayout

class TXCloudVideoView(context: Context) : FrameLayout(context)
