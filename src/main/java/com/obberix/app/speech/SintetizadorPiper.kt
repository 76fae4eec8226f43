package com.obberix.app.speech

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import com.obberix.app.logica.G2pEs
import java.io.Closeable
import java.io.File
import org.json.JSONObject
import kotlin.math.abs

/**
 * Una voz Piper cargada: el modelo .onnx corre con onnxruntime; los fonemas
 * salen de [G2pEs] y sus números, del phoneme_id_map del .onnx.json.
 */
class SintetizadorPiper(modelo: File, config: File) : Closeable {

    private val entorno = OrtEnvironment.getEnvironment()

    private val sesion: OrtSession = entorno.createSession(modelo.path, OrtSession.SessionOptions())

    private val mapa: Map<String, IntArray>

    /** Muestras por segundo del audio que da la voz. */
    val muestreo: Int

    private val ruido: Float
    private val largoBase: Float
    private val ruidoW: Float

    init {
        val j = JSONObject(config.readText())
        val m = j.getJSONObject("phoneme_id_map")
        // Each symbol maps to one or more ids.
        mapa = m.keys().asSequence().associateWith { k ->
            m.getJSONArray(k).let { a -> IntArray(a.length()) { a.getInt(it) } }
        }
        // sample_rate is required and getInt throws if it is missing, while the inference values
        // below fall back to defaults.
        muestreo = j.getJSONObject("audio").getInt("sample_rate")
        val inf = j.optJSONObject("inference") ?: JSONObject()
        ruido = inf.optDouble("noise_scale", 0.667).toFloat()
        largoBase = inf.optDouble("length_scale", 1.0).toFloat()
        ruidoW = inf.optDouble("noise_w", 0.8).toFloat()
    }

    /**
     * El audio de una frase. [largo] estira la duración de los sonidos
     * (mayor = más lenta). Vacío si la frase no deja fonemas.
     */
    @Synchronized
    fun sintetizar(frase: String, largo: Float): ShortArray {
        val ids = G2pEs.numeros(G2pEs.fonemas(frase), mapa)
        if (ids.isEmpty()) return ShortArray(0)
        // Wrapped in an outer array to form a batch of one phrase.
        OnnxTensor.createTensor(entorno, arrayOf(ids)).use { entrada ->
            OnnxTensor.createTensor(entorno, longArrayOf(ids.size.toLong())).use { largos ->
                OnnxTensor.createTensor(entorno, floatArrayOf(ruido, largoBase * largo, ruidoW)).use { escalas ->
                    sesion.run(mapOf("input" to entrada, "input_lengths" to largos, "scales" to escalas)).use { r ->
                        val audio = (r.get(0) as OnnxTensor).floatBuffer
                        val f = FloatArray(audio.remaining()).also { audio.get(it) }
                        // Like Piper itself, the audio is normalised to full volume before going to 16 bits.
                        val escala = 32767f / maxOf(0.01f, f.maxOfOrNull { abs(it) } ?: 0f)
                        // Clamped so float rounding past the peak cannot wrap when converted to
                        // Short.
                        return ShortArray(f.size) { (f[it] * escala).coerceIn(-32768f, 32767f).toInt().toShort() }
                    }
                }
            }
        }
    }

    // Waits for a synthesis in progress: the session is never freed under a running one, and one
    // asked after closing fails in onnxruntime instead.
    @Synchronized
    override fun close() {
        sesion.close()
    }

    companion object {
        /**
         * The lookbehind keeps the punctuation with its phrase. For example, "Hola. ¿Qué tal?"
         * gives "Hola." and "¿Qué tal?".
         */
        private val FIN_DE_FRASE = Regex("(?<=[.!?;:])\\s+")

        /** Parte el texto en frases, para armar la siguiente mientras suena la anterior. */
        fun frases(texto: String): List<String> =
            texto.split(FIN_DE_FRASE).map { it.trim() }.filter { it.isNotEmpty() }
    }
}
