/*
 * Thrown by DiagnosticReportService.save when a body exceeds MAX_REPORT_BYTES.
 */
package com.quavera.storage

class DiagnosticReportTooLargeException : RuntimeException("Diagnostic report exceeds 2 MiB")
