/*
 * Returns null for every label, so all prefixed category pills share one content type.
 */
package com.mivivel.clipping.ui

/** 트렌딩 탭: 🎙 카테고리 pill contentType (항상 null). */
internal object TrendingEmojiNullContentType : (String) -> Nothing? {
    override fun invoke(t: String): Nothing? = null
}
