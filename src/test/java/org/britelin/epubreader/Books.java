/*
 * Writes small book files for tests. epub2 and epub3 build a zip holding a mimetype entry, a
 * container that points at OEBPS/content.opf, the package document with the given title and
 * author, and one chapter. daisy202 writes an ncc.html into a folder. Each method returns the file
 * it wrote, so a test can pass its path on. Identifiers are made from title.hashCode(), so two
 * books with the same title share an identifier.
 */
package org.britelin.epubreader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small books that the tests write: an EPUB 2 and an EPUB 3 (zip files) and a DAISY 2.02 book (a folder). */
final class Books {

	static File epub2(File file, String title, String author) throws Exception {
		// An EPUB 2 package gets no extra metadata.
		return epub(file, "2.0", title, author, "");
	}

	static File epub3(File file, String title, String author) throws Exception {
		// An EPUB 3 package also carries a dcterms:modified meta property.
		return epub(file, "3.0", title, author, "<meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta>");
	}

	private static File epub(File file, String version, String title, String author, String meta) throws Exception {
		// Creates any missing parent folders, so the book can go in a folder that does not exist
		// yet.
		file.getParentFile().mkdirs();
		// Title and author go into the XML as they are, without escaping. The identifier's id
		// matches unique-identifier, and the one manifest item is the spine's only itemref.
		String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version + "\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator>"
				+ "<dc:identifier id=\"id\">urn:" + title.hashCode() + "</dc:identifier>"
				+ "<dc:publisher>" + author + " Press</dc:publisher><dc:date>2011</dc:date>"
				+ "<dc:language>en</dc:language>" + meta + "</metadata>"
				+ "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine><itemref idref=\"c1\"/></spine></package>";
		// Try-with-resources closes the zip, writing out its directory, even when a put throws.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Comes first, as the EPUB container format puts the mimetype entry at the start.
			put(zip, "mimetype", "application/epub+zip");
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
					+ " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
					+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			// Stored at the path that the container's full-path names.
			put(zip, "OEBPS/content.opf", opf);
			// Named to match the manifest href c1.xhtml.
			put(zip, "OEBPS/c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><title>" + title + "</title></head><body><p>Hello.</p></body></html>");
		}
		return file;
	}

	/** A DAISY 2.02 book: a folder with its ncc.html (title, creator, identifier, description). Returns the ncc.html. */
	static File daisy202(File dir, String title, String author) throws Exception {
		dir.mkdirs();
		File ncc = new File(dir, "ncc.html");
		// Written as UTF-8, as its XML declaration states. The identifier takes the form daisy-
		// followed by the title's hash.
		Files.write(ncc.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title>"
				+ "<meta name=\"dc:title\" content=\"" + title + "\"/>"
				+ "<meta name=\"dc:creator\" content=\"" + author + "\"/>"
				+ "<meta name=\"dc:identifier\" content=\"daisy-" + title.hashCode() + "\"/>"
				+ "<meta name=\"dc:publisher\" content=\"" + author + " Press\"/>"
				+ "<meta name=\"dc:description\" content=\"A book read by " + author + ".\"/>"
				+ "<meta name=\"ncc:multimediaType\" content=\"textNCC\"/>"
				+ "</head><body><h1 class=\"title\" id=\"h1\"><a href=\"c1.smil#t1\">" + title + "</a></h1>"
				+ "</body></html>").getBytes(StandardCharsets.UTF_8));
		return ncc;
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		// Each entry holds one text, encoded as UTF-8.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
