/*
 * Plain, non-data class wrapping one ActivityResponse, so equality is by reference.
 */
package ru.altavan.app.data.api.model

class SocketActivityData(val result: ActivityResponse)
