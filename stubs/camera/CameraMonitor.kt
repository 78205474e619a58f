// Stand-in for the camera device's availability monitor: no camera service here, it only knows whether it runs.
package camera

class CameraMonitor {
    var running = true

    fun stop() {
        running = false
    }
}
