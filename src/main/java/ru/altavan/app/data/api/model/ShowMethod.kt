/*
 * Three named modes; Gson maps these to JSON strings by exact constant name.
 */
package ru.altavan.app.data.api.model

enum class ShowMethod {
    Once,
    Everystart,
    Everybook
}
