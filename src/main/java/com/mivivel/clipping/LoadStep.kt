/*
 * One line of the link-loading progress list; state is 0 pending, 1 active, 2 done, 3 failed.
 */
package com.mivivel.clipping

data class LoadStep(val title: String, val detail: String, val state: Int)
