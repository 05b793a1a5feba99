/*
 * Runs beauty jobs on one HandlerThread that owns an EGL context with a 1x1 offscreen surface, and
 * keeps at most one frame job pending. beauty suspends its caller until that job finishes. While a
 * job is pending, further frames get false. Each fifth consecutive refusal clears the queue and
 * returns true. After 75 refusals with no job completing in between, frames return true without
 * processing until a job completes or reset runs.
 */
package com.meldatra.beauty.beauty

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.faceunity.core.program.core.EglCore
import com.faceunity.core.program.core.OffscreenSurface
import io.agora.rtc.rawdata.base.VideoFrame
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicReference

class SimpleGLThread {

  // 设置handler
  private val mHandler: Handler
  private var mCore: EglCore? = null
  private var mOffscreenSurface: OffscreenSurface? = null

  init {
	// 初始化EGL环境,创建GL线程
	val thread = HandlerThread("beauty")
	thread.start()
	mHandler = Handler(thread.looper)
	// Posted first, so EGL setup runs on the looper before any later job, and makeCurrent binds
	// the context to this thread.
	mHandler.post {
	  // 第一步创建EGLCore
	  mCore = EglCore()
	  mOffscreenSurface = OffscreenSurface(mCore!!, 1, 1)
	  mOffscreenSurface!!.makeCurrent()
	}
  }

  fun postJob(runnable: Runnable) {
	mHandler.post(runnable)
  }

  fun reset() {
	clearTasks()
	// Zeroing failureCount lets processing resume after the 75-refusal pass-through.
	failureCount = 0
	unitFailureCount = 0
  }

  private fun clearTasks() {
	mHandler.removeCallbacksAndMessages(null)
	// The removed task's caller still waits: its frame goes on unprocessed.
	waiting.getAndSet(null)?.resume(true) {}
	hasTask = false
	unitFailureCount = 0
  }

  @Volatile private var failureCount = 0
  @Volatile private var unitFailureCount = 0
  @Volatile private var hasTask = false
  /**
   * Holds the caller of the pending job; getAndSet and compareAndSet make sure only one path
   * resumes it.
   */
  private val waiting = AtomicReference<CancellableContinuation<Boolean>?>()

  suspend fun beauty(videoFrame: VideoFrame, preprocessor: PreprocessorFaceUnity?) = suspendCancellableCoroutine<Boolean> {
	if (failureCount >= 75) {
	  it.resume(true) {}
	} else if (hasTask) {
	  failureCount++
	  unitFailureCount++
	  if (unitFailureCount < 5) {
		it.resume(false) {}
	  } else {
		clearTasks()
		it.resume(true) {}
	  }
	} else {
	  hasTask = true
	  waiting.set(it)
	  mHandler.post {
		// 美颜任务
		buildTask(videoFrame, preprocessor).run()
		hasTask = false
		failureCount = 0
		unitFailureCount = 0
		// Fails if clearTasks already resumed this caller, which prevents a double resume.
		if (waiting.compareAndSet(it, null)) it.resume(true) {}
	  }
	}
  }

  private fun buildTask(videoFrame: VideoFrame, preprocessor: PreprocessorFaceUnity?): Runnable {
	return Runnable {
	  // 在gl线程
	  try {
		// Exceptions and Errors are logged and swallowed, so the state reset after this call still
		// runs.
		preprocessor?.processBeauty(videoFrame)
	  } catch (e: Exception) {
		Log.d("FuRenderCheckCount", "FuRenderCheckCount Error==>"+ e.message)
	  }catch (error: Error){
		Log.d("FuRenderCheckCount", "FuRenderCheckCount Error==>"+ error.message)
	  }
	}
  }

  companion object {
	/**
	 * Created lazily, so the thread and EGL context start on first access.
	 */
	val ins by lazy {
	  SimpleGLThread()
	}
  }

}
