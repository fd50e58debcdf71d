// The SDK keeps the token refresh hook on its internal engine.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelronix.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.EglBase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps one LiveKit Room per call id in rooms and runs every command from execute one at a time
 * under lock on a main-thread scope. Results go back through completion callbacks, and background
 * changes go out through onSnapshot. allowInterruptedRenewal chooses how renew works: the token is
 * either refreshed in place or applied through a full reconnect.
 */
internal class LiveKitMedia(
  private val context: Context,
  private val allowInterruptedRenewal: Boolean,
  internal val onSnapshot: (JSONObject) -> Unit,
  internal val onDisconnected: (String) -> Unit,
) {
  /**
   * Holds the state for one call: the room, the url kept for reconnecting, the wanted camera and
   * microphone flags, and the jobs and listener that remove tears down. Code elsewhere compares
   * rooms[callId] === binding to tell whether this binding has since been replaced.
   */
  internal data class Binding(
    val callId: String,
    val room: Room,
    val url: String,
    var camera: Boolean,
    var microphone: Boolean,
    var events: Job? = null,
    var audioListener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null,
    var cameraEnableJob: Job? = null,
  )

  /**
   * SupervisorJob stops one failed launch from cancelling its siblings, and Main.immediate runs
   * launched work inline when the caller is already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Serialises connect, renew, disconnect, control and each camera retry attempt so that they
   * never interleave on a room.
   */
  private val lock = Mutex()
  internal val rooms = mutableMapOf<String, Binding>()
  /**
   * Call ids that were asked to disconnect. Nothing in this class ever removes an entry.
   */
  internal val stopped = mutableSetOf<String>()
  /**
   * Wait before each camera start attempt: five tries spread over 4,650 ms in total.
   */
  private val cameraStartRetryDelaysMs = longArrayOf(150L, 300L, 600L, 1_200L, 2_400L)

  fun videoTrack(
    callId: String,
    userId: String,
  ): VideoTrack? {
    val binding = rooms[callId] ?: return null
    /**
     * The local user is matched by identity, and any other id is looked up among the remote
     * participants, giving null when that participant is absent.
     */
    val participant =
      if (binding.room.localParticipant.identity?.value == userId) {
        binding.room.localParticipant
      } else {
        binding.room.remoteParticipants[Participant.Identity(userId)]
      }
    /**
     * Gives null when there is no camera publication or when its track is not a VideoTrack.
     */
    return participant
      ?.getTrackPublication(Track.Source.CAMERA)
      ?.track as? VideoTrack
  }

  /**
   * Renderers use this EGL context to share the room's EGL state. It is null for an unknown call.
   */
  fun rendererContext(callId: String): EglBase.Context? =
    rooms[callId]?.room?.lkObjects?.eglBase?.eglBaseContext

  fun diagnostics(callId: String, completion: (JSONObject?, PelroNixCallError?) -> Unit) {
    // Runs without lock, and completion receives either a result or an error, never both.
    scope.launch {
      val binding = rooms[callId] ?: return@launch completion(null, PelroNixCallError("call_media_not_connected"))
      try {
        val participants = listOf(binding.room.localParticipant) + binding.room.remoteParticipants.values.toList()
        val tracks =
          withTimeout(5_000) {
            participants.flatMap { participant ->
              participant.trackPublications.values.map { publication ->
                JSONObject()
                  .put("userId", participant.identity?.value ?: "")
                  .put("trackSid", publication.sid)
                  .put("source", publication.source.name)
                  .put("kind", publication.kind.name)
                  .put("muted", publication.muted)
              }
            } to collectTrackStats(participants, binding)
          }
        // If the call was disconnected or replaced while the stats were gathered, the stale data
        // is reported as call_cancelled.
        if (rooms[callId] !== binding || stopped.contains(callId)) throw CancellationException()
        completion(
          JSONObject()
            .put("callId", callId)
            .put("roomSid", binding.room.sid?.sid ?: "")
            .put("at", System.currentTimeMillis())
            .put("connectionState", binding.room.state.name)
            .put("tracks", JSONArray(tracks.first))
            .put("stats", JSONArray(tracks.second))
            .put("audioRoute", snapshot(binding).getJSONObject("audioRoute")),
          null,
        )
      } catch (_: TimeoutCancellationException) {
        completion(null, PelroNixCallError("media_diagnostics_timeout"))
      } catch (_: CancellationException) {
        completion(null, PelroNixCallError("call_cancelled"))
      } catch (_: Exception) {
        completion(null, PelroNixCallError("media_diagnostics_failed"))
      }
    }
  }

  /**
   * completion receives (true, result) or (false, {code}). The catch order matters: the timeout
   * must come before CancellationException, and PelroNixCallError before Exception.
   */
  fun execute(
    kind: String,
    args: JSONObject,
    completion: (Boolean, JSONObject) -> Unit,
  ) {
    val requestCallId = args.optString("callId")
    // The id is marked here, before queuing, and not inside the lock. This way a connect already
    // waiting on lock sees the mark and throws call_cancelled instead of opening a room.
    if (kind == "disconnect") stopped += requestCallId
    scope.launch {
      try {
        val result =
          lock.withLock {
            when (kind) {
              "connect" -> connect(args)
              "updateToken" -> renew(requestCallId, args.getString("token"))
              "disconnect" -> JSONObject().also { remove(requestCallId) }
              else -> control(kind, args)
            }
          }
        completion(true, result)
      } catch (_: TimeoutCancellationException) {
        completion(false, JSONObject().put("code", "call_media_failed"))
      } catch (error: CancellationException) {
        completion(false, JSONObject().put("code", "call_cancelled"))
      } catch (error: PelroNixCallError) {
        completion(false, JSONObject().put("code", error.code))
      } catch (error: Exception) {
        completion(false, JSONObject().put("code", "call_media_failed"))
      }
    }
  }

  private suspend fun connect(args: JSONObject): JSONObject {
    val id = args.getString("callId")
    if (stopped.contains(id)) throw PelroNixCallError("call_cancelled")
    if (
      context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      throw PelroNixCallError("microphone_permission_denied")
    }
    if (
      args.optBoolean("cameraEnabled") &&
      context.checkSelfPermission(Manifest.permission.CAMERA) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      throw PelroNixCallError("camera_permission_denied")
    }
    // Tears down any earlier room for this id. renew depends on this step to swap in the new
    // binding.
    remove(id)
    val room = LiveKit.create(context.applicationContext)
    val binding =
      Binding(
        callId = id,
        room = room,
        url = args.getString("url"),
        camera = args.optBoolean("cameraEnabled"),
        microphone = true,
      )
    // The binding is registered before connecting so that the binding-identity checks made during
    // the connect already find it.
    rooms[id] = binding
    // The listener is stored on the binding so that remove can unregister the same instance later.
    binding.audioListener = {
        _: List<AudioDevice>,
        _: AudioDevice? ->
      scope.connectSnapshot(this, id, binding)
    }
    room.audioSwitchHandler?.registerAudioDeviceChangeListener(binding.audioListener!!)
    binding.events =
      scope.launch {
        connectRoomEvents(room, this@LiveKitMedia, id, binding)
      }
    try {
      // If the 25-second limit expires, execute reports it as call_media_failed.
      withTimeout(25_000) {
        connectMicrophone(room, binding, args, this@LiveKitMedia, id)
      }
      // A disconnect that arrived during the connect wins, and throwing here lets the catch below
      // tear the room down.
      if (stopped.contains(id)) throw CancellationException()
      val result = snapshot(binding)
      val roomSid = withTimeout(5_000) { connectRoomSid(room) }
      // The camera starts in the background without being awaited, so the result shows the camera
      // state at the moment of connecting.
      if (binding.camera) scheduleCameraEnable(binding)
      // roomSid from connectRoomSid overwrites the value that snapshot captured.
      return result.put("roomSid", roomSid)
    } catch (error: Exception) {
      // The binding is removed only if it is still current, so a newer connect for the same id
      // keeps its room.
      if (rooms[id] === binding) remove(id)
      throw error
    }
  }

  private fun scheduleCameraEnable(binding: Binding) {
    // Activation is null when the binding is stale or stopped, or the camera is no longer wanted;
    // that case exits quietly. true sends a snapshot and stops. false, whether setCameraEnabled
    // returned it or threw, waits for the next delay. Example: attempts fail at 150 and 300 ms and
    // succeed after 600 ms, which is 1,050 ms in total.
    binding.cameraEnableJob?.cancel()
    binding.cameraEnableJob =
      scope.launch {
        for (delayMs in cameraStartRetryDelaysMs) {
          delay(delayMs)
          // A failed attempt is retried after the next delay.
          val activation =
            try {
              lock.withLock {
                if (rooms[binding.callId] !== binding || stopped.contains(binding.callId) || !binding.camera) {
                  null
                } else {
                  binding.room.localParticipant.setCameraEnabled(true)
                }
              }
            } catch (error: CancellationException) {
              // Rethrown so that a cancel from control or remove ends the loop instead of counting
              // as a failed attempt.
              throw error
            } catch (_: Exception) {
              false
            }
          when (activation) {
            null -> return@launch
            true -> {
              if (rooms[binding.callId] === binding) onSnapshot(snapshot(binding))
              return@launch
            }
            false -> Unit
          }
        }
        // When all five attempts fail, a snapshot still goes out while the camera is wanted, so
        // listeners see cameraEnabled false.
        if (rooms[binding.callId] === binding && binding.camera) onSnapshot(snapshot(binding))
      }
  }

  private suspend fun renew(
    id: String,
    token: String,
  ): JSONObject {
    val binding = rooms[id] ?: throw PelroNixCallError("call_media_not_connected")
    if (token.isBlank()) throw PelroNixCallError("invalid_media_token")
    // In-place mode hands the token to the engine's refresh hook. The other mode reconnects with
    // the same url and camera flag and requires the room sid to stay the same.
    if (!allowInterruptedRenewal) {
      binding.room.engine.onRefreshToken(token)
      return snapshot(binding)
    }
    // The old sid is read before connect tears down the old room.
    val oldRoomSid = withTimeout(5_000) { renewSid(binding) }
    // Saved now because connect builds a new binding whose microphone flag is true.
    val microphoneEnabled = binding.microphone
    val refreshed =
      connect(
        JSONObject()
          .put("callId", id)
          .put("url", binding.url)
          .put("token", token)
          .put("cameraEnabled", binding.camera),
      )
    // A changed sid means a different room instance, so the new connection is dropped and an error
    // is raised.
    if (refreshed.optString("roomSid") != oldRoomSid) {
      remove(id)
      throw PelroNixCallError("call_room_instance_changed")
    }
    if (!microphoneEnabled) {
      rooms[id]?.let {
        it.room.localParticipant.setMicrophoneEnabled(false)
        it.microphone = false
      }
    }
    // Looked up again because connect replaced the binding that was read at the start.
    return snapshot(rooms[id] ?: throw PelroNixCallError("call_media_not_connected"))
  }

  private suspend fun control(
    kind: String,
    args: JSONObject,
  ): JSONObject {
    val binding = rooms[args.getString("callId")] ?: throw PelroNixCallError("call_media_not_connected")
    // Each branch updates the stored flag only after the SDK reports success, and every branch
    // returns a fresh snapshot.
    when (kind) {
      "microphone" -> {
        val enabled = args.optBoolean("enabled")
        if (!binding.room.localParticipant.setMicrophoneEnabled(enabled)) throw PelroNixCallError("microphone_publish_failed")
        binding.microphone = enabled
      }
      "camera" -> {
        val enabled = args.optBoolean("enabled")
        // Cancels a pending camera retry so that it cannot switch the camera back on.
        if (!enabled) binding.cameraEnableJob?.cancel()
        if (
          enabled &&
          context.checkSelfPermission(Manifest.permission.CAMERA) !=
          PackageManager.PERMISSION_GRANTED
        ) {
          throw PelroNixCallError("camera_permission_denied")
        }
        if (!binding.room.localParticipant.setCameraEnabled(enabled)) throw PelroNixCallError("camera_publish_failed")
        binding.camera = enabled
      }
      "switchCamera" -> {
        val track =
          binding.room.localParticipant
            .getTrackPublication(Track.Source.CAMERA)
            ?.track as? LocalVideoTrack
            ?: throw PelroNixCallError("camera_not_active")
        track.switchCamera()
      }
      "audioRoute" -> {
        val handler = binding.room.audioSwitchHandler ?: throw PelroNixCallError("audio_route_unsupported")
        // The device id is the class simple name, the same id that snapshot reports. An empty id
        // selects null.
        val id = args.optString("deviceId")
        val selected =
          if (id.isEmpty()) {
            null
          } else {
            // If two devices share a class name, the first one wins.
            handler.availableAudioDevices.firstOrNull { it.javaClass.simpleName == id }
              ?: throw PelroNixCallError("audio_device_unavailable")
          }
        handler.selectDevice(selected)
      }
      else -> throw PelroNixCallError("unsupported_media_operation")
    }
    return snapshot(binding)
  }

  internal fun snapshot(binding: Binding): JSONObject {
    val room = binding.room
    val participants = JSONArray()
    room.remoteParticipants.values.forEach { participant ->
      participants.put(
        JSONObject()
          .put("userId", participant.identity?.value ?: "")
          .put("displayName", participant.name ?: "")
          .put("cameraEnabled", participant.isCameraEnabled)
          .put("microphoneEnabled", participant.isMicrophoneEnabled)
          .put("speaking", participant.isSpeaking),
      )
    }
    val health =
      when {
        room.state == Room.State.RECONNECTING -> "reconnecting"
        isPoor(room.localParticipant) -> "local-poor"
        room.remoteParticipants.values.any(::isPoor) -> "remote-poor"
        else -> "good"
      }
    val handler = room.audioSwitchHandler
    val devices = JSONArray()
    handler?.availableAudioDevices?.forEach {
      devices.put(JSONObject().put("id", it.javaClass.simpleName).put("name", it.name))
    }
    return JSONObject()
      .put("callId", binding.callId)
      .put("roomSid", room.sid?.sid ?: "")
      .put("participants", participants)
      .put("connectionHealth", health)
      .put("microphoneEnabled", room.localParticipant.isMicrophoneEnabled)
      .put("cameraEnabled", room.localParticipant.isCameraEnabled)
      .put(
        "audioRoute",
        JSONObject()
          .put("devices", devices)
          .put("selectedDeviceId", handler?.selectedAudioDevice?.javaClass?.simpleName ?: ""),
      )
  }

  private fun isPoor(participant: Participant) =
    participant.connectionQuality == ConnectionQuality.POOR ||
      participant.connectionQuality == ConnectionQuality.LOST

  private fun remove(id: String) {
    // Returns at once for an unknown id, so a repeated call does nothing.
    val binding = rooms.remove(id) ?: return
    binding.cameraEnableJob?.cancel()
    binding.audioListener?.let { binding.room.audioSwitchHandler?.unregisterAudioDeviceChangeListener(it) }
    binding.events?.cancel()
    binding.room.disconnect()
    binding.room.release()
  }

  fun disconnectAll(completion: () -> Unit) {
    // Marked synchronously, as execute does for disconnect, so that queued connects abort.
    stopped += rooms.keys
    scope.launch {
      lock.withLock {
        // The keys are copied because remove changes rooms while they are iterated.
        val ids = rooms.keys.toList()
        ids.forEach { remove(it) }
      }
      completion()
    }
  }

  fun close(completion: () -> Unit) {
    // The scope is cancelled only after every room has been removed. completion still runs because
    // cancel does not interrupt code that does not suspend.
    disconnectAll {
      scope.cancel()
      completion()
    }
  }
}
