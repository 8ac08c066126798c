/*
 * Every read of instance builds a new RegistrationChatInteractor; nothing is cached.
 */
package ru.altavan.app.domain

object RegistrationChatInteractorProvider {
    val instance: RegistrationChatInteractor get() = RegistrationChatInteractor()
}
