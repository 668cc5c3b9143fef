/**
 * Draws a scene of objects (meshes, lights and cameras, told apart by their kind tag) into a
 * packed 0xRRGGBB frame buffer with a depth buffer, using fixed-point software rasterising. Setup
 * runs allocateMeshes, allocateSurfaces, addSurface or setSurface and allocateFaces, then
 * sortByType and initTables, which build the shade table, surface codes, camera projections,
 * bounds and normals. Each frame, renderScene rebuilds the hierarchy's matrices in camera space,
 * culls and projects each mesh, collects its front-facing triangles by reference into one shared
 * face list, adds light billboards and projects particles. renderSortedFaces then counting-sorts
 * that list by depth and draws each face: it clips, splits into a triangle fan, shades, and sends
 * each triangle to a span drawer picked by the surface kind. Much state passes through fields: the
 * current mesh matrix m00..tz, the viewport, the per-face colour and flags set by loadFace, and
 * the edge accumulators the row fillers advance.
 */
public class SceneRenderer {
    /**
     * Index into cameraIndices that selects the active view target and depth buffer.
     */
    int activeCamera;

    /**
     * Added to every vertex shade in drawFace before the 1.7 cap; reset puts it back to 0.
     */
    float brightness;

    /**
     * Twelve floats in the layout every matrix here uses: [0..8] a 3x3 rotation read as rows,
     * [9..11] a translation row, so a point maps as x*m[0] + y*m[3] + z*m[6] + m[9] and so on.
     * buildCameraMatrix builds it and applies it to worldMatrices in place.
     */
    float[] viewMatrix;

    /**
     * Per camera, six floats set by initTables: x scale, y scale, screen centre x and y, the roll
     * angle read by buildCameraMatrix, and the field-of-view angle read by setupViewport.
     */
    float[][] projection;

    /**
     * Per-object pixel height of a camera's target; initTables uses it for the row table and the
     * screen centre, setupViewport for viewHeight.
     */
    int[] heights;

    /**
     * Per camera, the buffer index where each pixel row begins, built by initTables as row times
     * width.
     */
    int[][] rowOffsets;

    int[][] lists;

    /**
     * For each camera, the index of the object whose position buildCameraMatrix aims at.
     */
    int[] parents;

    /**
     * Per-object pixel width of a camera's target; it is also the row stride in rowOffsets.
     */
    int[] widths;

    /**
     * Per camera, the depth buffer setupViewport selects; it holds camera depth in 16.16, and
     * smaller values are nearer.
     */
    int[][] depthRows;

    /**
     * Camera object indices filled by sortByType; activeCamera indexes into it.
     */
    int[] cameraIndices;

    /**
     * Scratch for the three rotation steps in buildCameraMatrix.
     */
    float[] tempMatrix;

    /**
     * The scene file's four-character chunk tags, named by their characters; kinds[] holds a
     * node's. sortByType sorts objects on TAG_CAM0, TAG_OMNI and TAG_TRIM.
     */
    public static final int TAG_ANIM = 1095649613;

    public static final int TAG_CAM0 = 1128353072;

    public static final int TAG_CAMT = 1128353108;

    public static final int TAG_HIER = 1212761426;

    public static final int TAG_LNOD = 1280200516;

    public static final int TAG_DART = 1145131604;

    public static final int TAG_MAT0 = 1296127024;

    public static final int TAG_MATS = 1296127059;

    public static final int TAG_MORP = 1297044048;

    public static final int TAG_NODE = 1313817669;

    public static final int TAG_OMNI = 1330466377;

    public static final int TAG_SCEN = 1396917582;

    public static final int TAG_TRIM = 1414678861;

    public static final int TAG_UNKN = 1431194446;

    /**
     * Change of shadeAcc per screen row, already shifted left by 8 from the per-1/256-row edge
     * step.
     */
    int shadeRowStep;

    /**
     * Per-row changes of texU and texV along the left edge, shifted like shadeRowStep in the 24.8
     * drawers.
     */
    int texURowStep;

    int texVRowStep;

    /**
     * Change of depthAcc per row along the left edge, shifted like shadeRowStep.
     */
    int depthStep;

    /**
     * Shade change per pixel along a span, in units of shade times 255 in 16.16, from the
     * triangle's plane gradient.
     */
    int shadeStep;

    /**
     * Per-pixel changes of u and v, in the same 255*65536 scale as the edge values, so their
     * integer part counts texels.
     */
    int texUStep;

    int texVStep;

    /**
     * Depth change per pixel along a span in 16.16, from the plane gradient of the triangle's
     * depth.
     */
    int depthDx;

    /**
     * The current mesh's camera-space matrix, copied from worldMatrices by renderScene: mRC holds
     * element R + 3*C, so camera x is x*m00 + y*m01 + z*m02 + tx. clipCode, projectVertices and
     * collectFaces read these, so they must hold the right mesh before those calls.
     */
    float m00;

    float m10;

    float ty;

    float tz;

    float m20;

    float m01;

    float m11;

    float m21;

    float m02;

    float m12;

    float m22;

    float tx;

    /**
     * Per face, seven row references: [0..2] the vertices' projVerts rows, [3..5] their UV pairs,
     * and [6] a four-float array of its own holding the camera-space normal and the light value.
     */
    float[][][] faces;

    /**
     * When set, drawFace fades each vertex shade by camera depth using fogNear, fogFar and
     * fogDensity.
     */
    boolean fogEnabled;

    /**
     * Factor on (fogFar - depth) in drawFace's fog fade; fogNear and fogFar are in camera depth
     * units.
     */
    float fogDensity;

    float fogFar;

    float fogNear;

    /**
     * OR of every mesh's faceFlags this frame; renderScene tests it before accumulateLighting.
     */
    int sceneFlags;

    /**
     * Shade at the left edge of the current row, in shade-times-255 16.16; the fillers advance it
     * by shadeRowStep.
     */
    int shadeAcc;

    /**
     * Set by loadFace from hasTexture; it makes drawFace carry a vertex's slot-9 light value into
     * clip slot 6 and on into the shade.
     */
    boolean textured;

    /**
     * Per surface kind 0 to 12, how drawFace derives the vertex shade: 1 and 2 use the carried
     * vertex value, 3 uses faceLight, 0 leaves the copied value alone.
     */
    int[] shadeModes;

    /**
     * Per surface kind, whether the slot-9 vertex value is carried into the shade.
     */
    boolean[] hasTexture;

    int shadeMode;

    /**
     * Per face: [0] a colour used when the face has no surface, [1] the surface index or -1, [2]
     * the OR of the vertices' flags, the surface code and 0x80000000.
     */
    int[][] faceAttrs;

    /**
     * Index of the first reserved surface slot; initTables gives it to lights that have no
     * surface.
     */
    int defaultSurface;

    /**
     * Number of extra surface slots allocateSurfaces adds after the requested count; the
     * constructor sets 10.
     */
    int reservedFaces;

    /**
     * Shade lookup: 8192 zero entries, then 512 rows of 256, indexed as shade row times 256 plus a
     * channel value.
     */
    int[] shadeTable;

    /**
     * Screen centre x; with scaleX a camera-space point maps to x / y * scaleX + offsetX, the same
     * formula in clipCode, projectVertices, the clippers, emitSpriteQuads and projectSprites.
     */
    float offsetX;

    float offsetY;

    /**
     * Pixels per unit of x / depth, from projection[0] times cot(fov); scaleY is the same for z
     * and is negative.
     */
    float scaleX;

    float scaleY;

    /**
     * Packed 0xRRGGBB colour of the face being drawn, set by loadFace.
     */
    int currentColor;

    /**
     * Entries in the shared face list; renderScene resets it, and collectFaces and emitSpriteQuads
     * append.
     */
    int faceCount;

    /**
     * OR of the codes of the faces collectFaces kept for the current mesh; renderScene tests it
     * per mesh.
     */
    int faceFlags;

    int viewHeight;

    /**
     * The face's light value from faces[face][6][3], copied by loadFace and used by shade modes 1
     * and 3.
     */
    float faceLight;

    boolean[] surfaceVisible;

    /**
     * Packed 0xRRGGBB pixels indexed as rowStart[y] + x.
     */
    int[] frameBuffer;

    /**
     * True selects the opaque fill variants in the span drawers, false the additive ones;
     * renderSortedFaces sets it from the surface's hidden flag.
     */
    boolean drawBlend;

    /**
     * Texels of the current surface, read as index v * 256 + u with both wrapped to 0..255.
     */
    int[] textureBuffer;

    int viewWidth;

    /**
     * Row start table of the active camera, from rowOffsets.
     */
    int[] rowStart;

    int[] depthBuffer;

    /**
     * The surface arrays (colours, textures, hidden, codes, kinds) are sized by allocateSurfaces
     * to the requested count plus reservedFaces and are indexed by surface number.
     */
    int[] surfaceColors;

    int[][] surfaceTextures;

    int[] surfaceCode;

    /**
     * A hidden surface's faces are drawn in the second, additive pass; reserved slots start
     * hidden.
     */
    boolean[] hidden;

    int[] surfaceKinds;

    /**
     * Capacity of the face list; collectFaces stops adding at this count.
     */
    int maxFaces;

    /**
     * Slot limit for addParticleSystem; allocateParticleSystems sets it.
     */
    int maxParticleSystems;

    /**
     * Plane constant for clipByPlane, paired with the plane normal lightX, lightY, lightZ.
     */
    float clipOffset;

    /**
     * Per-mesh colour that collectFaces copies into faceAttrs[0]; loadFace uses it for faces with
     * no surface.
     */
    int[] surfaceIds;

    int[] groups;

    /**
     * Per-object matrix applied after baseMatrices, and again for every descendant when
     * updateWorldMatrices walks up parentLinks.
     */
    float[][] localMatrices;

    /**
     * Per-object surface index or -1; initTables gives lights without one defaultSurface.
     */
    int[] textureIds;

    String[] labels;

    /**
     * Per-object matrix applied first when updateWorldMatrices rebuilds a world matrix.
     */
    float[][] baseMatrices;

    /**
     * Per-object parent index, -1 at a root; the chains must end at -1.
     */
    int[] parentLinks;

    /**
     * Per-object matrices rebuilt each frame, then turned into camera space in place by
     * buildCameraMatrix.
     */
    float[][] worldMatrices;

    /**
     * Per-object four-character tag; sortByType buckets on it.
     */
    int[] kinds;

    int cameraCount;

    int surfaceCount;

    int objectCount;

    int lightCount;

    int particleSystemCount;

    int meshCount;

    /**
     * Plane normal for clipByPlane.
     */
    float lightX;

    float lightY;

    float lightZ;

    /**
     * Light object indices filled by sortByType; accumulateLighting, applyOcclusion and
     * emitSpriteQuads walk them.
     */
    int[] lightIndices;

    int[] pendingIds;

    /**
     * Per-light strength used by applyOcclusion.
     */
    float[] radii;

    /**
     * Per-light reach distance; lights whose reach is within halfSizes + 0.5 add no light.
     */
    float[] dists;

    /**
     * Per-light half size of the billboard square emitSpriteQuads builds; below 0.5 no square is
     * made.
     */
    float[] halfSizes;

    /**
     * Per fan triangle vertex, ten floats of which [0..5] are used: screen x, screen y, camera
     * depth, shade, u, v.
     */
    float[] v0;

    float[] v1;

    float[] v2;

    /**
     * References to v0, v1 and v2 ordered by screen y, set by sortVerticesByY.
     */
    float[] top;

    float[] mid;

    float[] bot;

    /**
     * Twelve-float scratch matrix for projectSprites.
     */
    float[] tempVec;

    ParticleSystem[] particleSystems;

    /**
     * Surface kind of the current face, 0 when it has none; drawFace dispatches on it.
     */
    int faceKind;

    /**
     * Twenty rows of 16 floats that hold the vertices of the face being clipped; drawFace reuses
     * them from the start for every face.
     */
    float[][] clipPool;

    /**
     * Next free clipPool row; drawFace resets it to 0 for each face.
     */
    int clipPoolIndex;

    /**
     * Set by loadFace from hasUV2Modes; it makes drawFace copy the face's UV pairs into clip slots
     * 7 and 8.
     */
    boolean hasUV2;

    boolean[] hasUV2Modes;

    /**
     * One bucket per 8-bit depth key for sortFacesByDepth.
     */
    int[] sortCounts;

    /**
     * Per mesh, min x, y, z then max x, y, z of its untransformed vertices.
     */
    float[][] boundBoxes;

    /**
     * Per mesh face, at least eight ints: [0..2] vertex indices, [3..5] uvOut rows, [6] surface
     * index or -1, [7] surface code.
     */
    int[][][] faceIndices;

    /**
     * Per vertex, its flags this frame: the code from vertexFlags, outcode bits in the low six
     * bits, and 0x80000000 once a kept face uses it.
     */
    int[][] faceIdx;

    /**
     * Per vertex, the surface code initTables stamps; projectVertices starts each frame's flags
     * from it.
     */
    int[][] vertexFlags;

    /**
     * Per mesh face, its unit normal in the mesh's own coordinates.
     */
    float[][][] faceNormals;

    /**
     * Per mesh, UV pairs that faces reference through faceIndices slots 3..5.
     */
    float[][][] uvOut;

    /**
     * Per mesh, vertex normals as flat x, y, z triples.
     */
    float[][] vertexNormals;

    int[] faceCountOf;

    /**
     * Per-mesh flag; with 0, initTables makes the mesh drop a surface that has a texture array.
     */
    int[] doubleSided;

    int[] vertexCount;

    /**
     * Per mesh vertex, at least ten floats: [0..2] camera x, y, z, [3] and [4] screen x and y, [5]
     * 1/depth, [6..8] camera-space vertex normal, [9] light value.
     */
    float[][][] projVerts;

    /**
     * Per mesh, untransformed vertex coordinates as flat x, y, z triples.
     */
    float[][] worldVerts;

    int[] meshIndices;

    /**
     * u and v at the current row's left edge, in 255*65536 units.
     */
    int texU;

    int texV;

    /**
     * Swap slot used to exchange clipA and clipB between clip passes.
     */
    float[][] clipTemp;

    /**
     * Input ring of the next clip pass; clipB receives its output.
     */
    float[][] clipA;

    float[][] clipB;

    /**
     * Face indices in ascending depth-key order, written by sortFacesByDepth.
     */
    int[] sortedFaces;

    /**
     * Far limit of camera depth; it only sets outcode bit 0x20 and faces are not clipped against
     * it.
     */
    float farPlane;

    float nearPlane;

    /**
     * Per face, mean camera depth clamped to 0..255, the sort key.
     */
    int[] faceDepthKeys;

    /**
     * Depth at the current row's left edge in 16.16; the fillers advance it by depthStep.
     */
    int depthAcc;

    /**
     * Writes at surfaceCount without a bound check. At most the count given to allocateSurfaces may
     * be added, or the reserved slots after it get overwritten.
     */
    public int addSurface(int kind, int color, int[] indices) {
        this.surfaceColors[this.surfaceCount] = color;
        this.surfaceTextures[this.surfaceCount] = indices;
        // setFaceKind runs after the increment, so its bound test index < surfaceCount +
        // reservedFaces always passes here.
        int index = this.surfaceCount++;
        setFaceKind(index, kind);
        return index;
    }

    /**
     * Like the other overload but with a null texture, which initTables keeps even for meshes that
     * are not double-sided.
     */
    public int addSurface(int kind, int color) {
        this.surfaceColors[this.surfaceCount] = color;
        this.surfaceTextures[this.surfaceCount] = null;
        int index = this.surfaceCount++;
        setFaceKind(index, kind);
        return index;
    }

    /**
     * Overwrites an existing slot, reserved slots included; when index fails setFaceKind's bound
     * the colour and texture are still stored while code and kind keep their old values.
     */
    public int setSurface(int index, int kind, int color, int[] indices) {
        this.surfaceColors[index] = color;
        this.surfaceTextures[index] = indices;
        setFaceKind(index, kind);
        return index;
    }

    /**
     * Returns -1 once maxParticleSystems slots are taken, and otherwise the new slot index.
     */
    public int addParticleSystem(int capacity, int drawStyle) {
        if(this.particleSystemCount >= this.maxParticleSystems)
            return -1;
        else {
            this.particleSystems[this.particleSystemCount] = new ParticleSystem(capacity, 32, drawStyle);
            return this.particleSystemCount++;
        }
    }

    /**
     * Buckets objects by kind into three index lists, each allocated for the full object count.
     * meshCount, lightCount and cameraCount give how many entries are valid.
     */
    public final void sortByType() {
        this.cameraCount = 0;
        // Each list is sized for every object, since any number of objects may share a kind.
        this.cameraIndices = new int[this.objectCount];
        this.lightCount= 0;
        this.lightIndices = new int[this.objectCount];
        this.meshCount = 0;
        this.meshIndices = new int[this.objectCount];
        // Objects of any other kind land in no list; updateWorldMatrices still transforms them.
        for(int i = 0; i < this.objectCount; i++)
            switch(this.kinds[i]) {
                case TAG_CAM0:
                    this.cameraIndices[this.cameraCount++] = i;
                    break;

                case TAG_OMNI:
                    this.lightIndices[this.lightCount++] = i;
                    break;

                case TAG_TRIM:
                    this.meshIndices[this.meshCount++] = i;
                    break;
            }

    }

