/*
 * Abstract fragment that gets the device location ready and then calls onLocationReady.
 * tryRequestGeo is the hub. It subscribes to background location updates when that permission is
 * held, uses the granted location permissions or a flavour default location, and otherwise shows a
 * "location off" stub and asks for permissions. The permission result comes back through
 * EasyPermissions and @AfterPermissionGranted(21394). The settings-resolution result comes back
 * through onActivityResult with code 12437. Both paths run tryRequestGeo again. The saved place in
 * prefs.CURRENT_PLACE decides whether the stub or onLocationReady is shown.
 */
package com.dorsatix.android.layers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.dorsatix.android.App
import com.dorsatix.android.data.FlavorConfig
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.LocationUpdatesBroadcastReceiver
import com.dorsatix.android.district.R
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import geo.LocationAware
import org.kodein.di.generic.instance
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import screens.ManualPlaceScreen
import views.ViewIds
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Фрагмент предоставляет возможность работы с геолокацией
 */
abstract class LocationFragment: BaseFragment(), LocationAware {

    private val prefs: IPrefs by App.kodein.instance()
    /**
     * A weak reference, so a dialog left open does not keep the fragment's context alive. Callers
     * must cope with get() returning null.
     */
    private var geoDialog = WeakReference<Dialog?>(null)

    abstract fun onLocationReady()

    /**
     * Проверяем настройки геолокации и при необходимости просим пользователя включить её
     */
    private fun requestLocationSettings() {
        // Does nothing if the fragment is detached. A new Play services client is built on each
        // call and disconnected in the result callback.
        GoogleApiClient.Builder(context ?: return)
                .addApi(LocationServices.API)
                .build()
                .apply client@{
                    connect()
                    val locationRequest = LocationRequest.create()
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    // Balanced accuracy, every 10 s, at most every 5 s. These values are used only
                    // to check settings, not to receive updates.
                    locationRequest.setInterval(10000L)
                    locationRequest.setFastestInterval(5000L)
                    LocationSettingsRequest.Builder()
                            .addLocationRequest(locationRequest)
                            .apply {
                                setAlwaysShow(true) // always show dialog with "NO" and "YES" options
                                LocationServices.SettingsApi.checkLocationSettings(this@client, this.build())
                                        .setResultCallback {
                                            this@client.disconnect()
                                            onLocationSettingsResult(it)
                                        }
                            }
                }
    }

