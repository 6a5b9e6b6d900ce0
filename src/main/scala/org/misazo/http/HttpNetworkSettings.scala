package org.misazo.http

import java.net.InetSocketAddress

/** How requests reach the network: directly, or through an HTTP proxy. */
final case class HttpNetworkSettings(proxy: Option[InetSocketAddress])

object HttpNetworkSettings {
  val default: HttpNetworkSettings = HttpNetworkSettings(proxy = None)
}
