/*
 * Wraps a channel list of ImportantNewsRawModel entries as one response.
 */
package ru.altavan.app.data.api.model

data class NewsRawResponse(val channel: List<ImportantNewsRawModel>)
