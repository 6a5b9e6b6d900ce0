package org.misazo.llmconnect.model

import org.misazo.media.{ MediaSource, MediaType }

enum Role {
  case System, User, Assistant
}

/** One turn of a conversation: who speaks, what they send, and the tools an assistant calls. */
final case class Message(role: Role, parts: List[ContentPart], toolCalls: List[ToolCall] = Nil) {
  def text: String = parts.collect { case ContentPart.Text(text) => text }.mkString
}

enum ContentPart {
  case Text(text: String)
  case Image(source: MediaSource, mediaType: MediaType)
  case Document(source: MediaSource, mediaType: MediaType)
}

/** A tool the model asks the caller to run, with its JSON arguments. */
final case class ToolCall(id: String, name: String, arguments: String)
