package ru.lannerel.journalteacher

// The same palette, capitalised spelling (own file: getInk() would clash with ink's in PaletteKt)
val Ink = ink
val Ink2 = ink2
val Ink3 = ink3
val Deep = deep
val Deep3 = deep3
val Line = line
val Line2 = line2
val Warn = warn
val Bad = bad
