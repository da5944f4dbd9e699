@file:JvmName("SyncApiExceptionHandlerKt")

package com.quavera.sync

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

// Percent-encodes spaces as %20 instead of the form-style '+'.
fun String.urlEncode(): String =
    URLEncoder.encode(this, StandardCharsets.UTF_8).replace("+", "%20")
