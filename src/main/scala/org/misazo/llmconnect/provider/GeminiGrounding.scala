package org.misazo.llmconnect.provider

import org.misazo.config.ProvidersConfigModel.NamedProviderConfig
import org.misazo.error.ConfigurationError
import org.misazo.llmconnect.model.Citation
import org.misazo.llmconnect.spi.ProviderConfigKey
import org.misazo.types.Result
import ujson.Value

import scala.util.Try

/**
 * Google Search grounding for the Gemini API path.
 *
 * When enabled, the model may search the web and answer from the results; the
 * answer then carries the sources it drew on, returned on the completion as
 * [[org.misazo.llmconnect.model.Citation]]s.
 */
private[provider] object GeminiGrounding {

  val GoogleSearchKey: String = "googleSearch"

  val GoogleSearchConfigKey: ProviderConfigKey = ProviderConfigKey(
    GoogleSearchKey,
    "true to ground answers in Google Search results (off when unset); their sources arrive on Completion.citations"
  )

  /** Whether the provider's section enables Google Search grounding. Off when unset. */
  def googleSearch(providerName: String, section: NamedProviderConfig): Result[Boolean] =
    // The value is trimmed and lower-cased, so " TRUE " enables grounding. Any other non-empty
    // value is a configuration error rather than silently meaning off.
    section.extra(GoogleSearchKey).map(_.trim.toLowerCase) match {
      case None          => Right(false)
      case Some("false") => Right(false)
      case Some("true")  => Right(true)
      case Some(other) =>
        Left(
          ConfigurationError(
            s"Configured provider '$providerName': $GoogleSearchKey must be true or false, got '$other'"
          )
        )
    }

  /**
   * The sources the model grounded its answer in, read from a candidate's
   * `groundingMetadata`. Empty when the model did not ground (or returned no
   * chunks); duplicates collapse so each source appears once.
   */
  def citations(candidate: Value): List[Citation] =
    // A candidate with no groundingMetadata or groundingChunks, or a non-array there, yields Nil
    // instead of failing; distinct keeps the first of equal citations in chunk order.
    Try(candidate("groundingMetadata")("groundingChunks").arr.toList).toOption.getOrElse(Nil).flatMap(citation).distinct

  /**
   * One grounding chunk as a [[Citation]], taken from its first `web`,
   * `retrievedContext` or `maps` source that carries a `uri`. An entry with none
   * of those sources, or whose sources carry no `uri`, yields no citation.
   */
  private def citation(chunk: Value): Option[Citation] =
    chunk.objOpt.flatMap { fields =>
      (for {
        // Key order sets priority: web, then retrievedContext, then maps. The iterator is lazy, so
        // a source without a uri is skipped and the search stops at the first one that has a uri.
        source <- Iterator("web", "retrievedContext", "maps").flatMap(key => fields.get(key)).flatMap(_.objOpt)
        uri    <- string(source, "uri")
      } yield Citation(uri, title = string(source, "title"), text = string(source, "text"))).nextOption()
    }

  /** A chunk-source field as a non-blank string, absent rather than blank. */
  private def string(source: collection.Map[String, Value], key: String): Option[String] =
    source.get(key).flatMap(_.strOpt).filter(_.trim.nonEmpty)
}
