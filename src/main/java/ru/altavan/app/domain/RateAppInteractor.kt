/*
 * Decides whether to ask the user to rate the app and records the answer. isNeedRateApp compares
 * the order count with a configured threshold, checkRateAndPostReview marks the app as rated and
 * reports whether the store should open, and postReview sends the stars and comment to
 * LogRepository.
 */
package ru.altavan.app.domain

import io.reactivex.Completable
import io.reactivex.Single

import ru.altavan.app.data.repository.ConfigRepository
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LogRepository
import ru.altavan.app.data.repository.OrderingRepository
import ru.altavan.app.data.storage.StorageRepository

class RateAppInteractor(
    private val configRepository: ConfigRepository,
    private val storageRepository: StorageRepository,
    private val orderingRepository: OrderingRepository,
    private val logRepository: LogRepository
) {

    fun isNeedRateApp(): Single<Boolean> {
        return this.orderingRepository.getOrders(1)
            .map {
                return@map it.let {
                    // With a threshold of 3 and a totalItems of 5, this is true until the app is
                    // marked as rated.
                    !this.storageRepository.getIsAppRated() && it.totalItems >= this.configRepository.getTripsToRateApp()
                }
            }
    }

    fun checkRateAndPostReview(stars: Int): Single<Boolean> {
        // Both branches mark the app as rated, so any answer stops future prompts. With a
        // threshold of 4, four stars return true and three return false. The threshold is read
        // from ConfigRepositoryProvider, not from the injected configRepository.
        return if (stars >= ConfigRepositoryProvider.instance.getNumberOsStarsToOpenTheAppStore()) {
            this.storageRepository.putIsAppRated(true)
            Single.just(true)
        } else {
            this.storageRepository.putIsAppRated(true)
            Single.just(false)
        }
    }

    fun postReview(stars: Int, comment: String): Completable {
        return this.logRepository.postReview(stars, comment)
    }
}
