/*
 * Connection states of the voice guide; ConnectionLogicService parcels them by ordinal, so their
 * order matters.
 */
package de.meldarix.smartbox.observer.connection

enum class VOICEGUIDE_STATES{
    IDLE,
    VALIDATE,
    DEVICE_IS_NOT_SUPPORTED,
    APPROVAL_FAILED,
    TRY_CONNECTING,
    BOX_NOT_FOUND,
    CONNECTED,
    AUDIO_MUTED,
    CHECK_MOBILE_DATA_ACTIVE,
    NO_AUDIO_DATA,
    CONNECTED_AND_STREAMING
}
