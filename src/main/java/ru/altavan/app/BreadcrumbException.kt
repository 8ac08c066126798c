/*
 * Declares an exception type with no message or cause.
 */
package ru.altavan.app

class BreadcrumbException : Exception()
