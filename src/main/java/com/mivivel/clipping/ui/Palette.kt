/*
 * Lowercase names for the theme colours and gradients, as the screen fragments use them. They sit
 * in their own file because a same-file alias (val teal = Teal) clashes with Teal on the JVM.
 */
package com.mivivel.clipping.ui

val teal = Teal
val muted = Muted
val s2 = S2
val line = Line
val textC = TextC
val danger = Danger
val bg = Bg
val brandGradient = BrandGradient
val cardGradient = CardGradient
