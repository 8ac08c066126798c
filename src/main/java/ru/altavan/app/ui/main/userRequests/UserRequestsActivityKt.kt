/*
 * Holds the intent extra key that carries the selected request number.
 */
@file:JvmName("UserRequestsActivityKt")

package ru.altavan.app.ui.main.userRequests

const val EXTRA_KEY_APPEAL = "EXTRA_KEY_APPEAL"
