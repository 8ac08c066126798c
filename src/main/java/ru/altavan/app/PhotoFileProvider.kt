package ru.altavan.app

import androidx.core.content.FileProvider

/**
 * The FileProvider under the second authority the code names ("one.seagull.app.provider", used for
 * camera photos): a manifest declares a provider class once, and this androidx version serves one
 * authority per provider.
 */
class PhotoFileProvider : FileProvider()
