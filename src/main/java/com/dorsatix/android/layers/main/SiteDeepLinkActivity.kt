/*
 * Sends community links from the site's host into MainActivity with the COMMUNITY action and the
 * id extra. Every other link is handed to openWithExternalApp.
 */
package com.dorsatix.android.layers.main

import android.content.Intent
import android.net.Uri
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.layers.DeepLinkActivity

/** Opens the site's community links (SITE_URL/community/{id}/) in MainActivity, other links in another app. */
class SiteDeepLinkActivity : DeepLinkActivity() {

    override fun onDeepLink(uri: Uri) {
        val segments = uri.pathSegments
        // For a link to /community/42/ on the site's host, the path segments are ["community",
        // "42"]; the trailing slash adds no segment. /community/42/posts has three segments and
        // goes to another app. The scheme is not checked.
        if (uri.host == Uri.parse(BaseCrabApi.SITE_URL).host && segments.size == 2 && segments[0] == "community") {
            startActivity(Intent(this, MainActivity::class.java).setAction(MainActivity.Action.COMMUNITY.name)
                .putExtra(MainActivity.COMMUNITY_ID_EXTRA, segments[1]))
            // Finishing keeps this activity out of the back stack.
            finish()
        } else {
            // The activity's own intent is handed on unchanged.
            openWithExternalApp(intent)
        }
    }
}
