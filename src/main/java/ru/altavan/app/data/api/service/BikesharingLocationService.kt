/*
 * Retrofit calls for zone data under the client token header: all zones, usable zones, and the end
 * zones for one useZoneId. The end-zone call shares the uses response type.
 */
package ru.altavan.app.data.api.service

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import ru.altavan.app.data.api.model.ZoneResponse
import ru.altavan.app.data.api.model.ZoneUsesResponse

interface BikesharingLocationService {

    @GET("zones")
    @Headers("TokenNeeded: client")
    fun getZones(): Single<ZoneResponse>

    @GET("zones/uses")
    @Headers("TokenNeeded: client")
    fun getZonesUses(): Single<ZoneUsesResponse>

    @GET("zones/ends")
    @Headers("TokenNeeded: client")
    fun getZonesEnds(@Query("useZoneId") useZoneId: String): Single<ZoneUsesResponse>

}
