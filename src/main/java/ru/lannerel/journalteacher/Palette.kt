package ru.lannerel.journalteacher

import androidx.compose.ui.graphics.Color

// Text, strong to muted (on light surfaces)
val ink = Color(0xFF1A2233)
val ink2 = Color(0xFF3D4858)
val ink3 = Color(0xFF647084)

// Brand blue and accent (white text reads on both)
val deep = Color(0xFF1E3A8A)
val deep3 = Color(0xFF2563EB)

// Borders
val line = Color(0xFFE2E8F0)
val line2 = Color(0xFFCBD5E1)

// States: text/tint colours and their light backgrounds
val good = Color(0xFF15803D)
val bad = Color(0xFFB91C1C)
val warn = Color(0xFFB45309)
val goodBg = Color(0xFFDCFCE7)
val badBg = Color(0xFFFEE2E2)
val warnBg = Color(0xFFFEF3C7)

val surface2 = Color(0xFFF3F5F9)
val amber = Color(0xFFD97706)
val softBlue = Color(0xFFE6EEFD)
