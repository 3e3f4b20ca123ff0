/*
 * Delegates facecam rectangle lookup for a file to FaceFinder, which may return null.
 */
package com.mivivel.clipping

import java.io.File

fun findFacecam(f: File): CamRect? = FaceFinder.find(f)
