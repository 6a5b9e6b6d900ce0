package org.misazo.llmconnect.model

final case class CompletionOptions(
  reasoning: Option[ReasoningEffort] = None,
  presencePenalty: Option[Double] = None,
  frequencyPenalty: Option[Double] = None
)

enum ReasoningEffort {
  case None, Low, Medium, High
}

/** An option of a request that a provider may not accept as given. */
enum RequestOption {
  case PresencePenalty, FrequencyPenalty
}

/** A change the client made to a request before sending it, so the caller learns of it. */
enum RequestAdjustment {
  case Dropped(option: RequestOption, reason: String)
}
