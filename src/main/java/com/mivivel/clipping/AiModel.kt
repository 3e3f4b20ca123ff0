/*
 * Lists the downloadable speech-recognition model files, each with a display label, file name,
 * size in megabytes, download URL and note.
 */
package com.mivivel.clipping

enum class AiModel(val label: String, val file: String, val sizeMb: Int, val url: String, val note: String) {
    BASE(
        "Base (fast)", "ggml-base.bin", 142,
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin",
        "Good for English, fast"
    ),
    SMALL(
        "Small (Hindi/Hinglish best)", "ggml-small-q5_1.bin", 182,
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin",
        "Best for Hindi/Hinglish, a bit slower"
    )
}
