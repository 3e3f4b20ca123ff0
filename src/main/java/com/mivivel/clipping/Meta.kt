package com.mivivel.clipping

/** The app's download link. */
const val APP_LINK = "https://applink.example/download"
