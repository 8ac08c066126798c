/*
 * Holds one top-level remove callback that every CommentPhotoAdapter row calls.
 */
@file:JvmName("CommentPhotoAdapterKt")

package ru.altavan.app.ui.main.userRequests.userAppeal

var onRemoveListener: ((Int) -> Unit)? = null
