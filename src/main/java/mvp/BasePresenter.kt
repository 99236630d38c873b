package mvp

import com.dorsatix.android.App
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.Screen
import org.kodein.di.generic.instance

open class BasePresenter {
    val router: AnalyticsRouter by App.kodein.instance()

    fun navigateTo(screen: Screen) = router.navigateTo(screen)

    fun exit() = router.exit()
}
