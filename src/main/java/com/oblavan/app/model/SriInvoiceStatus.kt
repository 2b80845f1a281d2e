/*
 * Names the five states an invoice record's status can take.
 */
package com.oblavan.app.model

enum class SriInvoiceStatus { SIGNED, RECEIVED, AUTHORIZED, NOT_AUTHORIZED, ERROR }
