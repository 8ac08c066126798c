/*
 * Loads startup data from remote repositories and caches it in local storage objects before the
 * app's main screens need it. initializeProfileData refreshes config, then fetches the profile and
 * hands it to analytics and storage. initializeMainData starts a detached device-info upload, then
 * runs one request after another, caching each response, and returns the model order rules.
 * initNoAuthInitialData runs a shorter chain that skips the profile, rates, deposit packages, card
 * and places requests. In both chains a failing request errors the returned Single and no later
 * request starts.
 */
package ru.altavan.app.domain

import android.util.Log
import io.reactivex.Single
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.Singles
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.EndRulesEntriesResponse
import ru.altavan.app.data.api.model.ModelOrderRule
import ru.altavan.app.data.api.model.PaymentZoneEntriesResponse
import ru.altavan.app.data.api.model.PaymentZoneResponse
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.RuleEndOrderResponse
import ru.altavan.app.data.api.model.ZoneUsesResponse
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.BikesRepositoryProvider
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl

/**
 * Holds no state of its own; every method reaches singletons through providers and shares results
 * by writing them into the storage objects, so only the order rules come back as a return value.
 */
class MainDataInitializerInteractor {

    fun initializeProfileData(): Single<ProfileResponse> {
        // Its return value is not used, so the profile request below is not chained after this
        // update.
        ConfigRepositoryProvider.instance
                .updateData()

        // No schedulers are added here, so the caller chooses the threads and nothing runs until
        // the caller subscribes.
        return ProfileRepositoryProvider
                .getInstance()
                .getProfile()
                .doAfterSuccess {
                    // doAfterSuccess runs after the subscriber has received the profile, so
                    // analytics and storage are updated after the caller's success callback.
                    Log.d("LogAY","initializeProfileData (getProfile()) success ...")
                    AnalyticServiceProvider.instance.setupUserProperties(it)
                    StorageSplashRepositoryHawkImpl.putProfile(it)
                }
                .doFinally {
                    // doFinally fires on success, on error and on dispose, so this line also logs
                    // failed or cancelled requests.
                    Log.d("LogAY","getProfile() finished...")
                }
    }

