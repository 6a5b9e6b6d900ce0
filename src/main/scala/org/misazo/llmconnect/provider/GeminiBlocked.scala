package org.misazo.llmconnect.provider

import org.misazo.error.{ ContentFilteredError, ValidationError }
import org.misazo.llmconnect.model.Completion

/**
 * Detects the two ways Gemini declines to produce an answer:
 *
 *   - a blocked prompt — `promptFeedback.blockReason`, with **no** candidates;
 *   - a filtered completion — a candidate whose `finishReason` is a safety / recitation /
 *     blocklist family such as `SAFETY` or `PROHIBITED_CONTENT`.
 *
 * Both detectors take the decoded `generateContent` / stream-frame body.
 */
private[provider] object GeminiBlocked {

  // Finish reasons of a normal answer.
  private val AnswerFinishes = Set("STOP", "MAX_TOKENS", "CONTINUATION")

  /** `OTHER` is absent, so it falls to [[unanswered]]. */
  private val FilterFinishes = Set(
    "SAFETY",
    "RECITATION",
    "LANGUAGE",
    "BLOCKLIST",
    "PROHIBITED_CONTENT",
    "SPII",
    "IMAGE_SAFETY",
    "IMAGE_PROHIBITED_CONTENT",
    "IMAGE_RECITATION",
    "ESCALATION"
  )

  /**
   * Only the first candidate is inspected; a missing, empty or non-object first entry counts as no
   * candidate.
   */
  private def candidate(json: ujson.Value): Option[ujson.Value] =
    json.objOpt
      .flatMap(_.get("candidates"))
      .flatMap(_.arrOpt)
      .flatMap(_.headOption)
      .filter(_.objOpt.isDefined)

  /**
   * None when the reason is absent or not a string.
   */
  def finishReason(json: ujson.Value): Option[String] =
    candidate(json).flatMap(_.obj.get("finishReason")).flatMap(_.strOpt)

  def filtered(json: ujson.Value, service: String, priorTextLength: Int = 0): Option[ContentFilteredError] =
    // promptFeedback is consulted only when there is no candidate, so a candidate hides any
    // blockReason.
    candidate(json) match {
      case Some(c) =>
        // priorTextLength carries text length already streamed in earlier frames, so the reported length
        // covers the whole reply.
        finishReason(json)
          .filter(FilterFinishes.contains)
          .map(reason => ContentFilteredError.reply(service, reason, priorTextLength + answerTextLength(c)))
      case None =>
        json.objOpt
          .flatMap(_.get("promptFeedback"))
          .flatMap(_.objOpt)
          .flatMap(_.get("blockReason"))
          .flatMap(_.strOpt)
          .map(reason => ContentFilteredError.prompt(service, reason))
    }

  // A finish reason outside the known answer and filter families, on a reply with no content
  // and no tool calls, is reported as an unanswered reply.
  def unanswered(finishReason: Option[String], reply: Completion, service: String): Option[ValidationError] =
    // Both known families are excluded, so a filter reason is reported by filtered and never again
    // here.
    finishReason
      .filterNot(r => AnswerFinishes.contains(r) || FilterFinishes.contains(r))
      .filter(_ => reply.content.isEmpty && reply.toolCalls.isEmpty && reply.message.toolCalls.isEmpty)
      .map(reason => ValidationError("response", s"$service returned no content: finishReason $reason"))

  // Length of the visible answer text only; thought parts are not counted.
  private def answerTextLength(candidate: ujson.Value): Int =
    // Counts String.length, i.e. UTF-16 code units, not characters.
    GeminiThoughtSignatures
      .partsOf(candidate)
      .flatMap(_.objOpt)
      .filterNot(_.get("thought").exists(_.boolOpt.contains(true)))
      .flatMap(_.get("text").flatMap(_.strOpt))
      .map(_.length)
      .sum
}
