package com.garrelia.core.epub

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry

/** Opens a supported book file and hands back a [Book], choosing the reader by the file's extension. */
object BookOpener {
  /** Extensions handled as text and document formats. */
  val textExtensions: Set<String> =
    setOf(
            "fb2", "html", "htm", "xhtml",
            // Zipped HTML and text.
            "htmlz", "txtz",
            // Palm markup, plain and zipped.
            "pml", "pmlz",
            "tcr",
            // OpenDocument.
            "odt",
            // Markdown.
            "md", "markdown",
            "tex", "brf", "xml", "tei",
            // Zip containers.
            "oebzip", "zip", "fbz", "fb3",
            "oeb",
            // Word processors.
            "abw", "zabw", "sxw")

  /** Office-style document extensions. */
  val officeExtensions: Set<String> = setOf("docx", "rtf", "pptx", "xlsx", "pages")

  /** Whether the extension [name] is one this opener can read. */
  fun isSupportedExtension(name: String): Boolean {
    // Locale.ROOT avoids locale-specific case mapping, such as the Turkish dotted and dotless i.
    val lower = name.lowercase(Locale.ROOT)
    return lower in textExtensions || lower in officeExtensions
  }

  /** Whether a catalog [file] can be opened: its format must be a document or an office format,
   *  and its format name a supported extension.
   */
  fun isSupportedFile(file: BookFile): Boolean {
    val native =
      file.format == BookFormat.document ||
        file.format?.isOffice == true
    // A file must match both its catalog format and its extension.
    return native && isSupportedExtension(file.formatName)
  }

  /** Opens the book at [file]; [fileName] supplies the format (defaults to the file's own name). */
  fun open(file: File, fileName: String = file.name): Book {
    // The last dot decides. "a.b.md" gives extension "md" and title "a.b". A name with no dot
    // gives an empty extension and ends in the error branch.
    val lastDot = fileName.lastIndexOf('.')
    val ext = (if (lastDot >= 0) fileName.substring(lastDot + 1) else "").lowercase(Locale.ROOT)
    val rawTitle = if (lastDot >= 0) fileName.substring(0, lastDot) else fileName
    val title = rawTitle
    when (ext) {
      "htm",
      "html",
      "xhtml" -> return HtmlDocumentsBook.fromSingleDocument(file.readBytes(), fileName, title)

      "fb2" -> return BookConverter.convert(file.readBytes(), title)

      "pages" -> return PreviewBuilder.buildDocument(openOffice(file), title)

      "abw" -> return AbiWordConverter.convert(file.readBytes(), title)

      "zabw" -> return AbiWordConverter.convert(GzipFileReader.readGzip(file), title)

      // Markdown is decoded as text first, then converted.
      "md",
      "markdown" -> return MarkdownRenderer.convert(TextDecoder.decode(file.readBytes()), title)

      "brf",
      "tex" -> return PagedText(file.readBytes(), title)

      "oeb" -> {
        // `.oeb` may be a zip package; otherwise the file itself is parsed.
        val zip = openZipOrNull(file)
        // A `.oeb` that is not a zip is parsed as a single file instead of failing.
        return if (zip != null) openZipArchive(zip, file, title) else BookLoader.parse(file.readBytes(), title)
      }

      // A plain PML file has no archive to resolve resources from.
      "pml" -> return PmlConverter.convert(file.readBytes(), title) { null }

      "rtf" -> return RtfBookLoader.parseRtf(file.readBytes(), title)

      "tcr" -> return PagedText(TcrDecoder.decode(file.readBytes()), title)

      "tei",
      "xml" -> return BookLoader.parse(file.readBytes(), title)

      // Office containers.
      "docx" -> return WordConverter.convert(openOffice(file), title)

      // PowerPoint and spreadsheet.
      "pptx" -> return PptxParser.parse(openOffice(file), title)

      "xlsx" -> return XlsxConverter.convert(openOffice(file), title)

      // fb3 is a zip package read by the FictionBook converter.
      "fb3" -> {
        val zip = openZipOrNull(file) ?: throw ReaderException("The file is not a FictionBook 3 package.")
        return closing(BookConverter.convertZipArchive(zip, title), zip)
      }

      // Zip containers, dispatched on contents.
      "zip",
      "htmlz",
      "txtz",
      "fbz",
      "pmlz",
      "oebzip" -> {
        // All zip-style extensions share one dispatcher, so the archive's contents decide the
        // reader, not the extension.
        val zip = openZipOrNull(file) ?: throw ReaderException("The file is not a ZIP archive.")
        return openZipArchive(zip, file, title)
      }

      "odt",
      "sxw" -> {
        val zip = openZipOrNull(file) ?: throw ReaderException("The file is not an OpenDocument text.")
        return closing(OdtConverter.convert(zip, title), zip)
      }

      else ->
        throw ReaderException("There is no reader for .$ext files.")
    }
  }

