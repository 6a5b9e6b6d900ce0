package org.misazo.llmconnect.spi

/** A provider-specific configuration key and what it does. */
final case class ProviderConfigKey(key: String, description: String)
