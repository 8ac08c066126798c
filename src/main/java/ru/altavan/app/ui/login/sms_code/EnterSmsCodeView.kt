package ru.altavan.app.ui.login.sms_code

import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.SkipStrategy
import moxy.viewstate.strategy.StateStrategyType
import ru.altavan.app.ui.base.BaseView

/**
 * Вью экрана ввода СМС-кода
 */
interface EnterSmsCodeView : BaseView {
    /** Открывает главный экран приложения */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun startMainScreen()

    /** Завершает текущий экран */
    @StateStrategyType(OneExecutionStateStrategy::class)
    fun finish()

    /** Выводит сообщение о неверно введенном СМС-коде */
    @StateStrategyType(SkipStrategy::class)
    fun showWrongSmsCodeError()

    /** Заполняет таймер
     * @param timeSeconds заданное время (в секундах)
     */
    @StateStrategyType(SkipStrategy::class)
    fun updateSmsTime(timeSeconds: Long)

    /** Сохраняет код страны и номер телефона */
    @StateStrategyType(SkipStrategy::class)
    fun savePhoneNumberAndRegion()

    /** Окно ошибки, т.к. аккаунт пользователя был заблокирован */
    @StateStrategyType(SkipStrategy::class)
    fun showUserBlockedError()
}
