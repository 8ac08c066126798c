package ru.altavan.app.data.repository

/**
 * Провайдер доступа к репозиторию Driver Lock
 */
object DriverLockRepositoryProvider {

    /**
     * Синглтон, обеспечивающий доступ к Driver Lock
     */
    val instance: DriverLockRepository by lazy {
        // lazy is synchronized by default, so only one instance is ever built.
        DriverLockRepositoryImpl()
    }
}
