/*
 * Sends a conversation to an OpenAI-style chat completions endpoint and turns the answer into a
 * Completion. complete checks that every part is text and builds the JSON body, and the dialect
 * adds reasoning options and reports what it strips. post then fetches the key, sends, logs and
 * rejects non-2xx statuses, and read parses the first choice and the usage. Every call, success or
 * failure, reports one metrics observation. The context window and reserve are resolved once, at
 * construction, from the registry under providerName.
 */
package org.misazo.llmconnect.provider

import org.misazo.error.ProviderError
import org.misazo.http.{ HttpNetworkSettings, Llm4sHttpClient }
import org.misazo.llmconnect.ProviderExchangeLogging
import org.misazo.llmconnect.auth.ApiKeyProvider
import org.misazo.llmconnect.config.{ ContextWindowResolver, ProviderConfig, ProviderTimeouts }
import org.misazo.llmconnect.model._
import org.misazo.metrics.MetricsCollector
import org.misazo.model.ModelRegistryService
import org.misazo.security.Secret
import org.misazo.types.Result
import ujson.{ Arr, Obj, Value }

import java.time.Duration
import scala.util.Try

/**
 * A client for any provider that speaks the OpenAI chat completions format; what a provider does
 * differently lives in its [[OpenAICompatibleDialect]].
 */
class OpenAICompatibleClient(
  settings: OpenAICompatibleClient.Settings,
  dialect: OpenAICompatibleDialect,
  metrics: MetricsCollector,
  exchangeLogging: ProviderExchangeLogging,
  httpClient: Llm4sHttpClient
)(using registry: ModelRegistryService) {
  import settings._

  /** The registry's values for this provider and model, else the configured fallbacks. */
  val (contextWindow: Int, reserveCompletion: Int) = ContextWindowResolver(registry).resolve(
    List(providerName),
    model,
    modelContextWindowFallback,
    modelReserveCompletionFallback,
    _ => (modelContextWindowFallback, modelReserveCompletionFallback)
  )

  /** Sends the conversation; messages can carry text only. */
  def complete(messages: Seq[Message], options: CompletionOptions = CompletionOptions()): Result[Completion] = {
    // Timing starts before validation, so a refused part is also reported to metrics, as a
    // failure.
    val started = System.nanoTime()
    // textOnly serves for every role, so an image or document in any message gives a
    // ValidationError and no request is sent.
    val result = PartEncoding.check(displayName, messages, PartEncoding.textOnly, PartEncoding.textOnly).flatMap { _ =>
      // Each message becomes its role lowercased (User gives "user") and its text parts joined
      // with no separator.
      val body = Obj(
        "model"    -> model,
        "messages" -> Arr.from(messages.map(m => Obj("role" -> m.role.toString.toLowerCase, "content" -> m.text)))
      )
      // Penalties are written only when set; the dialect may remove them again in the next steps.
      options.presencePenalty.foreach(p => body("presence_penalty") = p)
      options.frequencyPenalty.foreach(p => body("frequency_penalty") = p)
      // addReasoning changes the body in place, and it runs after the penalties so that it can
      // strip them; its adjustments travel into the Completion.
      val adjustments = dialect.addReasoning(body, model, options)
      post(body.render()).flatMap(read(_, adjustments))
    }
    // Success means only that the result is a Right; unreadable replies and non-2xx statuses count
    // as failures.
    metrics.completion(providerName, model, result.isRight, Duration.ofNanos(System.nanoTime() - started))
    result
  }

  private def post(body: String): Result[Llm4sHttpClient.Response] = {
    val url = s"${baseUrl.stripSuffix("/")}/chat/completions"
    // The key is fetched on every call, and a throwing provider becomes a ProviderError with no
    // status, just like a network failure.
    Try(credential.apiKey())
      .flatMap(key => httpClient.postJson(url, Map("Authorization" -> s"Bearer ${key.reveal}"), body, timeouts, network))
      .toEither
      .left
      .map(e => ProviderError(displayName, None, e.toString))
      .flatMap { response =>
        // Logging happens before the status check, so failed exchanges are logged too; only the
        // body is passed, not the Authorization header.
        exchangeLogging.log(displayName, url, body, response.status, response.body)
        // Integer division accepts 200 to 299; a 401 gives 4 and becomes a ProviderError carrying
        // the status and the raw body.
        if (response.status / 100 == 2) Right(response)
        else Left(ProviderError(displayName, Some(response.status), response.body))
      }
  }

  /**
   * A body that is not JSON, or has no choices, throws inside the Try and becomes a ProviderError
   * with the status and "unreadable reply".
   */
  private def read(response: Llm4sHttpClient.Response, adjustments: List[RequestAdjustment]): Result[Completion] =
    Try {
      val json    = ujson.read(response.body)
      val message = json("choices")(0)("message")
      // A missing or non-string content gives empty text; with no usage object, usage is None.
      Completion(
        Message(Role.Assistant, List(ContentPart.Text(OpenAICompatibleDialect.firstString(message, "content").getOrElse("")))),
        thinking = dialect.thinking(message),
        usage = json.obj.get("usage").map(usage),
        adjustments = adjustments
      )
    }.toEither.left.map(e => ProviderError(displayName, Some(response.status), s"unreadable reply: $e"))

  /** Reasoning tokens are added to `completion_tokens` where the provider counts them apart. */
  private def usage(json: Value): TokenUsage = {
    // The argument is by-name, so a missing key throws inside the Try and counts as 0.
    def count(value: => Value): Int = Try(value.num.toInt).getOrElse(0)
    val reasoning  = count(json("completion_tokens_details")("reasoning_tokens"))
    val completion = count(json("completion_tokens"))
    // With completion_tokens 9 and reasoning_tokens 10, a dialect that counts reasoning apart
    // yields 19 completion tokens.
    TokenUsage(
      count(json("prompt_tokens")),
      if (dialect.reasoningInCompletion) completion else completion + reasoning,
      reasoning
    )
  }
}

object OpenAICompatibleClient {

  /**
   * Imported whole into the class, so its fields are read there as plain names.
   */
  final case class Settings(
    providerName: String,
    displayName: String,
    model: String,
    baseUrl: String,
    credential: ApiKeyProvider,
    modelContextWindowFallback: Int,
    modelReserveCompletionFallback: Int,
    timeouts: ProviderTimeouts,
    network: HttpNetworkSettings
  )

  /** The caller's provider where one is set, else the configured key. */
  def keyCredential(apiKey: Secret, apiKeyProvider: Option[ApiKeyProvider]): ApiKeyProvider =
    // The configured key becomes a one-method lambda that returns the same Secret on every call.
    apiKeyProvider.getOrElse(() => apiKey)

  /**
   * With an ApiKeyProvider set, an empty configured key is allowed; otherwise a blank key fails
   * with "<name>: apiKey must not be empty".
   */
  def requireKey(name: String, apiKey: Secret, apiKeyProvider: Option[ApiKeyProvider]): Result[Unit] =
    if (apiKeyProvider.isDefined) Right(()) else ProviderConfig.nonEmpty(name, "apiKey", apiKey.reveal)
}
