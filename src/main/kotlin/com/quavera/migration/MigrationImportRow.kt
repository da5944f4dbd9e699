/*
 * Pairs a legacy device with its client type and optional paths.
 */
package com.quavera.migration

import com.quavera.pairing.ClientType

data class MigrationImportRow(
  val device: LegacyDevice,
  val clientType: ClientType,
  val paths: LegacyPaths?
)
