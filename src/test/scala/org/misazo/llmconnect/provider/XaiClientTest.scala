/*
 * Tests XaiClient end to end against a local stub server that accepts only the key "xai-secret".
 * It covers parsing the reply, thinking and usage, metrics reports, model families and their
 * reasoning options, dropped penalties, the one-time warning when reasoning cannot be disabled,
 * exchange logging without the key, and each kind of error.
 */
package org.misazo.llmconnect.provider

import org.misazo.error.{ ConfigurationError, ProviderError, ValidationError }
import org.misazo.llmconnect.ProviderExchangeLogging
import org.misazo.llmconnect.config.XaiConfig
import org.misazo.llmconnect.model._
import org.misazo.media.{ MediaSource, MediaType }
import org.misazo.metrics.MetricsCollector
import org.misazo.model.ModelRegistryService
import org.misazo.security.Secret
import stubs.XaiStubServer

import java.io.{ ByteArrayOutputStream, PrintStream }
import scala.collection.mutable.ListBuffer

class XaiClientTest extends munit.FunSuite {

  private given ModelRegistryService = ModelRegistryService()

  /**
   * Port 0 lets the system choose a free port, and the base URL is built from the bound port.
   */
  private val server  = XaiStubServer.start(0, "xai-secret")
  private val baseUrl = s"http://127.0.0.1:${server.getAddress.getPort}/v1"

  override def afterAll(): Unit = server.stop(0)

  /**
   * Sends the fixed six-word question, with defaults that a test overrides one at a time.
   */
  private def ask(model: String, options: CompletionOptions = CompletionOptions(), key: String = "xai-secret", url: String = baseUrl) =
    XaiClient(XaiConfig(Secret(key), model, url)).flatMap(_.complete(List(Message(Role.User, List(ContentPart.Text("Why is the sky blue")))), options))

  test("XaiClient sends the conversation and reads the reply, thinking and usage") {
    val seen   = ListBuffer.empty[(String, String, Boolean)]
    // The metrics lambda records provider, model and success, and ignores the duration.
    val client = XaiClient(XaiConfig(Secret("xai-secret"), "grok-3-mini", baseUrl), (p, m, ok, _) => seen += ((p, m, ok)))
    val reply  = client.flatMap(_.complete(List(Message(Role.User, List(ContentPart.Text("Why is the sky blue")))), CompletionOptions(Some(ReasoningEffort.Medium))))
    assertEquals(reply.map(_.content), Right("You wrote 5 words: Why is the sky blue"))
    // grok-3-mini accepts only low or high, so the Medium request came back as high effort.
    assertEquals(reply.map(_.thinking), Right(Some("Thinking with high effort about: Why is the sky blue")))
    // Completion tokens are 9 plus 10 reasoning tokens, because xAI counts reasoning apart.
    assertEquals(reply.map(_.usage), Right(Some(TokenUsage(5, 9 + 10, 10))))
    assertEquals(seen.toList, List(("xai", "grok-3-mini", true)))
  }

  test("families: effort tiers, low/high only, or no reasoning_effort at all") {
    // Family is decided from the name in any case; grok-4.50 and grok-4 fall to Other.
    assertEquals(List("grok-4.7-fast", "Grok-3-Mini-Beta", "grok-4.50", "grok-4").map(XaiDialect.family), List(XaiDialect.Family.Effort, XaiDialect.Family.LowHigh, XaiDialect.Family.Other, XaiDialect.Family.Other))
    // grok-2 with High returns no thinking.
    assertEquals(ask("grok-2", CompletionOptions(Some(ReasoningEffort.High))).map(_.thinking), Right(None))
  }

  test("penalties are dropped and reported on reasoning models only") {
    val penalties = CompletionOptions(presencePenalty = Some(0.5), frequencyPenalty = Some(0.1))
    // grok-4 is a reasoning model, so both penalties are dropped and reported, presence first.
    assertEquals(ask("grok-4", penalties).map(_.adjustments.collect { case RequestAdjustment.Dropped(o, _) => o }), Right(List(RequestOption.PresencePenalty, RequestOption.FrequencyPenalty)))
    // The non-reasoning variant keeps both, with no adjustments.
    assertEquals(ask("grok-4-fast-non-reasoning", penalties).map(_.adjustments), Right(Nil))
    assert(XaiDialect.isReasoningModel("grok-4.20-0309-reasoning") && !XaiDialect.isReasoningModel("grok-4.20"))
  }

  /** What slf4j-simple writes to System.err while `block` runs. */
  private def logged[A](block: => A): (A, String) = {
    val err = ByteArrayOutputStream()
    val old = System.err
    System.setErr(PrintStream(err, true))
    // System.err is restored in finally even if block throws; block runs before the buffer is
    // read.
    try (block, err.toString) finally System.setErr(old)
  }

  test("ReasoningEffort.None goes out as low, with one warning per process") {
    // Resets the flag so that this test sees the first warning whatever ran before.
    XaiDialect.warnedReasoningNotDisabled.set(false)
    // Two calls with reasoning disabled log only one warning, and each is sent as low.
    val (replies, log) = logged(List.fill(2)(ask("grok-4.5", CompletionOptions(Some(ReasoningEffort.None)))))
    assertEquals(replies.map(_.map(_.thinking.exists(_.contains("low effort")))), List(Right(true), Right(true)))
    assertEquals("cannot disable reasoning".r.findAllIn(log).size, 1)
  }

  test("exchange logging shows the URL and both bodies, never the key") {
    val client  = XaiClient(XaiConfig(Secret("xai-secret"), "grok-2", baseUrl), MetricsCollector.noop, ProviderExchangeLogging.Enabled)
    val (_, log) = logged(client.flatMap(_.complete(List(Message(Role.User, List(ContentPart.Text("ping")))))))
    // The log holds the URL, the request body's content and the stub's reply.
    assert(log.contains(s"$baseUrl/chat/completions") && log.contains("\"content\":\"ping\"") && log.contains("You wrote 1 words"), log)
    assert(!log.contains("xai-secret"))
  }

  test("errors: a missing key, a refused key, no server, and a part that is not text") {
    // An empty key with no provider fails as a ConfigurationError before any request.
    assert(ask("grok-4", key = "").left.exists(_.isInstanceOf[ConfigurationError]))
    // The provider supplies the key even though the configured one is empty.
    val fromProvider = XaiClient(XaiConfig(Secret(""), "grok-4", baseUrl).withApiKeyProvider(() => Secret("xai-secret")))
    assert(fromProvider.flatMap(_.complete(List(Message(Role.User, List(ContentPart.Text("hi")))))).isRight)
    // A wrong key is refused with a 401, which becomes a ProviderError carrying that status.
    assert(ask("grok-4", key = "wrong").left.exists { case ProviderError("xAI", Some(401), _) => true; case _ => false })
    // Nothing listens on port 1, so no answer comes and the status is None.
    assert(ask("grok-4", url = "http://127.0.0.1:1/v1").left.exists { case ProviderError("xAI", None, _) => true; case _ => false })
    val image = Message(Role.User, List(ContentPart.Image(MediaSource.Inline(Array(1)), MediaType("image/png"))))
    // An image part is refused as a ValidationError before anything is sent.
    assert(XaiClient(XaiConfig(Secret("xai-secret"), "grok-4", baseUrl)).flatMap(_.complete(List(image))).left.exists(_.isInstanceOf[ValidationError]))
  }
}
