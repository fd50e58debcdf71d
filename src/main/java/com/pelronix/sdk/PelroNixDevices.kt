package com.pelronix.sdk

import org.json.JSONObject

class PelroNixDevices internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
  /**
   * Each device comes back as a plain PelroNixRecord, with no typed accessors.
   */
  fun list(callback: PelroNixCallback<List<PelroNixRecord>>) =
    read("devices.list", JSONObject(), callback) { value -> jsonList(value, ::PelroNixRecord) }
}
