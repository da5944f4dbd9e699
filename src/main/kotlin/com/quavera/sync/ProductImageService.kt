/*
 * Serves product images from the storage-routed images directory, either as the stored file or as
 * a cached JPEG thumbnail. Both lookup paths first reject names with separators or control
 * characters, then resolve only regular, non-symlink files with a supported extension, and enforce
 * the 8 MiB size limit before reading. Whole files are returned as open streams the caller must
 * close. Thumbnails are decoded with subsampling, scaled to at most 256 pixels on the long side,
 * and kept in a shared LRU map guarded by synchronizing on that map.
 */
package com.quavera.sync

import com.quavera.storage.StorageRoutingService
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import org.springframework.stereotype.Service

@Service
open class ProductImageService(
    private val storageRoutingService: StorageRoutingService,
) {
    // Access-ordered LRU cache of generated thumbnails, keyed by product code.
    private val thumbnails = object : LinkedHashMap<String, CachedThumbnail>(128, 0.75f, true) {
        // Runs after each insert, so the map never holds more than 128 thumbnails once the put
        // returns.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedThumbnail>) = size > 128
    }

    fun list(): List<OutboxFileResponse> {
        val directory = imageDirectory()
        if (!Files.isDirectory(directory)) return emptyList()
        // `use` closes the directory stream, which Files.list leaves open otherwise.
        return Files.list(directory).use { paths ->
            paths
                .filter { path -> !Files.isSymbolicLink(path) && Files.isRegularFile(path) && isSupportedImageName(path.fileName.toString()) }
                .sorted()
                .map { path ->
                    OutboxFileResponse(
                        "images/${path.fileName}",
                        Files.size(path),
                        Files.getLastModifiedTime(path).toInstant(),
                        imageContentType(path),
                    )
                }
                .toList()
        }
    }

    fun openByCode(code: String): ProductImageContent {
        requireSafeName(code)
        val path = imagePath(code)
        return open(path)
    }

    fun openThumbnailByCode(code: String): ProductImageContent {
        requireSafeName(code)
        val path = imagePath(code)
        val size = Files.size(path)
        // The limit applies to the source file, so oversized originals never reach the decoder.
        if (size > MAX_PRODUCT_IMAGE_BYTES) throw ProductImageTooLargeException(path.fileName.toString(), size)
        val modifiedAt = Files.getLastModifiedTime(path).toInstant()
        // Example: size 4096, epochSecond 16, nano 0 gives "1000-10-0-thumb-v1" in quotes; the
        // suffix keeps it distinct from the full-size ETag built in open.
        val etag = "\"${size.toString(16)}-${modifiedAt.epochSecond.toString(16)}-${modifiedAt.nano.toString(16)}-thumb-v1\""
        // Reads also lock, because a get on an access-ordered LinkedHashMap reorders its entries.
        val cached = synchronized(thumbnails) {
            // A hit also needs the same path, so replacing code.jpg with code.png forces
            // regeneration.
            thumbnails[code]?.takeIf { thumbnail -> thumbnail.etag == etag && thumbnail.path == path }
        }
        // Generation runs outside the lock; concurrent misses for one code may each generate, and
        // the last store is kept.
        val bytes = cached?.bytes ?: createThumbnail(path).also { generated ->
            synchronized(thumbnails) { thumbnails[code] = CachedThumbnail(path, etag, generated) }
        }
        return ProductImageContent(
            OutboxFileContent("$code.jpg", bytes.size.toLong(), "image/jpeg", ByteArrayInputStream(bytes)),
            modifiedAt,
            etag,
        )
    }

    private fun imagePath(code: String): Path {
        val directory = imageDirectory()
        // Extensions are tried in list order, so code.jpg wins over code.png when both exist.
        return IMAGE_EXTENSIONS.asSequence()
            .map { directory.resolve("$code.$it") }
            .firstOrNull { Files.isRegularFile(it) && !Files.isSymbolicLink(it) }
            ?: throw OutboxFileNotFoundException(code)
    }

    private fun createThumbnail(path: Path): ByteArray {
        return ImageIO.createImageInputStream(path.toFile()).use { input ->
            val readers = ImageIO.getImageReaders(input)
            if (!readers.hasNext()) {
                throw InvalidSyncRequestException("Unsupported product image: ${path.fileName}")
            }
            val reader = readers.next()
            try {
                reader.setInput(input)
                val width = reader.getWidth(0)
                val height = reader.getHeight(0)
                // Multiplying as Long keeps large dimensions from overflowing Int before the
                // 40-million-pixel check.
                if (width <= 0 || height <= 0 || width.toLong() * height > MAX_SOURCE_PIXELS) {
                    throw InvalidSyncRequestException("Invalid product image dimensions: ${path.fileName}")
                }
                // Subsample while decoding so large sources are not read at full resolution.
                val subsample = (max(width, height) / THUMBNAIL_SIZE).coerceAtLeast(1)
                val source = reader.read(0, reader.defaultReadParam.apply { setSourceSubsampling(subsample, subsample, 0, 0) })
                // Capped at 1.0 so small images are never enlarged; 273x182 scales by 256/273 to
                // 256x170.
                val scale = min(1.0, THUMBNAIL_SIZE.toDouble() / max(source.width, source.height))
                val target = BufferedImage((source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
                val graphics = target.createGraphics()
                try {
                    // The RGB target has no alpha, so the white fill is what shows through
                    // transparent PNG or GIF pixels.
                    graphics.color = Color.WHITE
                    graphics.fillRect(0, 0, target.width, target.height)
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    graphics.drawImage(source, 0, 0, target.width, target.height, null)
                } finally {
                    graphics.dispose()
                }
                ByteArrayOutputStream().use { output ->
                    check(ImageIO.write(target, "jpeg", output)) { "JPEG encoder is unavailable" }
                    output.toByteArray()
                }
            } finally {
                reader.dispose()
            }
        }
    }

    fun openLegacyPath(name: String): ProductImageContent {
        // Accepts the names list() produces: "/images/a.png" becomes "a.png", while
        // "images/sub/a.png" leaves a slash and is rejected below.
        val fileName = name.removePrefix("/").removePrefix("images/")
        requireSafeName(fileName)
        // An unsupported extension is reported as not found rather than as an invalid request.
        if (!isSupportedImageName(fileName)) throw OutboxFileNotFoundException(name)
        val path = imageDirectory().resolve(fileName)
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path)) throw OutboxFileNotFoundException(name)
        return open(path)
    }

    private fun open(path: Path): ProductImageContent {
        val size = Files.size(path)
        if (size > MAX_PRODUCT_IMAGE_BYTES) throw ProductImageTooLargeException(path.fileName.toString(), size)
        val modifiedAt = Files.getLastModifiedTime(path).toInstant()
        return ProductImageContent(
            OutboxFileContent(path.fileName.toString(), size, imageContentType(path), Files.newInputStream(path)),
            modifiedAt,
            "\"${size.toString(16)}-${modifiedAt.epochSecond.toString(16)}-${modifiedAt.nano.toString(16)}\"",
        )
    }

    private fun imageDirectory(): Path = storageRoutingService.imagesDirectory()

    private fun requireSafeName(name: String) {
        // Control characters are any code below 32; names like "a..b" pass because only exact "."
        // and ".." are rejected.
        if (name.isBlank() || name == "." || name == ".." || name.any { it == '/' || it == '\\' || it.code < 32 }) {
            throw InvalidSyncRequestException("Invalid product image name")
        }
    }

    private fun isSupportedImageName(name: String): Boolean =
        IMAGE_EXTENSIONS.any { name.endsWith(".$it", ignoreCase = true) }

    /**
     * Lowercasing lets "PHOTO.PNG" match; any other extension throws IllegalStateException.
     */
    private fun imageContentType(path: Path): String = when (path.fileName.toString().substringAfterLast('.').lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "bmp" -> "image/bmp"
        else -> error("Unsupported product image extension")
    }

    private companion object {
        const val MAX_PRODUCT_IMAGE_BYTES = 8_388_608L
        const val THUMBNAIL_SIZE = 256
        const val MAX_SOURCE_PIXELS = 40_000_000L
        val IMAGE_EXTENSIONS = listOf("jpg", "jpeg", "png", "gif", "bmp")
    }
}
