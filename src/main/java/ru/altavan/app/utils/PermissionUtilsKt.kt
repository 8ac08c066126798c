/*
 * Holds permission name strings and request codes for the permission helpers. Java callers see
 * these constants on a class named `PermissionUtilsKt`.
 */
@file:JvmName("PermissionUtilsKt")

package ru.altavan.app.utils

const val BLUETOOTH_PERMISSION = "android.permission.BLUETOOTH"
const val LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION"
const val CAMERA_PERMISSION = "android.permission.CAMERA"
const val MICROPHONE_PERMISSION = "android.permission.RECORD_AUDIO"
const val STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE"
const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
/**
 * Codes 3331–3335 are distinct, so a result callback can tell which request it answers.
 */
const val PERMISSIONS_REQUEST_CODE_LOCATION = 3331
const val PERMISSIONS_REQUEST_CODE_CAMERA = 3332
const val PERMISSIONS_REQUEST_CODE_MICROPHONE = 3333
const val PERMISSIONS_REQUEST_CODE_STORAGE = 3334
const val PERMISSIONS_REQUEST_CODE_READ_STORAGE = 3335
