package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Single
import ru.altavan.app.data.api.model.BindCardResponse
import ru.altavan.app.data.api.model.BonusesPacketsEntriesResponse
import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardEntriesResponse
import ru.altavan.app.data.api.model.PackagesResponse
import ru.altavan.app.data.api.model.PaymentZoneEntriesResponse
import ru.altavan.app.data.api.model.PlacesMyResponse
import ru.altavan.app.data.api.model.RatesEntriesResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.RuleEndOrderResponse
import ru.altavan.app.data.api.model.Transaction
import ru.altavan.app.data.api.model.TransactionReceipt
import ru.altavan.app.data.api.model.TransactionsPageResponse

/**
 * getUseRate returns RatesResponse directly instead of a Single, so callers get the value
 * synchronously. getTransactions requests page 1 when no page is given.
 */
interface PaymentRepository {
    /** Проверяет статус платежеспособности клиента */
    fun determineSolvencyStatus(): Single<SolvencyStatus>

    /** Список зон */
    fun getZones(): Single<PaymentZoneEntriesResponse>

    /** Стоимость поездки для модели ТС в конкретной зоне (тариф для модели) */
    fun getUseRate(vehicleModelId: String, useZoneId: String): RatesResponse?

    /** Получить список карт */
    fun getCards(): Single<CardEntriesResponse>

    /** Привязка новой карты
     * @param cardCryptogramPacket данные карты
     * @param cardHolder имя владельца карты */
    fun bindCard(cardCryptogramPacket: String, cardHolder: String): Single<BindCardResponse>

    /** Удаление карты
     * @param id Id удаляемой карты */
    fun cardDelete(id: String): Completable

    /** 3Ds-верификация новой карты */
    fun post3Ds(md: String, paRes: String): Completable

    /** Погашение задолженности по аккаунту */
    fun postDebt(cardId: String, accountId: String): Completable

    /** Покупка пакета бонусов
     * @param bonusPacketId Id пакета*/
    fun doPurchase(cardId: String, bonusPacketId: String): Completable

    /** Пакеты бонусов */
    fun getBonusesPackets(): Single<BonusesPacketsEntriesResponse>

    /** Пакеты депозита */
    fun getDepositPackages(): Single<PackagesResponse>

    /** Внести залог */
    fun putOnDeposit(cardId: String, depositPackageId: String): Single<BindCardResponse>

    /** Возврат залога */
    fun refundDeposit(): Completable

    /** История транзакций конкретного клиента */
    fun getTransactions(pageNumber: Int = 1): Single<TransactionsPageResponse>

    /** Тарифы доступные для текущего аккаунта пользователя */
    fun getRates(): Single<RatesEntriesResponse>

    /** Бонусный профиль */
    fun getProfile(): Single<BonusesProfileResponse>

    /** Места пользователя */
    fun getPlacesMy(): Single<PlacesMyResponse>

    /** Получение правил окончания заказа */
    fun getRuleEndOrder(): Single<RuleEndOrderResponse>

    /** Информация о транзакции из кеша */
    fun getTransactionCache(): Single<Transaction>

    /** Чек отдельной транзакции */
    fun getTransactionReceipt(transactionId: String): Single<TransactionReceipt>

    /** Сохранение информации о транзакции в кэш */
    fun setTransactionCache(transaction: Transaction)

    /**
     * NoCardNoDeposit covers both conditions at once, so callers check one value rather than
     * combining NoCard and NoDeposit.
     */
    enum class SolvencyStatus {
        Ok,
        NoDeposit,
        NoCard,
        NoCardNoDeposit
    }
}
