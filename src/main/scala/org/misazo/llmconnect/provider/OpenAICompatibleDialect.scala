package org.misazo.llmconnect.provider

import org.misazo.llmconnect.model.{ CompletionOptions, RequestAdjustment }
import ujson.{ Obj, Value }

/** How one provider departs from the OpenAI chat format that [[OpenAICompatibleClient]] speaks. */
trait OpenAICompatibleDialect {

  /** The reasoning text of a reply's `message` object, where the provider sends one. */
  def thinking(obj: Value): Option[String]

  /** Whether `completion_tokens` already counts the reasoning tokens. */
  def reasoningInCompletion: Boolean

  /** Adds the reasoning options to the request body and strips what the model rejects, reporting each change. */
  def addReasoning(body: Obj, model: String, options: CompletionOptions): List[RequestAdjustment]
}

object OpenAICompatibleDialect {

  /** The first of `keys` whose value in `obj` is a string. */
  def firstString(obj: Value, keys: String*): Option[String] =
    obj.objOpt.flatMap(fields => keys.iterator.flatMap(fields.get).flatMap(_.strOpt).nextOption())
}
