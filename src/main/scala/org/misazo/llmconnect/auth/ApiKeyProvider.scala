package org.misazo.llmconnect.auth

import org.misazo.security.Secret

/** Hands out the API key at each request, so a rotated key takes effect without a new client. */
trait ApiKeyProvider {
  def apiKey(): Secret
}
