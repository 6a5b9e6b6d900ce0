package org.misazo.llmconnect.provider

import org.misazo.llmconnect.model.{ ContentPart, Message }
import org.misazo.media.MediaSource
import org.misazo.types.Result
import ujson._

/**
 * How a Gemini-shaped backend encodes user media: an inline source as a base64
 * `inlineData` part, a [[MediaSource.ProviderFile]] or a URL the backend accepts
 * as a `fileData` reference. Only the resolvable *file URI* differs between the
 * Gemini API and Vertex AI; the part shape and the gating are shared.
 *
 * `fileUri` decides whether a source is sent as `fileData`: it resolves to the
 * backend's file URI, or `None` when the backend cannot be given that source as
 * part data. A source that cannot be sent this way is declined up front by
 * [[check]].
 */
private[provider] object GeminiParts {

  type FileUri = MediaSource => Option[String]

  /** Serialize a user content part; undefined for a part this backend cannot send. */
  def user(fileUri: FileUri): PartialFunction[ContentPart, Value] = {
    case ContentPart.Text(text)                                     => Obj("text" -> text)
    // The guard leaves this function undefined for media the backend cannot resolve, so check
    // reports that part up front instead of encoding it.
    case ContentPart.Image(source, mt) if sends(fileUri, source)    => encode(fileUri, source, mt)
    case ContentPart.Document(source, mt) if sends(fileUri, source) => encode(fileUri, source, mt)
  }

  /** Fail-fast check that every part of the messages is one this backend sends. */
  def check(provider: String, messages: Seq[Message], fileUri: FileUri): Result[Unit] =
    PartEncoding.check(provider, messages, user(fileUri), PartEncoding.textOnly)

  /**
   * The Gemini Files API (`generativelanguage.googleapis.com`): a URL under
   * `baseUrl/files/` is sent as is, and a [[MediaSource.ProviderFile]] owned by
   * `provider` resolves to that backend's own `files/…` resource, either a bare
   * name or a full file URI. A file bound to another backend is not sent here.
   */
  def geminiFileUri(provider: String, baseUrl: String): FileUri = {
    case MediaSource.Url(uri) if uri.toString.startsWith(s"${baseUrl.stripSuffix("/")}/files/") =>
      Some(uri.toString)
    case MediaSource.ProviderFile(owner, id) if owner == provider =>
      if (id.startsWith("https://")) Some(id)
      else Some(s"${baseUrl.stripSuffix("/")}/${if (id.startsWith("files/")) id else s"files/$id"}")
    case _ => None
  }

  /**
   * Vertex AI: a `gs://` URI (a Cloud Storage object) is sent directly. Anything
   * else does not resolve here; it is caught by the fail-fast check rather than sent.
   */
  val vertexFileUri: FileUri = {
    case MediaSource.Url(uri) if PartEncoding.hasScheme(uri, Seq("gs")) => Some(uri.toString)
    case _                                                              => None
  }

  /** Send an inline part always; a referenced part only when the backend can resolve it. */
  private def sends(fileUri: FileUri, source: MediaSource): Boolean = source match {
    case _: MediaSource.Inline => true
    case _                     => fileUri(source).isDefined
  }

  /** An inline payload as base64 data, anything else as its file reference. */
  private def encode(fileUri: FileUri, source: MediaSource, mediaType: org.misazo.media.MediaType): Value =
    source match {
      case inline: MediaSource.Inline =>
        Obj("inlineData" -> Obj("mimeType" -> mediaType.mimeType, "data" -> PartEncoding.base64(inline)))
      // This branch is only reached through user, whose sends guard ensures fileUri is defined, so
      // the empty fallback does not occur on that path.
      case referenced =>
        Obj(
          "fileData" ->
            Obj("mimeType" -> mediaType.mimeType, "fileUri" -> fileUri(referenced).getOrElse(""))
        )
    }
}
