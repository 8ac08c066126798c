package ru.altavan.app.ui.main.wallet.card_binding

/**
 * Intent extra key that switches the screen to the attach-card-then-update-deposit flow.
 */
const val EXTRA_CARD_ATTACH_AND_UPDATE_DEPOSIT_ACTION = "extra_is_card_attach_and_update_deposit_action"
