package com.mivivel.clipping

// ---------- App ----------
enum class Screen { LINK, MOMENTS, STYLE, RENDER }
