package com.rallalin.agentbridge.control

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the device's own torch, and is honest about what it can and cannot prove.
 *
 * [CameraManager.setTorchMode] is a call with no return value: the only thing that ever says the
 * hardware actually did it is the torch callback ([CameraManager.TorchCallback.onTorchModeChanged]).
 * So a torch "works" only when the callback confirms the exact state you asked for, inside
 * [CONFIRM_MS]; anything else ships the strongest truth the platform will give you,
 * [OpResult.Partial], instead of the comfortable lie of [OpResult.Ok].
 *
 * Which camera is the torch is decided once per process ([flashCameraId]) and kept.
 */
class TorchController(private val context: Context) {

  /**
   * Looked up on every access rather than kept.
   */
  private val cameras: CameraManager?
    get() = context.getSystemService(CameraManager::class.java)

  /** Is there any torch to toggle - true only if at least one camera reports a flash unit. */
  fun hasFlash(): Boolean = flashCameraId() != null

  /**
   * Switch the torch to [on]. Honest result: [OpResult.Ok] only when the camera service
   * *confirms* the torch reached that state; [OpResult.Partial] when the request succeeded but no
   * confirmation arrived inside [CONFIRM_MS]; [OpResult.Unsupported] with
   * [ErrorCode.NOT_SUPPORTED_ON_DEVICE] on a device with no flash unit; [OpResult.Failed] with
   * [ErrorCode.INTERNAL] when the camera service refuses or reports the torch unavailable.
   *
   * Suspends until the camera service confirms or [CONFIRM_MS] passes.
   */
  suspend fun set(on: Boolean): OpResult {
    val manager = cameras ?: return failed(ErrorCode.INTERNAL, "This device exposes no CameraManager.")
    val id = flashCameraId()
      ?: return unsupported(ErrorCode.NOT_SUPPORTED_ON_DEVICE, "No camera on this phone has a flash unit, so there is no torch to switch on.")

    // Torch callbacks are delivered on the main looper.
    val mainHandler = Handler(Looper.getMainLooper())
    val confirmed = CompletableDeferred<Boolean>()
    val callback = object : CameraManager.TorchCallback() {
      override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
        // Only the exact requested state completes; a change to the other state is ignored, and
        // complete() does nothing after the first result, so later callbacks cannot change the
        // outcome.
        if (cameraId == id && enabled == on) confirmed.complete(true)
      }

      override fun onTorchModeUnavailable(cameraId: String) {
        // Another client holds the camera, so the torch cannot be driven.
        if (cameraId == id) confirmed.complete(false)
      }
    }

    // Registered before setTorchMode so a fast confirmation is not missed; registration may also
    // report the current state at once, so a torch already in the requested state confirms
    // immediately.
    manager.registerTorchCallback(callback, mainHandler)
    try {
      manager.setTorchMode(id, on)
      // withTimeoutOrNull yields null on timeout, true on confirmation and false on
      // unavailability, so each maps to its own result.
      return when (withTimeoutOrNull(CONFIRM_MS) { confirmed.await() }) {
        true -> OpResult.Ok
        // The camera service said the torch can't be driven; that report is relayed verbatim.
        false -> failed(
          ErrorCode.INTERNAL,
          "The camera service reports the torch as unavailable — another app is using the camera. " +
            "Closing it frees the torch; nothing needs to be granted.",
        )
        // The call went through but nothing confirmed the light changed.
        null -> OpResult.Partial(
          applied = "the camera service accepted the torch " + if (on) "on" else "off",
          missing = "it did not report the light changing within ${CONFIRM_MS} ms, so this build cannot confirm the torch is really ${if (on) "lit" else "out"}",
        )
      }
    } catch (e: CameraAccessException) {
      Log.w(TAG, "camera refused the torch", e)
      return failed(ErrorCode.INTERNAL, "The camera service refused the torch: ${describe(e.reason)}.")
    } catch (e: IllegalArgumentException) {
      // setTorchMode throws this when the id is not a known camera;
      // losing the torch camera mid-call is reported, not retried.
      Log.w(TAG, "camera $id vanished between probe and use", e)
      return failed(ErrorCode.INTERNAL, "Camera $id disappeared while switching the torch.")
    } finally {
      // Runs on timeout and on both exceptions, so no call leaves its callback registered.
      manager.unregisterTorchCallback(callback)
    }
  }

  private fun describe(reason: Int): String = when (reason) {
    CameraAccessException.CAMERA_DISABLED -> "the camera is disabled by a device policy on this phone"
    CameraAccessException.CAMERA_DISCONNECTED -> "the camera was disconnected mid-request"
    // Both codes mean the camera is held elsewhere, so they share one message.
    CameraAccessException.CAMERA_IN_USE, CameraAccessException.MAX_CAMERAS_IN_USE ->
      "another app is using the camera, and the torch frees up when it lets go"
    else -> "the camera service reported error $reason"
  }

  /** The first camera that carries a flash unit, probed once per process and cached. */
  private fun flashCameraId(): String? {
    // probed is separate from cachedId so a null result, meaning no flash or failed enumeration,
    // is cached too; either way every later call reports unsupported for the rest of the process.
    if (probed) return cachedId
    val manager = cameras ?: return null
    cachedId = runCatching {
      manager.cameraIdList.firstOrNull { id ->
        manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
      }
    }.onFailure { Log.w(TAG, "could not enumerate cameras", it) }.getOrNull()
    probed = true
    return cachedId
  }

  private companion object {
    const val TAG = "TorchController"

    /** How long we wait for the camera service to confirm a torch state. */
    const val CONFIRM_MS = 1500L

    /** Cached once per process; read only through [flashCameraId]. */
    @Volatile private var cachedId: String? = null
    /**
     * Held in the companion object, so every TorchController instance shares one probe result.
     */
    @Volatile private var probed = false
  }
}
