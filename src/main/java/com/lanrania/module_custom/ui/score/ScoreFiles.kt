/*
 * Turns a user-picked score file into an ImportedScore. import reads the content URI under an 8 MB
 * cap, and decode sniffs the bytes for JSON, MIDI, zip or XML and sends them to the matching
 * reader. Only after decoding succeeds is the raw file saved in app storage and its path attached.
 * Zip archives are expanded in memory under the same cap, and parse builds a DOM with entity
 * declarations rejected.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.StringReader
import java.util.UUID
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

object ScoreFiles {
    /**
     * This one cap, 8,388,608 bytes, applies to the raw stream, to decode's input and to the
     * summed size of all expanded zip entries.
     */
    private const val LIMIT = 8 * 1024 * 1024
    private fun xmlEscape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun Element.value(name: String) = getElementsByTagName(name).item(0)?.textContent?.trim().orEmpty()
    private fun Element.elements(name: String): List<Element> = getElementsByTagName(name).let { l -> (0 until l.length).mapNotNull { l.item(it) as? Element } }

    fun import(context: Context, uri: Uri, name: String): ImportedScore {
        // A null stream makes error throw IllegalStateException, and use closes the stream after
        // reading.
        val bytes = context.contentResolver.openInputStream(uri)?.use(::readBounded) ?: error("无法读取文件")
        val imported = decode(bytes, name)
        val directory = File(context.filesDir, "score_sources").apply { mkdirs() }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "my song (v2).mxl" becomes "my_song__v2_.mxl", and the UUID prefix keeps
        // identical names apart.
        val sourceFile = File(directory, "${UUID.randomUUID()}_${name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(100)}")
        val atomicFile = AtomicFile(sourceFile)
        val stream = atomicFile.startWrite()
        // failWrite discards the partial temporary file before rethrowing, so a failed copy never
        // replaces or leaves a half-written source.
        try { stream.write(bytes); atomicFile.finishWrite(stream) } catch (e: Exception) { atomicFile.failWrite(stream); throw e }
        return imported.copy(sourcePath = sourceFile.absolutePath)
    }
    private fun readBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream(); val buffer = ByteArray(8 * 1024); var total = 0
        // The total is checked before the chunk is buffered, so a stream even one byte over the
        // limit throws IllegalArgumentException.
        while (true) { val n = input.read(buffer); if (n < 0) break; total += n; require(total <= LIMIT) { "文件超过 8 MB 限制" }; out.write(buffer, 0, n) }
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray, name: String): ImportedScore {
        require(bytes.size <= LIMIT) { "文件过大" }
        val text = String(bytes, Charsets.UTF_8).trimStart()
        when {
            text.startsWith("{") -> return ScoreLegacy.decode(bytes, name)
            // A stream shorter than four bytes yields a shorter string here and simply fails the
            // match.
            String(bytes.take(4).toByteArray(), Charsets.US_ASCII) == "MThd" -> return readMidi(bytes, name)
            bytes.size > 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() -> {
                val entries = mutableMapOf<String, ByteArray>(); var expanded = 0
                ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                    var entry = zip.nextEntry
                    // Directory entries still count toward the expanded size. The count check runs
                    // before each store, so a 201st entry fails, and a repeated entry name
                    // overwrites the earlier bytes.
                    while (entry != null) { val out = readBounded(zip); expanded += out.size; require(expanded <= LIMIT && entries.size < 200) { "压缩文件解压后过大" }; if (!entry.isDirectory) entries[entry.name] = out; entry = zip.nextEntry }
                }
                // With no container.xml or no rootfile, root is null, entries[null] is null and
                // the fallback below applies.
                val root = entries["META-INF/container.xml"]?.let { parse(it).elements("rootfile").firstOrNull()?.getAttribute("full-path") }
                // Without a usable container entry, take the first .musicxml entry or non-META-INF .xml entry in archive order.
                val xml = entries[root] ?: entries.entries.firstOrNull { it.key.endsWith(".musicxml") || (!it.key.startsWith("META-INF/") && it.key.endsWith(".xml")) }?.value
                ?: error("MXL 中没有曲谱")
                return readXml(xml, name)
            }
            // A case-insensitive extension or a leading '<' is enough to attempt MusicXML.
            name.endsWith(".xml", true) || name.endsWith(".musicxml", true) || String(bytes, Charsets.UTF_8).trimStart().startsWith("<") -> return readXml(bytes, name)
            else -> throw IllegalArgumentException("当前支持 MusicXML、MXL 和标准 MIDI；该格式尚未开放")
        }
    }

    private fun parse(bytes: ByteArray): Element {
        // Dropping zero bytes lets UTF-16 text such as "<!ENTITY" still match the check below.
        val safeXml = bytes.filterNot { it == 0.toByte() }.toByteArray()
        // ISO-8859-1 maps every byte to one character, so decoding never fails and the search is
        // case-insensitive.
        require(!String(safeXml, Charsets.ISO_8859_1).contains("<!ENTITY", true)) {
            "不支持含实体声明的 XML，请导出标准 MusicXML"
        }
        val factory = DocumentBuilderFactory.newInstance()
        // Parsers that lack these features throw here, and that is ignored so parsing still
        // proceeds.
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) } catch (_: Throwable) {}
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) } catch (_: Throwable) {}
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        // Any external entity or DTD resolves to empty input, so nothing outside the bytes is
        // read.
        builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        return builder.parse(ByteArrayInputStream(bytes)).documentElement
    }

}
