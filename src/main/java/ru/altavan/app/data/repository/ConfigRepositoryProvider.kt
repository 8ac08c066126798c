package ru.altavan.app.data.repository

/**
 * Провайдер доступа к репозиторию Config
 */
object ConfigRepositoryProvider {
    /**
     * Синглтон, обеспечивающий доступ к Config
     */
    val instance: ConfigRepositoryImpl by lazy {
        // lazy is synchronized by default, so only one instance is ever built.
        ConfigRepositoryImpl()
    }
}
