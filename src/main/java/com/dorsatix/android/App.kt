package com.dorsatix.android

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.localstorage.Prefs
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.LifecycleNavigator
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        mContext = this
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var mContext: Context

        private val lifecycleNavigator = LifecycleNavigator()

        val kodein = Kodein.lazy {
            bind<IPrefs>() with singleton { Prefs(mContext) }
            bind<AnalyticsRouter>() with singleton { AnalyticsRouter(lifecycleNavigator) }
        }

        fun getLifecycleNavigator() = lifecycleNavigator

        fun initFreshchat() {
        }
    }
}
