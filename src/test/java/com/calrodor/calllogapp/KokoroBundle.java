/*
 * Writes a small Kokoro voice bundle to disk in the layout the app reads: a manifest of two
 * voices, a `.ready` file, an ONNX model, a vocab config, two voicepacks, a stress-dict directory
 * and an espeak data zip. `write` calls every other writer in turn, and the tests also call
 * `stressDict` and `model` on their own. The model bytes come from `Proto`, a minimal protocol
 * buffer writer. `node` and `value` build the graph's nodes and typed inputs and outputs, which
 * `model` wraps in a ModelProto. `espeakData` copies real files from the host, so `write` throws
 * IOException when espeak-ng-data is not found under `/usr/lib`.
 */
package com.calrodor.calllogapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A small Kokoro bundle as the app downloads it, with a tiny ONNX model of the Kokoro contract. */
final class KokoroBundle {
  private KokoroBundle() {}

  /** IPA and punctuation the vocab covers, one id each. */
  static final String VOCAB = " ,.!?-abcdefghijklmnopqrstuvwxyzɐəɪʊɨɛɔæɑʉɵˈˌːʲʂʐɕʑʃʒʧʦʨçɡŋɲɫɾχ";

  static void write(File root) throws IOException {
    // The root must exist before the first `Files.writeString` into it, while `voicepack` and the
    // zip writers create or fill their own paths.
    root.mkdirs();
    Files.writeString(new File(root, "manifest.json").toPath(), "{\"version\":\"1.0\",\"voices\":["
        + "{\"id\":\"v1\",\"label\":\"Первый\",\"file\":\"voices/v1.bin\",\"default\":true},"
        + "{\"id\":\"v2\",\"label\":\"Второй\",\"file\":\"voices/v2.bin\"}]}");
    Files.writeString(new File(root, ".ready").toPath(), "");
    Files.write(new File(root, "model.onnx").toPath(), model());
    StringBuilder vocab = new StringBuilder("{");
    for (int i = 0; i < VOCAB.length(); i++) {
      // Each vocab character gets its index plus one as its id, so the space is 1 and the comma is
      // 2, and id 0 is left unused; the first entry is written without a leading comma.
      vocab.append(i == 0 ? "" : ",").append('"').append(VOCAB.charAt(i)).append("\":").append(i + 1);
    }
    // The builder never closes its own brace, so the two closing braces end the vocab object and
    // then the outer object.
    Files.writeString(new File(root, "kokoro-config.json").toPath(), "{\"vocab\":" + vocab + "}}");
    // The two voicepacks differ only in the constant that fills them.
    voicepack(new File(root, "voices/v1.bin"), 0.05f);
    voicepack(new File(root, "voices/v2.bin"), 0.02f);
    stressDict(new File(root, "stress-dict"));
    espeakData(new File(root, "espeak-data.zip"));
  }

  static void voicepack(File file, float value) throws IOException {
    file.getParentFile().mkdirs();
    // Holds 510 rows of 256 little-endian floats, which is 522,240 bytes; `style` in
    // KokoroRulesTest builds the same 510 × 256 shape.
    ByteBuffer b = ByteBuffer.allocate(510 * 256 * 4).order(ByteOrder.LITTLE_ENDIAN);
    while (b.hasRemaining()) b.putFloat(value);
    Files.write(file.toPath(), b.array());
  }