    /**
     * Builds viewMatrix for the object at cameraIndices[activeCamera], looking toward the position
     * of parents[index]. The first matrix turns toward the target in the horizontal x-y plane, the
     * second tilts by the elevation angle, and the third rolls by projection[index][4].
     */
    private final void buildCameraMatrix() {
        // Camera and target positions are the translation rows of their world matrices, read
        // before this method rewrites those matrices.
        int index = this.cameraIndices[this.activeCamera];
        float ox = this.worldMatrices[index][9];
        float oy = this.worldMatrices[index][10];
        float oz = this.worldMatrices[index][11];
        int parent = this.parents[index];
        float px = this.worldMatrices[parent][9];
        float py = this.worldMatrices[parent][10];
        float pz = this.worldMatrices[parent][11];
        float dx = px - ox;
        float dy = py - oy;
        float dz = pz - oz;
        // horiz is 0 when the target lies straight above or below the camera, making nx and ny
        // NaN, so camera and target must differ in x or y.
        float horiz = (float)Math.sqrt(dy * dy + dx * dx);
        float len = (float)Math.sqrt(dy * dy + dx * dx + dz * dz);
        float nx = dx / horiz;
        float ny = dy / horiz;
        // First matrix turns the horizontal heading onto +y: with row vectors, (nx, ny, 0) times
        // it gives x = nx*ny - ny*nx = 0 and y = nx*nx + ny*ny = 1. +y is the depth axis
        // everywhere else.
        setIdentity(this.tempMatrix);
        this.tempMatrix[0] = ny;
        this.tempMatrix[1] = nx;
        this.tempMatrix[2] = 0.0F;
        this.tempMatrix[3] = -nx;
        this.tempMatrix[4] = ny;
        this.tempMatrix[5] = 0.0F;
        this.tempMatrix[6] = 0.0F;
        this.tempMatrix[7] = 0.0F;
        this.tempMatrix[8] = 1.0F;
        // viewMatrix starts as the heading rotation; the later steps right-multiply it.
        copyMatrix(this.tempMatrix, this.viewMatrix);
        // Second matrix tilts about x: the direction after the first step is (0, hy, nz), and it
        // maps to y = hy*hy + nz*nz = 1, z = -hy*nz + nz*hy = 0. Example: camera at the origin and
        // target at (0, 10, 0) give nx 0, ny 1, hy 1, nz 0, so both matrices are the identity.
        float nz = dz / len;
        float hy = horiz / len;
        this.tempMatrix[0] = 1.0F;
        this.tempMatrix[1] = 0.0F;
        this.tempMatrix[2] = 0.0F;
        this.tempMatrix[3] = 0.0F;
        this.tempMatrix[4] = hy;
        this.tempMatrix[5] = -nz;
        this.tempMatrix[6] = 0.0F;
        this.tempMatrix[7] = nz;
        this.tempMatrix[8] = hy;
        multiplyMatrix(this.tempMatrix, this.viewMatrix);
        // Translation is minus the camera position times the rotation so far, putting the camera
        // at the origin; it is set before the roll so the roll multiply rotates it too.
        this.viewMatrix[9] = -ox * this.viewMatrix[0] - oy * this.viewMatrix[3] - oz * this.viewMatrix[6];
        this.viewMatrix[10] = -ox * this.viewMatrix[1] - oy * this.viewMatrix[4] - oz * this.viewMatrix[7];
        this.viewMatrix[11] = -ox * this.viewMatrix[2] - oy * this.viewMatrix[5] - oz * this.viewMatrix[8];
        // Roll turns in the x-z plane, around the y depth axis; initTables sets this angle to 0.
        float s = (float)Math.sin(this.projection[index][4]);
        float c = (float)Math.cos(this.projection[index][4]);
        this.tempMatrix[0] = c;
        this.tempMatrix[1] = 0.0F;
        this.tempMatrix[2] = -s;
        this.tempMatrix[3] = 0.0F;
        this.tempMatrix[4] = 1.0F;
        this.tempMatrix[5] = 0.0F;
        this.tempMatrix[6] = s;
        this.tempMatrix[7] = 0.0F;
        this.tempMatrix[8] = c;
        multiplyMatrix(this.tempMatrix, this.viewMatrix);
        // Applied in place to every object, so worldMatrices hold camera space until
        // updateWorldMatrices rebuilds them.
        for(int i = 0; i < this.objectCount; i++)
            multiplyMatrix(this.viewMatrix, this.worldMatrices[i]);

    }

    /**
     * Rebuilds each world matrix from scratch as base, then its own local, then each ancestor's
     * local from child to root, using multiplyMatrix's target-then-m order. A cycle in parentLinks
     * would never reach -1 and the walk would not end.
     */
    private final void updateWorldMatrices() {
        for(int i = 0; i < this.objectCount; i++) {
            float[] world = this.worldMatrices[i];
            // Copying from baseMatrices first discards last frame's camera-space result.
            copyMatrix(this.baseMatrices[i], world);
            multiplyMatrix(this.localMatrices[i], world);
            int node;
            // The update clause multiplies the parent's local matrix after the body has moved node
            // to that parent.
            for(node = i; this.parentLinks[node] != -1; multiplyMatrix(this.localMatrices[node], world))
                node = this.parentLinks[node];

        }

    }

    /**
     * Axis-aligned box of each mesh's untransformed vertices for isOnScreen, which transforms it
     * corner by corner. It runs from initTables, so it reflects the vertex arrays at that time.
     * Vertex 0 is read unconditionally, so each mesh needs at least one vertex.
     */
    private void computeBounds() {
        // Sized for all objects, but only mesh rows are filled; the others stay zero.
        this.boundBoxes = new float[this.objectCount][6];
        for(int i = 0; i < this.meshCount; i++) {
            int mesh = this.meshIndices[i];
            float minX;
            float maxX = minX = this.worldVerts[mesh][0];
            float minY;
            float maxY = minY = this.worldVerts[mesh][1];
            float minZ;
            float maxZ = minZ = this.worldVerts[mesh][2];
            // k starts at 3 because vertex 0 already seeded min and max.
            int k = 3;
            for(int v = 1; v < this.vertexCount[mesh]; v++) {
                float vx = this.worldVerts[mesh][k++];
                float vy = this.worldVerts[mesh][k++];
                float vz = this.worldVerts[mesh][k++];
                if(vx < minX)
                    minX = vx;
                if(vx > maxX)
                    maxX = vx;
                if(vy < minY)
                    minY = vy;
                if(vy > maxY)
                    maxY = vy;
                if(vz < minZ)
                    minZ = vz;
                if(vz > maxZ)
                    maxZ = vz;
            }

            this.boundBoxes[mesh][0] = minX;
            this.boundBoxes[mesh][1] = minY;
            this.boundBoxes[mesh][2] = minZ;
            this.boundBoxes[mesh][3] = maxX;
            this.boundBoxes[mesh][4] = maxY;
            this.boundBoxes[mesh][5] = maxZ;
        }

    }

