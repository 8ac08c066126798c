/*
 * Kotlin property reference for navViewAdapter, bound to one MapActivity. get and set read and
 * write the activity's field. name, owner and the JVM getter signature describe that property to
 * Kotlin reflection.
 */
package ru.altavan.app.ui.main.map

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to MapActivity.navViewAdapter
class NavViewAdapterReference(activity: MapActivity) : MutablePropertyReference0(activity) {
	override fun get(): Any? = (receiver as MapActivity).navViewAdapter

	/**
	 * The cast throws for null or for any value that is not a NavViewAdapter.
	 */
	override fun set(value: Any?) {
		(receiver as MapActivity).navViewAdapter = value as NavViewAdapter
	}

	override val name: String
		get() = "navViewAdapter"

	override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MapActivity::class.java)

	override fun getSignature(): String = "getNavViewAdapter()Lru/altavan/app/ui/main/map/NavViewAdapter;"
}
