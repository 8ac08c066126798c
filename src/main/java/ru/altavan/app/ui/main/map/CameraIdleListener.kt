/*
 * Pushes a 0 onto the shared PublishSubject each time the Google Maps camera stops moving.
 */
package ru.altavan.app.ui.main.map

import com.google.android.gms.maps.GoogleMap
import io.reactivex.subjects.PublishSubject

class CameraIdleListener(private val subject: PublishSubject<Int>) : GoogleMap.OnCameraIdleListener {
	override fun onCameraIdle() {
		subject.onNext(0)
	}

}
