package org.misazo.llmconnect.provider

import ujson.Value

private[provider] object GeminiThoughtSignatures {

  /** A candidate's `content.parts`; empty where absent or not an array. */
  def partsOf(candidate: Value): List[Value] =
    candidate.objOpt
      .flatMap(_.get("content"))
      .flatMap(_.objOpt)
      .flatMap(_.get("parts"))
      .flatMap(_.arrOpt)
      .fold(Nil)(_.toList)
}
