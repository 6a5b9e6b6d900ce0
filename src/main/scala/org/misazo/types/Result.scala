package org.misazo.types

import org.misazo.error.{ LLMError, UnexpectedError }

import scala.util.Try

/** The outcome of every fallible call: an error of the library's family, or the value. */
type Result[+A] = Either[LLMError, A]

/** Turns a `Try` into a [[Result]], so a thrown exception becomes an [[UnexpectedError]]. */
implicit final class TryOps[A](private val attempt: Try[A]) extends AnyVal {
  def toResult(): Result[A] = attempt.toEither.left.map(UnexpectedError(_))
}
