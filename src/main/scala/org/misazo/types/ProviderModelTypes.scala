package org.misazo.types

object ProviderModelTypes {

  /** The id of a provider, such as `xai`. */
  final case class ProviderId(value: String)
}
