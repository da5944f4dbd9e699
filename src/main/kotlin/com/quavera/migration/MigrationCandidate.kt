/*
 * Names a legacy sync entry with its client type and migration flag.
 */
package com.quavera.migration

import com.quavera.pairing.ClientType

data class MigrationCandidate(val syncName: String, val clientType: ClientType, val migrated: Boolean)
