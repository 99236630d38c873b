// Stand-in for the Metrica push SDK (not served): push analytics has no service to report to here,
// so a push handed to it is taken and nothing more happens.
package com.yandex.metrica.push.firebase

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

class MetricaMessagingService {
    fun processPush(context: Context, message: RemoteMessage) {}
}
