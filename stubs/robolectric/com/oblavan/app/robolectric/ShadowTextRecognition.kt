package com.oblavan.app.robolectric

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image
import android.net.Uri
import android.provider.MediaStore

import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Robolectric shadow of ML Kit's TextRecognition, whose native OCR engine the Robolectric host
 * lacks. getClient gives a recognizer that hands the image (its bitmap, as PNG) to Debian's
 * tesseract in Spanish and returns the text it reads as ML Kit's Text, without blocks.
 */
@Implements(TextRecognition::class)
class ShadowTextRecognition {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer {
            // On a phone the manifest's MlKitInitProvider does this at start; Robolectric starts a
            // provider only when something asks for it.
            MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
            return TesseractRecognizer
        }
    }

    private object TesseractRecognizer : TextRecognizer {
        override fun process(image: InputImage): Task<Text> {
            val png = ByteArrayOutputStream().also { image.bitmapInternal!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return Tasks.forResult(Text(tesseractText(png.toByteArray()), emptyList<Text.TextBlock>()))
        }

        override fun process(image: MlImage): Task<Text> = throw UnsupportedOperationException()
        override fun process(bitmap: Bitmap, rotation: Int): Task<Text> = throw UnsupportedOperationException()
        override fun process(image: Image, rotation: Int): Task<Text> = throw UnsupportedOperationException()
        override fun process(image: Image, rotation: Int, matrix: Matrix): Task<Text> = throw UnsupportedOperationException()
        override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<Text> = throw UnsupportedOperationException()
        override fun getDetectorType() = Detector.TYPE_TEXT_RECOGNITION
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        override fun close() = Unit
    }
}

/**
 * Robolectric shadow of MediaStore.Images.Media in place of Robolectric's own, whose getBitmap
 * gives a blank 100×100 bitmap: it decodes the image at the Uri, as Android does (ML Kit's
 * InputImage.fromFilePath reads a picked photo through it).
 */
@Implements(MediaStore.Images.Media::class)
class ShadowMediaStoreImages {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = resolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
    }
}

/** The text Debian's tesseract reads, in Spanish, in an image file's bytes (PNG, JPEG…). */
fun tesseractText(image: ByteArray): String {
    val process = ProcessBuilder("tesseract", "stdin", "stdout", "-l", "spa").redirectError(ProcessBuilder.Redirect.INHERIT).start()
    process.outputStream.use { it.write(image) }
    return process.inputStream.bufferedReader().readText().also { process.waitFor() }
}
