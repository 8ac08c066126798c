package ru.altavan.app.ui.main.fullRegistration

/**
 * Each camera or picker launch needs its own code, so the result handler can tell which page or
 * selfie came back.
 */
private const val REQUEST_CODE_DOCUMENTS_PICTURES = 1
private const val REQUEST_CODE_RECAPTURE_PASSPORT_MAIN_PAGE = 2
private const val REQUEST_CODE_RECAPTURE_PASSPORT_REGISTRATION_PAGE = 3
private const val REQUEST_CODE_SELECT_PASSPORT_MAIN_PAGE = 4
private const val REQUEST_CODE_SELECT_PASSPORT_REGISTRATION_PAGE = 5
private const val REQUEST_CODE_RESELECT_PASSPORT_MAIN_PAGE = 6
private const val REQUEST_CODE_RESELECT_PASSPORT_REGISTRATION_PAGE = 7
private const val REQUEST_CODE_CAPTURE_SELFIE = 8
private const val REQUEST_CODE_SELECT_SELFIE = 9
private const val REQUEST_CODE_RESELECT_SELFIE = 10
private const val REQUEST_CODE_RECAPTURE_SELFIE = 11

/**
 * Permission codes are checked separately from activity request codes, so reusing 1 here does not
 * clash.
 */
private const val PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1
