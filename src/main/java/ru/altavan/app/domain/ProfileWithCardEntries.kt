/*
 * Combines a profile response and a card entries response into one Pair, as an RxJava BiFunction
 * joining two results.
 */
package ru.altavan.app.domain

import io.reactivex.functions.BiFunction

import ru.altavan.app.data.api.model.CardEntriesResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.ProfileResponse

internal object ProfileWithCardEntries : BiFunction<ProfileResponse, CardEntriesResponse, Pair<ProfileResponse, List<CardsResponse>>> {
        /**
         * The card entries wrapper itself is dropped; only its entries list goes into the second
         * slot of the pair.
         */
        override fun apply(
            profileResponse: ProfileResponse,
            cardEntriesResponse: CardEntriesResponse
        ): Pair<ProfileResponse, List<CardsResponse>> = Pair(profileResponse, cardEntriesResponse.entries)
    }
