package com.pelronix.uikit

/** A message preview as PelroNixLocalization.localize rewrites it: its text and what kind it shows. */
data class MixinMessage(
    val preview: String,
    val content: String = preview,
    val lastMessage: String = preview,
    val previewType: MessagePreviewType = MessagePreviewType.Text,
)

enum class MessagePreviewType { Image, Video, Audio, File, ContactCard, Link, Location, Call, ChatRecord, Recording, Text }
