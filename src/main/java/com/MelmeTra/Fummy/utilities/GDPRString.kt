/*
 * Serializable wrapper that gdpr.json stores as a single-field JSON object.
 */
package com.MelmeTra.Fummy.utilities

import kotlinx.serialization.Serializable

@Serializable
data class GDPRString(
    val value: String
)
