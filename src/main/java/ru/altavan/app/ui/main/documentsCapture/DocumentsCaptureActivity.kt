package ru.altavan.app.ui.main.documentsCapture

/**
 * Request code for the camera permission request. The permission result must be matched against
 * this same value.
 */
private const val PERMISSIONS_REQUEST_CAMERA = 1

/**
 * Intent extra key under which the requested page is passed.
 */
const val EXTRA_KEY_REQUESTED_PAGE = "extra_key_requested_page"
