package com.MelmeTra.Fummy.models

import kotlinx.serialization.Serializable

/** Background and accent colors of the app theme. */
@Serializable
data class Theme(val background: Int, val accent: Int) {
    /**
     * The empty companion lets extension members such as relativePath hang off Theme itself.
     */
    companion object
}
