/*
 * Tests the Vertex AI ADC location loader. A section's cloudSdkConfig directory gets the
 * credentials file name appended, every malformed key is named in one ConfigurationError, and
 * wellKnownPath picks its directory by a fixed order across platforms.
 */
package org.misazo.config

import org.misazo.error.ConfigurationError
import org.misazo.llmconnect.provider.GcloudAdcLocation.wellKnownPath
import pureconfig.ConfigSource

class VertexAIAdcConfigLoaderTest extends munit.FunSuite {

  /**
   * The trailing slash is stripped so that the expected path has one separator.
   */
  private val home = System.getProperty("user.home").stripSuffix("/")

  test("load reads the section and resolves the well-known path for this platform") {
    val source = ConfigSource.string("llm4s.vertexai.adc { cloudSdkConfig = \"/opt/gcloud\" }")
    assertEquals(VertexAIAdcConfigLoader.load(source), Right("/opt/gcloud/application_default_credentials.json"))
    // Skips the rest when CLOUDSDK_CONFIG is set, because load() without a source would then use
    // it.
    assume(!sys.env.contains("CLOUDSDK_CONFIG"), "the default comes from the environment")
    assertEquals(VertexAIAdcConfigLoader.load(), Right(s"$home/.config/gcloud/application_default_credentials.json"))
  }

  test("one ConfigurationError names every malformed key") {
    // Both keys have the wrong type, an object and a list.
    val source = ConfigSource.string("llm4s.vertexai.adc { appData = { a = 1 }, cloudSdkConfig = [1] }")
    VertexAIAdcConfigLoader.load(source) match {
      case Left(ConfigurationError(message)) =>
        assert(message.contains("appData") && message.contains("cloudSdkConfig"), message)
      case other => fail(s"expected a ConfigurationError, got $other")
    }
  }

  test("wellKnownPath: CLOUDSDK_CONFIG first, then the Windows rules, blank values skipped, one separator") {
    // On Linux the fourth argument wins over the third, and its trailing slash is trimmed.
    assertEquals(wellKnownPath("Linux", "/home/u", Some("C:\\A"), Some("/sdk/")), "/sdk/application_default_credentials.json")
    // On Windows, with no fourth value, the third value plus gcloud is used.
    assertEquals(wellKnownPath("Windows 11", "C:\\Users\\u", Some("D:\\Roam"), None), "D:\\Roam\\gcloud\\application_default_credentials.json")
    // Blank third and fourth values are skipped, leaving home\AppData\Roaming.
    assertEquals(
      wellKnownPath("Windows 10", "C:\\Users\\u\\", Some("  "), Some("")),
      "C:\\Users\\u\\AppData\\Roaming\\gcloud\\application_default_credentials.json"
    )
    assertEquals(wellKnownPath("Mac OS X", "/Users/u/", None, Some(" ")), "/Users/u/.config/gcloud/application_default_credentials.json")
  }
}
