/*
 * Holds the camera identifiers chosen for use, as strings.
 */
package config

class CameraSelection(val ids: List<String>)
