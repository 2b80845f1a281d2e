/*
 * Closed set of five guide visual identifiers, WELCOME through PLANS.
 */
package com.oblavan.app.ui

internal enum class GuideVisual {
    WELCOME,
    MENU,
    TEAM,
    OPERATION,
    PLANS
}
