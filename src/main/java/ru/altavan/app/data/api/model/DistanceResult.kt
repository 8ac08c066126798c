package ru.altavan.app.data.api.model

/**
 * Wraps a single integer distance value returned as a result.
 */
class DistanceResult(val distance: Int)
