package org.misazo.llmconnect.provider

import org.misazo.error.ValidationError
import org.misazo.llmconnect.model.{ ContentPart, Message, Role }
import org.misazo.media.MediaSource
import org.misazo.types.Result

import java.net.URI
import java.util.Base64

/** What the provider encoders share: which parts a backend can send, and how a payload is written. */
private[provider] object PartEncoding {

  /**
   * Refuses, before any request, the first part that its message's encoder is not defined at: `user`
   * for user messages, `other` for all others.
   */
  def check(
    provider: String,
    messages: Seq[Message],
    user: PartialFunction[ContentPart, ?],
    other: PartialFunction[ContentPart, ?]
  ): Result[Unit] = {
    val refused = for {
      (message, m) <- messages.iterator.zipWithIndex
      encoder       = if (message.role == Role.User) user else other
      (part, p)    <- message.parts.iterator.zipWithIndex
      if !encoder.isDefinedAt(part)
    } yield ValidationError(
      "messages",
      s"$provider cannot send the ${part.productPrefix.toLowerCase} part $p of ${message.role.toString.toLowerCase} message $m"
    )
    refused.nextOption().toLeft(())
  }

  val textOnly: PartialFunction[ContentPart, String] = { case ContentPart.Text(text) => text }

  def hasScheme(uri: URI, schemes: Seq[String]): Boolean =
    Option(uri.getScheme).exists(scheme => schemes.exists(_.equalsIgnoreCase(scheme)))

  def base64(inline: MediaSource.Inline): String = Base64.getEncoder.encodeToString(inline.bytes)
}
