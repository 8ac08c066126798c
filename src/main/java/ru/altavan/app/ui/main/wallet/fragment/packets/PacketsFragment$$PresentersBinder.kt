/*
 * Connects PacketsFragment to Moxy's presenter handling. getPresenterFields returns a single
 * PresenterField for the fragment's presenter property. That field's providePresenter asks the
 * fragment to build a PacketsPresenter, and its bind writes the resulting instance back into the
 * property.
 */
package ru.altavan.app.ui.main.wallet.fragment.packets

@Suppress("UNCHECKED_CAST")
open class `PacketsFragment$$PresentersBinder` : moxy.PresenterBinder<ru.altavan.app.ui.main.wallet.fragment.packets.PacketsFragment>() {

    /**
     * The field is registered under the tag "presenter" with a null presenter id and
     * PacketsPresenter as its class.
     */
    open inner class PresenterBinder : moxy.presenter.PresenterField<ru.altavan.app.ui.main.wallet.fragment.packets.PacketsFragment>(
        "presenter", null, ru.altavan.app.ui.main.wallet.fragment.packets.PacketsPresenter::class.java
    ) {
        override fun bind(delegate: ru.altavan.app.ui.main.wallet.fragment.packets.PacketsFragment, presenter: moxy.MvpPresenter<*>) {
            // The cast depends on the presenter being the PacketsPresenter that providePresenter
            // below builds through the fragment.
            delegate.presenter = presenter as ru.altavan.app.ui.main.wallet.fragment.packets.PacketsPresenter
        }

        override fun providePresenter(delegate: ru.altavan.app.ui.main.wallet.fragment.packets.PacketsFragment): moxy.MvpPresenter<*> {
            return delegate.providePresenter()
        }
    }

    override fun getPresenterFields(): List<moxy.presenter.PresenterField<in ru.altavan.app.ui.main.wallet.fragment.packets.PacketsFragment>> {
        val presenters = ArrayList<moxy.presenter.PresenterField<in ru.altavan.app.ui.main.wallet.fragment.packets.PacketsFragment>>(1)
        presenters.add(PresenterBinder())
        return presenters
    }
}
