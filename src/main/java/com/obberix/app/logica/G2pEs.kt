/*
 * Converts Spanish text into an IPA phoneme string, and that string into numeric ids. fonemas
 * splits the text into words and punctuation, and palabra builds a Palabra for each word. palabra
 * runs ortografia, which rewrites the spelling into one symbol per sound, then silabas and nucleos
 * to find syllables, then tonica to find the stressed one. fonemas then walks all words in order
 * and changes sounds based on their neighbours, carrying the last emitted character across words
 * until punctuation. It also inserts the stress marks. numeros maps the finished string to ids
 * from a caller-supplied table.
 */
package com.obberix.app.logica

import java.text.Normalizer
import java.util.Locale

/**
 * Conversor de texto español a fonemas (IPA).
 *
 * Sin dependencias Android: la lógica es Kotlin puro.
 */
object G2pEs {

    /**
     * Letters outside TROZOS, such as digits and spaces, are dropped. Words in the output are
     * joined by single spaces, with punctuation glued to the preceding word.
     */
    fun fonemas(texto: String): String {
        val s = Normalizer.normalize(texto, Normalizer.Form.NFC)
        val lista = mutableListOf<Palabra>()
        for (mat in TROZOS.findAll(s)) {
            val v = mat.value
            // A punctuation mark is appended to the previous word; one that comes before any word
            // is discarded.
            if (v.length == 1 && PUNTUACION.contains(v[0])) {
                lista.lastOrNull()?.let { it.punt += v }
            } else {
                lista.add(palabra(v.lowercase(Locale.ROOT)))
            }
        }
        val out = mutableListOf<String>()
        // Holds the last character emitted, possibly from the previous word, so rules can look
        // across word boundaries; null means after a pause.
        var ult: String? = null
        for ((k, pal) in lista.withIndex()) {
            pal.especial?.let {
                out.add(it + pal.punt)
                ult = if (pal.punt.isEmpty()) it.last().toString() else null
                continue
            }
            // The next word's first sound is only taken into account when no punctuation separates
            // the two words.
            val sig: Palabra? = if (k + 1 < lista.size && pal.punt.isEmpty()) lista[k + 1] else null
            val contInit: String? =
                sig?.let { if (it.fon.isNotEmpty()) it.fon[0] else it.especial?.get(0)?.toString() }
            // Las palabras átonas de ATONAS_MONOSILABAS no reciben marca de acento.
            val atona = pal.texto in ATONAS_MONOSILABAS
            val fon = mutableListOf<String>()
            for ((i, f) in pal.fon.withIndex()) {
                val sigFon: String? = if (i + 1 < pal.fon.size) pal.fon[i + 1] else contInit
                val pausa = i == pal.fon.size - 1
                // o starts as the raw phoneme, and each branch may swap it: tap to trill, L to ʝ
                // or "jj", stops to fricatives, nasal assimilation, a nucleus i before a vowel to
                // "iʲ", and p before t to "pː".
                var o = f
                if (f == "ɾ" && (i == 0 || ult == "n" || ult == "l" || ult == "s")) o = "r"
                else if (f == "L") o = if (ult != null && i != 0 && ult in "aeiouɪʊ") "jj" else "ʝ"
                else if (f == "b" || f == "d" || f == "ɡ") {
                    // b and d always count as voiced context; ɡ only does before a vowel, glide,
                    // tap or l, or at the end of the text.
                    val sonora = f != "ɡ" || sigFon == null || sigFon in "aeiouɪʊjwɾl"
                    val intv = ult != null && ult !in setOf("m", "n", "ŋ", "ɲ") &&
                        sonora && !(f == "d" && sigFon == "w")
                    // For example, "lobo" yields β because o precedes and the next phoneme is a
                    // vowel. At the end of a word, b or d becomes fricative only before a plain
                    // vowel.
                    o = when {
                        (f == "b" || f == "d") && pausa -> when {
                            sigFon == null -> f
                            sigFon in "aeiou" -> { if (f == "b") "β" else "ð" }
                            else -> f
                        }
                        intv -> when (f) { "b" -> "β"; "d" -> "ð"; else -> "ɣ" }
                        else -> f
                    }
                } else if (f == "n") {
                    // "un beso" gives m, "tango" gives ŋ, and "en gente" gives ŋ. "en jardín"
                    // keeps n because the next word starts with j.
                    o = when {
                        sigFon == "p" || sigFon == "b" -> "m"
                        sigFon == "ɡ" -> "ŋ"
                        sigFon == "x" && !(pausa && sig?.empiezaJ == true) -> "ŋ"
                        else -> f
                    }
                } else if (f == "i" && sigFon != null && sigFon in setOf("a", "e", "i", "o", "u")
                    && i in pal.nucleoSilaba) o = "iʲ"
                else if (f == "p" && sigFon == "t" && !pausa) o = "pː"
                fon.add(o)
                // Only the last character is kept, so "jj" leaves j and "pː" leaves ː for the next
                // rule.
                ult = o.last().toString()
            }
            // For -mente adverbs, the stem's stress comes first, and the mente syllable is
            // stressed as a second group.
            val nucl = pal.adverbio ?: pal
            val grupos = mutableListOf(nucl.tonica)
            if (pal.adverbio != null) grupos.add(pal.tonica)
            // "tengo" gives t e ŋ ɡ o, stressed on index 1; e is followed by ŋ and then a
            // consonant, so it becomes ɛ. A final "en" is skipped by nu + 2 < fon.size.
            if (nucl.tonica >= 0 && nucl.tonica < nucl.nucleoSilaba.size && !nucl.tilde && pal.texto !in ATONAS_POLISILABAS) {
                val nu = nucl.nucleoSilaba[nucl.tonica]
                if (nu in 0 until fon.size && fon[nu] == "e" && nu + 2 < fon.size
                    && (fon[nu + 1] == "n" || fon[nu + 1] == "ŋ") && fon[nu + 2] !in "aeiouɪʊjw"
                ) fon[nu] = "ɛ"
            }
            val cont = HashMap<Int, String>()
            if (!atona && nucl.tonica in 0 until nucl.nucleoSilaba.size) {
                for (g in grupos) {
                    cont[pal.nucleoSilaba[g]] = if (pal.texto in ATONAS_POLISILABAS) "ˌ" else "ˈ"
                }
                if (pal.texto !in ATONAS_POLISILABAS) {
                    // Marks every second syllable from the first with ˌ, stopping two syllables
                    // before the stress. With tonica 4, t is 0 and 2.
                    for (t in (0 until nucl.tonica - 1).step(2)) cont[pal.nucleoSilaba[t]] = "ˌ"
                }
            }
            val b = StringBuilder()
            // Marks are inserted before the nucleus phoneme they belong to.
            for ((i, f) in fon.withIndex()) b.append(cont[i] ?: "").append(f)
            out.add(b.toString() + pal.punt)
            ult = if (pal.punt.isNotEmpty()) null else ult
        }
        return out.joinToString(" ")
    }

