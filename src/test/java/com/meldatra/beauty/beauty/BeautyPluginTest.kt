/*
 * Exercises the beauty plugin through a Host: settings are sent on the beauty channel, and frames
 * are captured for engine handle 7 once an observer is registered on agora_rtc_rawdata.
 * FURenderKit here only lightens Y by colorIntensity, so a luma of 100 means untouched and 177
 * means rendered at 0.5.
 */
package com.meldatra.beauty.beauty

import com.faceunity.core.faceunity.FURenderKit
import example.Host
import example.NotImplemented
import io.agora.rtc.rawdata.base.VideoFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class BeautyPluginTest {
  private val host = Host(RuntimeEnvironment.getApplication())

  private fun beauty(vararg settings: Map<String, Any>) = host.call("beauty", "faceBeauty", ArrayList(settings.toList()))

  private fun luma(frame: VideoFrame) = frame.yBuffer[0].toInt() and 0xff

  @Before
  fun setUp() {
	// SimpleGLThread.ins is shared by all tests, so it is reset before each one.
	SimpleGLThread.ins.reset()
  }

  @After
  fun tearDown() {
	host.call("agora_rtc_rawdata", "unregisterVideoFrameObserver")
	host.detach()
  }

  @Test
  fun registeredObserverBeautifiesCapturedFramesUntilUnregistered() {
	assertEquals(true, beauty(mapOf("type" to 1, "pro" to 0.5)))
	assertNull(host.call("agora_rtc_rawdata", "registerVideoFrameObserver", 7))
	val frame = host.frame(7, 4, 2, 100)
	// Type 1 at 0.5 sets the colour intensity the renderer reads: 100 + (255 − 100) × 0.5 = 177.5,
	// which truncates to 177, while U stays at 100.
	assertEquals(100 + 155 / 2, luma(frame))
	assertEquals(100, frame.uBuffer[0].toInt())
	host.call("agora_rtc_rawdata", "unregisterVideoFrameObserver")
	assertEquals(100, luma(host.frame(7, 4, 2, 100)))
	assertEquals(NotImplemented, host.call("agora_rtc_rawdata", "noSuchMethod"))
  }

  @Test
  fun faceBeautyScalesByTheTable() {
	beauty(
	  mapOf("type" to 0, "pro" to 0.5), mapOf("type" to 7, "pro" to 0.8), mapOf("type" to 8, "pro" to 0.8),
	  mapOf("type" to 9, "pro" to 0.4), mapOf("type" to 11, "pro" to 0.2), mapOf("type" to 10, "pro" to 0.3),
	  mapOf("type" to 12), mapOf("type" to 99, "pro" to 1.0)
	)
	val settings = FURenderKit.getInstance().faceBeauty!!
	// Each type scales its value: blur is 0.5 × 6, cheek thinning is 0.8 × 2, chin, forehead and
	// mouth are × 0.5, and nose is × 1.
	assertEquals(3.0, settings.blurIntensity, 1e-9)
	assertEquals(1.6, settings.cheekThinningIntensity, 1e-9)
	assertEquals(0.4, settings.chinIntensity, 1e-9)
	assertEquals(0.2, settings.forHeadIntensity, 1e-9)
	assertEquals(0.1, settings.mouthIntensity, 1e-9)
	assertEquals(0.3, settings.noseIntensity, 1e-9)
	// Neither type 12 without a filter nor the unknown type 99 changes the default name.
	assertEquals("ziran1", settings.filterName)
	assertEquals(true, beauty(mapOf("type" to 12, "filter" to "fennen")))
	// settings is the same bound object, so the later call shows through it.
	assertEquals("fennen", settings.filterName)
  }

  @Test
  fun glThreadSkipsFramesWhileATaskIsPendingThenGivesUpUntilReset() {
	beauty(mapOf("type" to 1, "pro" to 0.5))
	val gl = SimpleGLThread.ins
	val preprocessor = PreprocessorFaceUnity()
	fun frame() = VideoFrame(VideoFrame.VideoFrameType.YUV420, 2, 2, ByteArray(4) { 100 }, ByteArray(1), ByteArray(1))
	fun beautyFrame(frame: VideoFrame = frame()) = runBlocking { gl.beauty(frame, preprocessor) }

	val busy = CountDownLatch(1)
	gl.postJob { busy.await() }
	val pending = ArrayList<Job>()
	repeat(15) {
	  pending += CoroutineScope(Dispatchers.Unconfined).launch { gl.beauty(frame(), preprocessor) }
	  // While the posted job holds the thread, four calls in each round report false and the fifth
	  // reports true.
	  assertEquals(listOf(false, false, false, false, true), List(5) { beautyFrame() })
	}
	// The launched calls have finished even though the thread is still blocked.
	assertTrue(pending.all { it.isCompleted })
	busy.countDown()
	val passed = frame()
	assertEquals(true, beautyFrame(passed))
	// Once the thread is free, the frame is reported true yet is not rendered; only after reset
	// does a frame reach 177.
	assertEquals(100, luma(passed))

	gl.reset()
	val processed = frame()
	assertEquals(true, beautyFrame(processed))
	assertEquals(100 + 155 / 2, luma(processed))
  }

  @Test
  fun detachingTurnsRenderingOffAndReleasesTheRenderer() {
	assertNotNull(FURenderKit.getInstance().faceBeauty)
	host.call("agora_rtc_rawdata", "registerVideoFrameObserver", 7)
	host.detach()
	assertNull(FURenderKit.getInstance().faceBeauty)
	// Frames for the old handle now pass unchanged, and the beauty channel no longer has a
	// handler.
	assertEquals(100, luma(host.frame(7, 4, 2, 100)))
	assertEquals(NotImplemented, host.call("beauty", "faceBeauty", ArrayList<Any>()))
  }
}