    fun initializeMainData(): Single<List<ModelOrderRule>> {
        Log.d("LogAY","initializeOtherData()")
        // Subscribed right away with its own schedulers, and the returned Disposable is dropped; a
        // failure is only logged and never fails the Single that initializeMainData returns.
        ProfileRepositoryProvider
                .getInstance()
                .sendDeviceInfo()
                .addSchedulers()
                .subscribe({}, { Log.d("LogAY","sendDeviceInfo() failed: $it") })

        // Each flatMap ignores the value it receives and only starts the next request after the
        // previous one succeeds.
        return PaymentRepositoryProvider
                .instance
                .getRates()
                .doAfterSuccess {
                    StorageRepositoryImpl.putRates(it.entries)
                }
                .doFinally {
                    Log.d("LogAY","getRates() finished...")
                }
                .flatMap {
                    PaymentRepositoryProvider
                            .instance
                            .getDepositPackages()
                            .doAfterSuccess {
                                StorageRepositoryImpl.putDepositPackages(it)
                            }
                }
                .doFinally {
                    Log.d("LogAY","getDepositPackages() finished...")
                }
                .flatMap {
                    // This response is not cached; the chain only waits for it to succeed before
                    // requesting cards.
                    PaymentRepositoryProvider
                            .instance
                            .getProfile()
                }
                .doFinally {
                    Log.d("LogAY","getProfile() finished...")
                }
                .flatMap {
                    PaymentRepositoryProvider
                            .instance
                            .getCards()
                            .doAfterSuccess {
                                StorageSplashRepositoryHawkImpl.putBankCards(it.entries)
                            }
                }
                .doFinally {
                    Log.d("LogAY","getCards() finished...")
                }
                .flatMap {
                    BikesRepositoryProvider
                            .instance
                            .getBikeModel()
                            .doAfterSuccess {
                                StorageRepositoryImpl.putBikeModels(it.entries)
                            }
                }
                .doFinally {
                    Log.d("LogAY","getBikeModel() finished...")
                }
                .flatMap {
                    // The three requests are subscribed together, and zip waits for all of them;
                    // if any one fails, zip fails. The combiner returns Unit, so the next flatMap
                    // receives Unit.
                    Single.zip(
                            PaymentRepositoryProvider.instance.getZones(),
                            PaymentRepositoryProvider.instance.getRuleEndOrder(),
                            LocationRepositoryProvider.instance.getZonesUses(),
                            Function3<PaymentZoneEntriesResponse, RuleEndOrderResponse, ZoneUsesResponse, Unit> { t1, t2, t3 ->
                                val mutableMapRules = linkedMapOf<String, EndRulesEntriesResponse>()
                                // Rules are keyed by id in a LinkedHashMap, so a duplicate id
                                // keeps the later entry at the first entry's position. For
                                // example, ids a, b, a give two keys, a then b, with a holding the
                                // third entry.
                                t2.entries.forEach {
                                    mutableMapRules[it.id] = it
                                }
                                StorageSplashRepositoryHawkImpl.putMapRules(mutableMapRules)

                                val mutableMap = linkedMapOf<String, PaymentZoneResponse>()
                                val setZoneResponse = mutableListOf<PaymentZoneResponse>()

                                t1.entries.forEach {
                                    mutableMap[it.zoneId] = it
                                }

                                // Only the keyed map is stored here, whereas initNoAuthInitialData
                                // also stores the plain list through putPaymentZones.
                                StorageSplashRepositoryHawkImpl.putMapPaymentZones(mutableMap)
                                StorageSplashRepositoryHawkImpl.putUsesZones(t3.entries)
                                Unit
                            })
                }
                .doFinally {
                    Log.d("LogAY","Single.zip() finished...")
                }
                .flatMap {
                    PaymentRepositoryProvider
                            .instance
                            .getPlacesMy()
                            .doAfterSuccess {
                                // Only the Apple Pay flag is kept from this response.
                                StorageRepositoryImpl.setUseApplePay(it.useApplePay)
                            }
                }
                .doFinally {
                    Log.d("LogAY","getPlacesMy() finished...")
                }
                .flatMap {
                    // The order rules become the result of the whole chain and are not cached
                    // here.
                    OrderingRepositoryProvider
                            .instance
                            .getModelOrderRules()
                }
                .doFinally {
                    Log.d("LogAY","getModelOrderRules() finished...")
                }
    }

    /**
     * Singles.zip from RxKotlin emits a Triple, which map destructures into the three responses.
     */
    fun initNoAuthInitialData(): Single<List<ModelOrderRule>> =
            Singles.zip(
                    PaymentRepositoryProvider.instance.getZones(),
                    PaymentRepositoryProvider.instance.getRuleEndOrder(),
                    LocationRepositoryProvider.instance.getZonesUses())
                    .map { (t1, t2, t3) ->
                        val mutableMapRules = linkedMapOf<String, EndRulesEntriesResponse>()
                        t2.entries.forEach {
                            mutableMapRules[it.id] = it
                        }
                        StorageSplashRepositoryHawkImpl.putMapRules(mutableMapRules)

                        val mutableMap = linkedMapOf<String, PaymentZoneResponse>()
                        t1.entries.forEach {
                            mutableMap[it.zoneId] = it
                        }

                        // The zones are stored twice, once as the list and once as a map keyed by
                        // zoneId in which a later duplicate zoneId overwrites an earlier one.
                        StorageSplashRepositoryHawkImpl.putPaymentZones(t1.entries)
                        StorageSplashRepositoryHawkImpl.putMapPaymentZones(mutableMap)
                        StorageSplashRepositoryHawkImpl.putUsesZones(t3.entries)
                        // The next flatMap ignores this value; it only marks that the caching step
                        // has finished.
                        t3
                    }
                    .flatMap {
                        BikesRepositoryProvider
                                .instance
                                .getBikeModel()
                                .doAfterSuccess {
                                    StorageRepositoryImpl.putBikeModels(it.entries)
                                }
                    }
                    .flatMap {
                        // The order rules are the value that this path returns.
                        OrderingRepositoryProvider
                                .instance
                                .getModelOrderRules()
                    }

}
