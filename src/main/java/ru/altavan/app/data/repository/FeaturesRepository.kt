/*
 * Reports whether the news and important-news features are on by reading boolean resources through
 * App.context, so the flags are fixed at build time.
 */
package ru.altavan.app.data.repository

import ru.altavan.app.App
import ru.altavan.app.R

object FeaturesRepository {
    fun isNewsFeatureEnabled(): Boolean {
        return App.context.resources.getBoolean(R.bool.isNewsFeatureEnabled)
    }

    fun isImportantNewsFeatureEnabled(): Boolean {
        return App.context.resources.getBoolean(R.bool.isImportantNewsFeatureEnabled)
    }
}
