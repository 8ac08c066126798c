/*
 * Turns a change between two ActivityStatus values into a single event for the activity.
 */
package ru.altavan.app.data.api.model

enum class ActivityEvent {
    Created,
    InfoUpdate,
    LockOpened,
    LockClosed,
    Resumed,
    Finished,
    Undefined;

    companion object {
        /**
         * Checks run in order and the first match wins: a null old state always gives Created, NA
         * gives Finished before the equality test, and OPENING to ORDERED gives LockOpened. A pair
         * such as BOOKING to ORDERED gives Undefined.
         */
        fun determineEvent(oldState: ActivityStatus?, newState: ActivityStatus): ActivityEvent {
            return when {
                oldState == null -> Created
                newState == ActivityStatus.NA -> Finished
                oldState == newState -> InfoUpdate
                oldState == ActivityStatus.OPENING && newState == ActivityStatus.ORDERED -> LockOpened
                oldState != ActivityStatus.WAITING && newState == ActivityStatus.WAITING -> LockClosed
                oldState == ActivityStatus.WAITING && newState == ActivityStatus.OPENING -> Resumed
                else -> Undefined
            }
        }
    }
}
