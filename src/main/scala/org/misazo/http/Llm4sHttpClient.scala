/*
 * Provider clients post JSON through this trait. FromConfig sends with java.net.http and caches
 * one HttpClient for each pair of connect timeout and proxy. Each request gets the request
 * timeout, a JSON content type and the caller's headers. Any thrown exception, such as a connect
 * failure or timeout, becomes a Failure, while every status, 2xx or not, comes back as a Success
 * for the caller to judge.
 */
package org.misazo.http

import org.misazo.llmconnect.config.ProviderTimeouts

import java.net.{ InetSocketAddress, ProxySelector, URI }
import java.net.http.{ HttpClient, HttpRequest }
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.time.Duration
import scala.collection.concurrent.TrieMap
import scala.util.Try

/** Posts a JSON body and returns the status and body of the answer; fails only when no answer came. */
trait Llm4sHttpClient {
  def postJson(
    url: String,
    headers: Map[String, String],
    body: String,
    timeouts: ProviderTimeouts,
    network: HttpNetworkSettings
  ): Try[Llm4sHttpClient.Response]
}

object Llm4sHttpClient {

  final case class Response(status: Int, body: String)

  /** java.net.http, with one shared client for each connect timeout and proxy a configuration names. */
  object FromConfig extends Llm4sHttpClient {

    /**
     * The connect timeout and proxy are fixed when an HttpClient is built, so they form the key;
     * the request timeout varies per request and is not part of it.
     */
    private val clients = TrieMap.empty[(Duration, Option[InetSocketAddress]), HttpClient]

    def postJson(
      url: String,
      headers: Map[String, String],
      body: String,
      timeouts: ProviderTimeouts,
      network: HttpNetworkSettings
    ): Try[Response] = Try {
      val client = clients.getOrElseUpdate(
        (timeouts.connect, network.proxy), {
          val builder = HttpClient.newBuilder().connectTimeout(timeouts.connect)
          network.proxy.foreach(proxy => builder.proxy(ProxySelector.of(proxy)))
          builder.build()
        }
      )
      val request = HttpRequest
        .newBuilder(URI.create(url))
        .timeout(timeouts.request)
        .header("Content-Type", "application/json")
      // Caller headers, such as Authorization, are added after Content-Type.
      headers.foreach((name, value) => request.header(name, value))
      // Blocks until the whole body has been read as a string; the status is passed on unchecked.
      val response = client.send(request.POST(BodyPublishers.ofString(body)).build(), BodyHandlers.ofString())
      Response(response.statusCode(), response.body())
    }
  }
}
