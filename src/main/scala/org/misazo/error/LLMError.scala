package org.misazo.error

/** The library's one error family; every [[org.misazo.types.Result]] fails with one of these. */
sealed trait LLMError {
  def message: String
}

/** A setting is missing or malformed. */
final case class ConfigurationError(message: String) extends LLMError

/** A value, such as a request part or a reply, is not one the library can use. */
final case class ValidationError(field: String, message: String) extends LLMError

/** The provider declined to answer: the prompt was blocked (no `replyLength`) or the reply was filtered. */
final case class ContentFilteredError(service: String, reason: String, replyLength: Option[Int]) extends LLMError {
  def message: String = replyLength match {
    case None         => s"$service blocked the prompt: $reason"
    case Some(length) => s"$service filtered the reply after $length characters: $reason"
  }
}

object ContentFilteredError {
  def prompt(service: String, reason: String): ContentFilteredError = ContentFilteredError(service, reason, None)
  def reply(service: String, reason: String, length: Int): ContentFilteredError =
    ContentFilteredError(service, reason, Some(length))
}

/** An exchange with a provider failed: a non-2xx `status`, or no answer at all. */
final case class ProviderError(provider: String, status: Option[Int], detail: String) extends LLMError {
  def message: String = s"$provider request failed${status.fold("")(s => s" with HTTP $s")}: $detail"
}

/** An exception thrown where none was expected. */
final case class UnexpectedError(cause: Throwable) extends LLMError {
  def message: String = cause.toString
}
