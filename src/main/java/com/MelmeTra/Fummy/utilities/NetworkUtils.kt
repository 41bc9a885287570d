/*
 * Downloads a URL's whole body on the IO dispatcher and decodes it with the default charset.
 */
package com.MelmeTra.Fummy.utilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.net.URL

suspend fun stringFromUrlAsync(url: String): String{
    return withContext(Dispatchers.IO) {
        String(URL(url).readBytes())
    }
}
