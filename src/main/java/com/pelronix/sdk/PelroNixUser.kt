/*
 * Holds one contact or group-member entry read from JSON; the factory that builds it sets the
 * contact flag, which only changes the order in which userId tries its keys.
 */
package com.pelronix.sdk

import kotlin.jvm.JvmStatic
import org.json.JSONObject

@Suppress("TooManyFunctions")
/** Contact or group member metadata. */
class PelroNixUser internal constructor(json: String, private val contact: Boolean = false) : PelroNixRecord(json) {
    val userId: String
        get() = if (contact) {
            // Contacts try id first: for {"id":"a","userId":"b"} a contact gives "a" and a group
            // member gives "b"; with none of the four keys the result is an empty string.
            string("id") ?: string("userId") ?: string("userUid") ?: string("friendUserUid") ?: ""
        } else {
            string("userId") ?: string("userUid") ?: string("friendUserUid") ?: string("id") ?: ""
        }

    /**
     * The group nickname wins over the plain nickname.
     */
    val nickname: String?
        get() = string("nicknameInGroup") ?: string("nickname") ?: string("nickName")

    val avatar: String? get() = string("avatar")
    val nicknameInGroup: String? get() = string("nicknameInGroup")

    companion object {
        @JvmStatic
        /** Parse a contact item. */
        fun fromContactJson(json: String): PelroNixUser {
            val json = JSONObject(json).toString()
            return PelroNixUser(json, contact = true)
        }

        @JvmStatic
        /** Parse a group member item. */
        fun fromGroupMemberJson(json: String): PelroNixUser {
            val json = JSONObject(json).toString()
            return PelroNixUser(json)
        }
    }
}
