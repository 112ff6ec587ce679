package model

/** How a file was attached. */
enum class ExtrasType { VoiceNote, Attachment }
