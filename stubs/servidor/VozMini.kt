/*
 * Stand-in voice: a Piper voice small enough to write by hand, for the stand-in server's voice
 * catalogue (it serves it as "mini" from its start) and for the tests. Its "audio" is the phoneme
 * ids, not speech.
 */
package com.obberix.stubs.servidor

import com.obberix.app.logica.G2pEs
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * An ONNX graph with Piper's inputs (input
 * int64[1,N], input_lengths int64[1], scales float[3]) whose "audio" output is the phoneme
 * ids cast to float, and its .onnx.json.
 */
object VozMini {

    private fun varint(o: ByteArrayOutputStream, v: Long) {
        var x = v
        while (x and 0x7FL.inv() != 0L) { o.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
        o.write(x.toInt())
    }

    // A protobuf message from (field, value) pairs: Long = varint, String/ByteArray = length-delimited.
    private fun msg(vararg campos: Pair<Int, Any>): ByteArray {
        val o = ByteArrayOutputStream()
        for ((n, v) in campos) when (v) {
            is Long -> { varint(o, (n shl 3).toLong()); varint(o, v) }
            else -> {
                val b = if (v is String) v.toByteArray() else v as ByteArray
                varint(o, ((n shl 3) or 2).toLong()); varint(o, b.size.toLong()); o.write(b)
            }
        }
        return o.toByteArray()
    }

    private fun tensor(nombre: String, tipo: Long, vararg dims: Any) = msg(
        1 to nombre,
        2 to msg(1 to msg(1 to tipo, 2 to msg(*dims.map { d -> 1 to (if (d is Long) msg(1 to d) else msg(2 to d)) }.toTypedArray()))),
    )

    /**
     * One Cast node to float; unlike real Piper models, input_lengths and scales are ignored.
     */
    val modelo: ByteArray = msg(
        1 to 7L, // ir_version
        7 to msg(
            1 to msg(1 to "input", 2 to "output", 4 to "Cast", 5 to msg(1 to "to", 3 to 1L, 20 to 2L)),
            2 to "piper-mini",
            11 to tensor("input", 7L, 1L, "n"),
            11 to tensor("input_lengths", 7L, 1L),
            11 to tensor("scales", 1L, 3L),
            12 to tensor("output", 1L, 1L, "n"),
        ),
        8 to msg(2 to 13L), // opset 13
    )

    /** The text whose symbols the served voice knows: every letter of Spanish. */
    const val TEXTO = "Ha recibido un pago de veinte mil pesos. El veloz murciélago hindú comía feliz cardillo y kiwi; " +
        "la cigüeña tocaba el saxofón detrás del palenque de paja."

    /** The .onnx.json: every symbol G2pEs gives for [texto] gets an id. */
    fun config(texto: String = TEXTO): String {
        val mapa = JSONObject()
        ("^_$ " + G2pEs.fonemas(texto)).toSet().forEachIndexed { i, c -> mapa.put(c.toString(), JSONArray().put(i)) }
        // Piper configs also carry espeak and inference settings; this one has neither.
        return JSONObject().put("audio", JSONObject().put("sample_rate", 16000))
            .put("phoneme_id_map", mapa).toString()
    }
}
