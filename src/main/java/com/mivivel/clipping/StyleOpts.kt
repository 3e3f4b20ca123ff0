package com.mivivel.clipping

/**
 * Styling / production options for one render session.
 * [camRect] and [gameRect] are optional camera and game rectangles; null means unset.
 */
data class StyleOpts(
    val layout: Layout = Layout.SPLIT_40,
    val corner: Corner = Corner.TR,
    val camSize: Float = 0.30f,
    val camRect: CamRect? = null,
    val gameRect: CamRect? = null,
    val capLang: CapLang = CapLang.HINGLISH,
    val capStyle: CapStyle = CapStyle.KARAOKE,
    val capSource: CapSource = CapSource.AUTO,
    val keywordHighlight: Boolean = true,
    val censor: Boolean = false,
    val findText: String = "",
    val replaceText: String = "",
    val hook: String = "",
    val watermark: String = "",
    val progressBar: Boolean = false,
    val musicPath: String? = null,
    val musicName: String = "",
    val musicVol: Float = 0.25f,
    val ducking: Boolean = true,
    val quality: Quality = Quality.HIGH,
    val hwEncode: Boolean = true,
    val aspect: Aspect = Aspect.V916,
    val color: ColorFx = ColorFx.NONE,
    val proFinish: Boolean = true,
    val credit: String = "",
)
