/*
 * Four plain constants, Wait, Resume, Check and None, with no behaviour of their own.
 */
package ru.altavan.app.ui.main.bicycleFinishRentHintDialog

enum class CommandWaitOrResume {
    Wait,
    Resume,
    Check,
    None
}
