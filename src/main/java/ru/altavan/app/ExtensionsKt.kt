/*
 * Gathers Kotlin extension helpers; for Java callers they are static methods of ExtensionsKt. Most
 * of them are RxJava wrappers. The addSchedulers variants subscribe on the io pool and deliver on
 * the main thread. The computation variants use the computation pool instead. The dropBreadcrumb
 * variants leave threading alone. Every wrapper creates a BreadcrumbException when it is applied
 * and adds it to any error from upstream. The remaining helpers cover view inflation, density
 * scaling, tinted compound drawables, Crashlytics reporting, Gson type adapters and map polygon
 * state.
 */
@file:JvmName("ExtensionsKt")

package ru.altavan.app

import android.content.res.Resources
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.model.Polygon
import com.google.gson.GsonBuilder
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.reactivestreams.Publisher
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.typeAdapter.LockDriverDeserializer
import ru.altavan.app.data.api.model.typeAdapter.VehicleResponseDeserializer
import kotlin.math.roundToInt

// The breadcrumb is created at the call site so that its stack trace shows where the chain was built.
fun <T> Observable<T>.addSchedulers(): Observable<T> {
    val breadcrumb = BreadcrumbException()
    // subscribeOn moves the upstream subscription to the io pool, and observeOn moves every
    // emission to the main thread. The error mapping comes last, so it also sees errors raised
    // after the thread switch. Downstream onError then gets a CompositeException that holds the
    // original error together with the breadcrumb.
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(Function<Throwable, ObservableSource<T>> { t -> throw CompositeException(t, breadcrumb) })
}

/**
 * Adds the same error wrapping with no scheduler change, leaving threading to the rest of the
 * chain.
 */
fun <T> Observable<T>.dropBreadcrumb(): Observable<T> {
    val breadcrumb = BreadcrumbException()
    return onErrorResumeNext(Function<Throwable, ObservableSource<T>> { t -> throw CompositeException(t, breadcrumb) })
}

fun <T> Single<T>.addSchedulers(): Single<T> {
    val breadcrumb = BreadcrumbException()
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(Function<Throwable, SingleSource<T>> { t -> throw CompositeException(t, breadcrumb) })
}

/**
 * The computation pool is sized to the CPU count, so this variant suits CPU-bound work rather than
 * blocking I/O.
 */
fun <T> Single<T>.addSchedulersComputation(): Single<T> {
    val breadcrumb = BreadcrumbException()
    return subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(Function<Throwable, SingleSource<T>> { t -> throw CompositeException(t, breadcrumb) })
}

fun Completable.addSchedulersComputation(): Completable {
    val breadcrumb = BreadcrumbException()
    return subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(Function<Throwable, CompletableSource> { t -> throw CompositeException(t, breadcrumb) })
}

fun <T> Single<T>.dropBreadcrumb(): Single<T> {
    val breadcrumb = BreadcrumbException()
    return onErrorResumeNext(Function<Throwable, SingleSource<T>> { t -> throw CompositeException(t, breadcrumb) })
}

fun <T> Flowable<T>.addSchedulers(): Flowable<T> {
    val breadcrumb = BreadcrumbException()
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(Function<Throwable, Publisher<T>> { t -> throw CompositeException(t, breadcrumb) })
}

fun <T> Flowable<T>.dropBreadcrumb(): Flowable<T> {
    val breadcrumb = BreadcrumbException()
    return onErrorResumeNext(Function<Throwable, Publisher<T>> { t -> throw CompositeException(t, breadcrumb) })
}

fun Completable.addSchedulers(): Completable {
    val breadcrumb = BreadcrumbException()
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(Function<Throwable, CompletableSource> { t -> throw CompositeException(t, breadcrumb) })
}

fun Completable.dropBreadcrumb(): Completable {
    val breadcrumb = BreadcrumbException()
    return onErrorResumeNext(Function<Throwable, CompletableSource> { t -> throw CompositeException(t, breadcrumb) })
}

/**
 * Passing this view as the parent lets the root's XML layout params be resolved against it. With
 * attachToRoot left false, the inflated view is returned unattached.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/**
 * Multiplies by the system display density, not a context's, and rounds. For example, 16 at
 * density 2.75 gives 44.0, which becomes 44.
 */
fun Int.toDp(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()

/** Sets up vector drawables into [TextView], each optionally tinted with the given color. */
fun TextView.setCompoundVectorDrawables(
    @DrawableRes leftDrawable: Int? = null,
    @ColorRes leftTint: Int? = null,
    @DrawableRes topDrawable: Int? = null,
    @ColorRes topTint: Int? = null,
    @DrawableRes rightDrawable: Int? = null,
    @ColorRes rightTint: Int? = null,
    @DrawableRes botDrawable: Int? = null,
    @ColorRes botTint: Int? = null
) {
    // A side with no drawable id stays null and is drawn empty. VectorDrawableCompat.create may
    // also return null, which leaves that side empty and skips its tint.
    val left = leftDrawable?.let { drId ->
        VectorDrawableCompat.create(resources, drId, context.theme)?.apply {
            leftTint?.let { cid -> setTint(ContextCompat.getColor(context, cid)) }
        }
    }
    val top = topDrawable?.let { drId ->
        VectorDrawableCompat.create(resources, drId, context.theme)?.apply {
            topTint?.let { cid -> setTint(ContextCompat.getColor(context, cid)) }
        }
    }
    val right = rightDrawable?.let { drId ->
        VectorDrawableCompat.create(resources, drId, context.theme)?.apply {
            rightTint?.let { cid -> setTint(ContextCompat.getColor(context, cid)) }
        }
    }
    val bot = botDrawable?.let { drId ->
        VectorDrawableCompat.create(resources, drId, context.theme)?.apply {
            botTint?.let { cid -> setTint(ContextCompat.getColor(context, cid)) }
        }
    }
    // Each drawable is sized to its own intrinsic width and height. Passing all four replaces any
    // earlier compound drawables, so null sides are cleared.
    setCompoundDrawablesWithIntrinsicBounds(left, top, right, bot)
}

/**
 * Writes the message as a WARN log line before recording the throwable as a non-fatal, so the line
 * is attached to that report.
 */
fun Throwable.logToCrashlytics(message: String = "Unknown error", tag: String = "Untagged") {
    Crashlytics.log(Log.WARN, tag, message)
    Crashlytics.logException(this)
}

/**
 * Registers the custom deserializers for LockDriver and Vehicle and returns the same builder, so
 * it can be chained before create().
 */
fun GsonBuilder.registerTypeAdapters(): GsonBuilder {
    registerTypeAdapter(LockDriver::class.java, LockDriverDeserializer())
    registerTypeAdapter(Vehicle::class.java, VehicleResponseDeserializer())
    return this
}

/**
 * Visibility and clickability change together, so a hidden polygon also stops taking clicks.
 */
fun Polygon.enable(enabled: Boolean = true) {
    this.isVisible = enabled
    this.isClickable = enabled
}

// Adds no interceptor; the builder is returned unchanged.
fun OkHttpClient.Builder.addLogging(): OkHttpClient.Builder = this