    /**
     * Each light in lightIndices adds a Lambert term to face[6][3] for faces whose flags match
     * 0x54000000. Lights whose dists is within halfSizes + 0.5 are skipped. Light and face
     * positions are both in camera space at this point.
     */
    private void accumulateLighting() {
        float[][][] faces = this.faces;
        int faceCount = this.faceCount;
        for(int i = 0; i < this.lightCount; i++) {
            int mesh = this.lightIndices[i];
            float ox = this.worldMatrices[mesh][9];
            float oy = this.worldMatrices[mesh][10];
            float oz = this.worldMatrices[mesh][11];
            if(this.dists[mesh] <= this.halfSizes[mesh] + 0.5F)
                continue;
            for(int f = 0; f < faceCount; f++)
                if((this.faceAttrs[f][2] & 0x54000000) == 1409286144) {
                    float[] a6 = faces[f][6];
                    // The lit point is the centroid of the face's camera-space vertex positions in
                    // slots 0..2.
                    float cx = (faces[f][0][0] + faces[f][1][0] + faces[f][2][0]) / 3F;
                    float cy = (faces[f][0][1] + faces[f][1][1] + faces[f][2][1]) / 3F;
                    float cz = (faces[f][0][2] + faces[f][1][2] + faces[f][2][2]) / 3F;
                    float dx = ox - cx;
                    float dy = oy - cy;
                    float dz = oz - cz;
                    // Unit direction from centroid to light. Example: a light along the face
                    // normal gives dot 1 and adds 1.0; a light behind the face gives a negative
                    // dot and adds nothing.
                    float inv = 1.0F / (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
                    float dot = dx * inv * a6[0] + dy * inv * a6[1] + dz * inv * a6[2];
                    if(dot > 0.0F)
                        a6[3] += dot;
                }

        }

        // Sums from several lights are capped at 1 after all lights are added; loadFace then
        // copies a6[3] into faceLight.
        for(int i = 0; i < faceCount; i++) {
            float[] a6 = faces[i][6];
            if(a6[3] > 1.0F)
                a6[3] = 1.0F;
        }

    }

    /**
     * Adds a distance falloff from each light to the slot-9 value of the mesh's projected
     * vertices, which drawFace carries into the shade for kinds with hasTexture. projectVertices
     * zeroes slot 9 each frame, and this must follow collectFaces, which sets the 0x80000000 used
     * mark tested below.
     */
    private void applyOcclusion(int mesh) {
        float[][] projected = this.projVerts[mesh];
        int[] flags = this.faceIdx[mesh];
        int count = this.vertexCount[mesh];
        int faceCount = this.faceCount;
        for(int i = 0; i < this.lightCount; i++) {
            int other = this.lightIndices[i];
            float ox = this.worldMatrices[other][9];
            float oy = this.worldMatrices[other][10];
            float oz = this.worldMatrices[other][11];
            float dist = this.dists[other];
            if(dist <= this.halfSizes[other] + 0.5F)
                continue;
            // radii gives the strength, dists the reach.
            float weight = this.radii[other];
            for(int v = 0; v < count; v++)
                if((flags[v] & 0xc2000000) == -1040187392) {
                    float[] p = projected[v];
                    float dx = ox - p[0];
                    float dy = oy - p[1];
                    float dz = oz - p[2];
                    float d = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Linear falloff: radii 0.5, dists 10 and a vertex 4 away add 0.5 * (1 - 0.4)
                    // = 0.3; vertices at or beyond dists get nothing.
                    if(d < dist)
                        p[9] += weight * (1.0F - (d / dist));
                }

        }

        // Caps the summed value at 1 after every light has added its share.
        for(int i = 0; i < count; i++) {
            float[] p = projected[i];
            if(p[9] > 1.0F)
                p[9] = 1.0F;
        }

    }

    // outcode bits: 1/2 left/right, 4/8 top/bottom, 0x10/0x20 near/far
    private int clipCode(float x, float y, float z) {
        // Same transform and projection as projectVertices, so a box corner gets the outcode a
        // vertex at that spot would get.
        float cx = x * this.m00 + y * this.m01 + z * this.m02 + this.tx;
        float cy = x * this.m10 + y * this.m11 + z * this.m12 + this.ty;
        float cz = x * this.m20 + y * this.m21 + z * this.m22 + this.tz;
        // cy is camera depth; at or below 0 the screen values flip or blow up, but the near bit
        // 0x10 is set for any cy below nearPlane.
        float inv = 1.0F / cy;
        float sx = cx * inv * this.scaleX + this.offsetX;
        float sy = cz * inv * this.scaleY + this.offsetY;
        int code = 0;
        if(sx < 0.0F)
            code |= 1;
        else
        if(sx > this.viewWidth)
            code |= 2;
        if(sy < 0.0F)
            code |= 4;
        else
        if(sy > this.viewHeight)
            code |= 8;
        if(cy < this.nearPlane)
            code |= 0x10;
        else
        if(cy > this.farPlane)
            code |= 0x20;
        return code;
    }

    /**
     * Sets the drawing state for one face: colour, texture, kind and the flags drawFace uses;
     * index is the face's surface from faceAttrs[face][1].
     */
    private void loadFace(int index, int face) {
        this.faceLight = this.faces[face][6][3];
        // Without a surface, the colour is faceAttrs[face][0] (collectFaces copies
        // surfaceIds[mesh] there) and kind 0 draws a plain fill; shadeMode is not changed in this
        // branch.
        if(index == -1) {
            this.textured = false;
            this.hasUV2 = false;
            this.currentColor = this.faceAttrs[face][0];
            this.faceKind = 0;
        } else {
            this.currentColor = this.surfaceColors[index];
            // The surface's texel array is taken by reference.
            this.textureBuffer = this.surfaceTextures[index];
            int kind = this.surfaceKinds[index];
            this.faceKind = kind;
            this.textured = this.hasTexture[kind];
            this.hasUV2 = this.hasUV2Modes[kind];
            this.shadeMode = this.shadeModes[kind];
        }
    }

    /**
     * Clips the closed polygon in clipA[0..count], where clipA[count] repeats clipA[0], to screen
     * x >= 0 on slot 3, writing survivors and crossing points into clipB and returning their
     * count. The right edge is not clipped; the span fillers clamp columns to viewWidth instead.
     */
    private int clipScreenX(int count) {
        float[] prev = this.clipA[0];
        float prevVal = prev[3];
        int prevInside = !(prevVal >= 0.0F) ? 0 : 1;
        int outCount = 0;
        for(int i = 1; i <= count; i++) {
            float[] cur = this.clipA[i];
            float curVal = cur[3];
            int curInside = !(curVal >= 0.0F) ? 0 : 1;
            if((prevInside ^ curInside) != 0) {
                // t is where the edge crosses x = 0. Example: prev x -2 and cur x 6 give t = -2 /
                // -8 = 0.25.
                float t = prevVal / (prevVal - curVal);
                // A convex polygon crosses a plane at most twice, so each pass takes at most two
                // pool rows and adds at most one vertex: a triangle through three passes needs at
                // most 3 + 6 of the 20 rows and ends with at most 6 vertices.
                float[] clip = this.clipPool[this.clipPoolIndex++];
                // Only slots 1 and 3..8 are interpolated; slots 0 and 2 are not read after screen
                // clipping, since drawFace copies from slot 3 on.
                clip[5] = clip[1] = prev[1] + (cur[1] - prev[1]) * t;
                // Set to exactly 0 rather than interpolated, so the fillers' unclamped left start
                // stays at or above column 0.
                clip[3] = 0.0F;
                clip[4] = prev[4] + (cur[4] - prev[4]) * t;
                if(this.textured)
                    clip[6] = prev[6] + (cur[6] - prev[6]) * t;
                if(this.hasUV2) {
                    clip[7] = prev[7] + (cur[7] - prev[7]) * t;
                    clip[8] = prev[8] + (cur[8] - prev[8]) * t;
                }
                this.clipB[outCount++] = clip;
            }
            // The inside test is >= 0, so a vertex exactly on the edge is kept.
            if(curInside != 0)
                this.clipB[outCount++] = cur;
            prevInside = curInside;
            prev = cur;
            prevVal = curVal;
        }

        return outCount;
    }

    /**
     * Clips against the camera-space plane lightX*x + lightY*y + lightZ*z + clipOffset >= 0, then
     * reprojects each new point to screen slots 3 and 4 with the projectVertices formula.
     */
    private int clipByPlane(int count) {
        float[] prev = this.clipA[0];
        float prevVal = prev[0] * this.lightX + prev[1] * this.lightY + prev[2] * this.lightZ + this.clipOffset;
        int prevInside = !(prevVal >= 0.0F) ? 0 : 1;
        int outCount = 0;
        for(int i = 1; i <= count; i++) {
            float[] cur = this.clipA[i];
            float curVal = cur[0] * this.lightX + cur[1] * this.lightY + cur[2] * this.lightZ + this.clipOffset;
            int curInside = !(curVal >= 0.0F) ? 0 : 1;
            if((prevInside ^ curInside) != 0) {
                float t = prevVal / (prevVal - curVal);
                float[] clip = this.clipPool[this.clipPoolIndex++];
                clip[0] = prev[0] + (cur[0] - prev[0]) * t;
                clip[1] = prev[1] + (cur[1] - prev[1]) * t;
                clip[2] = prev[2] + (cur[2] - prev[2]) * t;
                // Slot 5 becomes camera depth, matching what drawFace stores there.
                float invDepth = 1.0F / clip[1];
                clip[3] = clip[0] * invDepth * this.scaleX + this.offsetX;
                clip[4] = clip[2] * invDepth * this.scaleY + this.offsetY;
                clip[5] = clip[1];
                if(this.textured)
                    clip[6] = prev[6] + (cur[6] - prev[6]) * t;
                if(this.hasUV2) {
                    clip[7] = prev[7] + (cur[7] - prev[7]) * t;
                    clip[8] = prev[8] + (cur[8] - prev[8]) * t;
                }
                this.clipB[outCount++] = clip;
            }
            if(curInside != 0)
                this.clipB[outCount++] = cur;
            prevInside = curInside;
            prev = cur;
            prevVal = curVal;
        }

        return outCount;
    }

    /**
     * Like clipScreenX but on screen y in slot 4 against y >= 0; rows past the bottom are clamped
     * by the fillers through viewHeight.
     */
    private int clipScreenY(int count) {
        float[] prev = this.clipA[0];
        float prevVal = prev[4];
        int prevInside = !(prevVal >= 0.0F) ? 0 : 1;
        int outCount = 0;
        for(int i = 1; i <= count; i++) {
            float[] cur = this.clipA[i];
            float curVal = cur[4];
            int curInside = !(curVal >= 0.0F) ? 0 : 1;
            if((prevInside ^ curInside) != 0) {
                float t = prevVal / (prevVal - curVal);
                float[] clip = this.clipPool[this.clipPoolIndex++];
                clip[5] = clip[1] = prev[1] + (cur[1] - prev[1]) * t;
                clip[3] = prev[3] + (cur[3] - prev[3]) * t;
                clip[4] = 0.0F;
                if(this.textured)
                    clip[6] = prev[6] + (cur[6] - prev[6]) * t;
                if(this.hasUV2) {
                    clip[7] = prev[7] + (cur[7] - prev[7]) * t;
                    clip[8] = prev[8] + (cur[8] - prev[8]) * t;
                }
                this.clipB[outCount++] = clip;
            }
            if(curInside != 0)
                this.clipB[outCount++] = cur;
            prevInside = curInside;
            prev = cur;
            prevVal = curVal;
        }

        return outCount;
    }

    /**
     * Keeps the part with camera depth (slot 1) at or beyond nearPlane. New points interpolate
     * camera x, y and z and are reprojected to screen from those. Example: nearPlane 1, prev depth
     * 0.5, cur depth 3 give t = -0.5 / -2.5 = 0.2 and depth exactly 1.0.
     */
    private int clipNearPlane(int count) {
        float[] prev = this.clipA[0];
        float prevVal = prev[1] - this.nearPlane;
        int prevInside = !(prevVal >= 0.0F) ? 0 : 1;
        int outCount = 0;
        for(int i = 1; i <= count; i++) {
            float[] cur = this.clipA[i];
            float curVal = cur[1] - this.nearPlane;
            int curInside = !(curVal >= 0.0F) ? 0 : 1;
            if((prevInside ^ curInside) != 0) {
                float t = prevVal / (prevVal - curVal);
                float[] clip = this.clipPool[this.clipPoolIndex++];
                clip[0] = prev[0] + (cur[0] - prev[0]) * t;
                clip[5] = clip[1] = prev[1] + (cur[1] - prev[1]) * t;
                clip[2] = prev[2] + (cur[2] - prev[2]) * t;
                float invDepth = 1.0F / clip[1];
                clip[3] = clip[0] * invDepth * this.scaleX + this.offsetX;
                clip[4] = clip[2] * invDepth * this.scaleY + this.offsetY;
                if(this.textured)
                    clip[6] = prev[6] + (cur[6] - prev[6]) * t;
                if(this.hasUV2) {
                    clip[7] = prev[7] + (cur[7] - prev[7]) * t;
                    clip[8] = prev[8] + (cur[8] - prev[8]) * t;
                }
                this.clipB[outCount++] = clip;
            }
            if(curInside != 0)
                this.clipB[outCount++] = cur;
            prevInside = curInside;
            prev = cur;
            prevVal = curVal;
        }

        return outCount;
    }

    /**
     * Copies the twelve floats of the shared matrix layout.
     */
    public final void copyMatrix(float[] src, float[] dst) {
        System.arraycopy(src, 0, dst, 0, 12);
    }

    /**
     * Trivial reject on the transformed box: keeps a running AND of the eight corner outcodes and
     * returns true once it reaches 0. It returns false only when all eight corners share an
     * outside bit, so a box outside across a corner can still pass.
     */
    private boolean isOnScreen(int mesh) {
        float minX = this.boundBoxes[mesh][0];
        float minY = this.boundBoxes[mesh][1];
        float minZ = this.boundBoxes[mesh][2];
        float maxX = this.boundBoxes[mesh][3];
        float maxY = this.boundBoxes[mesh][4];
        float maxZ = this.boundBoxes[mesh][5];
        // A corner inside every plane accepts at once.
        int code = clipCode(minX, minY, minZ);
        if(code == 0)
            return true;
        int shared1 = code & clipCode(minX, minY, maxZ);
        if(shared1 == 0)
            return true;
        int shared2 = shared1 & clipCode(minX, maxY, minZ);
        if(shared2 == 0)
            return true;
        int shared3 = shared2 & clipCode(minX, maxY, maxZ);
        if(shared3 == 0)
            return true;
        int shared4 = shared3 & clipCode(maxX, minY, minZ);
        if(shared4 == 0)
            return true;
        int shared5 = shared4 & clipCode(maxX, minY, maxZ);
        if(shared5 == 0)
            return true;
        int shared6 = shared5 & clipCode(maxX, maxY, minZ);
        if(shared6 == 0)
            return true;
        return (shared6 & clipCode(maxX, maxY, maxZ)) == 0;
    }

    /**
     * Draws one face: copies its three vertices into pool rows, clips when any vertex is out to
     * the left, top or near side, fans the polygon into triangles, shades and fogs each vertex,
     * and dispatches on faceKind. loadFace must run first for the same face.
     */
    private void drawFace(int face) {
        float[][] source = this.faces[face];
        int count = 3;
        this.clipPoolIndex = 0;
        // Each pool row gets screen x and y in slots 3 and 4, camera depth in slot 5, the slot-9
        // light value in slot 6, and the UV pair in 7 and 8; slots 0..2 keep camera x, y, z for
        // clipNearPlane.
        for(int v = 0; v < count; v++) {
            float[] src = source[v];
            float[] dst = this.clipPool[this.clipPoolIndex++];
            this.clipA[v] = dst;
            System.arraycopy(src, 0, dst, 0, 5);
            dst[5] = src[1];
            if(this.textured)
                dst[6] = src[9];
            if(this.hasUV2) {
                float[] uv = source[3 + v];
                dst[7] = uv[0];
                dst[8] = uv[1];
            }
        }

        // 0x15 covers bits 1, 4 and 0x10 from any vertex: left, top and near. Sprite faces set
        // exactly 0x15, so they always pass through the clippers.
        if((this.faceAttrs[face][2] & 0x15) != 0) {
            // Closes the ring: each clipper reads clipA[0..count] with the last entry repeating
            // the first.
            this.clipA[count] = this.clipA[0];
            int nearCount = clipNearPlane(count);
            if(nearCount < 3)
                return;
            // Swap so the last pass's output becomes the next pass's input.
            this.clipTemp = this.clipA;
            this.clipA = this.clipB;
            this.clipB = this.clipTemp;
            this.clipA[nearCount] = this.clipA[0];
            int xCount = clipScreenX(nearCount);
            if(xCount < 3)
                return;
            this.clipTemp = this.clipA;
            this.clipA = this.clipB;
            this.clipB = this.clipTemp;
            this.clipA[xCount] = this.clipA[0];
            count = clipScreenY(xCount);
            if(count < 3)
                return;
        } else {
            // Unclipped faces swap too, so after either branch clipB holds the final polygon.
            this.clipTemp = this.clipA;
            this.clipA = this.clipB;
            this.clipB = this.clipTemp;
        }
        // v0 receives slots 3..8: screen x, screen y, depth, shade, u, v.
        System.arraycopy(this.clipB[0], 3, this.v0, 0, 6);
        // Mode 1 scales the vertex value by faceLight, 2 uses the vertex value, 3 uses faceLight,
        // and 0 leaves the copied value. Example: mode 1, value 0.5, faceLight 1, brightness 0
        // gives 0.8 + 0.125 = 0.925.
        if(this.shadeMode == 1)
            this.v0[3] = 1.6F * this.v0[3] * this.faceLight + this.brightness + 0.125F;
        else
        if(this.shadeMode == 2)
            this.v0[3] = 1.6F * this.v0[3] + this.brightness + 0.125F;
        else
        if(this.shadeMode == 3)
            this.v0[3] = 1.6F * this.faceLight + this.brightness + 0.125F;
        // The 1.7 cap keeps shade times 255 (433) within the 512 rows of shadeTable.
        if(this.v0[3] > 1.7F)
            this.v0[3] = 1.7F;
        // Within 3 units of fogFar the shade drops to the 0.125 floor; past fogNear it scales by
        // (fogFar - depth) * fogDensity. Example: fogFar 100, fogDensity 0.02, depth 60 and shade
        // 1.0 give 40 * 0.02 = 0.8.
        if(this.fogEnabled) {
            if(this.v0[2] >= this.fogFar - 3F)
                this.v0[3] = 0.125F;
            else
            if(this.v0[2] > this.fogNear)
                this.v0[3] = this.v0[3] * (this.fogFar - this.v0[2]) * this.fogDensity;
            if(this.v0[3] < 0.125F)
                this.v0[3] = 0.125F;
        }
        // Fan triangles are (0, k-1, k) for k = 2 to count-1; v0 is shaded once and reused.
        int next = 1;
        for(int k = 2; k < count; k++) {
            System.arraycopy(this.clipB[next++], 3, this.v1, 0, 6);
            System.arraycopy(this.clipB[next], 3, this.v2, 0, 6);
            if(this.shadeMode == 1) {
                this.v1[3] = 1.6F * this.v1[3] * this.faceLight + this.brightness + 0.125F;
                this.v2[3] = 1.6F * this.v2[3] * this.faceLight + this.brightness + 0.125F;
            } else
            if(this.shadeMode == 2) {
                this.v1[3] = 1.6F * this.v1[3] + this.brightness + 0.125F;
                this.v2[3] = 1.6F * this.v2[3] + this.brightness + 0.125F;
            } else
            if(this.shadeMode == 3)
                this.v1[3] = this.v2[3] = 1.6F * this.faceLight + this.brightness + 0.125F;
            if(this.v1[3] > 1.7F)
                this.v1[3] = 1.7F;
            if(this.v2[3] > 1.7F)
                this.v2[3] = 1.7F;
            if(this.fogEnabled) {
                if(this.v1[2] >= this.fogFar - 3F)
                    this.v1[3] = 0.125F;
                else
                if(this.v1[2] > this.fogNear)
                    this.v1[3] = this.v1[3] * (this.fogFar - this.v1[2]) * this.fogDensity;
                if(this.v2[2] >= this.fogFar - 3F)
                    this.v2[3] = 0.125F;
                else
                if(this.v2[2] > this.fogNear)
                    this.v2[3] = this.v2[3] * (this.fogFar - this.v2[2]) * this.fogDensity;
                if(this.v1[3] < 0.125F)
                    this.v1[3] = 0.125F;
                if(this.v2[3] < 0.125F)
                    this.v2[3] = 0.125F;
            }
            // top, mid and bot are re-picked for each fan triangle; the drawers use them for edges
            // and v0..v2 for gradients, which the order does not change.
            sortVerticesByY();
            // An exception thrown while rasterising one triangle is dropped and the fan continues
            // with the next.
            try {
                // Kinds map to drawers: 0 plain colour, 2, 4 and 6 shaded colour, 1 and 9 texture,
                // 3, 5, 7, 10, 11 and 12 shaded texture, 8 black fill with an outline.
                switch(this.faceKind) {
                    case 0:
                        drawFlatSpans();
                        break;

                    case 1:
                        drawPerspectiveSpans();
                        break;

                    case 2:
                        drawShadedSpans();
                        break;

                    case 3:
                        drawPerspectiveShaded();
                        break;

                    case 4:
                        drawShadedSpans();
                        break;

                    case 5:
                        drawPerspectiveShaded();
                        break;

                    case 6:
                        drawShadedSpans();
                        break;

                    case 7:
                        drawPerspectiveShaded();
                        break;

                    // Kind 8 fills black, then draws v1-v2 on every fan triangle and the two edges
                    // from v0 only on the first and last, so the polygon outline appears without
                    // the fan's inner diagonals; coordinates go in as 16.16.
                    case 8:
                        drawFlatShadedSpans();
                        drawLine((int)(this.v1[0] * 65536F), (int)(this.v1[1] * 65536F), (int)(this.v1[2] * 65536F), (int)(this.v2[0] * 65536F), (int)(this.v2[1] * 65536F), (int)(this.v2[2] * 65536F));
                        if(k == 2)
                            drawLine((int)(this.v0[0] * 65536F), (int)(this.v0[1] * 65536F), (int)(this.v0[2] * 65536F), (int)(this.v1[0] * 65536F), (int)(this.v1[1] * 65536F), (int)(this.v1[2] * 65536F));
                        if(k == count - 1)
                            drawLine((int)(this.v0[0] * 65536F), (int)(this.v0[1] * 65536F), (int)(this.v0[2] * 65536F), (int)(this.v2[0] * 65536F), (int)(this.v2[1] * 65536F), (int)(this.v2[2] * 65536F));
                        break;

                    case 9:
                        drawPerspectiveSpans();
                        break;

                    case 10:
                        drawPerspectiveShaded();
                        break;

                    case 11:
                        drawPerspectiveShaded();
                        break;

                    case 12:
                        drawPerspectiveShaded();
                        break;
                }
            } catch(Exception e) { }
        }

    }

    /**
     * Draws a line in currentColor between 16.16 endpoints, stepping one whole pixel along the
     * major axis and testing depth with <=. It reads depthBuffer but never writes it.
     */
    private final void drawLine(int startX, int startY, int startZ, int endX, int endY, int endZ) {
        // Depths past 10.0 (655360 in 16.16) are pulled 10 units nearer, so the outline passes the
        // depth test against the face just filled at the same depth.
        if(endZ > 655360)
            endZ -= 655360;
        if(startZ > 655360)
            startZ -= 655360;
        int dx = endX - startX;
        int dy = endY - startY;
        int dz = endZ - startZ;
        int adx = dx >= 0 ? dx : -dx;
        int ady = dy >= 0 ? dy : -dy;
        // Lines under one pixel on both axes draw nothing; this also makes the major-axis steps at
        // least 1, so the divisions below are never by zero.
        if(adx >> 16 == 0 && ady >> 16 == 0)
            return;
        int dir = 1;
        if(adx > ady) {
            if(dx < 0) {
                dx = -dx;
                dir = -1;
            }
            // Example: dx 5.5 pixels and dy 2 pixels give steps 5 and stepY 131072 / 5 = 26214,
            // about 0.4 pixel per step.
            int steps = dx >> 16;
            int stepY = dy / steps;
            int stepZ = dz / steps;
            int x = startX >> 16;
            for(int s = 0; s < steps; s++) {
                int y = startY >> 16;
                // Only the upper bounds are tested; clipped vertices already have x and y at or
                // above 0.
                if(x < this.viewWidth && y < this.viewHeight) {
                    int index = this.rowStart[y] + x;
                    if(startZ <= this.depthBuffer[index])
                        this.frameBuffer[index] = this.currentColor;
                }
                x += dir;
                startY += stepY;
                startZ += stepZ;
            }

        } else {
            if(dy < 0) {
                dy = -dy;
                dir = -1;
            }
            int steps = dy >> 16;
            int stepX = dx / steps;
            int stepZ = dz / steps;
            int y = startY >> 16;
            for(int s = 0; s < steps; s++) {
                int x = startX >> 16;
                if(x < this.viewWidth && y < this.viewHeight) {
                    int index = this.rowStart[y] + x;
                    if(startZ <= this.depthBuffer[index])
                        this.frameBuffer[index] = this.currentColor;
                }
                y += dir;
                startX += stepX;
                startZ += stepZ;
            }

        }
    }

    /**
     * For meshes using the given surface, allocates one UV pair per vertex in uvOut and points
     * each face's UV slots 3..5 at its own vertex indices, so the per-vertex UVs computeFaceUV
     * writes line up with the faces. Only meshes whose textureIds already name this surface are
     * changed, so textureIds and faceIndices must be set before setFaceKind assigns kinds 9 to 12.
     */
    private void prepareFaces(int surface) {
        for(int j = 0; j < this.meshCount; j++) {
            int mesh = this.meshIndices[j];
            if(this.textureIds[mesh] != surface)
                continue;
            int vertexTotal = this.vertexCount[mesh];
            int faceTotal = this.faceCountOf[mesh];
            this.uvOut[mesh] = new float[vertexTotal][2];
            for(int k = 0; k < faceTotal; k++) {
                int a = this.faceIndices[mesh][k][0];
                int b = this.faceIndices[mesh][k][1];
                int c = this.faceIndices[mesh][k][2];
                this.faceIndices[mesh][k][3] = a;
                this.faceIndices[mesh][k][4] = b;
                this.faceIndices[mesh][k][5] = c;
            }

        }

    }

    /**
     * Rasterises the sorted triangle in a plain colour. x and depth are 16.16 and y is 24.8; each
     * half (top to mid, mid to bot) sets up left and right edges and a depth accumulator, then
     * hands rows to fillFlatSpanRange when drawBlend is true or fillBlendSpans otherwise.
     */
    private void drawFlatSpans() {
        int topX = (int)(this.top[0] * 65536F);
        int topY = (int)(this.top[1] * 256F);
        int topZ = (int)(this.top[2] * 65536F);
        int midX = (int)(this.mid[0] * 65536F);
        int midY = (int)(this.mid[1] * 256F);
        int midZ = (int)(this.mid[2] * 65536F);
        int botX = (int)(this.bot[0] * 65536F);
        int botY = (int)(this.bot[1] * 256F);
        int botZ = (int)(this.bot[2] * 65536F);
        int botRow;
        int topRow;
        // Rows run from ceil(topY) to ceil(botY), exclusive; equal rows cross no row. Since botY
        // >= topY, this return also rules out dyBot == 0 in the division below.
        if((botRow = (botY + 255) >> 8) - (topRow = (topY + 255) >> 8) == 0)
            return;
        int dyMid;
        int dyBot;
        int stepLong;
        // stepLong is the long edge's x change per 1/256 row in 16.16; longX is that edge's x at
        // mid's height.
        int longX = (dyMid = midY - topY) * (stepLong = (botX - topX) / (dyBot = botY - topY)) + topX;
        float dy2;
        float dy1;
        // Plane gradient from v0..v2: dDepth/dx = (dz1*dy2 - dz2*dy1) / (dx1*dy2 - dx2*dy1), with
        // 65536 turning the result into 16.16.
        float invArea = 65536F / ((this.v1[0] - this.v0[0]) * (dy2 = this.v2[1] - this.v0[1]) - (this.v2[0] - this.v0[0]) * (dy1 = this.v1[1] - this.v0[1]));
        this.depthDx = (int)(((this.v1[2] - this.v0[2]) * dy2 - (this.v2[2] - this.v0[2]) * dy1) * invArea);
        int stepLongZ = (botZ - topZ) / dyBot;
        int midRow;
        // Upper half; it is skipped when mid shares top's row, which also rules out dyMid == 0
        // below.
        if((midRow = (midY + 255) >> 8) - topRow != 0) {
            int stepShort = (midX - topX) / dyMid;
            // rowFrac is the distance in 1/256 rows from topY down to the first row. Example: topY
            // 10.3 is 2636 in 24.8, topRow is (2636 + 255) >> 8 = 11, so rowFrac = 2816 - 2636 =
            // 180 and both edges advance 180 steps first.
            int rowFrac = (topRow << 8) - topY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            // longX >= midX puts mid on the left, so the short edge is left edge A and depth
            // follows it; otherwise the long edge is on the left.
            if(longX >= midX) {
                xA = topX + rowFrac * (stepA = stepShort);
                xB = topX + rowFrac * (stepB = stepLong);
                this.depthAcc = topZ + rowFrac * (this.depthStep = (midZ - topZ) / dyMid);
            } else {
                xA = topX + rowFrac * (stepA = stepLong);
                xB = topX + rowFrac * (stepB = stepShort);
                this.depthStep = stepLongZ;
                this.depthAcc = topZ + rowFrac * stepLongZ;
            }
            // Edge steps are per 1/256 row, so shifting by 8 makes them per-row steps.
            this.depthStep <<= 8;
            if(this.drawBlend)
                fillFlatSpanRange(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
            else
                fillBlendSpans(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
        }
        // Lower half starts from mid on the short side and from longX on the long side.
        if(botRow - midRow != 0) {
            int dyLower;
            int stepC = (botX - midX) / (dyLower = botY - midY);
            int rowFrac = (midRow << 8) - midY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = midX + rowFrac * (stepA = stepC);
                xB = longX + rowFrac * (stepB = stepLong);
                this.depthAcc = midZ + rowFrac * (this.depthStep = (botZ - midZ) / dyLower);
            } else {
                xA = longX + rowFrac * (stepA = stepLong);
                xB = midX + rowFrac * (stepB = stepC);
                this.depthStep = stepLongZ;
                // Depth along a long left edge continues from top, dyMid + rowFrac sub-rows down.
                this.depthAcc = topZ + (dyMid + rowFrac) * stepLongZ;
            }
            this.depthStep <<= 8;
            if(this.drawBlend)
                fillFlatSpanRange(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
            else
                fillBlendSpans(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
        }
    }

    /**
     * Same edge walk as drawFlatSpans with the shade (v[3]) also interpolated; shade is scaled by
     * 16711680 = 255 * 65536, so its integer part is a shadeTable row. Rows go to fillTexSpanRange
     * when drawBlend is true, else fillTexBlend.
     */
    private void drawShadedSpans() {
        int topX = (int)(this.top[0] * 65536F);
        int topY = (int)(this.top[1] * 256F);
        int topZ = (int)(this.top[2] * 65536F);
        int topS = (int)(this.top[3] * 1.671168E+007F);
        int midX = (int)(this.mid[0] * 65536F);
        int midY = (int)(this.mid[1] * 256F);
        int midZ = (int)(this.mid[2] * 65536F);
        int midS = (int)(this.mid[3] * 1.671168E+007F);
        int botX = (int)(this.bot[0] * 65536F);
        int botY = (int)(this.bot[1] * 256F);
        int botZ = (int)(this.bot[2] * 65536F);
        int botS = (int)(this.bot[3] * 1.671168E+007F);
        int botRow;
        int topRow;
        if((botRow = (botY + 255) >> 8) - (topRow = (topY + 255) >> 8) == 0)
            return;
        int dyMid;
        int dyBot;
        int stepLong;
        int longX = (dyMid = midY - topY) * (stepLong = (botX - topX) / (dyBot = botY - topY)) + topX;
        float dy2;
        float dy1;
        float invArea = 65536F / ((this.v1[0] - this.v0[0]) * (dy2 = this.v2[1] - this.v0[1]) - (this.v2[0] - this.v0[0]) * (dy1 = this.v1[1] - this.v0[1]));
        this.depthDx = (int)(((this.v1[2] - this.v0[2]) * dy2 - (this.v2[2] - this.v0[2]) * dy1) * invArea);
        // Per-pixel shade gradient in the same 255 * 65536 scale as topS.
        this.shadeStep = (int)(((this.v1[3] - this.v0[3]) * dy2 - (this.v2[3] - this.v0[3]) * dy1) * invArea * 255F);
        int stepLongZ = (botZ - topZ) / dyBot;
        int stepLongS = (botS - topS) / dyBot;
        int midRow;
        if((midRow = (midY + 255) >> 8) - topRow != 0) {
            int stepShort = (midX - topX) / dyMid;
            int rowFrac = (topRow << 8) - topY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = topX + rowFrac * (stepA = stepShort);
                xB = topX + rowFrac * (stepB = stepLong);
                this.depthAcc = topZ + rowFrac * (this.depthStep = (midZ - topZ) / dyMid);
                // The shade accumulator follows the same left edge as depth.
                this.shadeAcc = topS + rowFrac * (this.shadeRowStep = (midS - topS) / dyMid);
            } else {
                xA = topX + rowFrac * (stepA = stepLong);
                xB = topX + rowFrac * (stepB = stepShort);
                this.depthStep = stepLongZ;
                this.depthAcc = topZ + rowFrac * stepLongZ;
                this.shadeRowStep = stepLongS;
                this.shadeAcc = topS + rowFrac * stepLongS;
            }
            this.depthStep <<= 8;
            this.shadeRowStep <<= 8;
            if(this.drawBlend)
                fillTexSpanRange(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
            else
                fillTexBlend(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
        }
        if(botRow - midRow != 0) {
            int dyLower;
            int stepC = (botX - midX) / (dyLower = botY - midY);
            int rowFrac = (midRow << 8) - midY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = midX + rowFrac * (stepA = stepC);
                xB = longX + rowFrac * (stepB = stepLong);
                this.depthAcc = midZ + rowFrac * (this.depthStep = (botZ - midZ) / dyLower);
                this.shadeAcc = midS + rowFrac * (this.shadeRowStep = (botS - midS) / dyLower);
            } else {
                xA = longX + rowFrac * (stepA = stepLong);
                xB = midX + rowFrac * (stepB = stepC);
                this.depthStep = stepLongZ;
                this.depthAcc = topZ + (dyMid + rowFrac) * stepLongZ;
                this.shadeRowStep = stepLongS;
                this.shadeAcc = topS + (dyMid + rowFrac) * stepLongS;
            }
            this.depthStep <<= 8;
            this.shadeRowStep <<= 8;
            if(this.drawBlend)
                fillTexSpanRange(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
            else
                fillTexBlend(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
        }
    }

    /**
     * Floating-point perspective variant: it interpolates w = 1/depth and u*w, v*w scaled to
     * 0..255 linearly, and fillPerspTex divides them back per span. x is 16.16 and y 24.8 as in
     * the other drawers.
     */
    private void drawTexturedSpans() {
        int topX = (int)(this.top[0] * 65536F);
        int topY = (int)(this.top[1] * 256F);
        float topW = 1.0F / this.top[2];
        float topU = this.top[4] * topW * 255F;
        float topV = this.top[5] * topW * 255F;
        int midX = (int)(this.mid[0] * 65536F);
        int midY = (int)(this.mid[1] * 256F);
        float midW = 1.0F / this.mid[2];
        float midU = this.mid[4] * midW * 255F;
        float midV = this.mid[5] * midW * 255F;
        int botX = (int)(this.bot[0] * 65536F);
        int botY = (int)(this.bot[1] * 256F);
        float botW = 1.0F / this.bot[2];
        float botU = this.bot[4] * botW * 255F;
        float botV = this.bot[5] * botW * 255F;
        int botRow;
        int topRow;
        if((botRow = (botY + 255) >> 8) - (topRow = (topY + 255) >> 8) == 0)
            return;
        int dyMid;
        int dyBot;
        int stepLong;
        int longX = (dyMid = midY - topY) * (stepLong = (botX - topX) / (dyBot = botY - topY)) + topX;
        float dy2;
        float dy1;
        // Gradients here use top, mid and bot, with invArea = 1/area because the steps stay
        // per-pixel floats.
        float invArea = 1.0F / ((this.mid[0] - this.top[0]) * (dy2 = this.bot[1] - this.top[1]) - (this.bot[0] - this.top[0]) * (dy1 = this.mid[1] - this.top[1]));
        float uStep = ((midU - topU) * dy2 - (botU - topU) * dy1) * invArea;
        float vStep = ((midV - topV) * dy2 - (botV - topV) * dy1) * invArea;
        float wStep = ((midW - topW) * dy2 - (botW - topW) * dy1) * invArea;
        float longU = (botU - topU) / dyBot;
        float longV = (botV - topV) / dyBot;
        float longW = (botW - topW) / dyBot;
        int midRow;
        if((midRow = (midY + 255) >> 8) - topRow != 0) {
            int stepShort = (midX - topX) / dyMid;
            int rowFrac = (topRow << 8) - topY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            float uRowStep;
            float u;
            float vRowStep;
            float v;
            float wRowStep;
            float w;
            if(longX >= midX) {
                stepA = stepShort;
                xA = topX + rowFrac * stepShort;
                stepB = stepLong;
                xB = topX + rowFrac * stepLong;
                // rowOffset is 0, so u, v and w start at the edge's vertex values while x is
                // advanced by rowFrac.
                int rowOffset = 0;
                u = topU + rowOffset * (uRowStep = (midU - topU) / dyMid);
                v = topV + rowOffset * (vRowStep = (midV - topV) / dyMid);
                w = topW + rowOffset * (wRowStep = (midW - topW) / dyMid);
            } else {
                stepA = stepLong;
                xA = topX + rowFrac * stepLong;
                stepB = stepShort;
                xB = topX + rowFrac * stepShort;
                int rowOffset = 0;
                uRowStep = longU;
                u = topU + rowOffset * longU;
                vRowStep = longV;
                v = topV + rowOffset * longV;
                wRowStep = longW;
                w = topW + rowOffset * longW;
            }
            // Row steps are per 1/256 row, hence the factor 256.
            fillPerspTex(topRow, midRow, xA, xB, stepA << 8, stepB << 8, u, v, uRowStep * 256F, vRowStep * 256F, uStep, vStep, w, wRowStep * 256F, wStep);
        }
        if(botRow - midRow != 0) {
            int dyLower;
            int stepC = (botX - midX) / (dyLower = botY - midY);
            int rowFrac = (midRow << 8) - midY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            float uRowStep;
            float u;
            float vRowStep;
            float v;
            float wRowStep;
            float w;
            if(longX >= midX) {
                stepA = stepC;
                xA = midX + rowFrac * stepC;
                stepB = stepLong;
                xB = longX + rowFrac * stepLong;
                int rowOffset = 0;
                u = midU + rowOffset * (uRowStep = (botU - midU) / dyLower);
                v = midV + rowOffset * (vRowStep = (botV - midV) / dyLower);
                w = midW + rowOffset * (wRowStep = (botW - midW) / dyLower);
            } else {
                stepA = stepLong;
                xA = longX + rowFrac * stepLong;
                stepB = stepC;
                xB = midX + rowFrac * stepC;
                int rowOffset = 0;
                uRowStep = longU;
                // A long left edge in the lower half continues from top by dyMid sub-rows.
                u = dyMid * longU + topU + rowOffset * uRowStep;
                vRowStep = longV;
                v = dyMid * longV + topV + rowOffset * vRowStep;
                wRowStep = longW;
                w = dyMid * longW + topW + rowOffset * wRowStep;
            }
            fillPerspTex(midRow, botRow, xA, xB, stepA << 8, stepB << 8, u, v, uRowStep * 256F, vRowStep * 256F, uStep, vStep, w, wRowStep * 256F, wStep);
        }
    }

    /**
     * Texture-maps the triangle with u and v from slots 4 and 5, scaled by 255 in 16.16 and
     * interpolated linearly in screen space, plus depth as in drawFlatSpans. Rows go to
     * fillDepthSpans when drawBlend is true, else fillShadowSpans.
     */
    private void drawPerspectiveSpans() {
        int topX = (int)(this.top[0] * 65536F);
        int topY = (int)(this.top[1] * 256F);
        int topZ = (int)(this.top[2] * 65536F);
        int topU = (int)(this.top[4] * 1.671168E+007F);
        int topV = (int)(this.top[5] * 1.671168E+007F);
        int midX = (int)(this.mid[0] * 65536F);
        int midY = (int)(this.mid[1] * 256F);
        int midZ = (int)(this.mid[2] * 65536F);
        int midU = (int)(this.mid[4] * 1.671168E+007F);
        int midV = (int)(this.mid[5] * 1.671168E+007F);
        int botX = (int)(this.bot[0] * 65536F);
        int botY = (int)(this.bot[1] * 256F);
        int botZ = (int)(this.bot[2] * 65536F);
        int botU = (int)(this.bot[4] * 1.671168E+007F);
        int botV = (int)(this.bot[5] * 1.671168E+007F);
        int botRow = (botY + 255) >> 8;
        int topRow = (topY + 255) >> 8;
        if(botRow - topRow == 0)
            return;
        int dyMid = midY - topY;
        int dyBot = botY - topY;
        int stepLong = (botX - topX) / dyBot;
        int longX = dyMid * stepLong + topX;
        float dy2;
        float dy1;
        float invArea = 65536F / ((this.v1[0] - this.v0[0]) * (dy2 = this.v2[1] - this.v0[1]) - (this.v2[0] - this.v0[0]) * (dy1 = this.v1[1] - this.v0[1]));
        // Per-pixel u and v steps share the 255 * 65536 scale of topU, so their integer part
        // counts texels.
        this.texUStep = (int)(((this.v1[4] - this.v0[4]) * dy2 - (this.v2[4] - this.v0[4]) * dy1) * invArea * 255F);
        this.texVStep = (int)(((this.v1[5] - this.v0[5]) * dy2 - (this.v2[5] - this.v0[5]) * dy1) * invArea * 255F);
        this.depthDx = (int)(((this.v1[2] - this.v0[2]) * dy2 - (this.v2[2] - this.v0[2]) * dy1) * invArea);
        int longU = (botU - topU) / dyBot;
        int longV = (botV - topV) / dyBot;
        int longZ = (botZ - topZ) / dyBot;
        int midRow = (midY + 255) >> 8;
        if(midRow - topRow != 0) {
            int stepShort = (midX - topX) / dyMid;
            int rowFrac = (topRow << 8) - topY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = topX + rowFrac * (stepA = stepShort);
                xB = topX + rowFrac * (stepB = stepLong);
                // u and v accumulators follow the left edge like depth.
                this.texU = topU + rowFrac * (this.texURowStep = (midU - topU) / dyMid);
                this.texV = topV + rowFrac * (this.texVRowStep = (midV - topV) / dyMid);
                this.depthAcc = topZ + rowFrac * (this.depthStep = (midZ - topZ) / dyMid);
            } else {
                xA = topX + rowFrac * (stepA = stepLong);
                xB = topX + rowFrac * (stepB = stepShort);
                this.texU = topU + rowFrac * (this.texURowStep = longU);
                this.texV = topV + rowFrac * (this.texVRowStep = longV);
                this.depthAcc = topZ + rowFrac * (this.depthStep = longZ);
            }
            this.texURowStep <<= 8;
            this.texVRowStep <<= 8;
            this.depthStep <<= 8;
            if(this.drawBlend)
                fillDepthSpans(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
            else
                fillShadowSpans(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
        }
        if(botRow - midRow != 0) {
            int dyLower = botY - midY;
            int stepC = (botX - midX) / dyLower;
            int rowFrac = (midRow << 8) - midY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = midX + rowFrac * (stepA = stepC);
                xB = longX + rowFrac * (stepB = stepLong);
                this.texU = midU + rowFrac * (this.texURowStep = (botU - midU) / dyLower);
                this.texV = midV + rowFrac * (this.texVRowStep = (botV - midV) / dyLower);
                this.depthAcc = midZ + rowFrac * (this.depthStep = (botZ - midZ) / dyLower);
            } else {
                xA = longX + rowFrac * (stepA = stepLong);
                xB = midX + rowFrac * (stepB = stepC);
                this.texU = topU + (dyMid + rowFrac) * (this.texURowStep = longU);
                this.texV = topV + (dyMid + rowFrac) * (this.texVRowStep = longV);
                this.depthAcc = topZ + (dyMid + rowFrac) * (this.depthStep = longZ);
            }
            this.texURowStep <<= 8;
            this.texVRowStep <<= 8;
            this.depthStep <<= 8;
            if(this.drawBlend)
                fillDepthSpans(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
            else
                fillShadowSpans(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
        }
    }

    /**
     * Same as drawPerspectiveSpans, but y is 16.16 instead of 24.8 and the steps are per whole
     * row, (delta << 16) / dy in long arithmetic. They go unshifted to fillDepthSpansB or
     * fillShadowSpansB.
     */
    private void drawPerspectiveSpansLong() {
        int topX = (int)(this.top[0] * 65536F);
        int topY = (int)(this.top[1] * 65536F);
        int topZ = (int)(this.top[2] * 65536F);
        int topU = (int)(this.top[4] * 1.671168E+007F);
        int topV = (int)(this.top[5] * 1.671168E+007F);
        int midX = (int)(this.mid[0] * 65536F);
        int midY = (int)(this.mid[1] * 65536F);
        int midZ = (int)(this.mid[2] * 65536F);
        int midU = (int)(this.mid[4] * 1.671168E+007F);
        int midV = (int)(this.mid[5] * 1.671168E+007F);
        int botX = (int)(this.bot[0] * 65536F);
        int botY = (int)(this.bot[1] * 65536F);
        int botZ = (int)(this.bot[2] * 65536F);
        int botU = (int)(this.bot[4] * 1.671168E+007F);
        int botV = (int)(this.bot[5] * 1.671168E+007F);
        // Row range uses ceil in 16.16: (y + 65535) >> 16.
        int botRow = (botY + 65535) >> 16;
        int topRow = (topY + 65535) >> 16;
        if(botRow - topRow == 0)
            return;
        int dyMid = midY - topY;
        int dyBot = botY - topY;
        // Shifting delta x left 16 before dividing by a 16.16 dy gives a 16.16 per-row step; the
        // long holds the shifted value, which can exceed int range.
        int stepLong = (int)(((long)(botX - topX) << 16) / (long)dyBot);
        int longX = (int)((((long)dyMid * (long)stepLong) >> 16) + (long)topX);
        float dy2;
        float dy1;
        float invArea = 65536F / ((this.v1[0] - this.v0[0]) * (dy2 = this.v2[1] - this.v0[1]) - (this.v2[0] - this.v0[0]) * (dy1 = this.v1[1] - this.v0[1]));
        this.texUStep = (int)(((this.v1[4] - this.v0[4]) * dy2 - (this.v2[4] - this.v0[4]) * dy1) * invArea * 255F);
        this.texVStep = (int)(((this.v1[5] - this.v0[5]) * dy2 - (this.v2[5] - this.v0[5]) * dy1) * invArea * 255F);
        this.depthDx = (int)(((this.v1[2] - this.v0[2]) * dy2 - (this.v2[2] - this.v0[2]) * dy1) * invArea);
        int longU = (int)(((long)(botU - topU) << 16) / (long)dyBot);
        int longV = (int)(((long)(botV - topV) << 16) / (long)dyBot);
        int longZ = (int)(((long)(botZ - topZ) << 16) / (long)dyBot);
        int midRow = (midY + 65535) >> 16;
        if(midRow - topRow != 0) {
            int stepShort = (int)(((long)(midX - topX) << 16) / (long)dyMid);
            // rowFrac is in 1/65536 rows, so its products with the steps are shifted back by 16.
            int rowFrac = (topRow << 16) - topY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = topX + (int)(((long)rowFrac * (long)(stepA = stepShort)) >> 16);
                xB = topX + (int)(((long)rowFrac * (long)(stepB = stepLong)) >> 16);
                this.texU = topU + (int)(((long)rowFrac * (long)(this.texURowStep = (int)(((long)(midU - topU) << 16) / (long)dyMid))) >> 16);
                this.texV = topV + (int)(((long)rowFrac * (long)(this.texVRowStep = (int)(((long)(midV - topV) << 16) / (long)dyMid))) >> 16);
                this.depthAcc = topZ + (int)(((long)rowFrac * (long)(this.depthStep = (int)(((long)(midZ - topZ) << 16) / (long)dyMid))) >> 16);
            } else {
                xA = topX + (int)(((long)rowFrac * (long)(stepA = stepLong)) >> 16);
                xB = topX + (int)(((long)rowFrac * (long)(stepB = stepShort)) >> 16);
                this.texU = topU + (int)(((long)rowFrac * (long)(this.texURowStep = longU)) >> 16);
                this.texV = topV + (int)(((long)rowFrac * (long)(this.texVRowStep = longV)) >> 16);
                this.depthAcc = topZ + (int)(((long)rowFrac * (long)(this.depthStep = longZ)) >> 16);
            }
            if(this.drawBlend)
                fillDepthSpansB(topRow, midRow, xA, xB, stepA, stepB);
            else
                fillShadowSpansB(topRow, midRow, xA, xB, stepA, stepB);
        }
        if(botRow - midRow != 0) {
            int dyLower = botY - midY;
            int stepC = (int)(((long)(botX - midX) << 16) / (long)dyLower);
            int rowFrac = (midRow << 16) - midY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = midX + (int)(((long)rowFrac * (long)(stepA = stepC)) >> 16);
                xB = longX + (int)(((long)rowFrac * (long)(stepB = stepLong)) >> 16);
                this.texU = midU + (int)(((long)rowFrac * (long)(this.texURowStep = (int)(((long)(botU - midU) << 16) / (long)dyLower))) >> 16);
                this.texV = midV + (int)(((long)rowFrac * (long)(this.texVRowStep = (int)(((long)(botV - midV) << 16) / (long)dyLower))) >> 16);
                this.depthAcc = midZ + (int)(((long)rowFrac * (long)(this.depthStep = (int)(((long)(botZ - midZ) << 16) / (long)dyLower))) >> 16);
            } else {
                xA = longX + (int)(((long)rowFrac * (long)(stepA = stepLong)) >> 16);
                xB = midX + (int)(((long)rowFrac * (long)(stepB = stepC)) >> 16);
                this.texU = topU + (int)(((long)(dyMid + rowFrac) * (long)(this.texURowStep = longU)) >> 16);
                this.texV = topV + (int)(((long)(dyMid + rowFrac) * (long)(this.texVRowStep = longV)) >> 16);
                this.depthAcc = topZ + (int)(((long)(dyMid + rowFrac) * (long)(this.depthStep = longZ)) >> 16);
            }
            if(this.drawBlend)
                fillDepthSpansB(midRow, botRow, xA, xB, stepA, stepB);
            else
                fillShadowSpansB(midRow, botRow, xA, xB, stepA, stepB);
        }
    }

    /**
     * Combines drawPerspectiveSpans and drawShadedSpans: u, v, depth and shade all follow the left
     * edge and step across spans, then fillShadedTex or fillShadedTexBlend apply the shade to each
     * texel.
     */
    private void drawPerspectiveShaded() {
        int topX = (int)(this.top[0] * 65536F);
        int topY = (int)(this.top[1] * 256F);
        int topZ = (int)(this.top[2] * 65536F);
        int topS = (int)(this.top[3] * 1.671168E+007F);
        int topU = (int)(this.top[4] * 1.671168E+007F);
        int topV = (int)(this.top[5] * 1.671168E+007F);
        int midX = (int)(this.mid[0] * 65536F);
        int midY = (int)(this.mid[1] * 256F);
        int midZ = (int)(this.mid[2] * 65536F);
        int midS = (int)(this.mid[3] * 1.671168E+007F);
        int midU = (int)(this.mid[4] * 1.671168E+007F);
        int midV = (int)(this.mid[5] * 1.671168E+007F);
        int botX = (int)(this.bot[0] * 65536F);
        int botY = (int)(this.bot[1] * 256F);
        int botZ = (int)(this.bot[2] * 65536F);
        int botS = (int)(this.bot[3] * 1.671168E+007F);
        int botU = (int)(this.bot[4] * 1.671168E+007F);
        int botV = (int)(this.bot[5] * 1.671168E+007F);
        int botRow;
        int topRow;
        if((botRow = (botY + 255) >> 8) - (topRow = (topY + 255) >> 8) == 0)
            return;
        int dyMid;
        int dyBot;
        int stepLong;
        int longX = (dyMid = midY - topY) * (stepLong = (botX - topX) / (dyBot = botY - topY)) + topX;
        float dy2;
        float dy1;
        float invArea = 65536F / ((this.v1[0] - this.v0[0]) * (dy2 = this.v2[1] - this.v0[1]) - (this.v2[0] - this.v0[0]) * (dy1 = this.v1[1] - this.v0[1]));
        this.texUStep = (int)(((this.v1[4] - this.v0[4]) * dy2 - (this.v2[4] - this.v0[4]) * dy1) * invArea * 255F);
        this.texVStep = (int)(((this.v1[5] - this.v0[5]) * dy2 - (this.v2[5] - this.v0[5]) * dy1) * invArea * 255F);
        this.depthDx = (int)(((this.v1[2] - this.v0[2]) * dy2 - (this.v2[2] - this.v0[2]) * dy1) * invArea);
        // Shade gradient alongside the u, v and depth gradients, from the same plane formula.
        this.shadeStep = (int)(((this.v1[3] - this.v0[3]) * dy2 - (this.v2[3] - this.v0[3]) * dy1) * invArea * 255F);
        int longU = (botU - topU) / dyBot;
        int longV = (botV - topV) / dyBot;
        int longZ = (botZ - topZ) / dyBot;
        int longS = (botS - topS) / dyBot;
        int midRow;
        if((midRow = (midY + 255) >> 8) - topRow != 0) {
            int stepShort = (midX - topX) / dyMid;
            int rowFrac = (topRow << 8) - topY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = topX + rowFrac * (stepA = stepShort);
                xB = topX + rowFrac * (stepB = stepLong);
                this.texU = topU + rowFrac * (this.texURowStep = (midU - topU) / dyMid);
                this.texV = topV + rowFrac * (this.texVRowStep = (midV - topV) / dyMid);
                this.depthAcc = topZ + rowFrac * (this.depthStep = (midZ - topZ) / dyMid);
                this.shadeAcc = topS + rowFrac * (this.shadeRowStep = (midS - topS) / dyMid);
            } else {
                xA = topX + rowFrac * (stepA = stepLong);
                xB = topX + rowFrac * (stepB = stepShort);
                this.texU = topU + rowFrac * (this.texURowStep = longU);
                this.texV = topV + rowFrac * (this.texVRowStep = longV);
                this.depthAcc = topZ + rowFrac * (this.depthStep = longZ);
                this.shadeAcc = topS + rowFrac * (this.shadeRowStep = longS);
            }
            this.texURowStep <<= 8;
            this.texVRowStep <<= 8;
            this.depthStep <<= 8;
            this.shadeRowStep <<= 8;
            if(this.drawBlend)
                fillShadedTex(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
            else
                fillShadedTexBlend(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
        }
        if(botRow - midRow != 0) {
            int dyLower = botY - midY;
            int stepC = (botX - midX) / dyLower;
            int rowFrac = (midRow << 8) - midY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = midX + rowFrac * (stepA = stepC);
                xB = longX + rowFrac * (stepB = stepLong);
                this.texU = midU + rowFrac * (this.texURowStep = (botU - midU) / dyLower);
                this.texV = midV + rowFrac * (this.texVRowStep = (botV - midV) / dyLower);
                this.depthAcc = midZ + rowFrac * (this.depthStep = (botZ - midZ) / dyLower);
                this.shadeAcc = midS + rowFrac * (this.shadeRowStep = (botS - midS) / dyLower);
            } else {
                xA = longX + rowFrac * (stepA = stepLong);
                xB = midX + rowFrac * (stepB = stepC);
                this.texU = topU + (dyMid + rowFrac) * (this.texURowStep = longU);
                this.texV = topV + (dyMid + rowFrac) * (this.texVRowStep = longV);
                this.depthAcc = topZ + (dyMid + rowFrac) * (this.depthStep = longZ);
                this.shadeAcc = topS + (dyMid + rowFrac) * (this.shadeRowStep = longS);
            }
            this.texURowStep <<= 8;
            this.texVRowStep <<= 8;
            this.depthStep <<= 8;
            this.shadeRowStep <<= 8;
            if(this.drawBlend)
                fillShadedTex(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
            else
                fillShadedTexBlend(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
        }
    }

    /**
     * Same edge and depth walk as drawFlatSpans, always sent to fillBlackSpans, which writes black
     * and depth whatever drawBlend is.
     */
    private void drawFlatShadedSpans() {
        int topX = (int)(this.top[0] * 65536F);
        int topY = (int)(this.top[1] * 256F);
        int topZ = (int)(this.top[2] * 65536F);
        int midX = (int)(this.mid[0] * 65536F);
        int midY = (int)(this.mid[1] * 256F);
        int midZ = (int)(this.mid[2] * 65536F);
        int botX = (int)(this.bot[0] * 65536F);
        int botY = (int)(this.bot[1] * 256F);
        int botZ = (int)(this.bot[2] * 65536F);
        int botRow;
        int topRow;
        if((botRow = (botY + 255) >> 8) - (topRow = (topY + 255) >> 8) == 0)
            return;
        int dyMid;
        int dyBot;
        int stepLong;
        int longX = (dyMid = midY - topY) * (stepLong = (botX - topX) / (dyBot = botY - topY)) + topX;
        float dy2;
        float dy1;
        float invArea = 65536F / ((this.v1[0] - this.v0[0]) * (dy2 = this.v2[1] - this.v0[1]) - (this.v2[0] - this.v0[0]) * (dy1 = this.v1[1] - this.v0[1]));
        this.depthDx = (int)(((this.v1[2] - this.v0[2]) * dy2 - (this.v2[2] - this.v0[2]) * dy1) * invArea);
        int stepLongZ = (botZ - topZ) / dyBot;
        int midRow;
        if((midRow = (midY + 255) >> 8) - topRow != 0) {
            int stepShort = (midX - topX) / dyMid;
            int rowFrac = (topRow << 8) - topY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = topX + rowFrac * (stepA = stepShort);
                xB = topX + rowFrac * (stepB = stepLong);
                this.depthAcc = topZ + rowFrac * (this.depthStep = (midZ - topZ) / dyMid);
            } else {
                xA = topX + rowFrac * (stepA = stepLong);
                xB = topX + rowFrac * (stepB = stepShort);
                this.depthStep = stepLongZ;
                this.depthAcc = topZ + rowFrac * stepLongZ;
            }
            this.depthStep <<= 8;
            fillBlackSpans(topRow, midRow, xA, xB, stepA << 8, stepB << 8);
        }
        if(botRow - midRow != 0) {
            int dyLower;
            int stepC = (botX - midX) / (dyLower = botY - midY);
            int rowFrac = (midRow << 8) - midY;
            int stepA;
            int stepB;
            int xA;
            int xB;
            if(longX >= midX) {
                xA = midX + rowFrac * (stepA = stepC);
                xB = longX + rowFrac * (stepB = stepLong);
                this.depthAcc = midZ + rowFrac * (this.depthStep = (botZ - midZ) / dyLower);
            } else {
                xA = longX + rowFrac * (stepA = stepLong);
                xB = midX + rowFrac * (stepB = stepC);
                this.depthStep = stepLongZ;
                this.depthAcc = topZ + (dyMid + rowFrac) * stepLongZ;
            }
            this.depthStep <<= 8;
            fillBlackSpans(midRow, botRow, xA, xB, stepA << 8, stepB << 8);
        }
    }

    /**
     * Unit normal of each mesh face from its untransformed vertices, as (b - a) x (c - b).
     * Example: a (0,0,0), b (1,0,0), c (1,1,0) give (0,0,1). Collinear vertices give length 0 and
     * NaN components. Only mesh rows of the new outer array are filled.
     */
    public void computeFaceNormals() {
        this.faceNormals = new float[this.objectCount][][];
        for(int i = 0; i < this.meshCount; i++) {
            int mesh = this.meshIndices[i];
            int faceTotal = this.faceCountOf[mesh];
            this.faceNormals[mesh] = new float[faceTotal][3];
            for(int f = 0; f < faceTotal; f++) {
                int a = this.faceIndices[mesh][f][0];
                int b = this.faceIndices[mesh][f][1];
                int c = this.faceIndices[mesh][f][2];
                float[] wv = this.worldVerts[mesh];
                float dx1 = wv[b * 3] - wv[a * 3];
                float dy1 = wv[b * 3 + 1] - wv[a * 3 + 1];
                float dz1 = wv[b * 3 + 2] - wv[a * 3 + 2];
                float dx2 = wv[c * 3] - wv[b * 3];
                float dy2 = wv[c * 3 + 1] - wv[b * 3 + 1];
                float dz2 = wv[c * 3 + 2] - wv[b * 3 + 2];
                float nx = dy1 * dz2 - dz1 * dy2;
                float ny = dz1 * dx2 - dx1 * dz2;
                float nz = dx1 * dy2 - dy1 * dx2;
                float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
                float fx = nx / len;
                float fy = ny / len;
                float fz = nz / len;
                this.faceNormals[mesh][f][0] = fx;
                this.faceNormals[mesh][f][1] = fy;
                this.faceNormals[mesh][f][2] = fz;
            }

        }

    }

    /**
     * Per vertex, the normalized mean of the normals of the faces that use it; dividing by the
     * count before normalizing does not change the direction. A vertex no face uses has count 0
     * and gets NaN. faceNormals must already be built.
     */
    public void computeVertexNormals() {
        for(int i = 0; i < this.meshCount; i++) {
            int mesh = this.meshIndices[i];
            int vertexTotal = this.vertexCount[mesh];
            int faceTotal = this.faceCountOf[mesh];
            this.vertexNormals[mesh] = new float[vertexTotal * 3];
            int counts[] = new int[vertexTotal];
            float wv[] = this.worldVerts[mesh];
            for(int v = 0; v < vertexTotal; v++)
                counts[v] = 0;

            for(int f = 0; f < faceTotal; f++) {
                int a = this.faceIndices[mesh][f][0];
                int b = this.faceIndices[mesh][f][1];
                int c = this.faceIndices[mesh][f][2];
                float nx = this.faceNormals[mesh][f][0];
                float ny = this.faceNormals[mesh][f][1];
                float nz = this.faceNormals[mesh][f][2];
                this.vertexNormals[mesh][a * 3] += nx;
                this.vertexNormals[mesh][a * 3 + 1] += ny;
                this.vertexNormals[mesh][a * 3 + 2] += nz;
                this.vertexNormals[mesh][b * 3] += nx;
                this.vertexNormals[mesh][b * 3 + 1] += ny;
                this.vertexNormals[mesh][b * 3 + 2] += nz;
                this.vertexNormals[mesh][c * 3] += nx;
                this.vertexNormals[mesh][c * 3 + 1] += ny;
                this.vertexNormals[mesh][c * 3 + 2] += nz;
                counts[a]++;
                counts[b]++;
                counts[c]++;
            }

            for(int v = 0; v < vertexTotal; v++) {
                float count = counts[v];
                float avgX = this.vertexNormals[mesh][v * 3] / count;
                float avgY = this.vertexNormals[mesh][v * 3 + 1] / count;
                float avgZ = this.vertexNormals[mesh][v * 3 + 2] / count;
                float len = (float)Math.sqrt(avgX * avgX + avgY * avgY + avgZ * avgZ);
                this.vertexNormals[mesh][v * 3] = avgX / len;
                this.vertexNormals[mesh][v * 3 + 1] = avgY / len;
                this.vertexNormals[mesh][v * 3 + 2] = avgZ / len;
            }

        }

    }

    /**
     * Like computeVertexNormals, but once a vertex has two or more faces the running sum is
     * renormalized after each face, so each later face weighs as much as all earlier ones
     * together. Example: faces n1, n2, n3 give normalize(normalize(n1 + n2) + n3). A vertex with
     * one face keeps that face's unit normal; one with none stays (0,0,0).
     */
    public void computeSmoothNormals() {
        for(int i = 0; i < this.meshCount; i++) {
            int mesh = this.meshIndices[i];
            int vertexTotal = this.vertexCount[mesh];
            int faceTotal = this.faceCountOf[mesh];
            this.vertexNormals[mesh] = new float[vertexTotal * 3];
            int counts[] = new int[vertexTotal];
            float wv[] = this.worldVerts[mesh];
            for(int v = 0; v < vertexTotal; v++)
                counts[v] = 0;

            for(int f = 0; f < faceTotal; f++) {
                int a = this.faceIndices[mesh][f][0];
                int b = this.faceIndices[mesh][f][1];
                int c = this.faceIndices[mesh][f][2];
                float nx = this.faceNormals[mesh][f][0];
                float ny = this.faceNormals[mesh][f][1];
                float nz = this.faceNormals[mesh][f][2];
                this.vertexNormals[mesh][a * 3] += nx;
                this.vertexNormals[mesh][a * 3 + 1] += ny;
                this.vertexNormals[mesh][a * 3 + 2] += nz;
                this.vertexNormals[mesh][b * 3] += nx;
                this.vertexNormals[mesh][b * 3 + 1] += ny;
                this.vertexNormals[mesh][b * 3 + 2] += nz;
                this.vertexNormals[mesh][c * 3] += nx;
                this.vertexNormals[mesh][c * 3 + 1] += ny;
                this.vertexNormals[mesh][c * 3 + 2] += nz;
                counts[a]++;
                counts[b]++;
                counts[c]++;
                // Halving before normalizing has no effect on the direction.
                if(counts[a] >= 2) {
                    float avgX = this.vertexNormals[mesh][a * 3] / 2.0F;
                    float avgY = this.vertexNormals[mesh][a * 3 + 1] / 2.0F;
                    float avgZ = this.vertexNormals[mesh][a * 3 + 2] / 2.0F;
                    float len = (float)Math.sqrt(avgX * avgX + avgY * avgY + avgZ * avgZ);
                    this.vertexNormals[mesh][a * 3] = avgX / len;
                    this.vertexNormals[mesh][a * 3 + 1] = avgY / len;
                    this.vertexNormals[mesh][a * 3 + 2] = avgZ / len;
                }
                if(counts[b] >= 2) {
                    float avgX = this.vertexNormals[mesh][b * 3] / 2.0F;
                    float avgY = this.vertexNormals[mesh][b * 3 + 1] / 2.0F;
                    float avgZ = this.vertexNormals[mesh][b * 3 + 2] / 2.0F;
                    float len = (float)Math.sqrt(avgX * avgX + avgY * avgY + avgZ * avgZ);
                    this.vertexNormals[mesh][b * 3] = avgX / len;
                    this.vertexNormals[mesh][b * 3 + 1] = avgY / len;
                    this.vertexNormals[mesh][b * 3 + 2] = avgZ / len;
                }
                if(counts[c] >= 2) {
                    float avgX = this.vertexNormals[mesh][c * 3] / 2.0F;
                    float avgY = this.vertexNormals[mesh][c * 3 + 1] / 2.0F;
                    float avgZ = this.vertexNormals[mesh][c * 3 + 2] / 2.0F;
                    float len = (float)Math.sqrt(avgX * avgX + avgY * avgY + avgZ * avgZ);
                    this.vertexNormals[mesh][c * 3] = avgX / len;
                    this.vertexNormals[mesh][c * 3 + 1] = avgY / len;
                    this.vertexNormals[mesh][c * 3 + 2] = avgZ / len;
                }
            }

        }

    }

    /**
     * Per-frame pipeline. The order matters: setupViewport uses activeCamera, updateWorldMatrices
     * rebuilds the matrices, and buildCameraMatrix then turns them into camera space in place. The
     * per-mesh passes need those camera-space matrices. Sprite faces and particles come last so
     * they can use the final faceCount and viewMatrix.
     */
    public final void renderScene() {
        setupViewport();
        updateWorldMatrices();
        buildCameraMatrix();
        // faceCount restarts each frame; collectFaces and emitSpriteQuads append to the shared
        // face list.
        faceCount = 0;
        sceneFlags = 0;
        for(int i = 0; i < meshCount; i++) {
            int mesh = meshIndices[i];
            // Copies the mesh's camera-space matrix into the m-fields that isOnScreen,
            // projectVertices and collectFaces read.
            float[] world = worldMatrices[mesh];
            m00 = world[0];
            m10 = world[1];
            m20 = world[2];
            m01 = world[3];
            m11 = world[4];
            m21 = world[5];
            m02 = world[6];
            m12 = world[7];
            m22 = world[8];
            tx = world[9];
            ty = world[10];
            tz = world[11];
            if(!isOnScreen(mesh))
                continue;
            projectVertices(mesh);
            collectFaces(mesh);
            // faceFlags is the OR of this mesh's kept face codes. 0x8000000, found only in the
            // codes of kinds 9 to 12, asks for normal-based UVs; 0x42000000, written as
            // 1107296256, asks for applyOcclusion. Both follow collectFaces, which marks the used
            // vertices they test.
            if((faceFlags & 0x8000000) == 0x8000000)
                computeFaceUV(mesh);
            if((faceFlags & 0x42000000) == 1107296256)
                applyOcclusion(mesh);
        }

        // Face lighting runs once, after all meshes, over the whole face list, and only when some
        // face carried all of 0x54000000.
        if((sceneFlags & 0x54000000) == 1409286144)
            accumulateLighting();
        // Light billboards are appended after the mesh faces, two faces per light.
        for(int i = 0; i < lightCount; i++)
            emitSpriteQuads(lightIndices[i]);
        projectSprites();
    }

    /**
     * Sizes the face list; slots 0..5 of each face are filled by reference later, while slot 6
     * gets its own four floats here. sortCounts has one bucket per 8-bit depth key.
     */
    public void allocateFaces(int maxFaces) {
        this.maxFaces = maxFaces;
        faces = new float[maxFaces][7][];
        for(int i = 0; i < maxFaces; i++)
            faces[i][6] = new float[4];
        faceAttrs = new int[maxFaces][3];
        sortedFaces = new int[maxFaces];
        faceDepthKeys = new int[maxFaces];
        sortCounts = new int[256];
    }

    /**
     * Replaces the array; particleSystemCount is not changed here.
     */
    public void allocateParticleSystems(int maxParticleSystems) {
        particleSystems = new ParticleSystem[maxParticleSystems];
        this.maxParticleSystems = maxParticleSystems;
    }

    /**
     * Restores view state and drops every particle system by reallocating 30 empty slots; meshes,
     * surfaces and faces are kept. The finalization and gc calls only request collection.
     */
    public void reset() {
        brightness = 0.0F;
        activeCamera = 0;
        fogEnabled = false;
        particleSystemCount = 0;
        allocateParticleSystems(30);
        System.runFinalization();
        System.gc();
    }

    /**
     * Writes a rotation from quaternion (qx, qy, qz, qw) with its three rows scaled by sx, sy and
     * sz, plus the translation. In this class's row-vector order the scale applies before the
     * rotation. It assumes a unit quaternion and does not normalize. Example: (0,0,0,1) with scale
     * (2,1,1) gives the diagonal 2, 1, 1.
     */
    public void buildRotation(float qx, float qy, float qz, float qw, float tx, float ty, float tz, float sx, float sy, float sz, float[] out) {
        out[0] = sx * (1.0F - (2.0F * qy * qy) - 2.0F * qz * qz);
        out[3] = sy * (2.0F * (qx * qy + qw * qz));
        out[6] = sz * (2.0F * (qx * qz - qw * qy));
        out[1] = sx * (2.0F * (qx * qy - qw * qz));
        out[4] = sy * (1.0F - (2.0F * qx * qx) - 2.0F * qz * qz);
        out[7] = sz * (2.0F * (qy * qz + qw * qx));
        out[2] = sx * (2.0F * (qx * qz + qw * qy));
        out[5] = sy * (2.0F * (qy * qz - qw * qx));
        out[8] = sz * (1.0F - (2.0F * qx * qx) - 2.0F * qy * qy);
        out[9] = tx;
        out[10] = ty;
        out[11] = tz;
    }

    /**
     * Identity rotation with translation (x, y, z).
     */
    public void setRotationTranslation(float x, float y, float z, float[] fs) {
        setIdentity(fs);
        fs[9] = x;
        fs[10] = y;
        fs[11] = z;
    }

    /**
     * Replaces target with target times m: target's rows times m's 3x3, and target's translation
     * transformed by m plus m's translation, so a point sees target first, then m. All twelve
     * results are computed before any write, so m may be target itself. Example: a translation
     * (1,0,0) times a scale by 2 gives translation (2,0,0).
     */
    public final void multiplyMatrix(float[] m, float[] target) {
        float r0 = target[0] * m[0] + target[1] * m[3] + target[2] * m[6];
        float r1 = target[0] * m[1] + target[1] * m[4] + target[2] * m[7];
        float r2 = target[0] * m[2] + target[1] * m[5] + target[2] * m[8];
        float r3 = target[3] * m[0] + target[4] * m[3] + target[5] * m[6];
        float r4 = target[3] * m[1] + target[4] * m[4] + target[5] * m[7];
        float r5 = target[3] * m[2] + target[4] * m[5] + target[5] * m[8];
        float r6 = target[6] * m[0] + target[7] * m[3] + target[8] * m[6];
        float r7 = target[6] * m[1] + target[7] * m[4] + target[8] * m[7];
        float r8 = target[6] * m[2] + target[7] * m[5] + target[8] * m[8];
        float r9 = target[9] * m[0] + target[10] * m[3] + target[11] * m[6] + m[9];
        float r10 = target[9] * m[1] + target[10] * m[4] + target[11] * m[7] + m[10];
        float r11 = target[9] * m[2] + target[10] * m[5] + target[11] * m[8] + m[11];
        target[0] = r0;
        target[1] = r1;
        target[2] = r2;
        target[3] = r3;
        target[4] = r4;
        target[5] = r5;
        target[6] = r6;
        target[7] = r7;
        target[8] = r8;
        target[9] = r9;
        target[10] = r10;
        target[11] = r11;
    }

    /**
     * Fills the shade lookup and stamps per-mesh surface codes. Call it after sortByType, because
     * it walks meshIndices, cameraIndices and lightIndices, and after allocateSurfaces, because it
     * reads surfaceCode and surfaceTextures.
     */
    public void initTables() {
        int idx = 0;
        // The first 8192 entries (32 rows of 256) stay 0; row i + 32 then holds min(j * i / 255,
        // 255) for channel j. Fills look up shade row * 256 + channel, so the 0.125 floor from
        // drawFace (row 31) is black. Example: shade 1.125 is row 286, entry 8192 + 254 * 256 + c,
        // value c * 254 / 255.
        for(int i = 0; i < 8192; i++)
            shadeTable[idx++] = 0;

        for(int i = 0; i < 512; i++) {
            for(int j = 0; j < 256; j++) {
                float v = (float)(j * i) / 255F;
                if(v > 255F)
                    v = 255F;
                shadeTable[idx++] = (int)v;
            }

        }

        // Stamps each mesh's surface code onto all its vertices, where projectVertices starts each
        // frame's flags, and onto each face's slots 6 and 7.
        for(int i = 0; i < meshCount; i++) {
            int mesh = meshIndices[i];
            int texId = textureIds[mesh];
            int dbl = doubleSided[mesh];
            int fill = 0;
            if(texId != -1) {
                fill = surfaceCode[texId];
                // With no surfaces, or with a surface that has a texture (non-null surfaceTextures)
                // on a mesh that is not double-sided, the mesh falls back to surface -1 and code
                // 0.
                if(surfaceCount == 0) {
                    texId = -1;
                    fill = 0;
                } else
                if(surfaceTextures[texId] != null && dbl == 0) {
                    texId = -1;
                    fill = 0;
                }
            }
            for(int k = 0; k < faceCountOf[mesh]; k++) {
                int a = faceIndices[mesh][k][0];
                vertexFlags[mesh][a] = fill;
                int b = faceIndices[mesh][k][1];
                vertexFlags[mesh][b] = fill;
                int c = faceIndices[mesh][k][2];
                vertexFlags[mesh][c] = fill;
                faceIndices[mesh][k][6] = texId;
                faceIndices[mesh][k][7] = fill;
            }

        }

        // Sets up each object listed in cameraIndices with a projection and row offsets. The
        // aspect is fixed at 0.75 and heights do not enter the scale. Example: width 320 gives [0]
        // = 500 and [1] = -500. The negative y scale makes a larger camera z map to a smaller
        // screen row.
        for(int i = 0; i < cameraCount; i++) {
            int sprite = cameraIndices[i];
            float aspect = 0.75F;
            float scaleX0 = (float)widths[sprite] / 320F;
            float scaleY0 = (float)(widths[sprite] * aspect) / 240F;
            projection[sprite] = new float[6];
            projection[sprite][0] = scaleX0 * 500F;
            projection[sprite][1] = -scaleY0 * 500F;
            // Integer division: a width of 321 puts the centre at 160.
            projection[sprite][2] = widths[sprite] / 2;
            projection[sprite][3] = heights[sprite] / 2;
            projection[sprite][4] = 0.0F;
            projection[sprite][5] = 0.785F;
            // Row starts for a packed buffer with stride width. Example: width 256 gives 0, 256,
            // 512 and so on.
            rowOffsets[sprite] = new int[heights[sprite]];
            int offset = 0;
            for(int r = 0; r < heights[sprite]; r++) {
                rowOffsets[sprite][r] = offset;
                offset += widths[sprite];
            }

        }

        // Objects in lightIndices with no surface get defaultSurface, the first reserved surface set up
        // in allocateSurfaces.
        for(int i = 0; i < lightCount; i++) {
            int obj = lightIndices[i];
            if(textureIds[obj] == -1)
                textureIds[obj] = defaultSurface;
        }

        // computeSmoothNormals must follow computeFaceNormals, whose results it averages.
        computeBounds();
        computeFaceNormals();
        computeSmoothNormals();
    }

    /**
     * For each particle system, the spawn chain's local matrices followed by the view go into
     * scratchMatrix. The kill chain without the view goes into transform. update() then runs, and
     * live particles are projected. screenDepth is camera depth.
     */
    public void projectSprites() {
        for(int i = 0; i < particleSystemCount; i++) {
            ParticleSystem sprite = particleSystems[i];
            setIdentity(tempVec);
            int spawnIdx = sprite.spawnMark;
            if(spawnIdx != -1) {
                multiplyMatrix(localMatrices[spawnIdx], tempVec);
                while(parentLinks[spawnIdx] != -1) {
                    spawnIdx = parentLinks[spawnIdx];
                    multiplyMatrix(localMatrices[spawnIdx], tempVec);
                }
            }
            multiplyMatrix(viewMatrix, tempVec);
            // Only local matrices are chained here, without baseMatrices.
            System.arraycopy(tempVec, 0, sprite.scratchMatrix, 0, 12);
            setIdentity(tempVec);
            int killIdx = sprite.killMark;
            if(killIdx != -1) {
                multiplyMatrix(localMatrices[killIdx], tempVec);
                while(parentLinks[killIdx] != -1) {
                    killIdx = parentLinks[killIdx];
                    multiplyMatrix(localMatrices[killIdx], tempVec);
                }
            }
            System.arraycopy(tempVec, 0, sprite.transform, 0, 12);
            // update() runs after both matrices are stored, so it sees this frame's values.
            sprite.update();
            float[] matrix = sprite.scratchMatrix;
            float m0 = matrix[0];
            float m1 = matrix[1];
            float m2 = matrix[2];
            float m3 = matrix[3];
            float m4 = matrix[4];
            float m5 = matrix[5];
            float m6 = matrix[6];
            float m7 = matrix[7];
            float m8 = matrix[8];
            float m9 = matrix[9];
            float m10 = matrix[10];
            float m11 = matrix[11];
            Particle[] particles = sprite.particles;
            for(int p = 0; p < sprite.aliveCount; p++) {
                float px = particles[p].posX;
                float py = particles[p].posY;
                float pz = particles[p].posZ;
                float ex = px * m0 + py * m3 + pz * m6 + m9;
                float ey = px * m1 + py * m4 + pz * m7 + m10;
                float ez = px * m2 + py * m5 + pz * m8 + m11;
                // Particles are not clipped on depth; ey at or below 0 gives flipped or infinite
                // screen coordinates.
                float inv = 1.0F / ey;
                particles[p].screenX = ex * inv * scaleX + offsetX;
                particles[p].screenY = ez * inv * scaleY + offsetY;
                particles[p].screenDepth = ey;
            }

        }

    }

    /**
     * Transforms each vertex with the m-fields into camera space (slots 0..2), projects it to
     * screen (3, 4) with 1/depth in slot 5, zeroes the slot-9 light value, and builds its flags
     * from the vertexFlags code plus outcode bits. Starting from vertexFlags also clears last
     * frame's 0x80000000 used mark.
     */
    private void projectVertices(int mesh) {
        float[] world = worldVerts[mesh];
        float[][] proj = projVerts[mesh];
        int[] flags = faceIdx[mesh];
        int[] vflags = vertexFlags[mesh];
        int count = vertexCount[mesh];
        float maxX = viewWidth;
        float maxY = viewHeight;
        float scaleX = this.scaleX;
        float scaleY = this.scaleY;
        float offsetX = this.offsetX;
        float offsetY = this.offsetY;
        float nearPlane = this.nearPlane;
        float farPlane = this.farPlane;
        int w = 0;
        for(int v = 0; v < count; v++) {
            float[] out = proj[v];
            float wx = world[w];
            float wy = world[w + 1];
            float wz = world[w + 2];
            w += 3;
            float cx = out[0] = wx * this.m00 + wy * this.m01 + wz * this.m02 + this.tx;
            float cy = out[1] = wx * this.m10 + wy * this.m11 + wz * this.m12 + this.ty;
            float cz = out[2] = wx * this.m20 + wy * this.m21 + wz * this.m22 + this.tz;
            float inv;
            out[5] = inv = 1.0F / cy;
            float sx = out[3] = cx * inv * scaleX + offsetX;
            float sy = out[4] = cz * inv * scaleY + offsetY;
            out[9] = 0.0F;
            // Outcode bits match clipCode: 1 and 2 left and right, 4 and 8 top and bottom, 0x10
            // and 0x20 near and far.
            int code = vflags[v];
            if(sx < 0.0F)
                code |= 1;
            else
            if(sx > maxX)
                code |= 2;
            if(sy < 0.0F)
                code |= 4;
            else
            if(sy > maxY)
                code |= 8;
            if(cy < nearPlane)
                code |= 0x10;
            else
            if(cy > farPlane)
                code |= 0x20;
            flags[v] = code;
        }

    }

    /**
     * Fills rows row to endRow-1 between two 16.16 edges with currentColor where the depth is
     * strictly below the buffer, writing depth. Rows past viewHeight and columns past viewWidth
     * are clamped; the left edge and top row rely on clipping to be at or above 0.
     */
    private final void fillFlatSpanRange(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        for(; row < endRow; row++) {
            int base;
            // Columns run from ceil(leftX) to ceil(rightX), exclusive. Example: leftX 3.25 and
            // rightX 7.0 draw columns 4, 5 and 6.
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            // Depth is advanced by the distance from leftX to the first column. Example: leftX
            // 3.25 moves 0.75 pixel, adding 0.75 * depthDx.
            int depth = this.depthAcc + (int)(((long)(((leftX + 65535) & 0xffff0000) - leftX) * (long)this.depthDx) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    this.frameBuffer[start] = this.currentColor;
                    this.depthBuffer[start] = depth;
                }
                start++;
                depth += this.depthDx;
            }
            // Edges and depthAcc move down one row; depthAcc tracks the left edge.
            leftX += leftStep;
            rightX += rightStep;
            this.depthAcc += this.depthStep;
        }

    }

    /**
     * Like fillFlatSpanRange, but scales each channel of currentColor by the interpolated shade
     * through shadeTable.
     */
    private final void fillTexSpanRange(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        int colR = this.currentColor >> 16 & 0xff;
        int colG = this.currentColor >> 8 & 0xff;
        int colB = this.currentColor & 0xff;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int depth = this.depthAcc + (int)((long)(((leftX + 65535) & 0xffff0000) - leftX) * (long)this.depthDx >> 16);
            int shade = this.shadeAcc + (int)((long)(((leftX + 65535) & 0xffff0000) - leftX) * (long)this.shadeStep >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    // shade is in shade-times-255 16.16; >> 8 & 0x1ff00 keeps its integer part
                    // 0..511 already times 256, so OR with a channel value indexes that row.
                    // Example: shade 1.0 is 255 << 16, giving 255 << 8.
                    int shadeRow = shade >> 8 & 0x1ff00;
                    this.frameBuffer[start] = this.shadeTable[colR | shadeRow] << 16 | this.shadeTable[colG | shadeRow] << 8 | this.shadeTable[colB | shadeRow];
                    this.depthBuffer[start] = depth;
                }
                start++;
                depth += this.depthDx;
                shade += this.shadeStep;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.depthAcc += this.depthStep;
            this.shadeAcc += this.shadeRowStep;
        }

    }

    /**
     * Perspective fill that divides per pixel: depth is 65536 / w and the texel is (u/w, v/w)
     * wrapped to 0..255 on each axis. Pixels pass on depth <= buffer, unlike the strict test of
     * most other fills.
     */
    private final void fillPerspFlat(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep, float u, float v, float uRowStep, float vRowStep, float uStep, float vStep, float w, float wRowStep, float wStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            float curU = u;
            float curV = v;
            float curW = w;
            while(start < stop) {
                int depth = (int)(65536F / curW);
                if(depth <= this.depthBuffer[start]) {
                    this.frameBuffer[start] = this.textureBuffer[(int)(curU / curW) & 0xff | (int)(curV / curW) << 8 & 0xff00];
                    this.depthBuffer[start] = depth;
                }
                start++;
                curU += uStep;
                curV += vStep;
                curW += wStep;
            }
            leftX += leftStep;
            rightX += rightStep;
            u += uRowStep;
            v += vRowStep;
            w += wRowStep;
        }

    }

    /**
     * Perspective fill per span: it divides exactly at both span ends and steps linearly between
     * them in 16.16, one pair of divisions per row. wFix is depth in 16.16 and is also what gets
     * written to depthBuffer.
     */
    private final void fillPerspTex(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep, float u, float v, float uRowStep, float vRowStep, float uStep, float vStep, float w, float wRowStep, float wStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            // A zero-length span gives infinite or NaN steps, but the pixel loop then runs zero
            // times.
            float spanLen = stop - start;
            float invSpan = 1.0F / spanLen;
            float invW0 = 65536F / w;
            float invW1 = 65536F / (w + spanLen * wStep);
            float uScaled0 = u * invW0;
            float vScaled0 = v * invW0;
            float uScaled1 = (u + spanLen * uStep) * invW1;
            float vScaled1 = (v + spanLen * vStep) * invW1;
            int uIntStep = (int)((uScaled1 - uScaled0) * invSpan);
            int vIntStep = (int)((vScaled1 - vScaled0) * invSpan);
            int wIntStep = (int)((invW1 - invW0) * invSpan);
            int uFix = (int)uScaled0;
            int vFix = (int)vScaled0;
            int wFix = (int)invW0;
            while(start < stop) {
                if(wFix <= this.depthBuffer[start]) {
                    // uFix >>> 16 & 0xff is the texel column and vFix >>> 8 & 0xff00 the row times
                    // 256, so the texture wraps every 256 texels.
                    this.frameBuffer[start] = this.textureBuffer[uFix >>> 16 & 0xff | vFix >>> 8 & 0xff00];
                    this.depthBuffer[start] = wFix;
                }
                start++;
                uFix += uIntStep;
                vFix += vIntStep;
                wFix += wIntStep;
            }
            leftX += leftStep;
            rightX += rightStep;
            u += uRowStep;
            v += vRowStep;
            w += wRowStep;
        }

    }

    /**
     * Texture-maps rows opaquely: u and v are packed as 8.8 fixed point into one int and stepped
     * together; depth is tested strictly and written.
     */
    private final void fillDepthSpans(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        // (u & 0xffff00) << 8 moves u's 8 integer and 8 fraction bits to bits 16..31, and (v &
        // 0xffff00) >> 8 moves v's to bits 0..15, so one add advances both.
        int stepU = (this.texUStep & 0xffff00) << 8 | (this.texVStep & 0xffff00) >> 8;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int fracX;
            // The packed start is prestepped from the left edge to the first column by fracX, like
            // depth.
            int tex = ((this.texU + (int)(((long)(fracX = ((leftX + 65535) & 0xffff0000) - leftX) * (long)this.texUStep) >> 16)) & 0xffff00) << 8 | ((this.texV + (int)(((long)fracX * (long)this.texVStep) >> 16)) & 0xffff00) >> 8;
            int depth = this.depthAcc + (int)(((long)fracX * (long)this.depthDx) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    // tex >>> 24 is u's integer part, unsigned so values 128 to 255 stay positive,
                    // and tex & 0xff00 is v's integer times 256: index v * 256 + u in a 256x256
                    // texture.
                    this.frameBuffer[start] = this.textureBuffer[tex >>> 24 | tex & 0xff00];
                    this.depthBuffer[start] = depth;
                }
                start++;
                tex += stepU;
                depth += this.depthDx;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.texU += this.texURowStep;
            this.texV += this.texVRowStep;
            this.depthAcc += this.depthStep;
        }

    }

    /**
     * Same per-pixel work as fillDepthSpans; it is reached from drawPerspectiveSpansLong, whose
     * row steps are already per whole row.
     */
    private final void fillDepthSpansB(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        int stepU = (this.texUStep & 0xffff00) << 8 | (this.texVStep & 0xffff00) >> 8;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int fracX;
            int tex = ((this.texU + (int)(((long)(fracX = ((leftX + 65535) & 0xffff0000) - leftX) * (long)this.texUStep) >> 16)) & 0xffff00) << 8 | ((this.texV + (int)(((long)fracX * (long)this.texVStep) >> 16)) & 0xffff00) >> 8;
            int depth = this.depthAcc + (int)(((long)fracX * (long)this.depthDx) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    this.frameBuffer[start] = this.textureBuffer[tex >>> 24 | tex & 0xff00];
                    this.depthBuffer[start] = depth;
                }
                start++;
                tex += stepU;
                depth += this.depthDx;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.texU += this.texURowStep;
            this.texV += this.texVRowStep;
            this.depthAcc += this.depthStep;
        }

    }

    /**
     * Opaque textured fill that scales each texel's channels by the interpolated shade through
     * shadeTable, as fillTexSpanRange does for a plain colour.
     */
    private final void fillShadedTex(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        int stepU = (this.texUStep & 0xffff00) << 8 | (this.texVStep & 0xffff00) >> 8;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int fracX;
            int tex = ((this.texU + (int)(((long)(fracX = ((leftX + 65535) & 0xffff0000) - leftX) * (long)this.texUStep) >> 16)) & 0xffff00) << 8 | ((this.texV + (int)(((long)fracX * (long)this.texVStep) >> 16)) & 0xffff00) >> 8;
            int depth = this.depthAcc + (int)(((long)fracX * (long)this.depthDx) >> 16);
            int shade = this.shadeAcc + (int)(((long)fracX * (long)this.shadeStep) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    int color = this.textureBuffer[tex >>> 24 | tex & 0xff00];
                    int colR = color >> 16 & 0xff;
                    int colG = color >> 8 & 0xff;
                    int colB = color & 0xff;
                    int shadeRow = shade >> 8 & 0x1ff00;
                    int shR = this.shadeTable[colR | shadeRow];
                    int shG = this.shadeTable[colG | shadeRow];
                    int shB = this.shadeTable[colB | shadeRow];
                    this.frameBuffer[start] = shR << 16 | shG << 8 | shB;
                    this.depthBuffer[start] = depth;
                }
                start++;
                tex += stepU;
                depth += this.depthDx;
                shade += this.shadeStep;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.texU += this.texURowStep;
            this.texV += this.texVRowStep;
            this.depthAcc += this.depthStep;
            this.shadeAcc += this.shadeRowStep;
        }

    }

