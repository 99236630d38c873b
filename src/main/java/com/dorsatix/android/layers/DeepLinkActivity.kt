/*
 * Abstract activity that shows a fixed deep-link layout and passes the incoming Intent's data Uri
 * to the subclass through onDeepLink. Each startActivity call from this activity forces a new,
 * cleared task. openWithExternalApp builds an app chooser that leaves out this app's own package,
 * then finishes.
 */
package com.dorsatix.android.layers

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.dorsatix.android.district.R
import core.BaseActivity
import java.util.ArrayList

/**
 * Класс открывает диплинки в отдельной активити
 */
abstract class DeepLinkActivity: BaseActivity() {

    abstract fun onDeepLink(uri: Uri)

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deeplink_layout)
        if (savedInstanceState == null) {
            // Runs only on the first creation, not after recreation. If the Intent has no data,
            // onCreate returns and onDeepLink is not called.
            onDeepLink(intent.data ?: return)
        }
    }

    /**
     * Запускаем активити в новой задаче, очищая текущую
     */
    override fun startActivity(intent: Intent) {
        // Assignment replaces any flags the caller set. This also covers the chooser Intent
        // started by openWithExternalApp.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        super.startActivity(intent)
    }

    /**
     * Открываем ссылку во внешнем приложении, исключая текущее
     */
    fun openWithExternalApp(intent: Intent) {
        val link = Intent()
        link.action = Intent.ACTION_VIEW
        link.setDataAndType(intent.data, intent.type)
        // Lists every activity that can VIEW this data and type. Entries from this app's own
        // package are skipped below, so the link cannot reopen here.
        val resolvedList = packageManager.queryIntentActivities(link, 0)
        val appIntents = ArrayList<Intent>()
        val myPackageName = applicationContext.packageName
        for (resolved in resolvedList) {
            val packName = resolved.activityInfo.packageName
            if (myPackageName == packName) {
                continue
            }
            val packIntent = Intent(Intent.ACTION_VIEW)
            packIntent.setDataAndType(link.data, link.type)
            packIntent.`package` = link.`package`
            packIntent.component = ComponentName(packName, resolved.activityInfo.name)
            appIntents.add(packIntent)
        }
        if (appIntents.size > 0) {
            // The first remaining handler becomes the chooser's main target and the rest go in as
            // extra choices. If nothing but this app matches, no chooser opens and the activity
            // stays open.
            val target = appIntents.removeAt(0)
            val chooserIntent = Intent.createChooser(target, "Open with")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, appIntents.toTypedArray())
            startActivity(chooserIntent)
            finish()
        }
    }

}
