package ru.altavan.app.domain

import ru.altavan.app.data.storage.StorageRepositoryImpl

object ScooterUsageInstructionInteractor {

    /**
     * The stored count goes up by one on every call, before it is read back for the comparison.
     */
    fun isNeedShowInstruction(): Boolean {
        StorageRepositoryImpl.putScooterInstructionViewsCount(StorageRepositoryImpl.getScooterInstructionViewsCount() + 1L)
        return (StorageRepositoryImpl.getScooterInstructionViewsCount() < 1L)
    }
}
