/*
 * Defines the app's fixed dark Material 3 look: public brand colours, a dark colour scheme built
 * from them and a custom type scale. NfcBankTheme hands both private objects to MaterialTheme,
 * which makes them available to the content inside it. There is no light scheme and no dynamic
 * colour, so the dark palette applies whatever the system setting is.
 */
package com.seltemex.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Gold = Color(0xFFFFD700)
val GoldDark = Color(0xFFDAA520)
val DarkBackground = Color(0xFF0D0D1A)
val DarkSurface = Color(0xFF1A1A2E)
val DarkSurfaceVariant = Color(0xFF232344)
val Green = Color(0xFF2ECC71)
val Red = Color(0xFFE74C3C)
val White = Color(0xFFF0F0F0)
val Gray = Color(0xFF888888)

/**
 * Roles not named here, such as onSecondary or outline, keep darkColorScheme's defaults. Gold on
 * black sets the primary contrast.
 */
private val NfcBankColorScheme: ColorScheme = darkColorScheme(
    primary = Gold,
    onPrimary = Color.Black,
    secondary = Green,
    tertiary = GoldDark,
    background = DarkBackground,
    onBackground = White,
    surface = DarkSurface,
    onSurface = White,
    surfaceVariant = DarkSurfaceVariant,
    error = Red,
    onError = White
)

/**
 * Only five styles are overridden, and the rest keep Material defaults. headlineLarge alone uses a
 * monospace font, at 48sp with 2sp letter spacing.
 */
private val NfcBankTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        fontSize = 48.sp,
        letterSpacing = 2.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Medium,
        fontSize = 20.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontSize = 16.sp
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        letterSpacing = 2.sp
    )
)

/**
 * Content inside reads these values through MaterialTheme.colorScheme and
 * MaterialTheme.typography.
 */
@Composable
fun NfcBankTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = NfcBankColorScheme,
        typography = NfcBankTypography,
        content = content
    )
}
