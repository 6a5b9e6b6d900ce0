// A stand-in for xAI's chat completions endpoint, which can't be had here: answers tests and the example, not real models.
package stubs

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

/**
 * Runs a local HTTP server with one chat-completions route that checks the bearer key, answers 400
 * for penalty options or reasoning_effort values a model is treated as not taking, and otherwise
 * echoes the last user message.
 */
object XaiStubServer {

  /** Serves `/v1/chat/completions` on 127.0.0.1:`port` (0 for any free port) for the bearer key `apiKey`. */
  def start(port: Int, apiKey: String): HttpServer = {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext(
      "/v1/chat/completions",
      exchange => {
        val (status, body) =
          if (exchange.getRequestHeaders.getFirst("Authorization") != s"Bearer $apiKey") (401, error("invalid API key"))
          else answer(ujson.read(exchange.getRequestBody.readAllBytes()))
        val bytes = body.getBytes(UTF_8)
        exchange.getResponseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.getResponseBody.write(bytes)
        exchange.close()
      }
    )
    server.start()
    server
  }

  private def error(message: String): String = ujson.Obj("error" -> message).render()

  private def words(text: String): Int = text.split("\\s+").count(_.nonEmpty)

  /** The reasoning_effort values a model takes; none for a model that does not reason on request. */
  private def efforts(model: String): Set[String] =
    if (model.startsWith("grok-3-mini")) Set("low", "high")
    else if ("""grok-4\.[5-9](-.*)?""".r.matches(model)) Set("low", "medium", "high")
    else Set.empty

  /** Reasoning models reject the penalty options. */
  private def reasoning(model: String): Boolean =
    !model.contains("non-reasoning") && (
      if (model.startsWith("grok-4.20")) model.contains("reasoning") || model.contains("multi-agent")
      else Seq("grok-3-mini", "grok-4", "grok-code-fast").exists(model.startsWith)
    )

  private def answer(request: ujson.Value): (Int, String) = {
    val fields  = request.obj
    val model   = fields("model").str.toLowerCase
    val effort  = fields.get("reasoning_effort").map(_.str)
    val penalty = Seq("presence_penalty", "frequency_penalty").filter(fields.contains)
    if (reasoning(model) && penalty.nonEmpty) (400, error(s"$model does not accept ${penalty.mkString(", ")}"))
    else if (effort.exists(!efforts(model).contains(_))) (400, error(s"$model does not accept reasoning_effort ${effort.get}"))
    else {
      val messages = fields("messages").arr
      val prompt   = messages.reverseIterator.find(_("role").str == "user").fold("")(_("content").str)
      // Unlike xAI's service, this returns no generated text: it echoes the prompt, and usage
      // counts words rather than tokens.
      val reply    = s"You wrote ${words(prompt)} words: $prompt"
      val thought  = effort.map(e => s"Thinking with $e effort about: $prompt")
      val message  = ujson.Obj("role" -> "assistant", "content" -> reply)
      thought.foreach(t => message("reasoning_content") = t)
      val usage = ujson.Obj(
        "prompt_tokens"             -> messages.map(m => words(m("content").str)).sum,
        "completion_tokens"         -> words(reply),
        "completion_tokens_details" -> ujson.Obj("reasoning_tokens" -> thought.fold(0)(words))
      )
      val choice = ujson.Obj("index" -> 0, "message" -> message, "finish_reason" -> "stop")
      (200, ujson.Obj("model" -> model, "choices" -> ujson.Arr(choice), "usage" -> usage).render())
    }
  }

  /** `XaiStubServer <port> <apiKey>`; runs until stopped. */
  def main(args: Array[String]): Unit = {
    val server = start(args(0).toInt, args(1))
    println(s"xAI stand-in on http://127.0.0.1:${server.getAddress.getPort}/v1")
  }
}
