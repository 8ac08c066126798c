/*
 * Retrofit calls for news that send no TokenNeeded header, unlike every other service here.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryName
import retrofit2.http.Url
import ru.altavan.app.data.api.model.ImportantNewsRawResponse
import ru.altavan.app.data.api.model.ImpotantNewsRequestBody
import ru.altavan.app.data.api.model.NewsRawResponse

interface BikesharingImportantNewsService {

    @GET
    fun getImportantNews(
        @Url url: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("language") language: String
    ) : Single<ImportantNewsRawResponse>

    @GET("newsApi.php")
    fun getImportantNewsFrom(@QueryName request: ImpotantNewsRequestBody) : Single<ImportantNewsRawResponse>

    @GET("postApi.php")
    fun getMenuNews(@QueryName request: ImpotantNewsRequestBody) : Single<NewsRawResponse>
}
