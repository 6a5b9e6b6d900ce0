package org.misazo.security

/** A credential that never shows in logs or `toString`; `reveal` gives it back. */
final case class Secret(reveal: String) {
  override def toString: String = "Secret(***)"
}
