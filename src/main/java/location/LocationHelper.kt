/*
 * Answers a Flutter method-channel call with an address for the device's current position.
 * getGeoAddress runs awaitLocation, which takes the newer of the network and GPS last-known fixes
 * if that fix is under two hours old. Otherwise it waits up to ten seconds for one fresh fix. The
 * coordinates are reverse-geocoded through mapLocationBean, addresses and geocode into a
 * string-keyed map. Failures become null or an empty list, so the caller gets an empty map rather
 * than an error.
 */
package location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.location.LocationCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class LocationHelper(val context: Context) {
    companion object {
        // 设置位置缓存时间为2小时
        val maxLocationAgeMillis = TimeUnit.HOURS.toMillis(2)
        // The longest wait for a new fix; past it the answer is as when there is no fix.
        val locationTimeoutMillis = TimeUnit.SECONDS.toMillis(10)
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    suspend fun addresses(
        lat: Double,
        lng: Double,
        maxResults: Int = 1,
    ) = withContext(Dispatchers.IO) {
        // Any Exception from the geocoder becomes an empty list, so callers cannot tell an error
        // from no match.
        try {
            geocode(lat, lng, maxResults)
        } catch (e: Exception) {
            listOf<Address>()
        }
    }


    /**
     * Resolves to null when location is off, when no enabled provider has a last-known fix, or
     * when the newer fix is at least two hours old.
     */
    suspend fun awaitLastLocation(): Location? = withContext(Dispatchers.IO) {
        var location: Location? = null
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            val locFromNetwork = if (networkEnabled) {
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else {
                null
            }
            val locFromGps = if (gpsEnabled) {
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } else {
                null
            }

            newerLocation(locFromNetwork, locFromGps)?.let {
                location = filterByAge(it)
            }
        }
        return@withContext location
    }


    /**
     * The result is the address map, or null with no fix or no address. A thrown error is printed
     * and the catch block yields Unit, which is why the type is Any? and why getGeoAddress checks
     * for Map.
     */
    suspend fun awaitLocation(updates: Boolean = false): Any? = withContext(Dispatchers.IO) {
        try {
            var location: Location? = null
            when {
                updates -> location = awaitLocationUpdate()
                else -> {
                    // 首先尝试获取上次的位置缓存信息
                    location = awaitLastLocation()
                    if (location == null) {
                        // 没有获取到上次的位置缓存，此时进行更新位置
                        location = withTimeoutOrNull(locationTimeoutMillis) { awaitLocationUpdate() }
                    }
                }
            }
            location?.run {
                return@withContext mapLocationBean(latitude, longitude)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Resumes with the first fix from the network provider if enabled, else from GPS, and with
     * null when location or both providers are off. A SecurityException from the request goes to
     * the caller, and callbacks arrive on the main looper.
     */
    suspend fun awaitLocationUpdate(): Location? = suspendCancellableCoroutine {
        val locationListener = object : LocationListenerCompat {
            override fun onLocationChanged(location: Location) {
                // Unregistering before resuming keeps a later callback from resuming the
                // continuation a second time.
                locationManager.removeUpdates(this)
                it.resume(location)
            }
        }
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            try {
                val networkEnabled =
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                when {
                    networkEnabled -> {
                        locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            // 设置定位时间间隔为1小时
                            TimeUnit.HOURS.toMillis(1),
                            1000f,
                            locationListener,
                            Looper.getMainLooper(),
                        )
                    }
                    gpsEnabled -> {
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            // 设置定位时间间隔为1小时
                            TimeUnit.HOURS.toMillis(1),
                            1000f,
                            locationListener,
                            Looper.getMainLooper(),
                        )
                    }
                    else -> {
                        it.resume(null)
                    }
                }
            } catch (e: SecurityException) {
                it.resumeWithException(e)
            }
        } else {
            it.resume(null)
        }
        // Handles cancellation, including the timeout in awaitLocation, by removing the listener
        // so no request stays registered.
        it.invokeOnCancellation {
            locationManager.removeUpdates(locationListener)
        }
    }


    private fun newerLocation(l1: Location?, l2: Location?): Location? {
        val t1 = l1?.time ?: 0L
        val t2 = l2?.time ?: 0L
        // A missing fix counts as time 0 and ties go to l2. For example, network at 5000 with GPS
        // null gives 5000 > 0, so the network fix is returned.
        return if (t1 > t2) l1 else l2
    }

    /**
     * The lookup can block on the network, which is why addresses calls it on the IO dispatcher. A
     * null answer becomes an empty list.
     */
    fun geocode(
        lat: Double,
        lng: Double,
        maxResults: Int = 1,
    ): List<Address> =
        Geocoder(context).getFromLocation(lat, lng, maxResults) ?: emptyList()

    fun getGeoAddress(result: MethodChannel.Result) {
        // The work runs in GlobalScope, apart from any caller lifecycle. An empty map is sent when
        // awaitLocation returns null or Unit.
        GlobalScope.launch {
            val addressInfoBean = awaitLocation()
            if (addressInfoBean != null && addressInfoBean is Map<*, *>) {
                result.success(addressInfoBean)
            } else {
                result.success(emptyMap<String, Any>())
            }
        }
    }


    /**
     * 根据经纬度获取地址信息并转为map
     */
    suspend fun mapLocationBean(
        lat: Double,
        lng: Double,
    ): Map<String, Any?>? =
        withContext(Dispatchers.IO) {
            try {
                // Only the first address is used, and the map takes that address's own latitude
                // and longitude. With no address the function returns null.
                addresses(lat,
                    lng,
                    1).firstOrNull()?.let {
                    mapOf(
                        "latitude" to it.latitude,
                        "longitude" to it.longitude,
                        "countryCode" to it.countryCode,
                        "countryName" to it.countryName,
                        "locality" to it.locality,
                        "subLocality" to it.subLocality,
                        "premises" to it.premises,
                        "postalCode" to it.postalCode,
                        "phoneNumber" to it.phone,
                        "addressUrl" to it.url,
                    )
                }
            } catch (e: Exception) {
                null
            }
        }

    // 过滤超过缓存时间的定位
    private fun filterByAge(location: Location, maxAge: Long = maxLocationAgeMillis): Location? {
        // Age is measured on the elapsed-realtime clock, so wall-clock changes do not affect it.
        // For example, a 3-hour-old fix gives 10,800,000 ms, which is not below 7,200,000, so null
        // is returned.
        val msAge = SystemClock.elapsedRealtime() - LocationCompat.getElapsedRealtimeMillis(location)
        return if (msAge < maxAge) {
            location
        } else {
            null
        }
    }
}
