/*
 * Serializable record of whether the intro has been finished.
 */
package com.MelmeTra.Fummy.models

import kotlinx.serialization.Serializable

@Serializable
data class Intro (val finished: Boolean) {
    companion object
}
