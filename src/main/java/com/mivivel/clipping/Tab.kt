package com.mivivel.clipping

/**
 * Top-level tabs: Create / Library / Trending / Settings.
 */
enum class Tab { CREATE, LIBRARY, TRENDING, SETTINGS }
