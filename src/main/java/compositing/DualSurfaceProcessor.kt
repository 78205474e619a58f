/*
 * Extends the surface processor with a primary and a secondary input texture. Its release handler
 * passes a null request, so releasing a texture clears no transformation listener.
 */
package compositing

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import gl.GlRenderer
import processing.SurfaceProcessor
import processing.SurfaceReleaseHandler

/** A processor with two inputs, a primary (mirroring) and a secondary texture. */
class DualSurfaceProcessor(renderer: GlRenderer, glHandler: Handler) : SurfaceProcessor(renderer, glHandler) {
    var primaryTexture: SurfaceTexture? = null
    var secondaryTexture: SurfaceTexture? = null
}

class DualSurfaceReleaseHandler(processor: SurfaceProcessor, texture: SurfaceTexture, surface: Surface) :
    SurfaceReleaseHandler(processor, null, texture, surface)
