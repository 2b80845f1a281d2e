/*
 * Where a printer sends output; NONE matches no request.
 */
package com.oblavan.app.model

enum class PrinterTarget {
    KITCHEN,
    CASHIER,
    BOTH,
    NONE
}