  /**
   * Tells which book a zip container holds, trying in order: an EPUB with
   * `META-INF/container.xml`, [DaisyLoader], an EPUB with an `.opf` entry, then the first FB2, PML,
   * HTML and plain-text content.
   */
  private fun openZipArchive(zip: ZipArchive, file: File, title: String): Book {
    // The lookup key is the lowercased path.
    if (zip.entriesByName.containsKey("meta-inf/container.xml")) {
      // A failed EPUB open falls through to the next reader.
      runCatching {
        // runCatching is inline, so this return leaves openZipArchive. Any throwable from EpubBook
        // is swallowed and the next reader is tried. EpubBook opens the file itself.
        return EpubBook(file).also { zip.close() }
      }
    }
    DaisyLoader.book(zip, title)?.let { return closing(it, zip) }
    // Daisy is tried first, so a package that has an .opf but that DaisyLoader accepts is opened
    // as Daisy.
    if (zip.findEntry("opf") != null) {
      runCatching {
        return EpubBook(file).also { zip.close() }
      }
    }
    zip.findEntry("fb2")?.let { return BookConverter.convert(zip.readEntry(it), title).also { zip.close() } }
    // PML resources are looked up by their lowercased file name; the first entry with a name wins.
    zip.findEntry("pml")?.let {
      // Built only when a PML entry exists. Keys drop the directory, so same-named files in
      // different folders collide.
      val entriesByName = HashMap<String, ZipEntry>()
      for (entry in zip.entries) {
        // putIfAbsent keeps the first entry in archive order for each name.
        entriesByName.putIfAbsent(entry.name.substringAfterLast('/').lowercase(Locale.ROOT), entry)
      }
      return closing(PmlConverter.convert(zip.readEntry(it), title) { path -> findEntry(entriesByName, zip, path) }, zip)
    }
    HtmlDocumentsBook.fromArchive(zip, title)?.let { return closing(it, zip) }

    // Plain text is the last resort, after the HTML reader returns null.
    zip.findEntry("txt")?.let {
        return PagedText(zip.readEntry(it), title).also { zip.close() }
      }
    zip.close()
    throw ReaderException("The archive holds no book the app can read.")
  }

  /**
   * Every open failure becomes null, so each caller can throw its own format-specific message.
   */
  private fun openZipOrNull(file: File): ZipArchive? = runCatching { ZipArchive(file) }.getOrNull()

  /** [book], whose closing also closes [zip], which it reads its pages and pictures from until then. */
  private fun closing(book: Book, zip: ZipArchive): Book = object : Book by book {
    override fun close() = zip.close()
  }

  private fun openOffice(file: File): ZipPackage =
    runCatching { ZipPackage(file) }.getOrNull()
      ?: throw ReaderException("The file is not an Office document.")

  /**
   * The archive entry for [relativePath], found by its lowercased file name in [entriesByName],
   * with its bytes and MIME type; `null` if there is no such entry.
   */
  private fun findEntry(
    entriesByName: HashMap<String, ZipEntry>,
    archive: ZipArchive,
    relativePath: String,
  ): HelpResource? {
    // The directory part of the path is ignored: "images/Cover.PNG" is looked up as "cover.png".
    val entry = entriesByName[relativePath.substringAfterLast('/').lowercase(Locale.ROOT)] ?: return null
    // The MIME type comes from the requested path, not from the matched entry's name.
    return HelpResource(archive.readEntry(entry), EpubPaths.mimeTypeOf(relativePath))
  }

  class ReaderException(message: String) : Exception(message)
}
