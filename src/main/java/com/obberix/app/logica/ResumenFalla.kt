package com.obberix.app.logica

/**
 * Un error reducido a lo accionable, sin mensaje: la clase de la excepción,
 * las clases de sus primeras causas y la pila filtrada a nuestro código.
 */
data class ResumenFalla(
    val clase: String,
    val causas: List<String>,
    val pila: List<String>,
) {
    /**
     * Each cause contributes its class name and frames, so capping the chain keeps a deep or
     * cyclic cause chain from growing the summary without limit.
     */
    companion object {
        private const val MAX_CAUSAS = 4
        private const val MAX_MARCOS = 15
        private const val PAQUETE = "com.obberix."

        fun de(t: Throwable): ResumenFalla {
            return ResumenFalla(
                clase = t.javaClass.name,
                causas = generateSequence(t.cause) { it.cause }
                    .take(MAX_CAUSAS)
                    .map { it.javaClass.name }
                    .toList(),
                pila = sequenceOf(t)
                    .plus(generateSequence(t.cause) { it.cause }.take(MAX_CAUSAS))
                    .flatMap { it.stackTrace.asSequence() }
                    .filter { it.className.startsWith(PAQUETE) }
                    .map {
                        // Both prefixes are tried so "com.obberix.app.x.Y" becomes "x.Y" and
                        // other company packages keep their subpackage; the longer one must go
                        // first.
                        val clase = it.className
                            .removePrefix("com.obberix.app.")
                            .removePrefix("com.obberix.")
                        "$clase.${it.methodName}:${it.lineNumber}"
                    }
                    .distinct()
                    .take(MAX_MARCOS)
                    .toList(),
            )
        }
    }
}
