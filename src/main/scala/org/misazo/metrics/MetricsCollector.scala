/*
 * Takes one observation per completion; noop discards all of them.
 */
package org.misazo.metrics

import java.time.Duration

/** Receives one observation per completion. */
trait MetricsCollector {
  def completion(provider: String, model: String, success: Boolean, duration: Duration): Unit
}

object MetricsCollector {
  val noop: MetricsCollector = (_, _, _, _) => ()
}
