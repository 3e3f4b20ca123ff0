/*
 * Records a model's latest progress value, overwriting any earlier one.
 */
package com.mivivel.clipping

fun MainViewModel.reportModelProgress(m: AiModel, p: Float) { modelProgress[m] = p }
