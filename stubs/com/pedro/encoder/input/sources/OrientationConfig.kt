// Plain stand-in for RootEncoder's source orientation settings.
package com.pedro.encoder.input.sources

enum class OrientationForced { LANDSCAPE }

data class OrientationConfig(val forced: OrientationForced? = null)