    /**
     * The sequence is "^", "_", then each mapped character followed by "_", then "$". Characters
     * or markers missing from mapa add nothing, and one symbol may expand to several ids.
     */
    fun numeros(fon: String, mapa: Map<String, IntArray>): LongArray {
        val o = ArrayList<Long>(fon.length * 2 + 4)
        fun poner(c: String) = mapa[c]?.forEach { o.add(it.toLong()) }
        poner("^"); poner("_")
        for (ch in fon) { val c = ch.toString(); if (mapa.containsKey(c)) { poner(c); poner("_") } }
        poner("$")
        return o.toLongArray()
    }

    // --------------------------------------------------------------------- internos

    private const val VOCALES = "aeiouáéíóúü"
    private const val FUERTES = "aeoáéíóú"
    private const val CON_TILDE = "áéíóú"
    private const val PUNTUACION = ",.:;?!"

    /**
     * Words found here are emitted verbatim and skip all rules.
     */
    private val ESPECIALES = mapOf(
        "méxico" to "mˈɛxiko", "mexicano" to "mˌexikˈano", "mexicana" to "mˌexikˈana",
        "mexicanos" to "mˌexikˈanos", "mexicanas" to "mˌexikˈanas", "luis" to "luˈis",
    )

    // Palabras gramaticales átonas: no reciben marca de acento.
    private val ATONAS_MONOSILABAS = setOf(
        "de", "del", "el", "la", "los", "las", "lo", "le", "les", "y", "e", "o", "u", "en", "con", "por",
        "que", "quien", "al", "se", "me", "te", "nos", "su", "sus", "mi", "mis", "tu", "tus", "a", "sin", "si", "mas",
    )
    // Átonas de varias sílabas: reciben acento secundario en lugar del primario.
    private val ATONAS_POLISILABAS = setOf(
        "para", "pero", "como", "sobre", "porque", "entre", "hasta", "donde", "desde", "cuando",
        "aunque", "mientras", "hacia", "cuanto", "cuanta", "cuantos", "cuantas",
    )

