/*
 * Lets a host supply contact picking, where pick returns the chosen users for a request through
 * its callback.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixUser

interface PelroNixContactPicker {
    /**
     * 按请求挑选联系人，并通过 completion 返回所选用户。
     */
    fun pick(request: PelroNixDirectoryRequest, completion: PelroNixCallback<List<PelroNixUser>>)
}
