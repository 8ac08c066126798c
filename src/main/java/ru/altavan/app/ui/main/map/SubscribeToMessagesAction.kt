package ru.altavan.app.ui.main.map

/** What a [MessagesTimerTask] runs: the presenter whose message subscription it starts again. */
internal class SubscribeToMessagesAction(val presenter: MapPresenter)
