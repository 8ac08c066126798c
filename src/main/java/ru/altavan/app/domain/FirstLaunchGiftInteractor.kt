package ru.altavan.app.domain

import io.reactivex.Single

import ru.altavan.app.data.api.model.BonusesResponse
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl

/**
 * Интерактор для проверки условий первого запуска с подарком.
 */
class FirstLaunchGiftInteractor {

    /**
     * Проверяет условия подарка при первом запуске приложения:
     * - флаг isFirstLaunch == true,
     * - список заказов пустой,
     * - бонусы > 0 в кэше профиля.
     * Если все условия выполнены, возвращает бонусный баланс, иначе NoGift.
     */
    fun isFirstLaunchWithGift(): Single<FirstLaunchStatus> =
        OrderingRepositoryProvider.instance
            .getOrders()
            .flatMap { ordersPage ->
                if (ordersPage.totalItems == 0 && StorageRepositoryImpl.isFirstLaunch()) {
                    // получаем профиль пользователя из кэша (Hawk)
                    val profile = StorageSplashRepositoryHawkImpl.getProfile()
                    // A missing cached profile or bonus value counts as no gift.
                    val bonuses = profile?.bonuses
                    // The first-launch flag is cleared only when a gift is returned. With zero
                    // bonuses it stays set, so a later call can still show the gift.
                    if (bonuses?.value != null && bonuses.value > 0) {
                        // сбрасываем флаг первого запуска, чтобы не показывать больше
                        StorageRepositoryImpl.setIsFirstLaunch(false)
                        // The profile is read from the cache again, and an empty BonusesResponse
                        // is used if it is gone.
                        Single.just(
                            FirstLaunchStatus.FirstLaunchWithGift(
                                bonuses = StorageSplashRepositoryHawkImpl.getProfile()?.bonuses ?: BonusesResponse()
                            )
                        )
                    } else {
                        Single.just(FirstLaunchStatus.NoGift)
                    }
                } else {
                    // Any existing order or a cleared flag means no gift. Errors from getOrders
                    // reach the subscriber unchanged.
                    Single.just(FirstLaunchStatus.NoGift)
                }
            }

    /**
     * Статус при первом запуске с подарком.
     */
    sealed class FirstLaunchStatus {
        /** Подарок есть: при первом запуске и бонусы > 0 */
        data class FirstLaunchWithGift(val bonuses: BonusesResponse) : FirstLaunchStatus()
        object NoGift : FirstLaunchStatus()
    }
}
