package org.misazo.config

import org.misazo.annotation.Experimental
import org.misazo.error.ConfigurationError
import org.misazo.llmconnect.provider.GcloudAdcLocation
import org.misazo.llmconnect.provider.GcloudAdcLocation.Settings
import org.misazo.types.Result
import pureconfig.{ ConfigReader, ConfigSource }
import pureconfig.error.ConvertFailure

/**
 * Reads the Google Cloud Application Default Credentials (ADC) well-known-file
 * location overrides from `llm4s.vertexai.adc.*`.
 *
 * The decision of which path to use lives in
 * `GcloudAdcLocation.wellKnownPath`; this object only supplies the configured
 * values plus the ambient OS name / home directory and delegates to it.
 */
@Experimental
object VertexAIAdcConfigLoader {

  private val ConfigPath = "llm4s.vertexai.adc"

  // Both keys are optional; `forProduct2` maps them onto `Settings`.
  private implicit val settingsReader: ConfigReader[Settings] =
    // Keys are matched exactly as written here, not by pureconfig's default kebab-case mapping.
    ConfigReader.forProduct2("appData", "cloudSdkConfig")(Settings.apply)

  /** Load from Lightbend Config. Fails if a key IS present but malformed (absent is fine). */
  def load(): Result[String] = load(ConfigSource.default)

  /** Load from a specific [[ConfigSource]] and resolve the well-known path for this platform. */
  private[misazo] def load(source: ConfigSource): Result[String] =
    // Path resolution runs only on success; a load error is returned unchanged.
    loadSettings(source).map(s => forThisPlatform(s))

  /** Load the raw, unresolved [[Settings]]. */
  private[misazo] def loadSettings(source: ConfigSource): Result[Settings] =
    // Every reader failure is kept and joined with "; " into a single ConfigurationError, so one
    // message lists all malformed keys.
    source
      .at(ConfigPath)
      .load[Settings]
      .left
      .map(failures =>
        ConfigurationError(s"Failed to load $ConfigPath: ${failures.toList.map {
            case failure: ConvertFailure if failure.path.nonEmpty => s"${failure.path}: ${failure.description}"
            case failure                                          => failure.description
          }.mkString("; ")}")
      )

  /** Resolve the well-known ADC file path using the current OS name and home directory (empty when unset). */
  private[misazo] def forThisPlatform(settings: Settings): String =
    // System.getProperty returns null for an unset property, so both values pass through Option
    // and reach wellKnownPath as empty strings rather than null. They are read again on every
    // call.
    GcloudAdcLocation.wellKnownPath(
      Option(System.getProperty("os.name")).getOrElse(""),
      Option(System.getProperty("user.home")).getOrElse(""),
      settings.appData,
      settings.cloudSdkConfig
    )
}
