package org.misazo.llmconnect.provider

import org.misazo.annotation.Experimental
import org.misazo.http.Llm4sHttpClient
import org.misazo.llmconnect.config.XaiConfig
import org.misazo.llmconnect.model._
import org.misazo.llmconnect.ProviderExchangeLogging
import org.misazo.metrics.MetricsCollector
import org.misazo.model.ModelRegistryService
import org.misazo.types.Result
import org.misazo.types.TryOps
import org.slf4j.LoggerFactory
import ujson._

import scala.util.Try

/**
 * Native xAI client.
 *
 * xAI's chat completions endpoint is OpenAI-compatible, so this client reuses the
 * shared request format, authentication and HTTP mechanics of [[OpenAICompatibleClient]],
 * and only adjusts what differs through [[XaiDialect]].
 *
 * ==Highlights==
 *   - '''Reasoning effort.''' The way `reasoning_effort` is sent depends on the model family:
 *     - `grok-4.5` to `grok-4.9` models: `reasoning_effort` is sent as low/medium/high;
 *       `ReasoningEffort.None` is sent as `low` and a warning is logged once.
 *     - `grok-3-mini` models: `reasoning_effort` is sent as low or high only.
 *     - All other models: `reasoning_effort` is never sent.
 *   - '''Penalty stripping.''' On reasoning models, `presence_penalty` and
 *     `frequency_penalty` are removed from the request and reported as
 *     [[RequestAdjustment.Dropped]].
 *   - '''`reasoning_content` extraction.''' Non-empty reasoning text from the
 *     `reasoning_content` field is exposed as thinking.
 */
@Experimental
class XaiClient(
  config: XaiConfig,
  metrics: MetricsCollector = MetricsCollector.noop,
  exchangeLogging: ProviderExchangeLogging = ProviderExchangeLogging.Disabled,
  httpClient: Llm4sHttpClient = Llm4sHttpClient.FromConfig
)(using ModelRegistryService)
    extends OpenAICompatibleClient(
      OpenAICompatibleClient.Settings(
        providerName = "xai",
        displayName = "xAI",
        model = config.model,
        baseUrl = config.baseUrl,
        credential = OpenAICompatibleClient.keyCredential(config.apiKey, config.apiKeyProvider),
        modelContextWindowFallback = config.contextWindow,
        modelReserveCompletionFallback = config.reserveCompletion,
        timeouts = config.timeouts,
        network = config.network
      ),
      XaiDialect,
      metrics,
      exchangeLogging,
      httpClient
    )

@Experimental
object XaiClient {

  def apply(config: XaiConfig)(using ModelRegistryService): Result[XaiClient] =
    apply(config, MetricsCollector.noop, ProviderExchangeLogging.Disabled)

  def apply(config: XaiConfig, metrics: MetricsCollector)(using ModelRegistryService): Result[XaiClient] =
    apply(config, metrics, ProviderExchangeLogging.Disabled)

  def apply(
    config: XaiConfig,
    metrics: MetricsCollector,
    exchangeLogging: ProviderExchangeLogging,
    httpClient: Llm4sHttpClient = Llm4sHttpClient.FromConfig
  )(using ModelRegistryService): Result[XaiClient] =
    // A missing key fails here before construction, and anything the constructor throws becomes a
    // failed Result, so callers never see an exception.
    OpenAICompatibleClient
      .requireKey("xAI", config.apiKey, config.apiKeyProvider)
      .flatMap(_ => Try(new XaiClient(config, metrics, exchangeLogging, httpClient)).toResult())
}

/**
 * The xAI [[OpenAICompatibleDialect]]: thinking extraction, per-family `reasoning_effort`
 * translation, and stripping of penalty options on reasoning models.
 */
