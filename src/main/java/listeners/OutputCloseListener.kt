package listeners

import function.ResultConsumer
import processing.ProcessorOutput
import processing.SurfaceProcessor

/** Takes a closed output off its processor and its renderer. */
class OutputCloseListener(val kind: Int, val processor: SurfaceProcessor, val output: ProcessorOutput) : ResultConsumer {
    override fun accept(value: Any?) {
        // Returns early when the output was already removed, so a second close does not unregister
        // the surface again.
        val surface = processor.outputSurfaces.remove(output) ?: return
        processor.renderer.unregisterOutputSurface(surface)
    }
}
