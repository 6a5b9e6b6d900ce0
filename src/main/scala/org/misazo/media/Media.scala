package org.misazo.media

import java.net.URI

/** Where the bytes of an image or document come from. */
enum MediaSource {
  case Url(uri: URI)

  /** A file uploaded to the provider `owner` under `id`. */
  case ProviderFile(owner: String, id: String)
  case Inline(bytes: Array[Byte])
}

final case class MediaType(mimeType: String)