    // Regex precompiladas (reusadas en cada llamada).
    private val RE_QU = Regex("qu(?=[eéií])")
    private val RE_GU = Regex("gu(?=[eéií])")
    private val RE_G_SUAVE = Regex("g(?=[eéií])")
    private val RE_SC = Regex("[sx]c(?=[eéií])")
    private val RE_C_SUAVE = Regex("c(?=[eéií])")
    private val RE_PS = Regex("^ps")
    private val RE_H_HIATO = Regex("(?<=[aeiouáéíóú])h(?=[aeiouáéíóú])")
    private val RE_Y_CONSONANTE = Regex("y(?=[aeiouáéíóú])")
    private val RE_Y_FINAL = Regex("(?<=[aeiouáéíóú])y$")
    /**
     * A token is either a run of letters or a single punctuation mark.
     */
    private val TROZOS = Regex("[A-Za-záéíóúüñÁÉÍÓÚÜÑ]+|[,.:;?!]")

    private fun esVocal(c: Char) = c in VOCALES

    /**
     * fon holds phonemes, with "L" still to be resolved by fonemas. tonica is a syllable index.
     */
    private class Palabra(val texto: String) {
        val especial: String? = ESPECIALES[texto]
        val fon = ArrayList<String>()
        /**
         * Has one entry per syllable, holding the fon index of that syllable's nucleus, so tonica
         * indexes it.
         */
        val nucleoSilaba = ArrayList<Int>()
        var tonica = -1; var punt = ""
        var adverbio: Palabra? = null
        var tilde = false
        val empiezaJ = texto.startsWith("j")
    }

    private fun palabra(p: String): Palabra {
        val w = Palabra(p)
        if (w.especial != null || p.isEmpty()) return w
        // "y" is handled as the vowel i.
        if (p == "y") { w.fon.add("i"); w.nucleoSilaba.add(0); w.tonica = 0; return w }
        // Length > 7 leaves a stem of at least three letters. For "rápidamente" the stem is
        // "rápida".
        // A stem that is a special word has no phonemes of its own here, so that word is read whole.
        if (p.endsWith("mente") && p.length > 7 && p.dropLast(5) !in ESPECIALES) {
            // The stem and "mente" are built separately and concatenated. mente's nucleus indices
            // are shifted by the stem's phoneme count.
            val adv = palabra(p.dropLast(5)); val mente = palabra("mente")
            w.adverbio = adv; w.fon.addAll(adv.fon); w.fon.addAll(mente.fon)
            w.nucleoSilaba.addAll(adv.nucleoSilaba)
            w.nucleoSilaba.addAll(mente.nucleoSilaba.map { it + adv.fon.size })
            // mente has one syllable, so its tonica is 0 and the stress lands on the syllable
            // right after the stem's.
            w.tonica = adv.nucleoSilaba.size + mente.tonica
            return w
        }

        val ort = ortografia(p)
        val sil = silabas(ort)
        w.tonica = tonica(sil, ort); w.tilde = ort.any { it in CON_TILDE }

        for (s in sil) {
            val nucl = (s.indices).filter { esVocal(s[it]) }
            val conAcento = nucl.filter { s[it] in CON_TILDE }
            // The nucleus is the last accented vowel, else the first of a, e or o, else the last
            // vowel. In "Kui" from "cuidado" the nucleus is i, so u becomes w.
            var tonaLocal = if (conAcento.isNotEmpty()) conAcento.last()
                else nucl.filter { s[it] in FUERTES }.firstOrNull() ?: nucl.lastOrNull()
            for (i in s.indices) {
                var ch = s[i]
                if (esVocal(ch)) {
                    ch = TILDE.getOrDefault(ch, ch)
                    val v = ch.toString()
                    when {
                        tonaLocal != null && i == tonaLocal -> { w.nucleoSilaba.add(w.fon.size); w.fon.add(v) }
                        tonaLocal != null && i < tonaLocal -> w.fon.add(if (v == "i") "j" else if (v == "u") "w" else v)
                        tonaLocal != null && s[tonaLocal] in CON_TILDE -> w.fon.add(v)
                        else -> w.fon.add(if (v == "i" && s[i - 1] == 'u') "j" else if (v == "i") "ɪ" else if (v == "u") "ʊ" else v)
                    }
                } else if (ch == 'J') w.fon.add(if (i > 0 && s[i - 1] in "uú") "j" else "ɪ")
                else w.fon.addAll(CONSONANTES.getOrElse(ch) { listOf(ch.toString()) })
            }
            // A vowelless syllable still adds an entry, using its last phoneme, to keep one entry
            // per syllable.
            if (tonaLocal == null) w.nucleoSilaba.add(w.fon.size - 1)
        }
        return w
    }

    private val TILDE = mapOf('á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u', 'ü' to 'u')

    /**
     * Maps ortografia's symbols to phonemes; '·' produces nothing. Any other consonant maps to
     * itself.
     */
    private val CONSONANTES = mapOf(
        'C' to listOf("t", "ʃ"), 'L' to listOf("L"), 'R' to listOf("r"), 'N' to listOf("ɲ"),
        'X' to listOf("x"), 'S' to listOf("s"), 'K' to listOf("k"), 'G' to listOf("ɡ"),
        'Y' to listOf("ʝ"), 'H' to listOf("x"), 'W' to listOf("w"), 'r' to listOf("ɾ"),
        '·' to emptyList(),
    )

