/*
 * Holds the signed token and the unvalidated payload node from an activation or renewal reply.
 */
package com.quavera.license

import com.fasterxml.jackson.databind.JsonNode

data class LicensingIssueResponse(
    val signedToken: String,
    val payload: JsonNode,
)
