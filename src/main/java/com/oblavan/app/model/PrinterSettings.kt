/*
 * Holds the fixed kitchen and cashier printers plus extra ones, and selects the enabled devices
 * that should print for a given target.
 */
package com.oblavan.app.model

data class PrinterSettings(
    val kitchen: PrinterDeviceConfig = PrinterDeviceConfig(
        name = "Cocina",
        target = PrinterTarget.KITCHEN
    ),
    val cashier: PrinterDeviceConfig = PrinterDeviceConfig(
        name = "Caja",
        target = PrinterTarget.CASHIER
    ),
    val additional: List<PrinterDeviceConfig> = emptyList()
) {
    /**
     * Resets the fixed slots to their own targets and keeps only the first three extras, so the
     * list has five devices at most.
     */
    fun allDevices(): List<PrinterDeviceConfig> =
        listOf(
            kitchen.copy(target = PrinterTarget.KITCHEN),
            cashier.copy(target = PrinterTarget.CASHIER)
        ) + additional.take(3)

    fun enabledFor(target: PrinterTarget): List<PrinterDeviceConfig> =
        allDevices().filter { printer ->
            printer.enabled && when (target) {
                PrinterTarget.KITCHEN -> printer.target == PrinterTarget.KITCHEN || printer.target == PrinterTarget.BOTH
                PrinterTarget.CASHIER -> printer.target == PrinterTarget.CASHIER || printer.target == PrinterTarget.BOTH
                // BOTH accepts any device not set to NONE, so a kitchen-only printer still
                // qualifies.
                PrinterTarget.BOTH -> printer.target != PrinterTarget.NONE
                PrinterTarget.NONE -> false
            }
        }
}