    /**
     * The replacement order matters. Digraphs such as ch, qu, gu, sc, th and ph are consumed
     * before their single letters are rewritten, and h is removed only afterwards.
     */
    internal fun ortografia(p: String): String {
        var p = p
        if (p.startsWith("jh")) p = "Y" + p.substring(2)
        p = p.replace("ch", "C").replace("ll", "L").replace("rr", "R")
        p = RE_QU.replace(p, "K").replace("q", "K")
        p = RE_GU.replace(p, "G").replace("gü", "Gw")
        p = RE_G_SUAVE.replace(p, "X").replace("g", "G")
        p = RE_SC.replace(p) { if (it.value[0] == 's') "s" else "x" }.replace("zz", "ts")
        p = RE_C_SUAVE.replace(p, "S").replace("c", "K").replace("z", "S").replace("j", "H").replace("k", "K")
        p = p.replace("v", "b").replace("ñ", "N").replace("th", "t").replace("sh", "s").replace("ph", "f")
        p = RE_PS.replace(p, "s")
        // A silent h between vowels becomes '·', which keeps those vowels in separate syllables.
        p = RE_H_HIATO.replace(p, "·").replace("h", "")
        // An initial x is read as s; any other x becomes k plus s.
        p = if (p.startsWith("x")) "s" + p.substring(1) else p.replace("x", "Ks")
        // A y before a vowel is a consonant (Y), and a final y after a vowel is a glide (J). Any
        // other y is the vowel i.
        p = RE_Y_CONSONANTE.replace(p, "Y"); p = RE_Y_FINAL.replace(p, "J").replace("y", "i")
        if (p.startsWith("w")) p = "W" + p.substring(1).replace("w", "u") else p = p.replace("w", "u")
        return p
    }

    /**
     * Returns [start, end) ranges of vowel runs that form one nucleus. A run is split between two
     * of a, e, o and accented vowels, at accented í or ú, at identical vowels, and after some
     * consonant contexts.
     */
    private fun nucleos(q: String): List<IntArray> {
        val sal = ArrayList<IntArray>(); var i = 0
        while (i < q.length) {
            if (!esVocal(q[i])) { i++; continue }
            var j = i + 1
            while (j < q.length && esVocal(q[j])) {
                val prev = q[j - 1]; val nxt = q[j]
                if (prev in FUERTES && nxt in FUERTES) break
                if (prev in "íú" || nxt in "íú" || prev == nxt ||
                    (prev in "iu" && j >= 3 && q[j - 2] in "lrɾ" && q[j - 3] in "bKdfGpt") ||
                    (prev == 'i' && j >= 2 && q[j - 2] == 'R') ||
                    (prev == 'u' && j >= 2 && q[j - 2] in "lLYrR")) break
                j++
            }
            sal.add(intArrayOf(i, j)); i = j
        }
        return sal
    }

    /**
     * Consonants before the first nucleus and after the last stay with the edge syllables. A word
     * with no vowels is one syllable.
     */
    private fun silabas(q: String): List<String> {
        val sal = nucleos(q)
        if (sal.isEmpty()) return listOf(q)
        val cortes = arrayListOf(0)
        for (k in 0 until sal.size - 1) {
            var cut = sal[k][1]
            val g = q.substring(cut, sal[k + 1][0]).replace("·", "")
            // A single consonant goes to the next syllable. An obstruent plus l or r, except dl,
            // goes to the next syllable together, as "ombre" splits into "om" and "bre". Otherwise
            // only the last consonant moves.
            if (g.length > 1) cut = if (g[g.length - 1] in "lrɾ" && g[g.length - 2] in "bKdfGpt" &&
                !g.endsWith("dl")) sal[k + 1][0] - 2 else sal[k + 1][0] - 1
            cortes.add(cut)
        }
        return cortes.indices.map { idx ->
            val a = cortes[idx]; val b = if (idx + 1 < cortes.size) cortes[idx + 1] else q.length
            q.substring(a, b)
        }
    }

    /**
     * A written accent decides the stress. Otherwise, a final vowel, n or s puts the stress on the
     * penultimate syllable, and anything else on the last.
     */
    private fun tonica(sil: List<String>, q: String): Int {
        for ((i, s) in sil.withIndex()) if (s.any { it in CON_TILDE }) return i
        if (sil.size == 1) return 0
        return if (q[q.length - 1] in "aeiouns") sil.size - 2 else sil.size - 1
    }
}
