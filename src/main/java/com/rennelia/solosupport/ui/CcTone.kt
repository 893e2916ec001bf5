package com.rennelia.solosupport.ui

/** Semantic tone for a badge or chip. */
enum class CcTone { Brand, Success, Warning, Neutral }
