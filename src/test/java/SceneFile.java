/*
 * Builds scene files in memory for the tests. Each surface and node is written to bytes as it is
 * added, and one animation track is kept per node in the order of the calls. write then lays out
 * the header, an animation chunk with every track, a hierarchy chunk, the material chunk and the
 * node chunks. Nodes are numbered by call order, so in standard() the camera is 0 and the target
 * 1, and a camera's target int refers to that numbering.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Writes a DART/SCEN scene file: ANIM with an LNOD track per node, HIER, MAT0 with MATS, NODEs. */
class SceneFile {
  /**
   * Chunk tags, each written as one int and followed by an int 0.
   */
  static final int DART = 1145131604, SCEN = 1396917582, ANIM = 1095649613, LNOD = 1280200516,
      HIER = 1212761426, MAT0 = 1296127024, MATS = 1296127059, NODE = 1313817669,
      CAM0 = 1128353072, OMNI = 1330466377, TRIM = 1414678861;

  /** An LNOD track: position keys {time, x, y, z}, no turn or scale, and alpha tracks. */
  static class Track {
    /**
     * Position keys are written in the order they are added; nothing sorts them by time.
     */
    List<float[]> pos = new ArrayList<>();
    /**
     * Each inner list is one alpha track of {time, value} keys; the field-of-view test gives the
     * camera two such tracks.
     */
    List<List<float[]>> alpha = new ArrayList<>();

    Track pos(float time, float x, float y, float z) { pos.add(new float[] {time, x, y, z}); return this; }

    Track alpha(float... timeValuePairs) {
      List<float[]> keys = new ArrayList<>();
      // Values are read two at a time, so an odd number of arguments throws
      // ArrayIndexOutOfBoundsException on the last one.
      for (int i = 0; i < timeValuePairs.length; i += 2)
        keys.add(new float[] {timeValuePairs[i], timeValuePairs[i + 1]});
      alpha.add(keys);
      return this;
    }
  }

  /**
   * A single key at time 0 holds the node at that point for the whole scene.
   */
  static Track at(float x, float y, float z) {
    return new Track().pos(0, x, y, z);
  }

  /** A square of half-size 1 in the x-z plane, and its two faces turned to a camera on -y. */
  static final float[][] QUAD = {{-1, 0, -1}, {1, 0, -1}, {1, 0, 1}, {-1, 0, 1}};
  /**
   * The two triangles split the square along the diagonal from corner 0 to corner 2.
   */
  static final int[][] FRONT = {{0, 1, 2}, {0, 2, 3}};

  /** Surface 0 red; node 0 a camera at y = -10 looking at node 1, a target at the origin. */
  static SceneFile standard() throws IOException {
    // Scene time runs from 0 to 1000, and opacity 100 keeps surface 0 shown.
    return new SceneFile(0, 1000).surface(0xff0000, 100)
        .camera("camera", 1, at(0, -10, 0)).light("target", 0, 0, 0, at(0, 0, 0));
  }

  /** The standard scene with node 2 the square at the origin, on surface 0. */
  static SceneFile quad() throws IOException {
    // Added after the camera and the target, the quad is node 2.
    return standard().mesh("quad", 0, 0, QUAD, FRONT, null, at(0, 0, 0));
  }

  final int startTime, endTime;
  final List<Track> tracks = new ArrayList<>();
  /**
   * Each entry is a finished MATS record, and its index in the list is the surface number a mesh
   * refers to.
   */
  final List<byte[]> surfaces = new ArrayList<>();
  /**
   * Each node's bytes stay in their own stream, so the method that called node() can append the
   * fields of its kind after the common header.
   */
  final List<ByteArrayOutputStream> nodeStreams = new ArrayList<>();

  SceneFile(int startTime, int endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /** An untextured surface of the given colour; below 50 opacity it is hidden. */
  SceneFile surface(int color, int opacity) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Each record holds its tag, an int 0, the colour as an int, the opacity as one byte, and a
    // closing 0 byte.
    out.writeInt(MATS);
    out.writeInt(0);
    out.writeInt(color);
    out.writeByte(opacity);
    out.writeByte(0);
    surfaces.add(bytes.toByteArray());
    return this;
  }

  SceneFile camera(String name, int target, Track track) throws IOException {
    // Cameras and lights are written with colour 0 and surface -1.
    DataOutputStream out = node(name, 0, -1, track, CAM0);
    out.writeInt(target);
    return this;
  }

