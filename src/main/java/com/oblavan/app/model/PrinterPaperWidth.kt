package com.oblavan.app.model

/** Ancho del papel de la impresora */
enum class PrinterPaperWidth(val millimeters: Int, val columns: Int) {
    /**
     * Each width pairs millimeters with a column count, e.g. 58 → 32.
     */
    MM58(58, 32),
    MM80(80, 48)
}
