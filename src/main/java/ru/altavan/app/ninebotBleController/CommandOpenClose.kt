/*
 * Three lock commands (Open, Close, Check) plus None for no command.
 */
package ru.altavan.app.ninebotBleController

enum class CommandOpenClose {
    Open,
    Close,
    Check,
    None
}
