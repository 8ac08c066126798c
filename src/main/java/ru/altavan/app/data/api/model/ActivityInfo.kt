/*
 * An empty class with no properties or behavior.
 */
package ru.altavan.app.data.api.model

class ActivityInfo
