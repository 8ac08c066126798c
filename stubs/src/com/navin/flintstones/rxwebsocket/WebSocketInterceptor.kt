// Stand-in for RxWebsocket (com.navin.flintstones.rxwebsocket), not served by any registry here: the
// members this project calls, over okhttp3 WebSocket and RxJava 2.
package com.navin.flintstones.rxwebsocket

/** Rewrites each received text frame before it is handed out as a [RxWebsocket.Message]. */
fun interface WebSocketInterceptor {
    fun intercept(data: String): String
}
