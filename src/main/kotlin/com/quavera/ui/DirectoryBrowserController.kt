/*
 * Serves a directory picker over HTTP. A GET lists the subdirectories of a path, falling back to
 * its nearest existing ancestor. A POST creates one child directory and returns the listing of
 * that new directory. Both parse the raw string into an absolute normalized path, climb to an
 * existing directory, and build a response with breadcrumbs, favorite shortcuts and at most
 * MAX_DIRECTORIES sorted children. Failures to parse, read or create paths become HTTP 400 errors.
 */
package com.quavera.ui

import java.nio.file.Files
import java.nio.file.Path

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

@RestController
@RequestMapping("/ui/api/directories")
class DirectoryBrowserController {
    @GetMapping
    fun listDirectories(
        @RequestParam(required = false) path: String?,
    ): DirectoryListingResponse {
        val current = asDirectory(path)
        // A missing path such as /srv/data/gone resolves to /srv/data when that exists, so the
        // response reports the directory actually shown.
        val currentExisting = nearestExistingDirectory(current)
        val rawDirectories =
            try {
                Files
                    .list(currentExisting)
                    .use { stream ->
                        stream
                            .filter { Files.isDirectory(it) }
                            .sorted(compareBy(String.CASE_INSENSITIVE_ORDER) { it.fileName.toString() })
                            // One extra entry is read so that truncation can be detected.
                            .limit((MAX_DIRECTORIES + 1).toLong())
                            .map { child ->
                                DirectoryEntryResponse(
                                    name = child.fileName?.toString() ?: child.toString(),
                                    path = child.toAbsolutePath().normalize().toString(),
                                )
                            }.toList()
                    }
            } catch (ex: Exception) {
                // Covers I/O errors such as denied permission; the message names the resolved
                // directory, not the requested one.
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Cannot read directory: $currentExisting", ex)
            }
        // With 501 entries read, truncated is true and take keeps 500; with exactly 500 it stays
        // false.
        val truncated = rawDirectories.size > MAX_DIRECTORIES
        return DirectoryListingResponse(
            path = currentExisting.toString(),
            parentPath = currentExisting.parent?.toString(),
            breadcrumbs = breadcrumbs(currentExisting),
            favorites = favorites(currentExisting),
            directories = rawDirectories.take(MAX_DIRECTORIES),
            truncated = truncated,
        )
    }

    @PostMapping
    fun createDirectory(
        @RequestParam path: String,
        @RequestParam name: String,
    ): DirectoryListingResponse {
        // An unknown path becomes its nearest existing ancestor, so the new directory is created
        // there.
        val parent = nearestExistingDirectory(asDirectory(path))
        val safeName = name.trim()
        // Rejects blank names, self and parent references, and either separator, so the name is a
        // single path element.
        if (safeName.isBlank() || safeName == "." || safeName == ".." || '/' in safeName || '\\' in safeName) {
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Directory name is invalid")
        }
        val target = parent.resolve(safeName).normalize()
        if (!target.startsWith(parent)) {
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Directory escapes selected path")
        }
        try {
            // No error is raised if the directory already exists, so repeating the request returns
            // the same listing.
            Files.createDirectories(target)
        } catch (ex: Exception) {
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Cannot create directory: $target", ex)
        }
        return listDirectories(target.toString())
    }

    private fun asDirectory(path: String?): Path =
        try {
            if (path.isNullOrBlank()) {
                // Missing or blank input means the process working directory.
                Path.of("").toAbsolutePath().normalize()
            } else {
                Path.of(path).toAbsolutePath().normalize()
            }
        } catch (ex: RuntimeException) {
            // Malformed strings make Path.of throw InvalidPathException, a RuntimeException, which
            // maps to 400.
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid directory path", ex)
        }

    private fun nearestExistingDirectory(start: Path): Path {
        var current: Path? = start
        // Regular files count as missing, so a file path lists its containing directory.
        while (current != null && !Files.isDirectory(current)) {
            current = current.parent
        }
        return current ?: throw ResponseStatusException(HttpStatus.BAD_REQUEST, "No readable parent directory")
    }

    /**
     * For /srv/data/logs this yields /, then srv at /srv, data at /srv/data and logs at
     * /srv/data/logs, each prefix built by resolving one more name.
     */
    private fun breadcrumbs(path: Path): List<DirectoryEntryResponse> {
        val absolute = path.toAbsolutePath().normalize()
        val root = absolute.root
        val entries = mutableListOf<DirectoryEntryResponse>()
        if (root != null) {
            entries +=
                DirectoryEntryResponse(
                    name = root.toString(),
                    path = root.toString(),
                )
        }
        // Without a root the first name seeds the chain, and index 0 uses it directly rather than
        // resolving it onto itself.
        var current = root ?: absolute.getName(0)
        for (index in 0 until absolute.nameCount) {
            current =
                if (root == null && index == 0) {
                    absolute.getName(index)
                } else {
                    current.resolve(absolute.getName(index))
                }
            entries +=
                DirectoryEntryResponse(
                    name = absolute.getName(index).toString(),
                    path = current.toAbsolutePath().normalize().toString(),
                )
        }
        return entries.distinctBy { it.path }
    }

    private fun favorites(current: Path): List<DirectoryEntryResponse> {
        // Insertion order fixes the display order Current, Project, Home, Root; paths that are not
        // directories are dropped and duplicates keep the first label.
        val values =
            linkedMapOf(
                "Current" to current,
                "Project" to Path.of("").toAbsolutePath().normalize(),
            )
        System.getProperty("user.home")?.takeIf { it.isNotBlank() }?.let {
            values["Home"] = Path.of(it).toAbsolutePath().normalize()
        }
        current.root?.let { values["Root"] = it.toAbsolutePath().normalize() }
        return values
            .filterValues { Files.isDirectory(it) }
            .map { (name, path) ->
                DirectoryEntryResponse(
                    name = name,
                    path = path.toString(),
                )
            }.distinctBy { it.path }
    }

    private companion object {
        const val MAX_DIRECTORIES = 500
    }
}
