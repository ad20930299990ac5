/*
 * Writes MediaFormat audio and video details as indented UTF-8 XML into a file, by sending SAX
 * events to a TransformerHandler whose result is a buffered writer opened in the constructor. Each
 * format becomes a nested element tree of mime type, size or rate values and optional
 * codec-specific data, with that data printed as comma-separated signed bytes. The element helpers
 * pass events straight to the handler. If the file or the handler could not be created, they do
 * nothing and raise no error. The handler's document is started in the constructor, before any
 * element can be written.
 */
package app.media.debug;

import app.util.BitmapUtils;

import android.media.MediaFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

public class MediaFormatXmlWriter {

    public XmlFileWriter writer;
    public TransformerHandler handler;

    public File outputFile;
    public boolean closed = false;

    public long elementCount;
    public long bytesWritten;

    public long lastSampleTime = -1;

    // Sample-table state kept by Mp4Muxer.recordSample: whether <sample_table> is open, the time
    // of the last flush and of the last audio and video sample.
    public boolean inSampleTable;
    public long lastFlushTimeUs;
    public long lastAudioTimeUs;
    public long lastVideoTimeUs;

    public MediaFormatXmlWriter(String filePath) {
        outputFile = new File(BitmapUtils.resolvePath(filePath));
        // Runs before the open below, because FileWriter throws when the parent directory is
        // missing, and open then returns null.
        BitmapUtils.ensureDirectory(outputFile.getParent());

        // When open fails, writer is null and handler is never created, so every later
        // startElement, writeText and endElement call is skipped.
        writer = XmlFileWriter.open(outputFile);

        if (writer != null) {
            try {
                // Any failure in this setup is swallowed. If it happens before handler is
                // assigned, the writer stays open but nothing is ever written to it.
                SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
                handler = tf.newTransformerHandler();
                Transformer serializer = handler.getTransformer();
                // INDENT puts each element on its own line. ENCODING sets the encoding named in
                // the XML declaration.
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                handler.setResult(new StreamResult(writer));

                try {
                    if (handler != null) {
                        // startDocument has to come before the first startElement, or the
                        // transformer has no document to add elements to.
                        handler.startDocument();
                    }
                } catch (SAXException ignored) {
                }
            } catch (Exception ignored) {
            }
        }

        elementCount = 0;
        bytesWritten = 0;
    }

    /**
     * Reads with absolute get from position to limit, so the caller's buffer position is
     * unchanged. Each byte is printed as a signed decimal followed by a comma, so bytes 0x12 and
     * 0x90 give "18,-112,". An empty buffer gives "".
     */
    public static String bufferToString(ByteBuffer buffer) {
        StringBuilder sb = new StringBuilder("");
        int pos = buffer.position(), limit = buffer.limit();
        for (int i = pos; i < limit; i++) {
            sb.append(buffer.get(i));
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * A null format writes nothing. Otherwise it writes an audio element holding mime, sample_rate
     * and channel_count, then whichever codec-data elements exist.
     */
    public void writeAudioFormat(MediaFormat format) {
        if (format == null) return;
        startElement("audio");
        startElement("mime");
        writeText(format.getString(MediaFormat.KEY_MIME));
        endElement("mime");
        startElement("sample_rate");
        writeText("" + format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        endElement("sample_rate");
        startElement("channel_count");
        writeText("" + format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        endElement("channel_count");

        // Either buffer may be absent from the format. writeCodecData emits an element only for
        // the non-null ones.
        ByteBuffer csd0 = BitmapUtils.getBuffer(format, "csd-0");
        ByteBuffer csd1 = BitmapUtils.getBuffer(format, "csd-1");
        writeCodecData(csd0, csd1);
        endElement("audio");
    }

    public final void writeCodecData(ByteBuffer csd0, ByteBuffer csd1) {
        if (csd0 != null) {
            startElement("csd0");
            writeText(bufferToString(csd0));
            endElement("csd0");
        }
        if (csd1 != null) {
            startElement("csd1");
            writeText(bufferToString(csd1));
            endElement("csd1");
        }
    }

    /**
     * Same shape as writeAudioFormat, with width and height in place of the audio values.
     */
    public void writeVideoFormat(MediaFormat format) {
        if (format == null) return;
        startElement("video");
        startElement("mime");
        writeText(format.getString(MediaFormat.KEY_MIME));
        endElement("mime");
        startElement("width");
        writeText("" + format.getInteger(MediaFormat.KEY_WIDTH));
        endElement("width");
        startElement("height");
        writeText("" + format.getInteger(MediaFormat.KEY_HEIGHT));
        endElement("height");

        ByteBuffer csd0 = BitmapUtils.getBuffer(format, "csd-0");
        ByteBuffer csd1 = BitmapUtils.getBuffer(format, "csd-1");
        writeCodecData(csd0, csd1);

        endElement("video");
    }

    /**
     * text must not be null while a handler exists. A NullPointerException from toCharArray would
     * escape, because only SAXException is caught.
     */
    public final void writeText(String text) {
        try {
            if (handler != null) {
                char[] chars = text.toCharArray();
                handler.characters(chars, 0, chars.length);
            }
        } catch (SAXException ignored) {
        }
    }

    public final void endElement(String name) {
        try {
            if (handler != null) {
                handler.endElement("", "", name);
            }
        } catch (SAXException ignored) {
        }
    }

    /**
     * Uses empty namespace and local names with null attributes, so the qualified name alone names
     * the element. Each call needs a matching endElement in nesting order.
     */
    public final void startElement(String name) {
        try {
            if (handler != null) {
                handler.startElement("", "", name, null);
            }
        } catch (SAXException ignored) {
        }
    }

    /**
     * A BufferedWriter that keeps its own reference to the wrapped writer, so close can close that
     * writer too. close never throws, because it swallows IOException.
     */
    public static class XmlFileWriter extends BufferedWriter {

        public Writer underlying;

        public XmlFileWriter(Writer out) {
            super(out);
            underlying = out;
        }

        /**
         * Returns null instead of throwing when the file cannot be opened for writing.
         */
        public static XmlFileWriter open(File file) {
            try {
                FileWriter writer = new FileWriter(file);
                return new XmlFileWriter(writer);
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        public void close() {
            try {
                super.close();
            } catch (IOException ignored) {
            }

            // Runs even when super.close failed, so the file handle is still released. Closing a
            // Writer that is already closed has no effect.
            try {
                if (underlying != null) {
                    underlying.close();
                }
            } catch (IOException ignored) {
            }
        }

    }
}
