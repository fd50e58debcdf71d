/*
 * Classifies an event by name, and for control signals by contact or friend markers in its JSON
 * text.
 */
package com.pelronix.demo

fun isDemoContactBadgeEvent(name: String, json: String): Boolean {
    if (name == "friendRequestsChanged" || name == "contactsChanged") return true
    if (name == "controlSignal") {
        // Plain substring search over the raw JSON, so a marker anywhere in the payload matches.
        return listOf("evt.contact.", "ntf.contact.", "evt.friend.", "ntf.friend.").any { prefix ->
            json.contains(prefix)
        }
    }
    return false
}
