/*
 * Pairs a method name string with a data payload typed only as Any.
 */
package ru.altavan.app.data.api.model

class SocketResponse(val method: String,
                     val data: Any
)
