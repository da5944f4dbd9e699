package com.quavera.ui

// Replaces tabs and line breaks so the value stays inside a single TSV cell.
fun tsvCell(value: String): String =
    value.replace('\t', ' ')
        .replace('\n', ' ')
        .replace('\r', ' ')
