package mvp

import androidx.fragment.app.Fragment
import com.dorsatix.android.App
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.Screen
import org.kodein.di.generic.instance
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class BasePresenter {
    val router: AnalyticsRouter by App.kodein.instance()

    fun navigateTo(screen: Screen) = router.navigateTo(screen)

    fun exit() = router.exit()

    /**
     * The presenter's view: it reads as null while the screen's view is gone (the screen left on the back stack or
     * closed), so an answer that arrives then reaches nothing; the screen asks again when its view is rebuilt.
     */
    protected fun <V : Any> screenView() = object : ReadWriteProperty<BasePresenter, V?> {
        private var view: V? = null

        override fun getValue(thisRef: BasePresenter, property: KProperty<*>) = view?.takeIf { it !is Fragment || it.view != null }

        override fun setValue(thisRef: BasePresenter, property: KProperty<*>, value: V?) {
            view = value
        }
    }
}
