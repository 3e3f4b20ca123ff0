/*
 * Lists the drag states: NONE, or a MOVE, TL or BR drag of either the CAM or GAME box.
 */
package com.mivivel.clipping.ui

internal enum class Drag { NONE, CAM_MOVE, CAM_TL, CAM_BR, GAME_MOVE, GAME_TL, GAME_BR }
