/*
 * Connects DialogFragmentImportantNews to Moxy's presenter injection. It reports a single
 * presenter field, creates the presenter for it and writes it into the fragment's presenter
 * property.
 */
package ru.altavan.app.ui.main.importantNews

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `DialogFragmentImportantNews$$PresentersBinder` : moxy.PresenterBinder<DialogFragmentImportantNews>() {

    override fun getPresenterFields(): MutableList<PresenterField<in DialogFragmentImportantNews>> {
        val fields = ArrayList<PresenterField<in DialogFragmentImportantNews>>(1)
        fields.add(PresenterBinder())
        return fields
    }

    inner class PresenterBinder : PresenterField<DialogFragmentImportantNews>(
            "presenter",
            null,
            ImportantNewsPresenter::class.java) {


        override fun bind(target: DialogFragmentImportantNews, presenter: MvpPresenter<*>) {
            // The cast assumes Moxy passes back the presenter that providePresenter created.
            target.presenter = presenter as ImportantNewsPresenter
        }

        override fun providePresenter(target: DialogFragmentImportantNews): MvpPresenter<*> {
            // Builds a fresh presenter with no arguments.
            return ImportantNewsPresenter()
        }

    }

}
