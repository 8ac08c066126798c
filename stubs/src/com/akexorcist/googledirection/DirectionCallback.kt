// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection) 1.1.x, not served by any
// registry here: the members this project calls.
package com.akexorcist.googledirection

import com.akexorcist.googledirection.model.Direction

interface DirectionCallback {
    fun onDirectionSuccess(direction: Direction, rawBody: String)
    fun onDirectionFailure(t: Throwable)
}
