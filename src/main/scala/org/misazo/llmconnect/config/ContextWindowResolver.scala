package org.misazo.llmconnect.config

import org.misazo.model.ModelRegistryService

/** Finds a model's context window and completion reserve: from the registry, else from a provider's fallback. */
final class ContextWindowResolver(registry: ModelRegistryService) {

  /** The first provider name under which the registry knows `model` wins; its missing values take the defaults. */
  def resolve(
    providers: List[String],
    model: String,
    defaultContextWindow: Int,
    defaultReserve: Int,
    fallback: String => (Int, Int)
  ): (Int, Int) =
    providers.iterator.flatMap(registry.lookup(_, model)).nextOption() match {
      case Some(entry) =>
        (entry.contextWindow.getOrElse(defaultContextWindow), entry.reserveCompletion.getOrElse(defaultReserve))
      case None => fallback(model)
    }
}

object ContextWindowResolver {
  given fromRegistry(using registry: ModelRegistryService): ContextWindowResolver = ContextWindowResolver(registry)
}
