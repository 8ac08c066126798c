package ru.altavan.app.ui.main.rentControlDialog

/**
 * Four command modes, Wait, Resume, Check and None, for the rent-control dialog.
 */
enum class CommandWaitOrResume {
    Wait,
    Resume,
    Check,
    None;
}
