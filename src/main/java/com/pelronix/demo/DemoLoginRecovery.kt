/*
 * Login helpers: one keeps a trimmed phone number only when it is exactly eleven digits and
 * otherwise returns empty; the other reports whether a session error code requires a new login.
 */
package com.pelronix.demo

internal fun demoReauthenticationPhone(value: String): String {
  val phone = value.trim()
  return if (Regex("[0-9]{11}").matches(phone)) phone else ""
}

/**
 * A null code is not in the set, so it yields false.
 */
internal fun demoAccountNeedsLogin(code: String?): Boolean =
  code in setOf("authentication_required", "session_revoked", "invalid_session", "invalid_session_binding")
