package com.oblavan.app.ui

/** Returns null for every item. */
internal val NullItemKey: (Any?) -> Any? = { null }
