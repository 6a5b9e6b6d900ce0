/*
 * Tests the Gemini reply screening and grounding. GeminiBlocked turns a prompt blockReason or a
 * filtering finishReason into a ContentFilteredError, passes STOP and OTHER, and flags unanswered
 * replies. GeminiGrounding extracts citations and parses the googleSearch flag.
 */
package org.misazo.llmconnect.provider

import org.misazo.error.{ ConfigurationError, ContentFilteredError, ValidationError }
import org.misazo.llmconnect.model.{ Citation, Completion, ContentPart, Message, Role, ToolCall }
import org.misazo.config.ProvidersConfigModel.NamedProviderConfig

class GeminiBlockedTest extends munit.FunSuite {

  /**
   * Builds a response with one candidate, the given finishReason and a raw JSON parts array.
   */
  private def candidate(finish: String, parts: String = "[]") =
    ujson.read(s"""{"candidates": [{"finishReason": "$finish", "content": {"parts": $parts}}]}""")

  private def reply(text: String, calls: List[ToolCall] = Nil) = Completion(Message(Role.Assistant, List(ContentPart.Text(text)), calls))

  test("a blocked prompt and a filtered reply become ContentFilteredErrors") {
    val blocked = ujson.read("""{"promptFeedback": {"blockReason": "SAFETY"}}""")
    assertEquals(GeminiBlocked.filtered(blocked, "Gemini"), Some(ContentFilteredError.prompt("Gemini", "SAFETY")))
    val parts = """[{"text": "abc"}, {"text": "hidden", "thought": true}, {"text": "de"}]"""
    // The length is the third argument plus the visible text: 10 + "abc" + "de" = 15; the thought
    // part is not counted.
    assertEquals(GeminiBlocked.filtered(candidate("SAFETY", parts), "Gemini", 10), Some(ContentFilteredError.reply("Gemini", "SAFETY", 15)))
  }

  test("a candidate hides blockReason; STOP and OTHER are not filtered") {
    val hidden = ujson.read("""{"promptFeedback": {"blockReason": "OTHER"}, "candidates": [{"finishReason": "STOP"}]}""")
    // A prompt blockReason is ignored when a candidate is present.
    assertEquals(GeminiBlocked.filtered(hidden, "Gemini"), None)
    assertEquals(GeminiBlocked.filtered(candidate("OTHER"), "Gemini"), None)
    // OTHER is still reported as the finish reason even though it is not filtered.
    assertEquals(GeminiBlocked.finishReason(candidate("OTHER")), Some("OTHER"))
  }

  test("unanswered: an unknown finish with no content and no tool call only") {
    val expected = ValidationError("response", "Gemini returned no content: finishReason OTHER")
    // Only an unknown finish with empty text and no tool call counts as unanswered.
    assertEquals(GeminiBlocked.unanswered(Some("OTHER"), reply(""), "Gemini"), Some(expected))
    assertEquals(GeminiBlocked.unanswered(Some("OTHER"), reply("", List(ToolCall("1", "f", "{}"))), "Gemini"), None)
    assertEquals(GeminiBlocked.unanswered(Some("STOP"), reply(""), "Gemini"), None)
    // SAFETY is left to filtered, so unanswered returns None.
    assertEquals(GeminiBlocked.unanswered(Some("SAFETY"), reply(""), "Gemini"), None)
  }

  test("citations: web, retrievedContext and maps sources, once each, none without a uri, blank titles absent") {
    val chunks = ujson.read("""{"groundingMetadata": {"groundingChunks": [
      {"web": {"uri": "https://a", "title": "A"}},
      {"retrievedContext": {"uri": "gs://b", "title": " ", "text": "B"}},
      {"web": {"title": "no uri"}, "maps": {"uri": "https://m"}},
      {"web": {"uri": "https://a", "title": "A"}},
      {"web": {"title": "nothing"}}
    ]}}""")
    assertEquals(
      GeminiGrounding.citations(chunks),
      List(Citation("https://a", Some("A")), Citation("gs://b", None, Some("B")), Citation("https://m"))
    )
  }

  test("googleSearch: true or false in any case, off when unset, anything else an error") {
    def search(extras: Map[String, String]) = GeminiGrounding.googleSearch("gemini", NamedProviderConfig(extras))
    // The value is trimmed and compared in any case.
    assertEquals(search(Map("googleSearch" -> " TRUE ")), Right(true))
    assertEquals(search(Map.empty), Right(false))
    // Any value other than true or false, such as "yes", is a ConfigurationError.
    assert(search(Map("googleSearch" -> "yes")).left.exists(_.isInstanceOf[ConfigurationError]))
  }
}
