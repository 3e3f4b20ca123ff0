/*
 * Returns null for every game label, so all game pills share one content type.
 */
package com.mivivel.clipping.ui

/** 트렌딩 탭: 게임 pill contentType (항상 null). */
internal object TrendingGameNullContentType : (String) -> Nothing? {
    override fun invoke(t: String): Nothing? = null
}
