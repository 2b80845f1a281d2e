package com.oblavan.app.model

// === Estados ===
enum class TableStatus { FREE, OCCUPIED }
