package com.oblavan.app.ui

/**
 * Texts for one guide page, shown with the given GuideVisual.
 */
private data class GuideStep(
    val eyebrow: String,
    val title: String,
    val description: String,
    val visual: GuideVisual
)
