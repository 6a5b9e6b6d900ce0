/*
 * Holds the settings for calling xAI Grok models as an immutable case class whose private
 * constructor is reached only through the companion's apply overloads, fromValues, or the
 * copy-based withers. fromValues checks that the key and base URL are non-empty, then asks a given
 * ContextWindowResolver for the context window and completion reserve, with xaiFallback for models
 * it does not resolve.
 */
package org.misazo.llmconnect.config

import org.misazo.annotation.Experimental
import org.misazo.http.HttpNetworkSettings
import org.misazo.llmconnect.auth.ApiKeyProvider
import org.misazo.security.Secret
import org.misazo.types.ProviderModelTypes.ProviderId
import org.misazo.types.Result

/**
 * Configuration for xAI Grok models.
 *
 * The `apply` overloads are available for programmatic construction; `fromValues` returns a validated instance.
 */
@Experimental
final case class XaiConfig private (
  apiKey: Secret,
  model: String,
  baseUrl: String,
  contextWindow: Int,
  reserveCompletion: Int,
  override val timeouts: ProviderTimeouts,
  override val network: HttpNetworkSettings,
  override val apiKeyProvider: Option[ApiKeyProvider]
) extends ProviderConfig {

  override val providerId: ProviderId = ProviderId("xai")

  /**
   * Always Some; baseUrl emptiness is checked only in fromValues, not by apply or withBaseUrl.
   */
  override def endpointUrl: Option[String] = Some(baseUrl)

  // --- Immutable "withers" for all fields ---
  override def withModel(model: String): XaiConfig           = copy(model = model)
  override def withTimeouts(timeouts: ProviderTimeouts): XaiConfig   = copy(timeouts = timeouts)
  override def withNetwork(network: HttpNetworkSettings): XaiConfig  = copy(network = network)
  override def withApiKeyProvider(provider: ApiKeyProvider): XaiConfig =
    copy(apiKeyProvider = Some(provider))
  /**
   * Unlike the override above, this overload also accepts None, which clears the provider.
   */
  def withApiKeyProvider(provider: Option[ApiKeyProvider]): XaiConfig =
    copy(apiKeyProvider = provider)

  def withApiKey(apiKey: Secret): XaiConfig                = copy(apiKey = apiKey)
  def withBaseUrl(baseUrl: String): XaiConfig              = copy(baseUrl = baseUrl)
  def withContextWindow(contextWindow: Int): XaiConfig     = copy(contextWindow = contextWindow)
  def withReserveCompletion(reserveCompletion: Int): XaiConfig = copy(reserveCompletion = reserveCompletion)

  /**
   * Timeouts and network are left out; apiKeyProvider appears only when set.
   */
  override def toString: String =
    s"XaiConfig(apiKey=$apiKey, model=$model, baseUrl=$baseUrl, contextWindow=$contextWindow, reserveCompletion=$reserveCompletion${apiKeyProvider
        .fold("")(p => s", apiKeyProvider=$p")})"
}

@Experimental
object XaiConfig {
  private val standardReserve = 8192 // Standard 8k completion reserve

  val DEFAULT_BASE_URL           = "https://api.x.ai/v1"
  val DEFAULT_CONTEXT_WINDOW     = 131072 // 128k default
  val DEFAULT_RESERVE_COMPLETION = standardReserve

  /**
   * Secondary apply with defaults for the model settings.
   * Infrastructure settings default to `HttpNetworkSettings.default` / `None`.
   */
  def apply(
    apiKey: Secret,
    model: String,
    baseUrl: String = DEFAULT_BASE_URL,
    contextWindow: Int = DEFAULT_CONTEXT_WINDOW,
    reserveCompletion: Int = DEFAULT_RESERVE_COMPLETION,
    timeouts: ProviderTimeouts = ProviderTimeouts.default
  ): XaiConfig = new XaiConfig(
    apiKey,
    model,
    baseUrl,
    contextWindow,
    reserveCompletion,
    timeouts,
    HttpNetworkSettings.default,
    None
  )

  /**
   * Convenience constructor for default configuration.
   */
  def apply(apiKey: Secret, model: String): XaiConfig =
    // Every default is passed explicitly so the call picks the six-parameter overload;
    // apply(apiKey, model) here would call itself.
    apply(apiKey, model, DEFAULT_BASE_URL, DEFAULT_CONTEXT_WINDOW, DEFAULT_RESERVE_COMPLETION, ProviderTimeouts.default)

  /**
   * Regexes match the whole name, so "grok-4.50" fits neither pattern and falls to the 256000
   * case.
   */
  private val HalfMillionWindow = """grok-4\.[5-9](?:-.*)?""".r        // matches grok-4.5, grok-4.5-*, grok-4.6, …
  private val MillionWindow     = """grok-4\.(?:3|20)(?:-.*)?""".r     // matches grok-4.20, grok-4.20-*, grok-4.3

  /**
   * Fallback for xAI context window.
   */
  private[config] def xaiFallback(modelName: String): (Int, Int) =
    // Patterns are tried before the startsWith case because every grok-4.x name also starts with
    // "grok-4": "Grok-4.20-beta" lowercases, fails [5-9], and gets 1000000; "grok-4-heavy" gets
    // 256000.
    modelName.toLowerCase match {
      case HalfMillionWindow() => (500000, standardReserve)
      case MillionWindow()     => (1000000, standardReserve)
      case n if n.startsWith("grok-4") => (256000, standardReserve)  // Default for grok-4, grok-4-fast-*, -heavy
      case _                           => (DEFAULT_CONTEXT_WINDOW, standardReserve)  // 128k for grok-1, grok-2, grok-beta
    }

  /**
   * Constructs an XaiConfig with validated parameters.
   */
  def fromValues(modelName: String, apiKey: Secret, baseUrl: String)(using
    resolver: ContextWindowResolver
  ): Result[XaiConfig] =
    // Result short-circuits on the first failed check, so the resolver is never called for a blank
    // key or URL.
    for {
      _ <- ProviderConfig.nonEmpty("xAI", "apiKey", apiKey.reveal)
      _ <- ProviderConfig.nonEmpty("xAI", "baseUrl", baseUrl)
    } yield {
      val (cw, rc) = resolver.resolve(
        List("xai"),
        modelName,
        DEFAULT_CONTEXT_WINDOW,
        standardReserve,
        xaiFallback
      )
      // Network falls back to HttpNetworkSettings.default, timeouts to ProviderTimeouts.default,
      // and apiKeyProvider to None.
      apply(apiKey, modelName, baseUrl, cw, rc)
    }
}
