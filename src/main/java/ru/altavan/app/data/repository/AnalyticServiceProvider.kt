/*
 * Builds one shared AnalyticService on first access, using Kotlin's synchronized lazy.
 */
package ru.altavan.app.data.repository

object AnalyticServiceProvider {
    val instance: AnalyticService by lazy { AnalyticServiceCrashlyticsImpl() }
}
