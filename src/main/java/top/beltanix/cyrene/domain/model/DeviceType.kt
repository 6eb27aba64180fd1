/*
 * Lists the kinds of device that a Device's type field can hold.
 */
package top.beltanix.cyrene.domain.model

enum class DeviceType {
    LIGHT, AC, CURTAIN, SENSOR, DOOR_LOCK, UNKNOWN
}
