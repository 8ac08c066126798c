/*
 * Lets Moxy supply the activity's one presenter: the single listed field gets an instance from the
 * activity's providePresenter and binds the returned delegate to the activity's presenter
 * property.
 */
package ru.altavan.app.ui.main.documentsCapture

import moxy.MvpPresenter
import moxy.presenter.PresenterField

open class `DocumentsCaptureActivity$$PresentersBinder` : moxy.PresenterBinder<DocumentsCaptureActivity>() {

    override fun getPresenterFields(): List<PresenterField<in DocumentsCaptureActivity>> =
            ArrayList<PresenterField<in DocumentsCaptureActivity>>(1).apply { add(PresenterBinder()) }

    open inner class PresenterBinder : PresenterField<DocumentsCaptureActivity>(
            "presenter", null,
            DocumentsCapturePresenter::class.java
    ) {

        override fun bind(view: DocumentsCaptureActivity, delegate: MvpPresenter<*>) {
            // The unchecked cast throws ClassCastException if Moxy passes any presenter other than
            // a DocumentsCapturePresenter.
            view.presenter = delegate as DocumentsCapturePresenter
        }

        override fun providePresenter(delegateProvider: DocumentsCaptureActivity): MvpPresenter<*> {
            return delegateProvider.providePresenter()
        }
    }
}
