package org.misazo.config

object ProvidersConfigModel {

  /** One configured provider's section; `extras` are its provider-specific keys. */
  final case class NamedProviderConfig(extras: Map[String, String]) {
    def extra(key: String): Option[String] = extras.get(key)
  }
}