    private fun onLocationSettingsResult(settingsResult: LocationSettingsResult) {
        val status = settingsResult.status
        // Only RESOLUTION_REQUIRED opens the system dialog for turning location on, and its result
        // comes back as request 12437. Every other status, including success, and a failed dialog
        // launch go straight back to tryRequestGeo.
        when (status.statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                try {
                    status.startResolutionForResult(requireActivity(), 12437)
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                    tryRequestGeo()
                }
            }
            else -> tryRequestGeo()
        }
    }

    private fun createLocationUpdatesIntent(): PendingIntent =
            Intent(context, LocationUpdatesBroadcastReceiver::class.java).apply {
                action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
            }.run {
                // Request code 0 with FLAG_UPDATE_CURRENT gives back the same PendingIntent on
                // later calls. Repeated calls therefore target the same receiver instead of adding
                // new ones.
                PendingIntent.getBroadcast(context, 0, this, PendingIntent.FLAG_UPDATE_CURRENT)
            }

    /**
     * При нажатии на кнопку настроек открываем экран ручного выбора места
     */
    private fun onSettingsClick(view: View) {
        router.navigateTo(ManualPlaceScreen())
    }

    /**
     * Показывает диалог если гео не удалось определить
     */
    private fun showGeoErrorDialog() {
        val dialog = MaterialDialog(context ?: return)
                .title(R.string.geo_determine_problem_dialog)
                .message(text = ErrorResponse.Code.GEO_DETERMINE_PROBLEM.message)
                .positiveButton(R.string.specify_geo_manually, click = {
                    router.navigateTo(ManualPlaceScreen())
                it.dismiss() })
        // The reference is replaced on each call, so only the latest dialog can be dismissed from
        // tryRequestGeo.
        geoDialog = WeakReference(dialog)
        geoDialog.get()?.show()
    }

    /**
     * Показывает заглушку включения геолокации, если место ещё не выбрано
     */
    private fun checkGeoEnabled() {
        // With no saved place, a stub is shown whose button starts the settings check. With a
        // saved place, the screen proceeds as ready.
        if (prefs.CURRENT_PLACE == null) {
            showErrorStub(ErrorResponse.Code.GEO_TURNED_OFF,
                    false,
                    View.OnClickListener { onEnableGeoClick() },
                    R.raw.geo_permission,
                    getString(R.string.enable_loc_service),
                    true)
        } else {
            onLocationReady()
        }
        // Shown in both branches whenever the fragment is resumed, even if a place was already
        // saved.
        if (isResumed) {
            showGeoErrorDialog()
        }
    }

    /**
     * При нажатии кнопку "включить", запрашиваем включение геолокации
     */
    private fun onEnableGeoClick() {
        requestLocationSettings()
    }

    /**
     * После согласия с фоновым определением геолокации запрашиваем разрешение
     */
    private fun onApproveBgGeo(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        requestLocationPermission()
    }

    /**
     * После изменения настроек геолокации снова пытаемся запросить местоположение
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The result code is ignored. Whether the user agreed or declined, location access is
            // checked again.
            12437 -> tryRequestGeo()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String?>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handing the result to EasyPermissions lets it call the @AfterPermissionGranted(21394)
        // method, tryRequestGeo, once all the requested permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<ImageView?>(ViewIds.accuracyIcon)?.apply {
            // The pin icon means a place is saved, and the navigation icon means none is.
            setImageResource(if (prefs.CURRENT_PLACE != null) {
                R.drawable.ic_geo_pin_alt_wrapped
            } else {
                R.drawable.ic_navigation
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<View?>(ViewIds.settings)?.setOnClickListener {
            onSettingsClick(it)
        }
    }

    /**
     * Пытаемся запросить местоположение, если пользователь ранее сам не установил его в настройках,
     * сперва попытавшись определить местоположение автоматически
     */
    @AfterPermissionGranted(21394)
    @SuppressLint("MissingPermission")
    protected fun tryRequestGeo() {
        // Order of branches: granted coarse or fine location wins. Next, a flavour default
        // location is stored if no place is saved yet. If a place is already saved, that place is
        // kept. Without a default, the user is asked. Example: no permissions, DEFAULT_LOCATION
        // set and CURRENT_PLACE null, so the default is stored and onLocationReady runs.
        val context = context ?: return
        // Background updates are requested on their own, before the branches below, and go to
        // LocationUpdatesBroadcastReceiver: every 10 minutes, batched for up to 1 hour.
        if (EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            val locationRequest = LocationRequest().also {
                it.setInterval(TimeUnit.MINUTES.toMillis(10))
                it.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                it.setMaxWaitTime(TimeUnit.HOURS.toMillis(1))
            }
            val client = FusedLocationProviderClient(requireContext())
            client.requestLocationUpdates(locationRequest, createLocationUpdatesIntent())
        }
        if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ||
                EasyPermissions.hasPermissions(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            geoDialog.get()?.dismiss()
            onLocationReady()
        } else if (FlavorConfig.DEFAULT_LOCATION != null && prefs.CURRENT_PLACE == null) {
            prefs.CURRENT_PLACE = FlavorConfig.DEFAULT_LOCATION
            onLocationReady()
        } else if (FlavorConfig.DEFAULT_LOCATION != null) {
            onLocationReady()
        } else {
            checkGeoEnabled()
            // The explanation dialog appears only the first time. The flag is set right after
            // show(), not on approval, so closing the dialog without approving means it is not
            // shown again and the permission request is skipped that time.
            if (prefs.IS_BG_GEO_DIALOG_SHOWN) {
                requestLocationPermission()
            } else {
                AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.we_track_bg_geo))
                        .setPositiveButton(getString(R.string.approve_bg_geo_request), ::onApproveBgGeo)
                        .show()
                prefs.IS_BG_GEO_DIALOG_SHOWN = true
            }
        }
    }

    private fun requestLocationPermission() {
        EasyPermissions.requestPermissions(this,
                getString(R.string.location_permission_request),
                21394,
                *getLocationPermissions())
    }

    companion object {
        // From API 30 a background request made together with the foreground ones is ignored as a
        // whole, so only API 29 asks for it here.
        fun getLocationPermissions() = if (Build.VERSION.SDK_INT == 29) {
            arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
    }

}
