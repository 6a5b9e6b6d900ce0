/*
 * Tests how GeminiParts turns content parts into Gemini JSON, how file URIs resolve for the Gemini
 * and Vertex backends, and how check refuses the first part a backend cannot send.
 */
package org.misazo.llmconnect.provider

import org.misazo.llmconnect.model.{ ContentPart, Message, Role }
import org.misazo.media.{ MediaSource, MediaType }

import java.net.URI

class GeminiPartsTest extends munit.FunSuite {

  private val base   = "https://generativelanguage.googleapis.com/v1beta"
  /**
   * A file-URI resolver for files owned by "gemini" under base, shared by the tests below.
   */
  private val gemini = GeminiParts.geminiFileUri("gemini", base)
  private val png    = MediaType("image/png")

  private def image(source: MediaSource) = ContentPart.Image(source, png)
  private def user(parts: ContentPart*)  = Message(Role.User, parts.toList)

  test("user encodes text, inline data and file references") {
    val encode = GeminiParts.user(gemini)
    assertEquals(encode(ContentPart.Text("hi")), ujson.Obj("text" -> "hi"))
    assertEquals(
      encode(image(MediaSource.Inline("abc".getBytes))),
      ujson.Obj("inlineData" -> ujson.Obj("mimeType" -> "image/png", "data" -> "YWJj"))
    )
    assertEquals(
      encode(ContentPart.Document(MediaSource.ProviderFile("gemini", "f1"), MediaType("application/pdf"))),
      ujson.Obj("fileData" -> ujson.Obj("mimeType" -> "application/pdf", "fileUri" -> s"$base/files/f1"))
    )
  }

  test("file URIs: Gemini resolves its own files and URLs, Vertex gs:// only") {
    val expected = Some(s"$base/files/f1")
    // A "files/" id, a full URL and a Url source naming the same file all resolve to one URI.
    assertEquals(gemini(MediaSource.ProviderFile("gemini", "files/f1")), expected)
    assertEquals(gemini(MediaSource.ProviderFile("gemini", s"$base/files/f1")), expected)
    assertEquals(gemini(MediaSource.Url(URI(s"$base/files/f1"))), expected)
    // A URL outside base does not resolve.
    assertEquals(gemini(MediaSource.Url(URI("https://example.com/a.png"))), None)
    assertEquals(GeminiParts.vertexFileUri(MediaSource.Url(URI("gs://bucket/a.png"))), Some("gs://bucket/a.png"))
  }

  test("check passes what the backend sends and refuses the first part it cannot") {
    val assistant = Message(Role.Assistant, List(ContentPart.Text("ok")))
    // An inline image in a user message and text in an assistant message both pass.
    assertEquals(GeminiParts.check("gemini", List(user(ContentPart.Text("a"), image(MediaSource.Inline(Array(1)))), assistant), gemini), Right(()))
    // Three refusals: an https URL on Vertex, a file owned by another provider, and an image in an
    // assistant message.
    val refused = List(
      GeminiParts.check("vertex", List(user(image(MediaSource.Url(URI("https://example.com/a.png"))))), GeminiParts.vertexFileUri),
      GeminiParts.check("gemini", List(user(image(MediaSource.ProviderFile("openai", "f1")))), gemini),
      GeminiParts.check("gemini", List(assistant.copy(parts = List(image(MediaSource.Inline(Array(1)))))), gemini)
    )
    // Each error names the kind and index of the refused part.
    refused.foreach(result => assert(result.left.exists(_.message.contains("image part 0")), result))
    // The error starts with the provider name given to check.
    assert(refused.head.left.exists(_.message.startsWith("vertex")))
  }
}
