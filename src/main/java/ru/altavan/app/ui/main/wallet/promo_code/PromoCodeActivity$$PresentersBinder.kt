/*
 * Registers one presenter field for PromoCodeActivity with Moxy: the field is named "presenter",
 * has a null tag and is typed PromoCodePresenter. Moxy builds the instance through the activity's
 * providePresenter and hands it back through bind.
 */
package ru.altavan.app.ui.main.wallet.promo_code

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `PromoCodeActivity$$PresentersBinder` : moxy.PresenterBinder<PromoCodeActivity>() {
    override fun getPresenterFields() = ArrayList<PresenterField<in PromoCodeActivity>>(1).apply {
        add(PresenterBinder())
    }

    inner class PresenterBinder : PresenterField<PromoCodeActivity>(
        "presenter",
        null,
        PromoCodePresenter::class.java
    ) {
        override fun bind(target: PromoCodeActivity, presenter: MvpPresenter<*>) {
            target.presenter = presenter as PromoCodePresenter
        }

        override fun providePresenter(target: PromoCodeActivity): MvpPresenter<*> {
            return target.providePresenter()
        }
    }
}
