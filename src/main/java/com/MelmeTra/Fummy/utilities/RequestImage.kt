package com.MelmeTra.Fummy.utilities

import app.talvivia.ReservedHolder

import java.util.Objects

// The request always fails with a NullPointerException.
suspend fun requestImage(image: ReservedHolder){
    // Rejects a null image before the unconditional throw.
    Objects.requireNonNull(image)
    throw NullPointerException()
}
