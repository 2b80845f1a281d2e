/*
 * Lists three checkout choices: charge only, charge and print, or download a ticket.
 */
package com.oblavan.app.model

enum class CheckoutAction {
    CHARGE_ONLY,
    CHARGE_AND_PRINT,
    DOWNLOAD_TICKET
}
