// Stand-in for an on-device text recognizer (OCR engine), which is not part of this build and is not
// rebuilt here: only the call the voice-input service makes, an image in and rows of text with their
// bounds out. It reports that the engine is not part of this build, as a device without the engine's
// native library would.
package ocr

import android.graphics.Bitmap
import android.graphics.Rect

class TextRecognizer {
    /** The text rows of [image], each with its bounds in the image. */
    fun recognize(image: Bitmap): List<Pair<String, Rect>> =
        throw UnsatisfiedLinkError("on-device text recognizer is not part of this build")
}
