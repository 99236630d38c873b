/*
 * Starts the application and holds its dependency container. onCreate stores the Application as a
 * static context. On first use, the companion builds a Kodein container that binds each API and
 * service interface to one shared instance, created the first time it is requested. Prefs and
 * initFreshchat read mContext, so they must not run before onCreate has set it; otherwise the
 * lateinit property throws. AnalyticsRouter and getLifecycleNavigator share the one
 * LifecycleNavigator.
 */
package com.dorsatix.android

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.dorsatix.android.data.chatapi.ChatsApi
import com.dorsatix.android.data.chatapi.IChatsApi
import com.dorsatix.android.data.crabapi.community.CommunityApi
import com.dorsatix.android.data.crabapi.community.ICommunityApi
import com.dorsatix.android.data.crabapi.communityservices.CommunityServicesApi
import com.dorsatix.android.data.crabapi.communityservices.ICommunityServicesApi
import com.dorsatix.android.data.crabapi.events.EventsApi
import com.dorsatix.android.data.crabapi.events.IEventsApi
import com.dorsatix.android.data.crabapi.feed.FeedApi
import com.dorsatix.android.data.crabapi.feed.IFeedApi
import com.dorsatix.android.data.crabapi.fields.ITreeListApi
import com.dorsatix.android.data.crabapi.fields.TreeListApi
import com.dorsatix.android.data.crabapi.orders.IOrderApi
import com.dorsatix.android.data.crabapi.orders.OrderApi
import com.dorsatix.android.data.crabapi.payment.IPaymentApi
import com.dorsatix.android.data.crabapi.payment.PaymentApi
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import com.dorsatix.android.data.crabapi.photo.PhotoApi
import com.dorsatix.android.data.crabapi.places.IPlacesApi
import com.dorsatix.android.data.crabapi.places.PlacesApi
import com.dorsatix.android.data.crabapi.products.IProductsApi
import com.dorsatix.android.data.crabapi.products.ProductsApi
import com.dorsatix.android.data.crabapi.profile.IProfileApi
import com.dorsatix.android.data.crabapi.profile.ProfileApi
import com.dorsatix.android.data.crabapi.providers.IProvidersApi
import com.dorsatix.android.data.crabapi.providers.ProvidersApi
import com.dorsatix.android.data.crabapi.registration.IRegApi
import com.dorsatix.android.data.crabapi.registration.RegApi
import com.dorsatix.android.data.crabapi.services.IServicesApi
import com.dorsatix.android.data.crabapi.services.ServicesApi
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.localstorage.Prefs
import com.dorsatix.android.data.location.ILocationService
import com.dorsatix.android.data.location.LocationService
import com.dorsatix.android.data.location.yandexapi.IGeoSuggestApi
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.LifecycleNavigator
import com.dorsatix.geocoder.GeocoderStub
import com.freshchat.consumer.sdk.Freshchat
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before the process creates any activity, service or receiver,
        // so those components find mContext already set.
        mContext = this
    }

    companion object {
        /**
         * The annotation silences the static-context warning; the stored object is the
         * Application, which lives as long as the process.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var mContext: Context

        private val lifecycleNavigator = LifecycleNavigator()

        /**
         * Kodein.lazy defers building the bindings until kodein is first read. Each singleton
         * block runs only once, on the first instance() lookup for its type. Later lookups get the
         * same object, including the by-instance fields in ServicesListFragment and ChatsApi.
         */
        val kodein = Kodein.lazy {
            bind<IPrefs>() with singleton { Prefs(mContext) }
            bind<ICommunityApi>() with singleton { CommunityApi() }
            bind<ICommunityServicesApi>() with singleton { CommunityServicesApi() }
            bind<IEventsApi>() with singleton { EventsApi() }
            bind<IFeedApi>() with singleton { FeedApi() }
            bind<ITreeListApi>() with singleton { TreeListApi() }
            bind<IOrderApi>() with singleton { OrderApi() }
            bind<IPaymentApi>() with singleton { PaymentApi() }
            bind<IPhotoApi>() with singleton { PhotoApi() }
            bind<IPlacesApi>() with singleton { PlacesApi() }
            bind<IProductsApi>() with singleton { ProductsApi() }
            bind<IProfileApi>() with singleton { ProfileApi() }
            bind<IProvidersApi>() with singleton { ProvidersApi() }
            bind<IRegApi>() with singleton { RegApi() }
            bind<IServicesApi>() with singleton { ServicesApi() }
            bind<ILocationService>() with singleton { LocationService() }
            bind<IGeoSuggestApi>() with singleton { GeocoderStub() }
            bind<IChatsApi>() with singleton { ChatsApi() }
            // Receives the same navigator that getLifecycleNavigator returns, so callers of both
            // work on one instance.
            bind<AnalyticsRouter>() with singleton { AnalyticsRouter(lifecycleNavigator) }
        }

        fun getLifecycleNavigator() = lifecycleNavigator

        fun initFreshchat() {
            Freshchat.init(mContext)
        }
    }
}
