/*
 * Builds one shared AuthRepository on first access, using synchronized lazy.
 */
package ru.altavan.app.data.repository

object AuthRepositoryProvider {
    val instance: AuthRepository by lazy { AuthRepositoryImpl() }
}
