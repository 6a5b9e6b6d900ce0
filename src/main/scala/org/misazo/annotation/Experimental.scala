package org.misazo.annotation

import scala.annotation.StaticAnnotation

/** Marks an API that may still change between releases. */
final class Experimental extends StaticAnnotation
