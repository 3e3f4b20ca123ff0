/*
 * Passes the rendered file and suggested name to Gallery.save and returns the resulting Uri.
 */
package com.mivivel.clipping

import android.net.Uri

suspend fun MainViewModel.saveRender(out:java.io.File,suggestedName:String):Uri = Gallery.save(ctx,out,suggestedName)
