/*
 * Enumerates the two environments a configuration can target, defaulting to TEST.
 */
package com.oblavan.app.model

enum class SriEnvironment {
    TEST,
    PRODUCTION
}
