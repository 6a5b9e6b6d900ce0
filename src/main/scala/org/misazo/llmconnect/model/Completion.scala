package org.misazo.llmconnect.model

/** A provider's answer: the assistant message and what came with it. */
final case class Completion(
  message: Message,
  thinking: Option[String] = None,
  usage: Option[TokenUsage] = None,
  adjustments: List[RequestAdjustment] = Nil,
  citations: List[Citation] = Nil
) {
  def content: String           = message.text
  def toolCalls: List[ToolCall] = message.toolCalls
}

/** A source that a grounded answer drew on. */
final case class Citation(uri: String, title: Option[String] = None, text: Option[String] = None)

/** Tokens of one completion; `completionTokens` includes the `reasoningTokens`. */
final case class TokenUsage(promptTokens: Int, completionTokens: Int, reasoningTokens: Int)
