/*
 * An error key with its messages, compared and hashed by key alone.
 */
package ru.altavan.app.data.api.model

class ErrorItem(
    val key: String?
) {

    var value: List<String>? = null
        private set


    /**
     * Items with equal keys are equal even when their values differ, so a set keeps one per key.
     */
    override fun equals(other: Any?): Boolean {
        return other is ErrorItem && key == other.key
    }

    override fun hashCode(): Int {
        // A null key hashes to 0, which matches equals treating two null keys as equal.
        return key?.hashCode() ?: 0
    }
}
