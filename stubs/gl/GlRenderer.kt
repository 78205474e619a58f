// Stand-in for the GPU renderer: there is no OpenGL here, so it records what the GL set-up and calls
// would establish and counts the frames drawn to each output surface.
package gl

import android.view.Surface
import app.dispatch.RenderTarget
import gles.InputFormat

class GlRenderer {
    var initialized = false
    var glThread: Thread? = null
    var externalTextureId = 0
    var primaryTextureId = 0
    var secondaryTextureId = 0
    var inputFormat = InputFormat.DEFAULT
    var samplerSource = 0
    var programActivations = 0
    val framesDrawn = HashMap<Surface, Int>()

    fun init(target: RenderTarget?) {
        glThread = Thread.currentThread()
        externalTextureId = 1
        primaryTextureId = 2
        secondaryTextureId = 3
        initialized = true
    }

    fun activateProgram(id: Int) {
        samplerSource = id
        programActivations++
    }

    fun registerOutputSurface(surface: Surface) {
        framesDrawn[surface] = 0
    }

    fun unregisterOutputSurface(surface: Surface) {
        framesDrawn.remove(surface)
    }

    fun render(surface: Surface) {
        framesDrawn[surface] = (framesDrawn[surface] ?: 0) + 1
    }
}
