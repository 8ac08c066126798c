/*
 * Checks under Robolectric that the running application is App.instance and that App's own startup
 * has run, judged by what it leaves behind: Hawk built, the start-news flag set, an RxJava error
 * handler installed and decimalFormat created.
 */
package ru.altavan.app

import org.robolectric.RuntimeEnvironment
import com.orhanobut.hawk.Hawk
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.altavan.app.data.storage.StorageRepositoryImpl

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun appStartsThroughItsOwnOnCreate() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, App.instance)
        assertTrue(Hawk.isBuilt())
        assertTrue(StorageRepositoryImpl.getNeedShowOnStartNews())
        assertNotNull(RxJavaPlugins.getErrorHandler())
        assertNotNull(App.decimalFormat)
    }
}