private[misazo] object XaiDialect extends OpenAICompatibleDialect {

  override def thinking(obj: Value): Option[String] =
    // An empty reasoning_content string counts as no thinking at all.
    OpenAICompatibleDialect.firstString(obj, "reasoning_content").filter(_.nonEmpty)

  override def reasoningInCompletion: Boolean = false

  override def addReasoning(body: Obj, model: String, options: CompletionOptions): List[RequestAdjustment] = {
    options.reasoning.foreach { effort =>
      family(model) match {
        case Family.Effort =>
          if (effort == ReasoningEffort.None) warnReasoningNotDisabled(model)
          // None is sent as the lowest supported tier.
          body("reasoning_effort") = effort match {
            case ReasoningEffort.None | ReasoningEffort.Low => "low"
            case ReasoningEffort.Medium                     => "medium"
            case ReasoningEffort.High                       => "high"
          }
        case Family.LowHigh =>
          // grok-3-mini only accepts low/high; None->low, Medium->high.
          body("reasoning_effort") = effort match {
            case ReasoningEffort.None | ReasoningEffort.Low    => "low"
            case ReasoningEffort.Medium | ReasoningEffort.High => "high"
          }
        case Family.Other => () // reasoning_effort is never sent
      }
    }

    val penalties: List[(String, RequestOption)] =
      List("presence_penalty" -> RequestOption.PresencePenalty, "frequency_penalty" -> RequestOption.FrequencyPenalty)
    // The penalty options are stripped only on reasoning models; other models receive them
    // as the caller set them.
    val unsent = if (isReasoningModel(model)) penalties.filter { case (key, _) => body.value.contains(key) } else Nil
    unsent.foreach { case (key, _) => body.value.remove(key) }
    unsent.map { case (key, option) => RequestAdjustment.Dropped(option, s"$model is a reasoning model, which rejects $key") }
  }

  // Logs once per process when ReasoningEffort.None is sent as reasoning_effort=low.
  // Package-private so tests can reset it.
  private[provider] val warnedReasoningNotDisabled = new java.util.concurrent.atomic.AtomicBoolean(false)
  private def warnReasoningNotDisabled(model: String): Unit =
    // compareAndSet lets exactly one caller log, even when several threads send None at once.
    if (warnedReasoningNotDisabled.compareAndSet(false, true))
      logger.warn(
        s"xAI model $model cannot disable reasoning: ReasoningEffort.None is sent as reasoning_effort=low, and reasoning tokens are still generated and billed. Logged once per process."
      )

  private val logger = LoggerFactory.getLogger(getClass)

  // How reasoning_effort is sent: Effort (low/medium/high), LowHigh (low/high only) or not at all.
  private[provider] enum Family { case Effort, LowHigh, Other }

  /**
   * Extractor patterns must match the whole id. "grok-4.5" and "grok-4.7-fast" match, but
   * "grok-4.50" and "grok-4.20" do not.
   */
  private val EffortModel             = raw"grok-4\.[5-9](?:-.*)?".r
  private val LowHighModel            = raw"grok-3-mini(?:-.*)?".r
  private val ReasoningModel          =
    raw"grok-(?:3-mini|4|4\.[5-9]|4\.20-multi-agent|4\.20(?:-.*)?-reasoning|code-fast)(?:-.*)?".r

  /**
   * Ids are lowercased first, so "Grok-3-Mini-Beta" is in LowHigh. EffortModel is tried first, and
   * the two patterns cannot both match one id.
   */
  private[provider] def family(model: String): Family = model.toLowerCase match {
    case EffortModel()  => Family.Effort
    case LowHighModel() => Family.LowHigh
    case _              => Family.Other
  }

  // Reasoning grok models, on which the penalty options are stripped; any id containing
  // "non-reasoning" is excluded.
  private[provider] def isReasoningModel(model: String): Boolean = {
    val id = model.toLowerCase
    // The exclusion is needed because the pattern alone would accept such ids.
    // "grok-4-fast-non-reasoning" matches via "grok-4" followed by "-.*", yet it is treated as
    // non-reasoning and keeps its penalties.
    !id.contains("non-reasoning") && ReasoningModel.matches(id)
  }
}
