/*
 * Defines the app's dark Material 3 look: color constants, brand gradients, two bundled font
 * families and a typography derived from Material's defaults. RyuTheme passes the private color
 * scheme and AppType to MaterialTheme, so composables inside it read them through MaterialTheme.
 * The public constants and gradients stay usable directly where the scheme has no matching slot.
 */
package com.mivivel.clipping.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.mivivel.clipping.R

// Paleta: fondo y superficies.
val Bg = Color(0xFF000000)
/**
 * S1 to S3 form rising surface levels: the scheme maps S1 to surface, S2 to the high container and
 * variant, and S3 to the highest container.
 */
val S1 = Color(0xFF0F0F0F)
val S2 = Color(0xFF181818)
val S3 = Color(0xFF272727)

// Colores de marca.
val Teal = Color(0xFFFF0033)
val Cyan = Color(0xFFFF4D6D)
val DeepTeal = Color(0xFFCC0029)
val TextC = Color(0xFFF1F1F1)
val Muted = Color(0xFFAAAAAA)
val Line = Color(0x1AFFFFFF)
val Line2 = Color(0x66FF0033)
val OnTeal = Color(0xFFFFFFFF)      // texto sobre fondos de color primario
/**
 * Pink and Gold hold equal values but are separate vals, so editing one leaves the other
 * unchanged.
 */
val Pink = Color(0xFFFFC400)
val Danger = Color(0xFFFF6B6B)
val Gold = Color(0xFFFFC400)
val Good = Color(0xFF2BD96B)

// Alias de otros colores de la paleta.
val Accent = Teal
/**
 * These aliases copy the value at initialization, so CamColor follows Pink and GameColor follows
 * Teal through Accent.
 */
val CamColor = Pink
val GameColor = Accent

// Gradiente de marca.
val BrandGradient: Brush = Brush.linearGradient(
    colors = listOf(Color(0xFFFF2A4D), Color(0xFFFF0033), Color(0xFFD9002B)),
)

// Gradiente de texto.
val TextGradient: Brush = Brush.linearGradient(
    colors = listOf(Color(0xFFFFFFFF), Color(0xFFFF4D6D), Color(0xFFFF0033)),
)

// Fondo de tarjetas.
val CardGradient: Brush = Brush.verticalGradient(
    colors = listOf(Color(0xFF151515), Color(0xFF0C0C0C)),
)

// Fuentes: Jakarta para el cuerpo, Bricolage para los titulares.
val Body = FontFamily(
    Font(R.font.jakarta, FontWeight.Normal),
    Font(R.font.jakarta, FontWeight.Medium),
    Font(R.font.jakarta, FontWeight.SemiBold),
    Font(R.font.jakarta, FontWeight.Bold),
    Font(R.font.jakarta, FontWeight.ExtraBold),
)
/**
 * Heading has no Normal or Medium face, and heading() always requests Bold.
 */
val Heading = FontFamily(
    Font(R.font.bricolage, FontWeight.SemiBold),
    Font(R.font.bricolage, FontWeight.Bold),
    Font(R.font.bricolage, FontWeight.ExtraBold),
)

// Jerarquía editorial: Bricolage para los titulares, Jakarta para cuerpo/UI.
private val base = Typography()
/**
 * Display, headline and titleLarge switch to Heading; titleMedium, titleSmall and labelLarge keep
 * Body at SemiBold; the rest only swap the family.
 */
val AppType = Typography(
    displayLarge = base.displayLarge.heading(),
    displayMedium = base.displayMedium.heading(),
    displaySmall = base.displaySmall.heading(),
    headlineLarge = base.headlineLarge.heading(),
    headlineMedium = base.headlineMedium.heading(),
    headlineSmall = base.headlineSmall.heading(),
    titleLarge = base.titleLarge.heading(),
    titleMedium = base.titleMedium.body().copy(fontWeight = FontWeight.SemiBold),
    titleSmall = base.titleSmall.body().copy(fontWeight = FontWeight.SemiBold),
    bodyLarge = base.bodyLarge.body(),
    bodyMedium = base.bodyMedium.body(),
    bodySmall = base.bodySmall.body(),
    labelLarge = base.labelLarge.body().copy(fontWeight = FontWeight.SemiBold),
    labelMedium = base.labelMedium.body(),
    labelSmall = base.labelSmall.body(),
)

/**
 * copy replaces only the named fields, so each style keeps the default size and line height from
 * base.
 */
private fun TextStyle.heading() = copy(fontFamily = Heading, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)
private fun TextStyle.body() = copy(fontFamily = Body)

/**
 * Slots not passed here, such as onTertiary and onError, keep darkColorScheme's defaults.
 */
private val Colors = darkColorScheme(
    primary = Teal,
    onPrimary = OnTeal,
    primaryContainer = Color(0xFF3A0010),
    onPrimaryContainer = Teal,
    secondary = Cyan,
    onSecondary = OnTeal,
    secondaryContainer = Color(0xFF2A0A12),
    onSecondaryContainer = TextC,
    tertiary = Pink,
    background = Bg,
    onBackground = TextC,
    surface = S1,
    onSurface = TextC,
    surfaceVariant = S2,
    onSurfaceVariant = Muted,
    surfaceContainerLowest = Bg,
    surfaceContainerLow = S1,
    surfaceContainer = S1,
    surfaceContainerHigh = S2,
    surfaceContainerHighest = S3,
    outline = Color(0x29FFFFFF),
    outlineVariant = Line,
    error = Danger,
)

/**
 * Only colors and typography are overridden, so shapes stay at MaterialTheme's defaults.
 */
@Composable
fun RyuTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, typography = AppType, content = content)
}
