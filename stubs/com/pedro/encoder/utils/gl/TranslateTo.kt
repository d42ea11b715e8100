// Plain stand-in for RootEncoder's filter anchor positions.
package com.pedro.encoder.utils.gl

enum class TranslateTo { CENTER }