  /** accents.bin (SortedBinDict records, sorted by key bytes), omographs and ё words. */
  static void stressDict(File dir) throws IOException {
    dir.mkdirs();
    // The map sorts by unsigned UTF-8 bytes and not by String's order over UTF-16 units, because
    // `sortedBin` writes its records in map order and that must be key-byte order.
    Map<String, Integer> accents = new TreeMap<>((a, b) -> compareBytes(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8)));
    // Each value is the index of the stressed letter: 5 in "молоко" is its last "о", which
    // SortedBinDict returns as "молок+о"; "сеть" with 255 comes back with no mark.
    accents.put("молоко", 5);
    accents.put("привет", 4);
    accents.put("мир", 1);
    accents.put("в", 0);
    accents.put("город", 1);
    accents.put("солнце", 1);
    accents.put("сеть", 255);
    Files.write(new File(dir, "accents.bin").toPath(), sortedBin(accents));
    gzip(new File(dir, "omographs.json.gz"), "{\"замок\":[\"з+амок\",\"зам+ок\"],\"уже\":[\"+уже\",\"уж+е\"]}");
    gzip(new File(dir, "yo_words.json.gz"), "{\"еще\":\"ещё\",\"елка\":\"ёлка\"}");
  }

  /**
   * Each record is a 2-byte little-endian key length, the UTF-8 key and one value byte. For
   * example "мир" is 6 UTF-8 bytes, giving 06 00, the six key bytes and 01, nine bytes in all.
   */
  static byte[] sortedBin(Map<String, Integer> sorted) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Map.Entry<String, Integer> e : sorted.entrySet()) {
      byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
      out.write(key.length & 0xFF);
      out.write(key.length >> 8);
      out.writeBytes(key);
      out.write(e.getValue());
    }
    return out.toByteArray();
  }

  private static int compareBytes(byte[] a, byte[] b) {
    // Compares bytes as unsigned values, so Cyrillic lead bytes (0xD0 and up) sort after ASCII.
    // When one key is a prefix of the other, the shorter key sorts first.
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      int d = (a[i] & 0xFF) - (b[i] & 0xFF);
      if (d != 0) return d;
    }
    return a.length - b.length;
  }

  private static void gzip(File file, String json) throws IOException {
    try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(file))) {
      gz.write(json.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The Russian dictionary, the phoneme tables and the ru voice from Debian's espeak-ng-data. */
  static void espeakData(File zipFile) throws IOException {
    File data = null;
    // Looks in every directory under `/usr/lib` that has `espeak-ng-data/ru_dict`, and the last
    // one listed wins.
    for (File lib : new File("/usr/lib").listFiles()) {
      if (new File(lib, "espeak-ng-data/ru_dict").exists()) data = new File(lib, "espeak-ng-data");
    }
    if (data == null) throw new IOException("Debian's espeak-ng-data is not installed");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
      // Each file is stored under `espeak-data/` with its relative path kept, so `lang/zle/ru`
      // keeps its subdirectories inside the zip.
      for (String name : new String[] {"phontab", "phonindex", "phondata", "intonations", "ru_dict", "lang/zle/ru"}) {
        zip.putNextEntry(new ZipEntry("espeak-data/" + name));
        zip.write(Files.readAllBytes(new File(data, name).toPath()));
        zip.closeEntry();
      }
    }
  }

  /**
   * waveform = ids * speed * mean(style): inputs ids int64 [1,N], style float32 [1,256] and speed
   * float32 [1], output float32 [1,N], written as an ONNX ModelProto.
   */
  static byte[] model() {
    // The field numbers are those of the ONNX schema. The Cast attribute is named "to", with
    // integer value 1 (FLOAT) and attribute type 2 (INT), so the int64 ids become floats.
    // ReduceMean has no axes, so it averages the whole style into a [1,1] tensor that broadcasts
    // over [1,N]. Graph inputs are field 11 and outputs field 12, and element type 7 is int64
    // while 1 is float.
    Proto graph = new Proto()
        .msg(1, node("Cast", new String[] {"ids"}, "ids_f", new Proto().str(1, "to").num(3, 1).num(20, 2)))
        .msg(1, node("Mul", new String[] {"ids_f", "speed"}, "scaled", null))
        .msg(1, node("ReduceMean", new String[] {"style"}, "style_mean", null))
        .msg(1, node("Mul", new String[] {"scaled", "style_mean"}, "waveform", null))
        .str(2, "kokoro-test")
        .msg(11, value("ids", 7, 1, -1))
        .msg(11, value("style", 1, 1, 256))
        .msg(11, value("speed", 1, 1))
        .msg(12, value("waveform", 1, 1, -1));
    // Sets ModelProto IR version 8, the graph as field 7, and an opset import (field 8) at version
    // 13.
    return new Proto().num(1, 8).msg(7, graph).msg(8, new Proto().str(1, "").num(2, 13)).bytes();
  }

  /**
   * The output name also names the node, with "_node" added, so each node needs a distinct output;
   * the attribute is optional.
   */
  private static Proto node(String op, String[] inputs, String output, Proto attribute) {
    Proto n = new Proto();
    for (String in : inputs) n.str(1, in);
    n.str(2, output).str(3, output + "_node").str(4, op);
    if (attribute != null) n.msg(5, attribute);
    return n;
  }

  /** A tensor value; -1 is a dynamic dimension. */
  private static Proto value(String name, int elemType, int... dims) {
    Proto shape = new Proto();
    // Fixed dimensions go into dim_value, and every dynamic one into the same dim_param "n", so
    // ids and waveform share one symbolic length.
    for (int d : dims) shape.msg(1, d < 0 ? new Proto().str(2, "n") : new Proto().num(1, d));
    Proto tensor = new Proto().num(1, elemType).msg(2, shape);
    return new Proto().str(1, name).msg(2, new Proto().msg(1, tensor));
  }

  /** Protocol buffer encoding, as much as the model needs. */
  private static final class Proto {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The key is the field number shifted by three, with wire type 0 (varint), followed by the
     * value as a varint.
     */
    Proto num(int field, long value) {
      varint(field << 3);
      varint(value);
      return this;
    }

    Proto str(int field, String value) {
      return raw(field, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The nested builder is serialised at this call, so anything written to it later is not
     * included.
     */
    Proto msg(int field, Proto value) {
      return raw(field, value.bytes());
    }

    private Proto raw(int field, byte[] value) {
      // Wire type 2 (length-delimited) is used for strings and nested messages alike: key, byte
      // length, then the bytes.
      varint((field << 3) | 2);
      varint(value.length);
      out.writeBytes(value);
      return this;
    }

    private void varint(long v) {
      // Writes 7 bits per byte, lowest first, setting 0x80 on every byte but the last; 300 becomes
      // 0xAC 0x02. A negative value takes ten bytes because of the unsigned shift.
      while ((v & ~0x7FL) != 0) {
        out.write((int) ((v & 0x7F) | 0x80));
        v >>>= 7;
      }
      out.write((int) v);
    }

    byte[] bytes() {
      return out.toByteArray();
    }
  }
}
