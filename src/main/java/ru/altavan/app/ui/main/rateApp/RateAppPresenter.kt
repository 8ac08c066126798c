/*
 * Drives the rating dialog, keeping the star count, the comment and the current step, and updating
 * the view through Moxy's viewState. In the rating step a rate press sends the rating to
 * checkRateAndPostReview: true redirects to the store, false switches to the negative-review step.
 * There a second press posts stars and comment and closes on success. Both requests show loading
 * while running and pass failures to handleError.
 */
package ru.altavan.app.ui.main.rateApp

import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.domain.RateAppInteractorProvider
import ru.altavan.app.ui.base.BaseDialogPresenter

@InjectViewState
class RateAppPresenter :
        BaseDialogPresenter<RateAppView>() {
    /**
     * Starts at 5, so a press without touching the stars sends 5.
     */
    private var rating: Int = 5
    private var comment: String = ""
    private val rateAppInteractor = RateAppInteractorProvider.getInstance()
    private var state = RateAppView.State.RaitingSelection

    private fun setRating(rating: Int) {
        // Values below 1 become 1, so a bar cleared to 0 still sends 1 star; there is no upper
        // clamp.
        this.rating = if (rating < 1) 1 else rating
    }

    override fun onFirstViewAttach() {
        viewState.setState(state)
    }

    fun onRatingSet(rating: Int) {
        setRating(rating)
    }

    fun onRateButtonClick() {
        when (state) {
            RateAppView.State.RaitingSelection -> {
                sendRating()
            }
            RateAppView.State.NegativeReview -> {
                rateAppInteractor.postReview(stars = rating, comment = comment)
                        .addSchedulers()
                        .doOnSubscribe { viewState.showLoading(true) }
                        .doFinally { viewState.showLoading(false) }
                        .subscribe({
                            viewState.closeDialog()
                        }, { e ->
                            handleError(e)
                        })
            }
        }
    }

    private fun sendRating() {
        rateAppInteractor.checkRateAndPostReview(rating)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading(true) }
                .doFinally { viewState.showLoading(false) }
                .subscribe({
                    if (it) {
                        viewState.redirectToMarket()
                    } else {
                        viewState.setState(RateAppView.State.NegativeReview)
                        state = RateAppView.State.NegativeReview
                    }
                }, { e ->
                    handleError(e)
                })
    }

    /**
     * Returns to the rating step but keeps the typed comment for a later negative review.
     */
    fun onBackClick() {
        state = RateAppView.State.RaitingSelection
        viewState.setState(RateAppView.State.RaitingSelection)
    }

    fun onCommentChange(comment: String) {
        this.comment = comment
    }

}
