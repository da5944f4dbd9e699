package com.quavera.sync

private fun SyncDocumentV2Request.toLegacyXml(syncName: String): String = LegacyDocumentXmlAdapter.adapt(this, syncName)

/**
 * Ampersands are escaped first, so the entities added afterwards are not escaped twice.
 */
private fun String.xml(): String = replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
