/*
 * Sends one user prompt to xAI from the command line and prints the reply, its reasoning text, any
 * request adjustments and token usage. The steps run in order (config, then client, then
 * completion), and the first Left stops the chain; an error is printed to stderr and exits with
 * status 1.
 */
package examples

import org.misazo.llmconnect.config.XaiConfig
import org.misazo.llmconnect.model._
import org.misazo.llmconnect.provider.XaiClient
import org.misazo.model.ModelRegistryService
import org.misazo.security.Secret

/** `xaiChat <model> <prompt> [none|low|medium|high]`: the key from XAI_API_KEY, the base URL from XAI_BASE_URL. */
@main def xaiChat(model: String, prompt: String, effort: String*): Unit = {
  given ModelRegistryService = ModelRegistryService()
  // Only the first effort word is used, capitalized to match the case names ("high" becomes High);
  // a word that names no case makes valueOf throw.
  val options = CompletionOptions(reasoning = effort.headOption.map(e => ReasoningEffort.valueOf(e.capitalize)))
  val baseUrl = sys.env.getOrElse("XAI_BASE_URL", XaiConfig.DEFAULT_BASE_URL)
  val result = for {
    // An unset XAI_API_KEY becomes an empty Secret, which fromValues refuses with a
    // ConfigurationError.
    config     <- XaiConfig.fromValues(model, Secret(sys.env.getOrElse("XAI_API_KEY", "")), baseUrl)
    client     <- XaiClient(config)
    completion <- client.complete(List(Message(Role.User, List(ContentPart.Text(prompt)))), options)
  } yield completion
  result match {
    case Right(completion) =>
      println(s"reply: ${completion.content}")
      completion.thinking.foreach(thinking => println(s"thinking: $thinking"))
      completion.adjustments.foreach(adjustment => println(s"adjusted: $adjustment"))
      completion.usage.foreach(usage => println(s"usage: $usage"))
    case Left(error) =>
      System.err.println(s"error: ${error.message}")
      sys.exit(1)
  }
}
