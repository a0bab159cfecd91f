/*
 * Reports how hot the device is through PowerManager, either as a one-off check against the
 * critical level or as a listener that turns each platform thermal status into a StatusCode for a
 * callback. The started flag stops a second listener from being registered, and destroy
 * unregisters only when one was added.
 */
package cubi.casa.cubicapture.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import android.os.PowerManager.OnThermalStatusChangedListener

/**
 * Handles the thermal state of the device.
 */
@SuppressLint("NewApi")
class ThermalState(context: Context) {

    private val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var thermalStatusListener: OnThermalStatusChangedListener? = null
    private var started: Boolean = false

    /**
     * Returns true if the device is too hot to start scanning.
     */
    fun isTooHotToStartScanning(): Boolean {
        val thermalStatus = powerManager.currentThermalStatus
        // Thermal status constants rise with severity, so this is true for critical, emergency and
        // shutdown alike.
        return thermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL
    }

    /**
     * Start the OnThermalStatusChangedListener listener
     */
    fun startThermalStatusListener(callback: (StatusCode) -> Unit) {
        
        // A later call returns here, so its callback is dropped and the first callback stays in
        // use.
        if (started) {
            return
        }

        thermalStatusListener = object : OnThermalStatusChangedListener {
            override fun onThermalStatusChanged(thermalStatus: Int) {
                // A status outside these seven values matches no branch, so the callback is not
                // called.
                when (thermalStatus) {
                    PowerManager.THERMAL_STATUS_NONE -> {
                        callback(StatusCode.THERMAL_NOMINAL)
                    }
                    PowerManager.THERMAL_STATUS_LIGHT -> {
                        callback(StatusCode.THERMAL_LIGHT)
                    }
                    PowerManager.THERMAL_STATUS_MODERATE -> {
                        callback(StatusCode.THERMAL_MODERATE)
                    }
                    PowerManager.THERMAL_STATUS_SEVERE -> {
                        callback(StatusCode.THERMAL_SEVERE)
                    }
                    PowerManager.THERMAL_STATUS_CRITICAL -> {
                        callback(StatusCode.THERMAL_CRITICAL)
                    }
                    PowerManager.THERMAL_STATUS_EMERGENCY -> {
                        callback(StatusCode.THERMAL_EMERGENCY)
                    }
                    PowerManager.THERMAL_STATUS_SHUTDOWN -> {
                        callback(StatusCode.THERMAL_SHUTDOWN)
                    }
                    // Unknown status codes are ignored.
                }
            }
        }

        // The listener cannot be null here because it was assigned just above.
        powerManager.addThermalStatusListener(thermalStatusListener!!)
        started = true
    }

    /**
     * Remove the listener
     */
    fun destroy() {
        if (started) {
            // Started is set only after a listener was assigned and registered, so the listener is
            // non-null here.
            powerManager.removeThermalStatusListener(thermalStatusListener!!)
        }
    }
}
