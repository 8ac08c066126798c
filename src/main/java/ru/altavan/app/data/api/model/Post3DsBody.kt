/*
 * Carries the md and paRes strings together as one body.
 */
package ru.altavan.app.data.api.model

class Post3DsBody(val md: String, val paRes: String)