  SceneFile light(String name, float weight, float halfSize, float range, Track track) throws IOException {
    DataOutputStream out = node(name, 0, -1, track, OMNI);
    out.writeInt(0);
    out.writeFloat(weight);
    out.writeFloat(halfSize);
    out.writeFloat(range);
    return this;
  }

  /** A mesh of vertices {x, y, z}, faces {a, b, c}, and texture coordinates {u, v} per vertex or none. */
  SceneFile mesh(String name, int color, int surface, float[][] vertices, int[][] faces, float[][] uvs,
      Track track) throws IOException {
    DataOutputStream out = node(name, color, surface, track, TRIM);
    // The flag word depends on whether uvs is null, and the rest of the record includes or leaves
    // out the uv block and the second face pass to match.
    out.writeInt(uvs == null ? 0x63 : 0xfb);
    out.writeInt(vertices.length);
    out.writeByte(0);
    // Every float of each vertex is written, so the reader gets three per vertex only if each
    // given vertex has exactly three.
    for (float[] v : vertices)
      for (float c : v)
        out.writeFloat(c);
    if (uvs != null) {
      out.writeInt(uvs.length);
      out.writeByte(0);
      for (float[] uv : uvs) {
        out.writeFloat(uv[0]);
        out.writeFloat(uv[1]);
      }
    }
    // The face count is written once, then every face's indices follow once without uvs or twice
    // with them, each pass opening with byte 5.
    out.writeInt(faces.length);
    for (int pass = 0; pass < (uvs == null ? 1 : 2); pass++) {
      out.writeByte(5);
      for (int[] f : faces)
        for (int i : f)
          out.writeInt(i);
    }
    return this;
  }

  /**
   * Writes the header every node shares: the name ended by a 0 byte, colour, surface, a fixed row
   * of transform floats, then 1, the kind tag and 4. It returns the open stream for the caller to
   * append to.
   */
  private DataOutputStream node(String name, int color, int surface, Track track, int kind) throws IOException {
    // Tracks and node streams are added together, so track i belongs to node i.
    tracks.add(track);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // writeBytes keeps only the low byte of each char, so names should use one-byte characters.
    out.writeBytes(name);
    out.writeByte(0);
    out.writeInt(color);
    out.writeInt(surface);
    float[] transform = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0};
    for (float f : transform)
      out.writeFloat(f);
    out.writeInt(1);
    out.writeInt(kind);
    out.writeInt(4);
    nodeStreams.add(bytes);
    return out;
  }

  Path write(Path file) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(DART);
    out.writeInt(0);
    out.writeInt(SCEN);
    out.writeInt(0);
    // The count of top-level chunks: ANIM, HIER and MAT0, plus one NODE per node.
    out.writeInt(3 + nodeStreams.size());
    out.writeInt(ANIM);
    out.writeInt(0);
    // ANIM holds the track count and the start and end times, then every track in node order.
    out.writeInt(tracks.size());
    out.writeInt(startTime);
    out.writeInt(endTime);
    for (Track t : tracks) {
      out.writeInt(LNOD);
      out.writeInt(0);
      keys(out, t.pos);
      // Turn and scale each get one fixed key at time 0, so only position and alpha change over
      // time.
      keys(out, List.of(new float[] {0, 0, 0, 0, 1}));
      keys(out, List.of(new float[] {0, 1, 1, 1}));
      // The alpha track count goes out as a single byte, so it holds up to 255.
      out.writeByte(t.alpha.size());
      for (List<float[]> a : t.alpha)
        keys(out, a);
    }
    out.writeInt(HIER);
    out.writeInt(0);
    out.writeInt(nodeStreams.size());
    out.writeByte(0);
    // HIER writes the node count, a 0 byte, then -1 for every node.
    for (int i = 0; i < nodeStreams.size(); i++)
      out.writeInt(-1);
    out.writeInt(MAT0);
    out.writeInt(0);
    out.writeInt(surfaces.size());
    for (byte[] s : surfaces)
      out.write(s);
    for (ByteArrayOutputStream node : nodeStreams) {
      out.writeInt(NODE);
      out.writeInt(0);
      // Each node's header and body are copied out after the NODE tag and its 0.
      node.writeTo(out);
    }
    // Files.write creates or overwrites the file and returns its path for the loader.
    return Files.write(file, bytes.toByteArray());
  }

  private static void keys(DataOutputStream out, List<float[]> keys) throws IOException {
    out.writeInt(keys.size());
    for (float[] k : keys) {
      // The key time is cast to int, so a fractional time is cut down, and every later value of
      // the key is written as a float.
      out.writeInt((int) k[0]);
      for (int i = 1; i < k.length; i++)
        out.writeFloat(k[i]);
    }
  }
}
