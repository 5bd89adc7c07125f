package app.garvimex.capture

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.yuban.idleUntil
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap

/**
 * Robolectric's screenshot is a hardware buffer without the GPU-sampled use a device's screenshot has, and
 * its bitmaps wrap no hardware buffer: here the screenshot becomes a plain bitmap of the buffer's size.
 */
@Implements(Bitmap::class)
class ShadowScreenshotBitmap : ShadowLegacyBitmap() {
    companion object {
        @JvmStatic @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap =
            Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888)
    }
}

/** Voice input with 读不到时截屏识字 on, through the accessibility service GarvimexApp records with. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class, shadows = [ShadowScreenshotBitmap::class])
class VoiceInputScreenTextTest {
    private val app: GarvimexApp = ApplicationProvider.getApplicationContext()

    @After fun end() = app.scope.cancel()

    /** A terminal's window is read from a screenshot; with no text recognizer in this build, the voice input is recorded from the tree. */
    @Test
    fun aTerminalIsReadFromAScreenshotAndStillRecordedWhenTheRecognizerIsMissing() {
        val capture = AppGraph.voiceInput
        capture.update(capture.settings.value.copy(enabled = true, screenOcr = true))
        val service = Robolectric.buildService(VoiceInputService::class.java).create().get()
        listOf("g", "git status 看一下改动", "").forEach { typed ->
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply {
                packageName = "com.termux"
                text.add(typed)
            })
        }
        idleUntil(20_000) { capture.seenApps.value.isNotEmpty() }
        assertEquals(listOf("com.termux"), capture.seenApps.value.map { it.packageName })
        assertTrue(VoiceInputTrace.dump(), "on-device text recognizer is not part of this build" in VoiceInputTrace.dump())
    }
}
