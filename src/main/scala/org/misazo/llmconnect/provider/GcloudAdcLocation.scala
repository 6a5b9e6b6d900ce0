package org.misazo.llmconnect.provider

import java.util.Locale

/**
 * Pure resolution of the gcloud CLI's application-default-credentials ("ADC") file path.
 *
 * `gcloud auth application-default login` writes the file itself; the SDK only chooses where:
 *
 * {{{
 *   $CLOUDSDK_CONFIG                       when set (all platforms)
 *   %APPDATA%\gcloud                       Windows: when APPDATA is set
 *   %USERPROFILE%\AppData\Roaming\gcloud   Windows: fallback
 *   $HOME/.config/gcloud                   Linux and macOS
 * }}}
 *
 * Followed by the fixed filename `application_default_credentials.json`.
 *
 * It reads no environment variable and touches no filesystem; all path handling is plain
 * string manipulation.
 */
private[misazo] object GcloudAdcLocation {

  /** The fixed credentials filename. */
  val FileName = "application_default_credentials.json"

  /** The environment variables that locate the gcloud config directory. */
  final case class Settings(
    appData: Option[String],
    cloudSdkConfig: Option[String]
  )

  object Settings {
    val empty: Settings = Settings(appData = None, cloudSdkConfig = None)
  }

  /** Whether the given `os.name` value denotes Windows. */
  def isWindows(osName: String): Boolean =
    // Locale.ROOT keeps the lowercasing independent of the default locale, so a locale such as
    // Turkish cannot change how "WINDOWS" compares.
    osName.toLowerCase(Locale.ROOT).startsWith("windows")

  /** Where `gcloud auth application-default login` writes the file for the given OS. */
  def wellKnownPath(
    osName: String,
    home: String,
    appData: Option[String],
    cloudSdkConfig: Option[String]
  ): String = {
    // Strips at most one trailing "/" and then one "\" so the join adds no doubled separator, e.g.
    // home "/home/u/" gives "/home/u/.config/gcloud".
    def join(sep: String, dir: String, rest: Seq[String]): String =
      (dir.stripSuffix("/").stripSuffix("\\") +: rest).mkString(sep)

    // An empty or whitespace-only variable falls through to the next rule rather than producing
    // a path rooted at "".
    def nonBlank(v: Option[String]): Option[String] = v.map(_.trim).filter(_.nonEmpty)

    val windows = isWindows(osName)
    val sep     = if (windows) "\\" else "/"
    val dir     = nonBlank(cloudSdkConfig).getOrElse {
      // A set APPDATA is used as given; only without it is "AppData\Roaming" built under home.
      if (windows) join(sep, nonBlank(appData).getOrElse(join(sep, home, Seq("AppData", "Roaming"))), Seq("gcloud"))
      else join(sep, home, Seq(".config", "gcloud"))
    }
    // Example: ("Linux", "/home/u", None, None) gives
    // "/home/u/.config/gcloud/application_default_credentials.json".
    join(sep, dir, Seq(FileName))
  }
}
