/*
 * Pages are stored as raster images at twice the page's point size, with an invisible Helvetica
 * text layer limited to Latin-1, so the written file differs from the one Android's PdfDocument
 * draws natively.
 */
package com.oblavan.app.robolectric

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

import java.awt.image.BufferedImage
import java.io.OutputStream

/**
 * Robolectric shadow of android.graphics.pdf.PdfDocument, whose native part the Robolectric host
 * lacks. Each page is a real Canvas on a Bitmap (drawn for real under @GraphicsMode(NATIVE));
 * writeTo hands the pages to PDFBox as images, with the drawn texts as an invisible text layer.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Text(val value: String, val x: Float, val y: Float, val size: Float)
    private class Sheet(val info: PdfDocument.PageInfo, val bitmap: Bitmap, val texts: MutableList<Text> = mutableListOf())

    private val sheets = mutableListOf<Sheet>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val sheet = Sheet(info, Bitmap.createBitmap(info.pageWidth * 2, info.pageHeight * 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        sheets += sheet
        val canvas = object : Canvas(sheet.bitmap) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                super.drawText(text, x, y, paint)
                val width = paint.measureText(text)
                val left = when (paint.textAlign) { Paint.Align.RIGHT -> x - width; Paint.Align.CENTER -> x - width / 2; else -> x }
                sheet.texts += Text(text, left, y, paint.textSize)
            }
        }.apply { scale(2f, 2f) }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    /**
     * Finishing does nothing here, startPage does not check that the previous page was finished,
     * and writeTo does not check whether a page is still open; Android's PdfDocument throws
     * IllegalStateException in those cases.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            sheets.forEach { sheet ->
                val width = sheet.info.pageWidth.toFloat()
                val height = sheet.info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(width, height)).also(pdf::addPage)
                val pixels = IntArray(sheet.bitmap.width * sheet.bitmap.height)
                sheet.bitmap.getPixels(pixels, 0, sheet.bitmap.width, 0, 0, sheet.bitmap.width, sheet.bitmap.height)
                val image = BufferedImage(sheet.bitmap.width, sheet.bitmap.height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, sheet.bitmap.width, sheet.bitmap.height, pixels, 0, sheet.bitmap.width)
                PDPageContentStream(pdf, page).use { stream ->
                    stream.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, width, height)
                    sheet.texts.forEach { text ->
                        stream.beginText()
                        stream.setFont(PDType1Font.HELVETICA, text.size)
                        stream.setRenderingMode(RenderingMode.NEITHER)
                        stream.newLineAtOffset(text.x, height - text.y)
                        // Helvetica's WinAnsi encoding holds Latin-1 only.
                        stream.showText(text.value.map { if (it in ' '..'~' || it in '\u00A0'..'\u00FF') it else '?' }.joinToString(""))
                        stream.endText()
                    }
                }
            }
            pdf.save(out)
        }
    }

    @Implementation
    protected fun close() = sheets.clear()
}
