package com.pelronix.uikit

/** Kinds of credential flow. */
enum class PelroNixCredentialKind { PASSWORD, PHONE, RESET }
