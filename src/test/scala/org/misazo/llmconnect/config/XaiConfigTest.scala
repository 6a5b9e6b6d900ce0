/*
 * Tests XaiConfig.fromValues. The registry's "xai" entry overrides the name-based fallback, a
 * missing reserve defaults to 8192, the key never shows in toString, and the key is checked before
 * the base URL.
 */
package org.misazo.llmconnect.config

import org.misazo.error.ConfigurationError
import org.misazo.model.ModelRegistryService
import org.misazo.model.ModelRegistryService.ModelEntry
import org.misazo.security.Secret

class XaiConfigTest extends munit.FunSuite {

  private val key = Secret("xai-secret")

  test("fromValues takes the window from the registry's xai entry, else from the xAI fallback") {
    given ModelRegistryService = ModelRegistryService(Map(("xai", "grok-9") -> ModelEntry(Some(42), None)))
    def windows(model: String) =
      XaiConfig.fromValues(model, key, XaiConfig.DEFAULT_BASE_URL).map(c => (c.contextWindow, c.reserveCompletion))
    // The registry holds only grok-9, so these four come from xaiFallback, each with reserve 8192.
    assertEquals(List("grok-4.5", "grok-4.20-x", "grok-4-fast", "grok-2").map(windows), List(500000, 1000000, 256000, 131072).map(w => Right((w, 8192))))
    // The entry sets the window to 42, but its reserve is None, so 8192 applies.
    assertEquals(windows("grok-9"), Right((42, 8192)))
    assert(!XaiConfig.fromValues("grok-4", key, XaiConfig.DEFAULT_BASE_URL).toString.contains("xai-secret"))
  }

  test("xaiFallback matches whole names in any case") {
    // "grok-4.50" and "grok-40" get 256000, not the windows of grok-4.5 or grok-4.
    assertEquals(List("Grok-4.9-Fast", "grok-4.3", "grok-4.50", "grok-40", "grok-3").map(XaiConfig.xaiFallback(_)._1), List(500000, 1000000, 256000, 256000, 131072))
  }

  test("fromValues checks the key before the base URL") {
    given ModelRegistryService = ModelRegistryService()
    // With both key and URL empty, only the key error is reported.
    assertEquals(XaiConfig.fromValues("grok-4", Secret(""), "").left.map(_.message), Left("xAI: apiKey must not be empty"))
    assertEquals(XaiConfig.fromValues("grok-4", key, " ").left.map(_.message), Left("xAI: baseUrl must not be empty"))
    assert(XaiConfig.fromValues("grok-4", key, "").left.exists(_.isInstanceOf[ConfigurationError]))
  }
}
