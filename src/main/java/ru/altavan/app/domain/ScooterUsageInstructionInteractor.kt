package ru.altavan.app.domain

import ru.altavan.app.data.storage.StorageRepositoryImpl

object ScooterUsageInstructionInteractor {

    /**
     * The stored count goes up by one on every call; the count as it was before decides, so the
     * instruction is shown once.
     */
    fun isNeedShowInstruction(): Boolean {
        val count = StorageRepositoryImpl.getScooterInstructionViewsCount()
        StorageRepositoryImpl.putScooterInstructionViewsCount(count + 1L)
        return (count < 1L)
    }
}
