package events

/**
 * Told by the place picker's view model when the device's location is switched off, so the
 * screen can ask the user to switch it on.
 */
class LocationSettingsEvent