    /**
     * Writes 0 (black) and the depth into each pixel that passes the strict depth test; no colour
     * state is read.
     */
    private final void fillBlackSpans(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int depth = this.depthAcc + (int)(((long)(((leftX + 65535) & 0xffff0000) - leftX) * (long)this.depthDx) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    this.frameBuffer[start] = 0;
                    this.depthBuffer[start] = depth;
                }
                start++;
                depth += this.depthDx;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.depthAcc += this.depthStep;
        }

    }

    /**
     * Adds currentColor to the frame buffer with per-channel saturation where the strict depth
     * test passes, without writing depth.
     */
    private final void fillBlendSpans(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int depth = this.depthAcc + (int)(((long)(((leftX + 65535) & 0xffff0000) - leftX) * (long)this.depthDx) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    // per-channel add on the halved colours, saturated to 0xff
                    int sum = (this.frameBuffer[start] & 0xfefefe) + (this.currentColor & 0xfefefe);
                    // The 0xfefefe mask clears each channel's lowest bit in both operands, so bits
                    // 8, 16 and 24 of the sum hold only the carries out of blue, green and red.
                    // mask - (mask >> 8) turns each carry into 0xff in its channel and the OR
                    // saturates it. Example: blue 0xC0 + 0x60 = 0x120 sets bit 8, giving 0xff in
                    // blue.
                    int mask = sum & 0x1010100;
                    this.frameBuffer[start] = mask - (mask >> 8) | sum;
                }
                start++;
                depth += this.depthDx;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.depthAcc += this.depthStep;
        }

    }

    /**
     * Additive form of fillTexSpanRange: the shaded colour is added with the carry-saturate step
     * of fillBlendSpans, and depth is not written.
     */
    private final void fillTexBlend(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        int colR = this.currentColor >> 16 & 0xff;
        int colG = this.currentColor >> 8 & 0xff;
        int colB = this.currentColor & 0xff;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int depth = this.depthAcc + (int)((long)(((leftX + 65535) & 0xffff0000) - leftX) * (long)this.depthDx >> 16);
            int shade = this.shadeAcc + (int)((long)(((leftX + 65535) & 0xffff0000) - leftX) * (long)this.shadeStep >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    int shadeRow = shade >> 8 & 0x1ff00;
                    int sum = (this.frameBuffer[start] & 0xfefefe) + ((this.shadeTable[colR | shadeRow] << 16 | this.shadeTable[colG | shadeRow] << 8 | this.shadeTable[colB | shadeRow]) & 0xfefefe);
                    int mask = sum & 0x1010100;
                    this.frameBuffer[start] = mask - (mask >> 8) | sum;
                }
                start++;
                depth += this.depthDx;
                shade += this.shadeStep;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.depthAcc += this.depthStep;
            this.shadeAcc += this.shadeRowStep;
        }

    }

    /**
     * Additive texture fill: each texel is added to the frame buffer with saturation where depth
     * passes; depth is not written.
     */
    private final void fillShadowSpans(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        int stepU = (this.texUStep & 0xffff00) << 8 | (this.texVStep & 0xffff00) >> 8;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int fracX;
            int tex = ((this.texU + (int)(((long)(fracX = ((leftX + 65535) & 0xffff0000) - leftX) * (long)this.texUStep) >> 16)) & 0xffff00) << 8 | ((this.texV + (int)(((long)fracX * (long)this.texVStep) >> 16)) & 0xffff00) >> 8;
            int depth = this.depthAcc + (int)(((long)fracX * (long)this.depthDx) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    int sum = (this.frameBuffer[start] & 0xfefefe) + (this.textureBuffer[tex >>> 24 | tex & 0xff00] & 0xfefefe);
                    int mask = sum & 0x1010100;
                    this.frameBuffer[start] = mask - (mask >> 8) | sum;
                }
                start++;
                tex += stepU;
                depth += this.depthDx;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.texU += this.texURowStep;
            this.texV += this.texVRowStep;
            this.depthAcc += this.depthStep;
        }

    }

    /**
     * Same per-pixel work as fillShadowSpans; it is reached from drawPerspectiveSpansLong.
     */
    private final void fillShadowSpansB(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        int stepU = (this.texUStep & 0xffff00) << 8 | (this.texVStep & 0xffff00) >> 8;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int fracX;
            int tex = ((this.texU + (int)(((long)(fracX = ((leftX + 65535) & 0xffff0000) - leftX) * (long)this.texUStep) >> 16)) & 0xffff00) << 8 | ((this.texV + (int)(((long)fracX * (long)this.texVStep) >> 16)) & 0xffff00) >> 8;
            int depth = this.depthAcc + (int)(((long)fracX * (long)this.depthDx) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    int sum = (this.frameBuffer[start] & 0xfefefe) + (this.textureBuffer[tex >>> 24 | tex & 0xff00] & 0xfefefe);
                    int mask = sum & 0x1010100;
                    this.frameBuffer[start] = mask - (mask >> 8) | sum;
                }
                start++;
                tex += stepU;
                depth += this.depthDx;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.texU += this.texURowStep;
            this.texV += this.texVRowStep;
            this.depthAcc += this.depthStep;
        }

    }

    /**
     * Additive form of fillShadedTex: each shaded texel is added with saturation, and depth is not
     * written.
     */
    private final void fillShadedTexBlend(int row, int endRow, int leftX, int rightX, int leftStep, int rightStep) {
        if(row >= this.viewHeight)
            return;
        if(endRow > this.viewHeight)
            endRow = this.viewHeight;
        int stepU = (this.texUStep & 0xffff00) << 8 | (this.texVStep & 0xffff00) >> 8;
        for(; row < endRow; row++) {
            int base;
            int start = ((leftX + 65535) >> 16) + (base = this.rowStart[row]);
            int end = (rightX + 65535) >> 16;
            if(end > this.viewWidth)
                end = this.viewWidth;
            int stop = end + base;
            int fracX;
            int tex = ((this.texU + (int)(((long)(fracX = ((leftX + 65535) & 0xffff0000) - leftX) * (long)this.texUStep) >> 16)) & 0xffff00) << 8 | ((this.texV + (int)(((long)fracX * (long)this.texVStep) >> 16)) & 0xffff00) >> 8;
            int depth = this.depthAcc + (int)(((long)fracX * (long)this.depthDx) >> 16);
            int shade = this.shadeAcc + (int)(((long)fracX * (long)this.shadeStep) >> 16);
            while(start < stop) {
                if(depth < this.depthBuffer[start]) {
                    int color = this.textureBuffer[tex >>> 24 | tex & 0xff00];
                    int colR = color >> 16 & 0xff;
                    int colG = color >> 8 & 0xff;
                    int colB = color & 0xff;
                    int shadeRow = shade >> 8 & 0x1ff00;
                    int shR = this.shadeTable[colR | shadeRow];
                    int shG = this.shadeTable[colG | shadeRow];
                    int shB = this.shadeTable[colB | shadeRow];
                    int sum = (this.frameBuffer[start] & 0xfefefe) + ((shR << 16 | shG << 8 | shB) & 0xfefefe);
                    int mask = sum & 0x1010100;
                    this.frameBuffer[start] = mask - (mask >> 8) | sum;
                }
                start++;
                tex += stepU;
                depth += this.depthDx;
                shade += this.shadeStep;
            }
            leftX += leftStep;
            rightX += rightStep;
            this.texU += this.texURowStep;
            this.texV += this.texVRowStep;
            this.depthAcc += this.depthStep;
            this.shadeAcc += this.shadeRowStep;
        }

    }

    /**
     * Draws the face list renderScene built, then the particles. Faces with no surface or a
     * surface that is not hidden go first, nearest key first, with opaque fills that write depth.
     * Hidden-surface faces follow, farthest key first, with additive fills that test depth without
     * writing it, so opaque faces from the first pass can cover them.
     */
    public void renderSortedFaces() {
        sortFacesByDepth();
        int faceCount = this.faceCount;
        for(int i = 0; i < faceCount; i++) {
            int face = sortedFaces[i];
            int index = faceAttrs[face][1];
            // drawBlend true selects the opaque fill variants in the span drawers.
            drawBlend = index != -1 ? !hidden[index] : true;
            if(drawBlend) {
                loadFace(index, face);
                drawFace(face);
            }
        }

        // Walking backwards goes from the largest depth key down.
        for(int i = this.faceCount - 1; i >= 0; i--) {
            int face = sortedFaces[i];
            int index = faceAttrs[face][1];
            drawBlend = index != -1 ? !hidden[index] : true;
            if(!drawBlend) {
                loadFace(index, face);
                drawFace(face);
            }
        }

        applyPointSprites();
    }

    /**
     * drawStyle picks the stamp style. The screen margins match each stamp's reach: 0 for one
     * pixel, 1 for the 1-pixel cross, 2 for the 2-pixel cluster. Styles 0 and 1 ignore depth. The
     * others compare screenDepth << 16 with the 16.16 depth buffer and never write depth.
     */
    public void applyPointSprites() {
        for(int i = 0; i < particleSystemCount; i++) {
            ParticleSystem sprite = particleSystems[i];
            Particle[] particles = sprite.particles;
            switch(sprite.drawStyle) {
                case 0:
                    for(int p = 0; p < sprite.aliveCount; p++) {
                        int px = (int)particles[p].screenX;
                        int py = (int)particles[p].screenY;
                        if(px >= 0 && px < viewWidth && py >= 0 && py < viewHeight) {
                            int index = rowStart[py] + px;
                            // Style 0 writes plain white.
                            frameBuffer[index] = 0xffffff;
                        }
                    }

                    break;

                case 1:
                    for(int p = 0; p < sprite.aliveCount; p++) {
                        int px = (int)particles[p].screenX;
                        int py = (int)particles[p].screenY;
                        if(px >= 1 && px < viewWidth - 1 && py >= 1 && py < viewHeight - 1) {
                            int index = rowStart[py] + px;
                            // Each stamped pixel gains 0x10 per channel with the carry-saturate
                            // step of fillBlendSpans. The cross is centre, right, left, below and
                            // above, using viewWidth as the row stride, which equals the
                            // rowOffsets stride.
                            int val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                            int mask = val & 0x1010100;
                            frameBuffer[index] = mask - (mask >> 8) | val;
                            index++;
                            val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                            mask = val & 0x1010100;
                            frameBuffer[index] = mask - (mask >> 8) | val;
                            index -= 2;
                            val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                            mask = val & 0x1010100;
                            frameBuffer[index] = mask - (mask >> 8) | val;
                            index += viewWidth + 1;
                            val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                            mask = val & 0x1010100;
                            frameBuffer[index] = mask - (mask >> 8) | val;
                            index -= viewWidth << 1;
                            val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                            mask = val & 0x1010100;
                            frameBuffer[index] = mask - (mask >> 8) | val;
                        }
                    }

                    break;

                case 2:
                    for(int p = 0; p < sprite.aliveCount; p++) {
                        int px = (int)particles[p].screenX;
                        int py = (int)particles[p].screenY;
                        if(px >= 1 && px < viewWidth - 1 && py >= 1 && py < viewHeight - 1) {
                            int index = rowStart[py] + px;
                            // Only the centre's depth is tested, using the integer part of
                            // screenDepth: depth 12.7 compares 12 << 16 = 786432.
                            if(((int)particles[p].screenDepth << 16) <= depthBuffer[index]) {
                                int val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                int mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index++;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index -= 2;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index += viewWidth + 1;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index -= viewWidth << 1;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                            }
                        }
                    }

                    break;

                case 3:
                    for(int p = 0; p < sprite.aliveCount; p++) {
                        int px = (int)particles[p].screenX;
                        int py = (int)particles[p].screenY;
                        if(px >= 2 && px < viewWidth - 2 && py >= 2 && py < viewHeight - 2) {
                            int index = rowStart[py] + px;
                            if(((int)particles[p].screenDepth << 16) <= depthBuffer[index]) {
                                // Style 3 stamps 13 pixels: five across the centre row, three on
                                // each neighbouring row, and one each two rows above and below.
                                int val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                int mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index++;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index++;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index -= 4;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index++;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index += viewWidth;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index++;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index++;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index += viewWidth - 1;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index -= viewWidth << 2;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index += viewWidth - 1;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index++;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                                index++;
                                val = (frameBuffer[index] & 0xfefefe) + 0x101010;
                                mask = val & 0x1010100;
                                frameBuffer[index] = mask - (mask >> 8) | val;
                            }
                        }
                    }

                    break;

                case 4:
                    for(int p = 0; p < sprite.aliveCount; p++) {
                        int px = (int)particles[p].screenX;
                        int py = (int)particles[p].screenY;
                        if(px >= 3 && px < viewWidth - 5 && py >= 0 && py < viewHeight - 5) {
                            int index = rowStart[py] + px;
                            if(((int)particles[p].screenDepth << 16) > depthBuffer[index]) continue;
                            // 4x4 block; after each row of four the index moves viewWidth - 5, one
                            // column left of where the row began, so the rows shift left and the
                            // block spans px - 3 to px + 3, which the px >= 3 test covers.
                            for(int r = 0; r < 4; r++) {
                                for(int c = 0; c < 4; c++) {
                                    // Adds 0x20 to red and green and 0x50 to blue.
                                    int val = (frameBuffer[index] & 0xfefefe) + 0x202050;
                                    int mask = val & 0x1010100;
                                    frameBuffer[index] = mask - (mask >> 8) | val;
                                    index++;
                                }

                                index += viewWidth - 5;
                            }

                        }
                    }

                    break;

                case 5:
                    for(int p = 0; p < sprite.aliveCount; p++) {
                        int px = (int)particles[p].screenX;
                        int py = (int)particles[p].screenY;
                        if(px >= 3 && px < viewWidth - 5 && py >= 0 && py < viewHeight - 5) {
                            int index = rowStart[py] + px;
                            if(((int)particles[p].screenDepth << 16) > depthBuffer[index]) continue;
                            for(int r = 0; r < 4; r++) {
                                for(int c = 0; c < 4; c++) {
                                    // Adds 0x50 to red and 0x20 to green and blue.
                                    int val = (frameBuffer[index] & 0xfefefe) + 0x502020;
                                    int mask = val & 0x1010100;
                                    frameBuffer[index] = mask - (mask >> 8) | val;
                                    index++;
                                }

                                index += viewWidth - 5;
                            }

                        }
                    }

                    break;
            }
        }

    }

    /**
     * Unscaled quaternion rotation with zero translation. For the same quaternion its 3x3 is the
     * transpose of buildRotation's (fs[1] equals out[3] unscaled), which for a unit quaternion is
     * the opposite rotation.
     */
    public void buildRotationMatrix4(float qx, float qy, float qz, float qw, float[] fs) {
        fs[0] = 1.0F - (2.0F * qy * qy) - 2.0F * qz * qz;
        fs[1] = 2.0F * (qx * qy + qw * qz);
        fs[2] = 2.0F * (qx * qz - qw * qy);
        fs[3] = 2.0F * (qx * qy - qw * qz);
        fs[4] = 1.0F - (2.0F * qx * qx) - 2.0F * qz * qz;
        fs[5] = 2.0F * (qy * qz + qw * qx);
        fs[6] = 2.0F * (qx * qz + qw * qy);
        fs[7] = 2.0F * (qy * qz - qw * qx);
        fs[8] = 1.0F - (2.0F * qx * qx) - 2.0F * qy * qy;
        fs[9] = 0.0F;
        fs[10] = 0.0F;
        fs[11] = 0.0F;
    }

    /**
     * For each vertex a kept face used this frame (0x80000000 from collectFaces), rotates its
     * vertex normal by the mesh's camera-space matrix into projVerts slots 6..8 and maps camera x
     * and z from -1..1 to a UV of 0..1. Example: a normal pointing back at the camera along -y
     * gives (0.5, 0.5). uvOut rows must exist, which prepareFaces arranges for kinds 9 to 12.
     */
    private void computeFaceUV(int mesh) {
        float[] normals = vertexNormals[mesh];
        int[][] faceIndexes = faceIndices[mesh];
        float[][] proj = projVerts[mesh];
        int[] flags = faceIdx[mesh];
        int count = vertexCount[mesh];
        float[][] uv = uvOut[mesh];
        float[] world = worldMatrices[mesh];
        float r0 = world[0];
        float r1 = world[1];
        float r2 = world[2];
        float r3 = world[3];
        float r4 = world[4];
        float r5 = world[5];
        float r6 = world[6];
        float r7 = world[7];
        float r8 = world[8];
        int n = 0;
        // f walks vertices, not faces; n is the vertex's offset in the flat normal array and
        // advances for skipped vertices too.
        for(int f = 0; f < count; f++) {
            if((flags[f] & 0x80000000) != 0) {
                float[] out = proj[f];
                float nx = normals[n];
                float ny = normals[n + 1];
                float nz = normals[n + 2];
                float cx = out[6] = nx * r0 + ny * r3 + nz * r6;
                out[7] = nx * r1 + ny * r4 + nz * r7;
                float cz = out[8] = nx * r2 + ny * r5 + nz * r8;
                uv[f][0] = cx / 2.0F + 0.5F;
                uv[f][1] = cz / 2.0F + 0.5F;
            }
            n += 3;
        }

    }

    /**
     * Diagonal scale with zero translation.
     */
    public void setScaleMatrix(float sx, float sy, float sz, float[] fs) {
        setIdentity(fs);
        fs[0] = sx;
        fs[4] = sy;
        fs[8] = sz;
    }

    /**
     * Indices at or beyond surfaceCount + reservedFaces are ignored. Codes are later stamped onto
     * vertices and faces by initTables. Kinds 9..12 also prepare texture slots for every mesh
     * using this surface.
     */
    public void setFaceKind(int index, int kind) {
        if(index >= surfaceCount + reservedFaces)
            return;
        // The codes are bit sets tested elsewhere: 0x10000000 makes collectFaces rotate the face
        // normal, 0x20000000 makes it attach UVs, 0x08000000 (kinds 9 to 12) requests
        // computeFaceUV, and the 0x42000000 and 0x54000000 patterns select applyOcclusion and
        // accumulateLighting.
        int code = 0;
        switch(kind) {
            case 0:
                code = 0;
                break;

            // Every code holding 0x20000000 belongs to a kind marked in hasUV2Modes (1, 3, 5, 7
            // and 9 to 12), so drawFace reads UV pairs for exactly the kinds whose faces
            // collectFaces gives them.
            case 1:
                code = 536870912;
                break;

            case 2:
                code = 1442840576;
                break;

            case 3:
                code = 1979711488;
                break;

            case 4:
                code = 1107296256;
                break;

            case 5:
                code = 1644167168;
                break;

            case 6:
                code = 1409286144;
                break;

            case 7:
                code = 1946157056;
                break;

            case 8:
                code = 0;
                break;

            case 9:
                code = 671088640;
                prepareFaces(index);
                break;

            case 10:
                code = 2113929216;
                prepareFaces(index);
                break;

            case 11:
                code = 1778384896;
                prepareFaces(index);
                break;

            case 12:
                code = 2080374784;
                prepareFaces(index);
                break;
        }
        // Stored per surface; initTables copies the code onto each mesh that uses the surface.
        surfaceCode[index] = code;
        surfaceKinds[index] = kind;
    }

    /**
     * Sizes the surface arrays for count added surfaces plus reservedFaces reserved slots after
     * them, and resets surfaceCount. Reserved slots are hidden and grey 0x888888, with a null
     * texture, code 0 and kind 0.
     */
    public void allocateSurfaces(int count) {
        surfaceCount = 0;
        surfaceColors = new int[count + reservedFaces];
        surfaceTextures = new int[count + reservedFaces][];
        hidden = new boolean[count + reservedFaces];
        surfaceCode = new int[count + reservedFaces];
        surfaceKinds = new int[count + reservedFaces];
        defaultSurface = count;
        for(int i = 0; i < reservedFaces; i++) {
            hidden[count + i] = true;
            surfaceColors[count + i] = 0x888888;
        }

    }

    /**
     * Resets objectCount and sizes every per-object array to count. Nested arrays (matrices,
     * vertices, faces, per-camera buffers) start null and must be assigned before initTables and
     * renderScene read them. The gc call only requests collection.
     */
    public void allocateMeshes(int count) {
        objectCount = 0;
        labels = new String[count];
        surfaceIds = new int[count];
        textureIds = new int[count];
        kinds = new int[count];
        parentLinks = new int[count];
        groups = new int[count];
        baseMatrices = new float[count][];
        localMatrices = new float[count][];
        worldMatrices = new float[count][];
        vertexCount = new int[count];
        worldVerts = new float[count][];
        vertexNormals = new float[count][];
        faceIdx = new int[count][];
        vertexFlags = new int[count][];
        doubleSided = new int[count];
        uvOut = new float[count][][];
        faceCountOf = new int[count];
        faceIndices = new int[count][][];
        projVerts = new float[count][][];
        parents = new int[count];
        lists = new int[count][];
        depthRows = new int[count][];
        rowOffsets = new int[count][];
        widths = new int[count];
        heights = new int[count];
        projection = new float[count][];
        pendingIds = new int[count];
        radii = new float[count];
        halfSizes = new float[count];
        dists = new float[count];
        System.gc();
    }

    /**
     * Selects the active target by activeCamera, taking its size, row offsets, depth buffer and
     * projection. cot(fov) scales the projection. Example: fov 0.785 gives cot of about 1.0, so a
     * width of 320 gives scaleX of about 500 and offsetX 160.
     */
    private final void setupViewport() {
        int index = cameraIndices[activeCamera];
        viewWidth = widths[index];
        viewHeight= heights[index];
        rowStart = rowOffsets[index];
        depthBuffer = depthRows[index];
        float fov = projection[index][5];
        // cot is cos / sin of the angle, so an angle near 0 gives a very large or infinite scale.
        float cot = (float)(Math.cos(fov) / Math.sin(fov));
        scaleX = projection[index][0] * cot;
        scaleY = projection[index][1] * cot;
        offsetX = projection[index][2];
        offsetY = projection[index][3];
    }

    /**
     * Picks top, mid and bot from v0..v2 by ascending screen y in at most three comparisons; only
     * the references change. Example: y0 5, y1 2, y2 8 fail y0 <= y1, pass y0 <= y2, and give top
     * v1, mid v0, bot v2.
     */
    private final void sortVerticesByY() {
        float y0 = this.v0[1];
        float y1 = this.v1[1];
        float y2 = this.v2[1];
        if(y0 <= y1) {
            if(y1 <= y2) {
                this.top = this.v0;
                this.mid = this.v1;
                this.bot = this.v2;
            } else if(y2 <= y0) {
                this.top = this.v2;
                this.mid = this.v0;
                this.bot = this.v1;
            } else {
                this.top = this.v0;
                this.mid = this.v2;
                this.bot = this.v1;
            }
        } else if(y0 <= y2) {
            this.top = this.v1;
            this.mid = this.v0;
            this.bot = this.v2;
        } else if(y2 <= y1) {
            this.top = this.v2;
            this.mid = this.v1;
            this.bot = this.v0;
        } else {
            this.top = this.v1;
            this.mid = this.v2;
            this.bot = this.v0;
        }
    }

    // counting sort of the faces by their 8-bit depth key
    private final void sortFacesByDepth() {
        for(int i = 0; i < 256; i++)
            sortCounts[i] = 0;

        for(int i = 0; i < faceCount; i++)
            sortCounts[faceDepthKeys[i]]++;

        // Turns counts into starting positions; empty buckets are skipped since no face reads
        // them. Example: keys [3, 1, 3] give start 0 for key 1 and 1 for key 3, and the order [1,
        // 0, 2].
        int running = 0;
        for(int k = 0; k < 256; k++) {
            int count = sortCounts[k];
            if(count == 0)
                continue;
            sortCounts[k] = running;
            running += count;
        }

        // Faces with equal keys keep their face-list order.
        for(int f = 0; f < faceCount; f++) {
            int key = faceDepthKeys[f];
            int pos = sortCounts[key];
            sortedFaces[pos] = f;
            sortCounts[key]++;
        }

    }

    /**
     * Identity rotation with zero translation.
     */
    public void setIdentity(float[] fs) {
        fs[0] = 1.0F;
        fs[1] = 0.0F;
        fs[2] = 0.0F;
        fs[3] = 0.0F;
        fs[4] = 1.0F;
        fs[5] = 0.0F;
        fs[6] = 0.0F;
        fs[7] = 0.0F;
        fs[8] = 1.0F;
        fs[9] = 0.0F;
        fs[10] = 0.0F;
        fs[11] = 0.0F;
    }

    /**
     * Turns a light into a square of half-size halfSizes at its camera-space position, facing the
     * viewer in the camera x-z plane at depth cy. The corners are written as vertices 0..3 of its
     * own projVerts and uvOut rows, so those need at least four rows, and the square is appended
     * as faces (0,1,2) and (2,3,0).
     */
    private void emitSpriteQuads(int mesh) {
        float size = halfSizes[mesh];
        if(size < 0.5F)
            return;
        float[][] quad = projVerts[mesh];
        float[][] quadUv = uvOut[mesh];
        float cx = worldMatrices[mesh][9];
        float cy = worldMatrices[mesh][10];
        float cz = worldMatrices[mesh][11];
        // Slot 9 is the value drawFace carries into the shade for kinds with hasTexture.
        float shade = 0.625F;
        quad[0][0] = cx + size;
        quad[0][1] = cy;
        quad[0][2] = cz - size;
        // Same projection as projectVertices, written as x / y.
        quad[0][3] = (cx + size) / cy * scaleX + offsetX;
        quad[0][4] = (cz - size) / cy * scaleY + offsetY;
        quad[0][9] = shade;
        quad[1][0] = cx + size;
        quad[1][1] = cy;
        quad[1][2] = cz + size;
        quad[1][3] = (cx + size) / cy * scaleX + offsetX;
        quad[1][4] = (cz + size) / cy * scaleY + offsetY;
        quad[1][9] = shade;
        quad[2][0] = cx - size;
        quad[2][1] = cy;
        quad[2][2] = cz + size;
        quad[2][3] = (cx - size) / cy * scaleX + offsetX;
        quad[2][4] = (cz + size) / cy * scaleY + offsetY;
        quad[2][9] = shade;
        quad[3][0] = cx - size;
        quad[3][1] = cy;
        quad[3][2] = cz - size;
        quad[3][3] = (cx - size) / cy * scaleX + offsetX;
        quad[3][4] = (cz - size) / cy * scaleY + offsetY;
        quad[3][9] = shade;
        quadUv[0][0] = 1.0F;
        quadUv[0][1] = 0.0F;
        quadUv[1][0] = 1.0F;
        quadUv[1][1] = 1.0F;
        quadUv[2][0] = 0.0F;
        quadUv[2][1] = 1.0F;
        quadUv[3][0] = 0.0F;
        quadUv[3][1] = 0.0F;
        // faceCount + 1 < maxFaces means both indices faceCount and faceCount + 1 are in range;
        // otherwise neither face is added.
        if(faceCount + 1 < maxFaces) {
            int attrs[] = faceAttrs[faceCount];
            float face[][] = faces[faceCount];
            face[0] = quad[0];
            face[1] = quad[1];
            face[2] = quad[2];
            // White colour; attrs[1] is the light's surface, defaultSurface when initTables filled
            // it in, which is hidden and so drawn additively.
            attrs[0] = 0xffffff;
            attrs[1] = textureIds[mesh];
            // Flags 0x15 make drawFace clip the face, and they miss the lighting masks, so
            // face[6][3] stays 1.
            attrs[2] = 0x15;
            face[3] = quadUv[0];
            face[4] = quadUv[1];
            face[5] = quadUv[2];
            face[6][3] = 1.0F;
            // The depth key is the integer depth clamped to 0..255. Example: cy 300 goes to bucket
            // 255 and cy -2 to 0.
            int depthKey = (int)cy;
            faceDepthKeys[faceCount++] = depthKey >= 0 ? depthKey < 256 ? depthKey : 255 : 0;
            attrs = faceAttrs[faceCount];
            face = faces[faceCount];
            face[0] = quad[2];
            face[1] = quad[3];
            face[2] = quad[0];
            attrs[0] = 0xffffff;
            attrs[1] = textureIds[mesh];
            attrs[2] = 0x15;
            face[3] = quadUv[2];
            face[4] = quadUv[3];
            face[5] = quadUv[0];
            face[6][3] = 1.0F;
            depthKey = (int)cy;
            faceDepthKeys[faceCount++] = depthKey >= 0 ? depthKey < 256 ? depthKey : 255 : 0;
        }
    }

    /**
     * Appends the mesh's front-facing faces that are not trivially rejected to the shared face
     * list by reference, marks their vertices as used, and ORs their codes into faceFlags and then
     * sceneFlags.
     */
    private void collectFaces(int mesh) {
        int[][] indexes = faceIndices[mesh];
        float[][] proj = projVerts[mesh];
        float[][] uvs = uvOut[mesh];
        int[] flags = faceIdx[mesh];
        float[][] normals = faceNormals[mesh];
        int total = faceCountOf[mesh];
        faceFlags = 0;
        for(int f = 0; f < total; f++) {
            int[] idx = indexes[f];
            int a;
            float[] pa = proj[a = idx[0]];
            int b;
            float[] pb = proj[b = idx[1]];
            int c;
            float[] pc = proj[c = idx[2]];
            float ax = pa[3];
            float ay = pa[4];
            float bx = pb[3];
            float by = pb[4];
            float cx = pc[3];
            // Keeps only faces whose screen-space signed area is negative, one winding order;
            // zero-area faces are dropped too.
            if(!((bx - ax) * (pc[4] - ay) - (cx - ax) * (by - ay) < 0.0F))
                continue;
            int fa = flags[a];
            int fb = flags[b];
            int fc = flags[c];
            // A face is rejected when all three vertices are outside the same screen, near or far
            // plane (the low six bits), or when the face list is full.
            if((fa & fb & fc & 0x3f) != 0 || faceCount >= maxFaces)
                continue;
            float[][] face = faces[faceCount];
            int[] attrs = faceAttrs[faceCount];
            int faceBits = idx[7];
            faceFlags |= faceBits;
            // Face normals are rotated into camera space only when the code carries 0x10000000;
            // accumulateLighting reads them.
            if((faceBits & 0x10000000) != 0) {
                float nx = normals[f][0];
                float ny = normals[f][1];
                float nz = normals[f][2];
                face[6][0] = nx * m00 + ny * m01 + nz * m02;
                face[6][1] = nx * m10 + ny * m11 + nz * m12;
                face[6][2] = nx * m20 + ny * m21 + nz * m22;
            }
            // The light value restarts at 0 and accumulateLighting adds to it.
            face[6][3] = 0.0F;
            // The 0x80000000 mark tells computeFaceUV and applyOcclusion that the vertex is drawn
            // this frame.
            flags[a] |= 0x80000000;
            flags[b] |= 0x80000000;
            flags[c] |= 0x80000000;
            face[0] = pa;
            face[1] = pb;
            face[2] = pc;
            attrs[0] = surfaceIds[mesh];
            attrs[1] = idx[6];
            // Combined flags: any vertex's outcode bits, which drawFace's 0x15 test reads, plus
            // the code and 0x80000000.
            attrs[2] = fa | fb | fc | 0x80000000 | faceBits;
            if((faceBits & 0x20000000) != 0) {
                face[3] = uvs[idx[3]];
                face[4] = uvs[idx[4]];
                face[5] = uvs[idx[5]];
            }
            // The depth key is the integer mean camera depth of the three vertices, clamped to
            // 0..255.
            int depthKey = (int)((pa[1] + pb[1] + pc[1]) / 3F);
            faceDepthKeys[faceCount++] = depthKey >= 0 ? depthKey < 256 ? depthKey : 255 : 0;
        }

        sceneFlags |= faceFlags;
    }

    /**
     * Fills the per-kind tables for kinds 0 to 12 and allocates fixed scratch; near and far are
     * set to 1 and 2000, and shadeTable gets 8192 + 512 * 256 = 139264 entries for initTables.
     */
    public SceneRenderer() {
        hasTexture = new boolean[13];
        // The hasTexture kinds (2 to 5, 10 and 11) carry the slot-9 vertex value into the shade;
        // their shade modes, 1 or 2, then use it.
        hasTexture[2] = hasTexture[3] = hasTexture[4] = hasTexture[5] = hasTexture[10] = hasTexture[11] = true;
        hasUV2Modes = new boolean[13];
        hasUV2Modes[1] = hasUV2Modes[3] = hasUV2Modes[5] = hasUV2Modes[7] = hasUV2Modes[9] = hasUV2Modes[10] = hasUV2Modes[11] = hasUV2Modes[12] = true;
        shadeModes = new int[13];
        shadeModes[2] = shadeModes[3] = 1;
        shadeModes[4] = shadeModes[5] = 2;
        shadeModes[6] = shadeModes[7] = 3;
        shadeModes[10] = 1;
        shadeModes[11] = 2;
        shadeModes[12] = 3;
        viewMatrix = new float[12];
        tempMatrix = new float[12];
        v0 = new float[10];
        v1 = new float[10];
        v2 = new float[10];
        fogEnabled = false;
        nearPlane = 1.0F;
        farPlane = 2000F;
        // Ten ring entries cover a clipped triangle's at most six vertices plus the closing
        // repeat.
        clipA = new float[10][];
        clipB = new float[10][];
        // Twenty pool rows of 16 floats; one face uses at most nine.
        clipPool = new float[20][16];
        shadeTable = new int[139264];
        brightness = 0.0F;
        reservedFaces = 10;
        particleSystemCount = 0;
        maxParticleSystems = 0;
        tempVec = new float[12];
    }
}
