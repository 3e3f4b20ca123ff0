/*
 * Setter-style calls the screens make on MainViewModel. They are extensions because a member named
 * setStyle (or setScreen, ...) would clash with the JVM setter of the property it writes.
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.Screen
import com.mivivel.clipping.StyleOpts

fun MainViewModel.setStyle(s: StyleOpts) { style = s }
fun MainViewModel.setScreen(s: Screen) { screen = s }
fun MainViewModel.setPosProvider(p: (() -> Int)?) { posProvider = p }
fun MainViewModel.setSeekTo(f: ((Int) -> Unit)?) { seekTo = f }

/** A category or show pill: the search box is cleared so the pill's pick counts. */
fun MainViewModel.selectPodCat(label: String) { podCat = label; podQuery = ""; loadTrending(true) }
fun MainViewModel.selectTrendGame(label: String) { trendGame = label; loadTrending(true) }
