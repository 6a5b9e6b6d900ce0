package org.misazo.model

import org.misazo.model.ModelRegistryService.ModelEntry

/** The models a caller knows, by provider name and model id. */
final class ModelRegistryService(models: Map[(String, String), ModelEntry] = Map.empty) {
  def lookup(provider: String, model: String): Option[ModelEntry] = models.get((provider, model))
}

object ModelRegistryService {

  /** What the registry knows of one model; a missing value takes the caller's default. */
  final case class ModelEntry(contextWindow: Option[Int], reserveCompletion: Option[Int])
}
