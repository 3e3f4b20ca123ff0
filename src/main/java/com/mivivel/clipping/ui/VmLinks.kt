/*
 * Discover's pill picks, made on MainViewModel.
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.MainViewModel

/** A category or show pill: the search box is cleared so the pill's pick counts. */
fun MainViewModel.selectPodCat(label: String) { podCat = label; podQuery = ""; loadTrending(true) }
fun MainViewModel.selectTrendGame(label: String) { trendGame = label; loadTrending(true) }
