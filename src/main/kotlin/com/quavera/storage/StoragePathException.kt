package com.quavera.storage

class StoragePathException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
