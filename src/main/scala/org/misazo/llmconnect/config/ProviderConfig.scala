package org.misazo.llmconnect.config

import org.misazo.error.ConfigurationError
import org.misazo.http.HttpNetworkSettings
import org.misazo.llmconnect.auth.ApiKeyProvider
import org.misazo.types.ProviderModelTypes.ProviderId
import org.misazo.types.Result

import java.time.Duration

/** What every provider's configuration offers to the clients that connect with it. */
trait ProviderConfig {
  def providerId: ProviderId
  def endpointUrl: Option[String]
  def timeouts: ProviderTimeouts
  def network: HttpNetworkSettings
  def apiKeyProvider: Option[ApiKeyProvider]

  def withModel(model: String): ProviderConfig
  def withTimeouts(timeouts: ProviderTimeouts): ProviderConfig
  def withNetwork(network: HttpNetworkSettings): ProviderConfig
  def withApiKeyProvider(provider: ApiKeyProvider): ProviderConfig
}

object ProviderConfig {

  /** A ConfigurationError naming the provider and field when `value` is empty. */
  def nonEmpty(provider: String, field: String, value: String): Result[Unit] =
    if (value.trim.isEmpty) Left(ConfigurationError(s"$provider: $field must not be empty")) else Right(())
}

/** How long to wait for a connection, and for a whole request. */
final case class ProviderTimeouts(connect: Duration, request: Duration)

object ProviderTimeouts {
  val default: ProviderTimeouts = ProviderTimeouts(Duration.ofSeconds(10), Duration.ofMinutes(5))
}
