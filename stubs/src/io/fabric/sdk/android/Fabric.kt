// Stand-in for Fabric (io.fabric.sdk.android), not served by any registry here: the members this
// project calls. Fabric.with starts the given kits; nothing is sent anywhere.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

/** A component started through [Fabric.with]. */
abstract class Kit<Result> {

    /** The application context the kit was started with, or null before [Fabric.with]. */
    protected var context: Context? = null
        private set

    internal fun start(context: Context) {
        this.context = context
    }
}

class Fabric private constructor(private val kits: List<Kit<*>>) {

    companion object {
        private const val TAG = "Fabric"

        @Volatile
        private var singleton: Fabric? = null

        /** Starts [kits] with the application context; a second call returns the first instance. */
        @JvmStatic
        fun with(context: Context, vararg kits: Kit<*>): Fabric {
            synchronized(this) {
                singleton?.let { return it }
                val appContext = context.applicationContext ?: context
                kits.forEach { it.start(appContext) }
                Log.d(TAG, "Started kits: ${kits.joinToString { it.javaClass.simpleName }}")
                return Fabric(kits.toList()).also { singleton = it }
            }
        }
    }
}
