/*
 * Lets Moxy create and inject the dialog's presenter: providePresenter makes a new
 * DepositUpgradePresenter, and bind stores the instance Moxy hands back in the dialog's presenter
 * field. The cast relies on Moxy passing the presenter that this field created.
 */
package ru.altavan.app.ui.depositUpgrade

import moxy.MvpPresenter
import moxy.presenter.PresenterField

/**
 * Moxy binder with one field named "presenter" and no tag.
 */
class `DepositUpgradeDialog$$PresentersBinder` : moxy.PresenterBinder<DepositUpgradeDialog>() {
    override fun getPresenterFields(): List<PresenterField<in DepositUpgradeDialog>> =
        listOf(object : PresenterField<DepositUpgradeDialog>("presenter", null, DepositUpgradePresenter::class.java) {
            override fun bind(delegate: DepositUpgradeDialog, presenter: MvpPresenter<*>) {
                delegate.presenter = presenter as DepositUpgradePresenter
            }

            override fun providePresenter(delegate: DepositUpgradeDialog?): MvpPresenter<*> = DepositUpgradePresenter()
        })
}
