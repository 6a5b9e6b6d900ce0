package org.misazo.llmconnect

import org.slf4j.LoggerFactory

/** Whether each exchange with a provider is logged: URL, request and response bodies, never the key. */
enum ProviderExchangeLogging {
  case Disabled, Enabled

  def log(provider: String, url: String, request: String, status: Int, response: String): Unit =
    if (this == Enabled)
      ProviderExchangeLogging.logger.info(s"$provider POST $url\nrequest: $request\nresponse $status: $response")
}

object ProviderExchangeLogging {
  private val logger = LoggerFactory.getLogger(classOf[ProviderExchangeLogging])
}
