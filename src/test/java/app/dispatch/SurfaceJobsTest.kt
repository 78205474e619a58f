/*
 * Exercises the surface and renderer kinds of DispatchRunnable and SwitchingCallback. They run on
 * a SurfaceProcessor and a DualSurfaceProcessor that share one GlRenderer and one handler on a
 * dedicated gl thread. onGl posts work to that thread and blocks for its result, and an empty onGl
 * block serves as a barrier for work that dispatches post back. Most tests first initialise the
 * renderer with kind 8, because input surfaces need initialised GL state. Requests are 640x480,
 * with an optional mirror flag and a RenderTarget that chooses YUV.
 */
package app.dispatch

import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.concurrent.futures.CallbackToFutureAdapter
import compositing.DualSurfaceProcessor
import gl.GlRenderer
import gles.InputFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import processing.ProcessorOutput
import processing.SurfaceProcessor
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class SurfaceJobsTest {
    /**
     * The thread starts at construction, so each test instance has its own, and one test quits it.
     */
    private val glThread = HandlerThread("gl").apply { start() }
    private val renderer = GlRenderer()
    private val processor = SurfaceProcessor(renderer, Handler(glThread.looper))
    private val dual = DualSurfaceProcessor(renderer, processor.glHandler)

    /**
     * FutureTask.get rethrows anything thrown on the gl thread as an ExecutionException, and gives
     * up after 5 seconds instead of hanging.
     */
    private fun <T> onGl(block: () -> T): T = FutureTask(block).also { processor.glHandler.post(it) }.get(5, TimeUnit.SECONDS)

    /**
     * Kind 8 returns the future's completer body, and get waits until the renderer's
     * initialisation has run.
     */
    private fun initRenderer(target: SurfaceProcessor = processor) =
        CallbackToFutureAdapter.getFuture(SwitchingCallback(8, target, null)).get(5, TimeUnit.SECONDS)

    private fun request(yuv: Boolean = true, mirror: Boolean = false) = SurfaceRequest(Size(640, 480), mirror, RenderTarget(yuv))

    /**
     * Each call builds a new Surface, so outputs are distinct map keys.
     */
    private fun output() = ProcessorOutput(Surface(android.graphics.SurfaceTexture(9)))

    @Test
    fun inputSurfaceTakesPendingFrameFormat() {
        initRenderer()
        // The request carries pending frame info that asks for YUV. Kind 14 applies it when the
        // input surface is made, which switches the renderer to YUV.
        val request = request().apply { transformationInfo = FrameInfo(yuvRequested = true) }
        onGl { DispatchRunnable(14, processor, request).run() }
        onGl {}
        assertNotNull(request.surface)
        assertTrue(request.transformationListener is SwitchingCallback)
        assertEquals(1, processor.inputSurfaceCount)
        assertEquals(InputFormat.YUV, renderer.inputFormat)
    }

    @Test
    fun surfaceResultReleasesInput() {
        initRenderer()
        val request = request()
        onGl { DispatchRunnable(14, processor, request).run() }
        // Runs the result listener on the request's own executor. Afterwards the input surface is
        // released and invalid, the count drops to 0, and the transformation listener is cleared.
        request.resultExecutor!!.execute(DispatchRunnable(0, SurfaceResult(), request.resultListener))
        onGl {}
        assertEquals(0, processor.inputSurfaceCount)
        assertNull(request.transformationListener)
        assertFalse(request.surface!!.isValid)
    }

    @Test
    fun inputSurfaceChecksGlStateAfterCounting() {
        // Without initialisation, kind 14 throws on the gl thread, yet the counter has already
        // risen to 1. Counting therefore happens before the GL state check.
        val uninitialised = assertThrows(ExecutionException::class.java) { onGl { DispatchRunnable(14, processor, request()).run() } }
        assertTrue(uninitialised.cause is IllegalStateException)
        assertEquals(1, processor.inputSurfaceCount)
        initRenderer()
        // Called off the gl thread, even after initialisation, kind 14 throws but still counts,
        // which leaves 2.
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(14, processor, request()).run() }
        assertEquals(2, processor.inputSurfaceCount)
    }

    @Test
    fun outputAttachesAndDetachesOnClose() {
        val output = output()
        // Kind 13 maps the output to its surface and registers that surface with the renderer.
        // Kind 15, run with the output's close listener, removes both.
        DispatchRunnable(13, processor, output).run()
        assertSame(output.surface, processor.outputSurfaces[output])
        assertTrue(renderer.framesDrawn.containsKey(output.surface))
        DispatchRunnable(15, output, output.closeListener).run()
        assertTrue(processor.outputSurfaces.isEmpty())
        assertTrue(renderer.framesDrawn.isEmpty())
    }

    @Test
    fun dualInputsTakeSeparateTextures() {
        initRenderer(dual)
        val mirrored = request(mirror = true)
        val other = request()
        onGl {
            // Both inputs are added in one gl task. The dual processor gives them separate primary
            // and secondary textures and counts two inputs.
            DispatchRunnable(16, dual, mirrored).run()
            DispatchRunnable(16, dual, other).run()
        }
        assertNotNull(dual.primaryTexture)
        assertNotNull(dual.secondaryTexture)
        assertEquals(2, dual.inputSurfaceCount)
        val output = output()
        DispatchRunnable(17, dual, output).run()
        assertSame(output.surface, dual.outputSurfaces[output])
        DispatchRunnable(15, output, output.closeListener).run()
        assertTrue(dual.outputSurfaces.isEmpty())
    }

    @Test
    fun resultsAndRequestsReachTheirReceivers() {
        val image = ImageResult()
        var received: Any? = null
        // Kind 3 hands the image result to the consumer, and kind 4 hands the request to the
        // surface provider.
        DispatchRunnable(3, image, camera.OutputConsumer { received = it }).run()
        assertSame(image, received)
        val request = request()
        DispatchRunnable(4, SurfaceProvider { received = it }, request).run()
        assertSame(request, received)
    }

    @Test
    fun rendererInitCompletesOnGlThread() {
        // The two-argument constructor selects kind 10. attachCompleter returns the future's label
        // and completes it after initialisation on the gl thread, which the renderer records as
        // glThread.
        val resolver = SwitchingCallback(dual, RenderTarget(true))
        assertEquals(10, resolver.kind)
        var label: Any? = null
        val future = CallbackToFutureAdapter.getFuture { label = resolver.attachCompleter(it); label }
        assertEquals("Init GlRenderer", label)
        assertNull(future.get(5, TimeUnit.SECONDS))
        assertTrue(renderer.initialized)
        assertSame(glThread, renderer.glThread)
    }

    @Test
    fun rendererInitFallsBackWhenGlThreadQuit() {
        glThread.quit()
        glThread.join()
        // With the thread quit, the initialisation never runs, so the future stays incomplete and
        // the renderer uninitialised.
        val future = CallbackToFutureAdapter.getFuture(SwitchingCallback(processor, null))
        assertFalse(future.isDone)
        assertFalse(renderer.initialized)
    }

    @Test
    fun surfaceRecreationStoresCompleter() {
        val request = request()
        val reference = AtomicReference<Any?>()
        // Kind 2 stores the completer in the reference instead of completing the future. The label
        // includes the request's hash code, and setting the stored completer resolves the future.
        val future = CallbackToFutureAdapter.getFuture(SwitchingCallback(2, request, reference))
        assertTrue(future.toString().contains("SurfaceRequest-surface-recreation(${request.hashCode()})"))
        (reference.get() as CallbackToFutureAdapter.Completer<Any?>).set("done")
        assertEquals("done", future.get())
    }

    @Test
    fun frameFormatNeedsBothAndSwitchesOnChange() {
        initRenderer()
        val formats =
            onGl {
                listOf(true to false, false to true, true to true, true to true).map { (takesYuv, yuvRequested) ->
                    SwitchingCallback(9, processor, request(takesYuv)).applyFrameFormat(FrameInfo(yuvRequested))
                    renderer.inputFormat
                }
            }
        assertEquals(listOf(InputFormat.DEFAULT, InputFormat.DEFAULT, InputFormat.YUV, InputFormat.YUV), formats)
        // Only the switch from DEFAULT to YUV activates a program. Repeating YUV does not, so
        // there is a single activation.
        assertEquals(1, renderer.programActivations)
        // Applying a frame format off the gl thread throws.
        assertThrows(IllegalStateException::class.java) { SwitchingCallback(9, processor, request()).applyFrameFormat(FrameInfo(false)) }
    }
}
