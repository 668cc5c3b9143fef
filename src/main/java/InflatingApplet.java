/*
 * Provides an abstract AWT applet base that keeps a pixel frame buffer, an image source that turns
 * that buffer into an Image, and a back buffer where the frame is combined with text overlays
 * before it reaches the screen. The thread created by start runs run, which hands control to the
 * subclass's renderFrame; refresh and waitFrame are the calls a frame loop uses to publish pixels
 * and pace itself. Resources come from the code base, from a local file, or, once openZip has
 * accepted an in-memory ZIP archive, from entries of that archive decoded by the class's own
 * deflate decoder. openZip must succeed before extractEntry can inflate anything, because it
 * builds the fixed Huffman tables and the 32 KB history window. Startup options are read from
 * applet parameters only in applet mode; showInFrame runs the same code in a standalone frame with
 * default values.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Subclasses supply usesDeepColor, setupScene, renderFrame and cleanup; init calls setupScene
 * once, run calls renderFrame once on the worker thread, and destroy calls cleanup.
 */
public abstract class InflatingApplet extends Applet implements Runnable, ImageObserver {

    /**
     * Number of valid bits held in the low end of bitBuffer; deflate bits are consumed least
     * significant first.
     */
    private int bitCount;
    /**
     * bitMasks[n] equals (1 << n) - 1 for n from 0 to 16, so it selects the low n bits of the bit
     * buffer.
     */
    private static final int[] bitMasks;
    private int bitBuffer;
    /**
     * Index in zipBytes of the next byte to be pulled into the bit buffer.
     */
    private int inputPos;
    /**
     * Next write index in outputBuffer; the buffer is sized to the entry's uncompressed size.
     */
    int outPos;
    byte[] outputBuffer;
    /**
     * Circular 32768-byte history used to resolve back-references; it is allocated by openZip and
     * shared by every entry decoded afterwards.
     */
    byte[] windowBuffer;
    /**
     * Write index into windowBuffer, brought back to 0 whenever it reaches 32768.
     */
    int windowPos;
    int localHeaderOffsets[];
    /**
     * Order in which a dynamic block header lists the lengths of the 19 code-length codes.
     */
    private static final int[] codeLengthOrder;
    /**
     * Each decoding tree is an array of tables int[table][4][slot]: row 0 is the bits the entry
     * consumes, row 1 the operation (16 literal, 15 end of block, below 15 the extra-bit count,
     * above 16 a subtable of op-16 index bits, 99 invalid), row 2 the symbol or base value, row 3
     * the subtable index.
     */
    int distanceTree[][][];
    /**
     * First-level lookup width of distanceTree as returned by buildHuffmanTable.
     */
    int distanceBits;
    int fixedDistanceBits;
    /**
     * Built once in openZip from the fixed five-bit distance code.
     */
    int fixedDistanceTree[][][];
    int literalBits;
    private static final int lengthExtraBits[];
    int literalTree[][][];
    private static final int distanceExtraBits[];
    private static final int lengthBase[];
    private static final int distanceBase[];
    int fixedLiteralBits;
    int fixedLiteralTree[][][];
    /**
     * Output slot of buildHuffmanTable; each caller copies it right away because the next build
     * replaces it.
     */
    int currentTree[][][];
    /**
     * Set by buildHuffmanTable when the code lengths leave part of the code space unused.
     */
    boolean incompleteTree;
    /**
     * compressedSizes, compressionMethods, crcs, uncompressedSizes, fileNames and
     * localHeaderOffsets are parallel arrays indexed by central directory entry number.
     */
    int compressedSizes[];
    int compressionMethods[];
    int crcs[];
    int uncompressedSizes[];
    String fileNames[];
    int entryCount;
    int centralDirOffset;
    /**
     * Whole archive held in memory; every read helper and the bit reader index into it, bounded by
     * zipLength.
     */
    byte zipBytes[];
    int zipLength;
    /**
     * True when the MemoryImageSource accepted animation mode; flushPixels uses it to choose how
     * to signal a new frame.
     */
    boolean animated = false;
    boolean useSlowPath = false;
    /**
     * Used as the image producer only when animated is false.
     */
    TrackedImageSource pixelSource;
    MemoryImageSource memorySource;
    /**
     * Frame buffer of appletWidth * appletHeight packed colour values; the image source reads this
     * same array, so writing it and calling flushPixels updates mainImage.
     */
    int pixels[];
    /**
     * Allocated in init with the same length as pixels and initially equal to it.
     */
    int previousPixels[];
    int pixelCount;
    int tickCount;
    /**
     * Start time of the current frame, set in run and reset by each waitFrame.
     */
    private long lastFrameTime;
    Window window;
    /**
     * frameSkip, sleepMillis and threadPriority come from applet parameters in init and are
     * clamped there.
     */
    int frameSkip;
    int sleepMillis;
    int threadPriority;
    Thread thread;
    int appletWidth;
    int appletHeight;
    Toolkit toolkit;
    private Image backImage;
    private Graphics backGraphics;
    Graphics appletGraphics;
    private Image mainImage;
    /**
     * Modes for drawMode: paintBuffer draws mainImage for 0 and altImage for 1; any other value
     * draws neither, so the back buffer keeps its previous contents under the overlays.
     */
    static final int MODE_BACK = 0;
    Image altImage;
    Graphics altGraphics;
    static final int MODE_FRONT = 1;
    static final int MODE_ALT = 2;
    static final int MODE_BLANK = 3;
    private int drawMode;
    public boolean appletMode;
    private boolean showStats;
    public boolean showInfo;
    private boolean inFullscreenWindow;
    /**
     * Fixed 16 slots; drawStats reads the first statCount pairs, so statCount must stay at or
     * below 16.
     */
    String statLabels[] = new String[16];
    double statValues[] = new double[16];
    int statCount;
    private String headerText;
    private String titleSuffix;
    private String footerText;
    public String statusText;
    private Color textColor;
    /**
     * Vertical step between overlay text lines, set to 12 in init to match the 10-point font.
     */
    private int lineHeight;
    Frame parentFrame;
    public boolean loadedFromZip;
    /**
     * Set from a parameter in init or by benchmark to 1, 2 or 3.
     */
    public float speedFactor = 1.0F;
    private TextArea logArea;
    private MainWindow dialog;

    /**
     * The toolkit == null guard makes a second init call do nothing. Steps run in order: optional
     * fullscreen window, log window, pixel arrays, image source, back buffers, parameters, and
     * setupScene last so the subclass sees all of them ready.
     */
    @SuppressWarnings("removal")
    public void init() {
        if (toolkit == null) {
            appletWidth = size().width;
            appletHeight = size().height;
            String fullscreen =
                    appletMode ? getParameter(decryptString("")) : null;
            if (fullscreen == null)
                fullscreen = "";
            // The fullscreen path detaches the applet from its frame and puts it in a borderless
            // Window sized to the screen, either over a background picture or centred on black.
            if (fullscreen.equals(decryptString(""))) {
                String picture = decryptString("");
                if (picture != null) {
                    parentFrame = findParentFrame(this);
                    parentFrame.remove(this);
                    window = new Window(parentFrame);
                    int width = getToolkit().getScreenSize().width;
                    int height = getToolkit().getScreenSize().height;
                    window.reshape(0, 0, width, height + 32);
                    window.setBackground(new Color(0, 0, 0));
                    window.setLayout(null);
                    ImageApplet bg = new ImageApplet();
                    bg.image = loadImageAuto(picture);
                    // Width and height come back as -1 while the image is still loading; loadImage
                    // waits until the width is known, so these values are normally real.
                    int imgW = bg.image.getWidth(this);
                    int imgH = bg.image.getHeight(this);
                    // A picture wider than the screen is aligned to its right edge with a negative
                    // offset, otherwise it is centred; for a 1024-wide screen an 800-wide image
                    // gives 112 and a 1200-wide image gives -176. The same rule applies vertically
                    // below.
                    if (imgW > width)
                        bg.imageX = width - imgW;
                    else
                        bg.imageX = (width - imgW) / 2;
                    if (imgH > height)
                        bg.imageY = height - imgH;
                    else
                        bg.imageY = (height - imgH) / 2;
                    // The applet is placed at a fixed offset from the picture's top-left corner,
                    // so it keeps the same spot on the picture however the picture is aligned.
                    reshape(325 + bg.imageX, 234 + bg.imageY, appletWidth, appletHeight);
                    bg.reshape(0, 0, width, height + 32);
                    bg.setBackground(new Color(0, 0, 0));
                    bg.setLayout(null);
                    bg.add(this);
                    window.add(bg);
                    window.show();
                    bg.show();
                    inFullscreenWindow = true;
                } else {
                    parentFrame = findParentFrame(this);
                    parentFrame.remove(this);
                    window = new Window(parentFrame);
                    int width = getToolkit().getScreenSize().width;
                    int height = getToolkit().getScreenSize().height;
                    window.reshape(0, 0, width, height + 32);
                    window.setBackground(new Color(0, 0, 0));
                    window.setLayout(null);
                    // Centres the applet on screen; a 320x200 applet on a 1024x768 screen lands at
                    // (352, 284).
                    reshape((width - appletWidth) / 2, (height - appletHeight) / 2, appletWidth, appletHeight);
                    window.add(this);
                    window.show();
                    inFullscreenWindow = true;
                }
            }
            toolkit = getToolkit();
            createLogWindow(300, 200);
            if (appletMode)
                log(decryptString(""));
            else
                log(decryptString(""));
            log(decryptString("") + appletWidth + decryptString("") + appletHeight + decryptString("") +
                    (usesDeepColor() ? decryptString("") : decryptString("")));

            // Both buffers start black and identical.
            pixelCount = appletWidth * appletHeight;
            pixels = new int[pixelCount];
            previousPixels = new int[pixelCount];

            for (int i = 0; i < pixelCount; i++)
                pixels[i] = 0;

            System.arraycopy(pixels, 0, previousPixels, 0, pixelCount);
            // A NoSuchMethodError from the first attempt is logged and the call is made once more;
            // a second failure leaves init.
            try {
                createImageSource();
            } catch (NoSuchMethodError exception) {
                log(decryptString(""));
                createImageSource();
            }

            if (useSlowPath)
                log(decryptString(""));
            else if (animated)
                log(decryptString(""));
            else
                log(decryptString(""));

            // If the back or alternate image cannot be created, backImage is cleared, a message is
            // logged and init continues.
            try {
                backImage = createImage(appletWidth, appletHeight);
                backGraphics = backImage.getGraphics();
                Font font = new Font(decryptString(""), Font.BOLD, 10);
                lineHeight = 12;
                backGraphics.setFont(font);
                altImage = createImage(appletWidth, appletHeight);
                altGraphics = altImage.getGraphics();
            } catch (Exception exception1) {
                log(decryptString(""));
                backImage = null;
            }
            // Integer.valueOf throws NumberFormatException for a non-numeric parameter, which
            // would end init here.
            frameSkip = getIntParam(decryptString(""), 0);
            threadPriority = getIntParam(decryptString(""), 2);
            sleepMillis = getIntParam(decryptString(""), 10);
            // frameSkip is kept non-negative and the priority inside Thread's 1 to 10 range;
            // sleepMillis is used as given.
            if (frameSkip < 0)
                frameSkip = 0;
            if (threadPriority > 10)
                threadPriority = 10;
            else if (threadPriority < 1)
                threadPriority = 1;
            textColor = new Color(255, 255, 255);
            speedFactor = getFloatParam(decryptString(""), 1.0F);
            log(decryptString("") + speedFactor);
            log(decryptString(""));
            // Runs last, after the buffers, image source and parameters are ready.
            setupScene();
            log(decryptString(""));
        }
    }

    /**
     * Body of the worker thread: applies the priority, records the time waitFrame measures from,
     * takes a Graphics for refresh and passes control to renderFrame; the thread ends when
     * renderFrame returns.
     */
    public void run() {
        thread.setPriority(threadPriority);
        System.gc();
        lastFrameTime = System.currentTimeMillis();
        appletGraphics = getGraphics();
        renderFrame();
    }

    // Builds a multi-level Huffman decoding table into currentTree and returns the
    // number of bits used by the first-level lookup.
    private int buildHuffmanTable(int codeLengths[], int numCodes, int maxCode, int baseValues[],
            int extraBits[], int requestedBits) {
        // bitCounts[len] is the number of symbols with code length len, where 0 means the symbol
        // is unused.
        int bitCounts[] = new int[17];
        for (int sym = 0; sym < numCodes; sym++)
            bitCounts[codeLengths[sym]]++;
        // With every length zero there is no code; the tree is null and a width of 0 is returned.
        if (bitCounts[0] == numCodes) {
            currentTree = null;
            return 0;
        }
        // The first-level width is clamped between the shortest and longest code lengths; the
        // fixed literal code (lengths 7 to 9) keeps the requested 7.
        int totalBits = requestedBits;
        int minBits;
        for (minBits = 1; minBits <= 16 && bitCounts[minBits] == 0; minBits++);
        int codeLength = minBits;
        if (totalBits < minBits)
            totalBits = minBits;
        int maxBits;
        for (maxBits = 16; maxBits > 0 && bitCounts[maxBits] == 0; maxBits--);
        int longestCode = maxBits;
        if (totalBits > maxBits)
            totalBits = maxBits;
        // excess counts the codes still free at each length: it starts at 2^shortest, loses that
        // length's symbols and doubles per step. A negative value means too many codes; a message
        // is printed and the build continues.
        int excess = 1 << minBits;
        for (; minBits < maxBits; minBits++) {
            int diff;
            if ((diff = excess - bitCounts[minBits]) < 0)
                System.out.println(decryptString(""));
            excess = diff << 1;
        }

        // diff2 is the number of unused codes at the longest length. For the fixed literal
        // lengths: 128-24=104, 208-152=56, 112-112=0, so that code is complete.
        int diff2;
        if ((diff2 = excess - bitCounts[maxBits]) < 0)
            System.out.println(decryptString(""));
        // Counting the unused codes at the longest length lets the fill loop below cover every
        // slot of the code space.
        bitCounts[maxBits] += diff2;
        // startCodes[len] becomes the position in values where symbols of length len begin; for
        // the fixed literal code these are 0 for length 7, 24 for 8 and 176 for 9.
        int startCodes[] = new int[17];
        int offset = 0;
        startCodes[1] = 0;
        int curBitLen = 1;
        int codeIdx = 2;
        while (--maxBits > 0)
            startCodes[codeIdx++] = offset += bitCounts[curBitLen++];

        // Counting sort by code length, with ties kept in symbol order, which is the canonical
        // Huffman order; values has 288 slots, the largest alphabet.
        int sym = 0;
        int values[] = new int[288];
        do {
            int len;
            if ((len = codeLengths[sym]) != 0) {
                values[startCodes[len]] = sym;
                startCodes[len]++;
            }
        } while (++sym < numCodes);
        // currentCode holds the current code with its bits reversed, as the bit reader delivers
        // them; totalBitsSoFar counts bits resolved by enclosing tables and starts at -totalBits
        // so opening the first table makes it 0.
        int symbolIndex = 0;
        int currentCode = 0;
        // From here startCodes[level] holds the code prefix that owns the table open at that
        // level.
        startCodes[0] = 0;
        int level = -1;
        int totalBitsSoFar = -totalBits;
        int treeSize = 0;
        int tableIndex = -1;
        currentTree = null;
        int levelTables[] = new int[16];
        int data[][][] = null;
        for (; codeLength <= longestCode; codeLength++) {
            int count = bitCounts[codeLength];
            while (count-- > 0) {
                // Opens tables until the current code fits in the bits covered so far.
                while (codeLength > totalBitsSoFar + totalBits) {
                    level++;
                    totalBitsSoFar += totalBits;
                    // Chooses j, the new table's index width: it starts at the bits this code
                    // needs beyond the parent and widens while the slots left unfilled, doubled,
                    // exceed the codes of the next length, never beyond limit.
                    int remaining = longestCode - totalBitsSoFar;
                    int limit = remaining > totalBits ? totalBits : remaining;
                    int j = codeLength - totalBitsSoFar;
                    int k = 1 << j;
                    if (k > count + 1) {
                        int left = k - (count + 1);
                        int len = codeLength;
                        while (++j < limit) {
                            len++;
                            int doubled;
                            if ((doubled = left << 1) <= bitCounts[len])
                                break;
                            left = doubled - bitCounts[len];
                        }
                    }
                    // growTree appends the table, so its index is the previous table count and
                    // earlier indices stay valid for the links stored in row 3.
                    treeSize = 1 << j;
                    data = growTree(data, treeSize);
                    tableIndex = levelTables[level] = data.length - 1;
                    // In the parent table, the entry for this prefix records the parent's bit
                    // count, j+16 to mark a subtable of j index bits, and the subtable's index.
                    if (level > 0) {
                        startCodes[level] = currentCode;
                        int idx = currentCode >>> totalBitsSoFar - totalBits;
                        data[levelTables[level - 1]][0][idx] = totalBits;
                        data[levelTables[level - 1]][1][idx] = j + 16;
                        data[levelTables[level - 1]][2][idx] = 0;
                        data[levelTables[level - 1]][3][idx] = tableIndex;
                    }
                }

                // Fills the entry: literal tree symbols below 256 get op 16 and the end symbol 256
                // gets 15, because maxCode is 257; symbols from maxCode up take their extra-bit
                // count and base from the given tables.
                int bitsUsed = codeLength - totalBitsSoFar;
                int value = values[symbolIndex];
                int bitsToWrite;
                int dataToWrite;
                // Entries past the symbol list get op 99, which the decoder reports as an invalid
                // code.
                if (symbolIndex >= numCodes) {
                    bitsToWrite = 99;
                    dataToWrite = 0;
                } else if (value < maxCode) {
                    bitsToWrite = value < 256 ? 16 : 15;
                    dataToWrite = value;
                    symbolIndex++;
                } else {
                    int extraIdx = value - maxCode;
                    bitsToWrite = extraBits[extraIdx];
                    dataToWrite = baseValues[extraIdx];
                    symbolIndex++;
                }
                // The entry is copied into every slot whose low bits equal the code; in a 9-bit
                // table a 7-bit code fills 4 slots, 128 apart.
                int step = 1 << codeLength - totalBitsSoFar;
                for (int slot = currentCode >> totalBitsSoFar; slot < treeSize; slot += step) {
                    data[tableIndex][0][slot] = bitsUsed;
                    data[tableIndex][1][slot] = bitsToWrite;
                    data[tableIndex][2][slot] = dataToWrite;
                }

                // advance to the next code in bit-reversed order
                int bit = 1 << codeLength - 1;
                // Adds one to the reversed code: set bits are cleared from the top down, then the
                // first clear bit is set; reversed 110 (code 011) becomes reversed 001 (code 100).
                for (; (currentCode & bit) != 0; currentCode ^= bit, bit >>= 1);

                currentCode ^= bit;
                // Steps back out of tables whose prefix no longer matches the new code, so the
                // next code reopens tables as needed.
                for (; (currentCode & (1 << totalBitsSoFar) - 1) != startCodes[level]; level--, totalBitsSoFar -= totalBits);

            }

        }

        // A lone one-bit code is allowed to leave its other code unused, so that case is not
        // marked incomplete.
        incompleteTree = diff2 != 0 && longestCode != 1;
        currentTree = data;
        return totalBits;
    }

    public abstract boolean usesDeepColor();

    /**
     * Outside applet mode the default is returned without reading parameters; malformed text makes
     * Float.valueOf throw NumberFormatException.
     */
    float getFloatParam(String paramName, float defaultVal) {
        if (!appletMode)
            return defaultVal;
        String param = getParameter(paramName);
        if (param == null)
            return defaultVal;
        else
            return Float.valueOf(param).floatValue();
    }

    /**
     * Same rules as getFloatParam, with Integer.valueOf.
     */
    int getIntParam(String paramName, int defaultVal) {
        if (!appletMode)
            return defaultVal;
        String param = getParameter(paramName);
        if (param == null)
            return defaultVal;
        else
            return Integer.valueOf(param).intValue();
    }

    /**
     * Reverses the fullscreen setup from init: the window is closed, the applet goes back into its
     * frame at the origin, and a new Graphics is taken for refresh to paint with; with the flag
     * clear it does nothing.
     */
    public void exitFullscreen() {
        if (inFullscreenWindow) {
            window.remove(this);
            window.hide();
            window.dispose();
            reshape(0, 0, appletWidth, appletHeight);
            parentFrame.add(this);
            inFullscreenWindow = false;
            appletGraphics = getGraphics();
        }
    }

    public abstract void setupScene();

    public abstract void renderFrame();

    public abstract void cleanup();

    /**
     * Parses the end record and central directory of the archive in bytes, filling the per-entry
     * arrays, then builds the fixed Huffman tables and the window. Any failed check returns false,
     * possibly after some arrays were already replaced.
     */
    public boolean openZip(byte bytes[]) {
        zipBytes = bytes;
        zipLength = zipBytes.length;
        // 22 bytes is the size of an end of central directory record with no comment.
        if (zipLength < 22)
            return false;
        boolean foundEnd = true;
        int offset = zipLength - 4;
        // scan backwards for the end of central directory signature
        while (foundEnd) {
            if (zipBytes[offset] == 80 && zipBytes[offset + 1] == 75 && zipBytes[offset + 2] == 5 && zipBytes[offset + 3] == 6)
                foundEnd = false;
            else if (--offset == -1)
                return false;
        }
        // A signature found closer than 22 bytes to the end cannot hold a full record and is
        // rejected.
        if (!inRange(offset, 22))
            return false;
        // Both disk numbers must be zero and the entries on this disk must equal the total, so
        // only single-disk archives are accepted.
        offset += 4;
        if (!(readShort(offset) == 0 && readShort(offset + 2) == 0))
            return false;
        offset += 4;
        if (readShort(offset) != readShort(offset + 2))
            return false;
        entryCount = readShort(offset);
        // Skips the two entry counts, then the central directory size, to reach its offset.
        offset += 4;
        offset += 4;
        centralDirOffset = readInt(offset);
        offset += 4;
        if (!inRange(centralDirOffset, 0))
            return false;
        fileNames = new String[entryCount];
        crcs = new int[entryCount];
        compressedSizes = new int[entryCount];
        uncompressedSizes = new int[entryCount];
        localHeaderOffsets = new int[entryCount];
        compressionMethods = new int[entryCount];
        offset = centralDirOffset;
        // Each central directory record has 46 fixed bytes and must start with the central file
        // header signature 0x02014b50.
        for (int i = 0; i < entryCount; i++) {
            if (!inRange(offset, 46))
                return false;
            if (readInt(offset) != 33639248)
                return false;
            // Skips signature, version made by, version needed and flags to reach the compression
            // method at offset 10, then the time and date.
            offset += 4;
            offset += 2;
            offset += 2;
            offset += 2;
            compressionMethods[i] = readShort(offset);
            offset += 2;
            offset += 4;
            crcs[i] = readInt(offset);
            offset += 4;
            compressedSizes[i] = readInt(offset);
            offset += 4;
            uncompressedSizes[i] = readInt(offset);
            offset += 4;
            int nameLength = readShort(offset);
            offset += 2;
            int extraLength = readShort(offset);
            offset += 2;
            int commentLength = readShort(offset);
            offset += 2;
            offset += 2;
            offset += 2;
            offset += 4;
            localHeaderOffsets[i] = readInt(offset);
            offset += 4;
            // readInt returns sizes of 2^31 and above as negative, so those are rejected along
            // with local headers shorter than 30 bytes and names past the end.
            if (compressedSizes[i] < 0 || uncompressedSizes[i] < 0 || !inRange(localHeaderOffsets[i], 30)
                    || !inRange(offset, nameLength))
                return false;
            try {
                // A NoSuchMethodError leads to one more identical call.
                setEntryName(i, offset, nameLength);
            } catch (NoSuchMethodError exception) {
                setEntryName(i, offset, nameLength);
            }
            // Moves past the variable-length name, extra field and comment to the next record.
            offset += nameLength;
            offset += extraLength;
            offset += commentLength;
        }
        // fixed Huffman code lengths for literal/length codes
        int bitLengths[] = new int[288];
        int i;
        for (i = 0; i < 144; i++)
            bitLengths[i] = 8;

        for (; i < 256; i++)
            bitLengths[i] = 9;

        for (; i < 280; i++)
            bitLengths[i] = 7;

        for (; i < 288; i++)
            bitLengths[i] = 8;

        // Width 7 with maxCode 257: symbols 0 to 255 are literals, 256 ends a block and 257 onward
        // are lengths. These lengths form a complete code, so the log line stays silent.
        fixedLiteralBits = buildHuffmanTable(bitLengths, 288, 257, lengthBase, lengthExtraBits, 7);
        if (incompleteTree)
            log(decryptString(""));
        fixedLiteralTree = currentTree;
        // Only the first 30 of these five-bit lengths are used, so the distance code leaves 2
        // codes free and its incomplete flag is not checked.
        for (i = 0; i < 32; i++)
            bitLengths[i] = 5;

        fixedDistanceBits = buildHuffmanTable(bitLengths, 30, 0, distanceBase, distanceExtraBits, 5);
        fixedDistanceTree = currentTree;
        // Allocated here, so a deflated entry can be extracted only after openZip has succeeded.
        windowBuffer = new byte[32768];
        return true;
    }

    /**
     * While loadedFromZip is false, openStream2 fetches the name from the code base or disk; once
     * parsed, later openStream2 calls resolve names inside the archive. If readAll yields null,
     * loadedFromZip keeps its previous value.
     */
    public final void loadEntry(String name) {
        byte bytes[] = readAll(openStream2(name));
        if (bytes != null) {
            log(decryptString("") + bytes.length);
            loadedFromZip = openZip(bytes);
        }
        if (loadedFromZip)
            log(decryptString("") + name + decryptString(""));
    }

    /**
     * The deep colour model keeps 8 bits per channel at bits 20, 10 and 0 of a 28-bit value, the
     * layout produced by convertColors; the other is plain 0xRRGGBB.
     */
    void createImageSource() {
        if (usesDeepColor())
            memorySource = new MemoryImageSource(appletWidth, appletHeight, new DirectColorModel(28, 267386880, 261120, 255), pixels, 0, appletWidth);
        else
            memorySource = new MemoryImageSource(appletWidth, appletHeight, new DirectColorModel(24, 0xff0000, 65280, 255), pixels, 0, appletWidth);
        // A system property, with a fallback when reading it is denied, decides useSlowPath and
        // whether the animated MemoryImageSource is attempted.
        String mscStart;
        try {
            mscStart = System.getProperty(decryptString(""));
        } catch (SecurityException exception) {
            mscStart = decryptString("");
        }
        if (mscStart.startsWith(decryptString("")))
            useSlowPath = true;
        if (!mscStart.startsWith(decryptString("")))
            try {
                memorySource.setAnimated(true);
                memorySource.setFullBufferUpdates(true);
                mainImage = createImage(memorySource);
                memorySource.newPixels();
                animated = true;
            } catch (NoSuchMethodError nosuchmethoderror) {
                animated = false;
            }
        // Without animation support a TrackedImageSource over the same pixels array becomes the
        // producer, so mainImage reflects pixels either way.
        if (!animated) {
            memorySource = null;
            if (usesDeepColor())
                pixelSource = new TrackedImageSource(appletWidth, appletHeight, new DirectColorModel(28, 267386880, 261120, 255), pixels, 0, appletWidth);
            else
                pixelSource = new TrackedImageSource(appletWidth, appletHeight, new DirectColorModel(24, 0xff0000, 65280, 255), pixels, 0, appletWidth);
            mainImage = createImage(pixelSource);
        }
    }

    /**
     * Escape leaves fullscreen; true is returned for every key, so each key event is treated as
     * handled.
     */
    public boolean keyDown(Event event, int key) {
        if (key == Event.ESCAPE)
            exitFullscreen();
        return true;
    }

    /**
     * Applet mode loads by URL through loadImage; otherwise the bytes come through openStream2, so
     * images can also come from the archive, and any failure is logged and yields null.
     */
    Image loadImageAuto(String name) {
        if (appletMode) {
            try {
                return loadImage(name);
            } catch (NoSuchMethodError nosuchmethoderror) {
                log(decryptString(""));
                return loadImage(name);
            }
        }
        try {
            return loadImageFromStream(name);
        } catch (Exception exception) {
            log(decryptString("") + name);
            return null;
        }
    }

    public final void paint(Graphics graphics) {
        paintBuffer(graphics);
    }

    /**
     * Defaults: applet mode on until showInFrame clears it, info overlay on, statistics off, draw
     * mode 0.
     */
    public InflatingApplet() {
        statCount = 0;
        tickCount = 0;
        thread = null;
        appletGraphics = null;
        mainImage = null;
        altImage = null;
        altGraphics = null;
        backImage = null;
        backGraphics = null;
        appletMode = true;
        loadedFromZip = false;
        showStats = false;
        inFullscreenWindow = false;
        showInfo = true;
        headerText = decryptString("");
        titleSuffix = decryptString("");
        footerText = decryptString("");
        statusText = null;
        speedFactor = 1.0F;
        drawMode = 0;
        dialog = null;
        logArea = null;
    }

    /**
     * Calls paint directly, skipping Component's default clearing of the background before
     * painting.
     */
    public final void update(Graphics graphics) {
        paint(graphics);
    }

    public void hideStats() {
        showStats = false;
    }

    public void showStats() {
        showStats = true;
    }

    public void hideLog() {
        if (dialog != null)
            dialog.hide();
    }

    public void showLog() {
        if (dialog != null)
            dialog.show();
    }

    /**
     * TextArea's int constructor takes rows and columns, so width and height become the row and
     * column counts of the text area.
     */
    public void createLogWindow(int width, int height) {
        dialog = new MainWindow(decryptString(""), this);
        dialog.resize(width, height);
        logArea = new TextArea(width, height);
        dialog.add(decryptString(""), logArea);
        log(headerText + decryptString("") + titleSuffix);
        log(decryptString(""));
        log(decryptString(""));
    }

    /**
     * Repacks 0xRRGGBB values into the 28-bit deep colour layout in place; 0x123456 becomes
     * 0x120D056.
     */
    void convertColors(int pixels[], int pixelCount) {
        for (int i = 0; i < pixelCount; i++) {
            int pixel = pixels[i];
            pixels[i] = (pixel >> 16 & 255) << 20 | (pixel >> 8 & 255) << 10 | pixel & 255;
        }

    }

    /**
     * Standalone entry point: clears appletMode so parameters fall back to defaults and resources
     * are read as files, then calls init and start itself.
     */
    public void showInFrame(int width, int height) {
        appletMode = false;
        MainWindow window = new MainWindow(getClass().getName(), this);
        // Showing and hiding the window creates its peer so insets reports real border sizes.
        window.show();
        window.hide();
        Insets insets = window.insets();
        // The outer size adds the borders to the content size, while centring uses the content
        // size.
        int windowWidth = insets.left + insets.right + width;
        int windowHeight = insets.top + insets.bottom + height;
        Dimension dimension = getToolkit().getScreenSize();
        window.reshape((dimension.width - width) / 2, (dimension.height - height) / 2, windowWidth, windowHeight);
        window.add(decryptString(""), this);
        window.show();
        init();
        start();
    }

    /**
     * Walks up the parent chain to the first Frame; reaching a null parent makes getParent throw
     * NullPointerException, which prints a message and returns null.
     */
    private Frame findFrame(Applet applet) {
        Component component = applet.getParent();
        do {
            if (component instanceof Frame)
                break;
            try {
                component = component.getParent();
            } catch (NullPointerException exception) {
                System.out.println(decryptString(""));
                return null;
            }
        } while (true);
        return (Frame) component;
    }

    /**
     * Same walk as findFrame; init and exitFullscreen use this one.
     */
    @SuppressWarnings("deprecation")
    private Frame findParentFrame(Applet applet) {
        Component component = applet.getParent();
        do {
            if (component instanceof Frame)
                break;
            try {
                component = component.getParent();
            } catch (NullPointerException exception) {
                System.out.println(decryptString(""));
                return null;
            }
        } while (true);
        return (Frame) component;
    }

    /**
     * Lines go to the log area once createLogWindow has run, otherwise to standard output; each
     * call also requests a repaint.
     */
    @SuppressWarnings("removal")
    public void log(String message) {
        if (logArea != null)
            logArea.appendText(message + "\n");
        else
            System.out.println(message);
        repaint();
    }

    /**
     * Pulls whole bytes until at least noOfBits bits are buffered, then returns and removes the
     * low noOfBits. noOfBits must be at most 16. Reading 3 bits from a fresh byte 0xAD returns 5
     * and leaves the 5 bits 10101.
     */
    private int readBits(int noOfBits) {
        int bitCount = this.bitCount;
        int bitBuffer = this.bitBuffer;
        for (; bitCount < noOfBits; bitCount += 8)
            bitBuffer |= readByte(inputPos++) << bitCount;

        this.bitCount = bitCount - noOfBits;
        this.bitBuffer = bitBuffer >>> noOfBits;
        return bitBuffer & bitMasks[noOfBits];
    }

    /**
     * Discards bits already inspected through fillBits; the count must not exceed bitCount.
     */
    private void dropBits(int dropBits) {
        bitCount -= dropBits;
        bitBuffer >>>= dropBits;
    }

    /**
     * Makes at least bits bits available without consuming them, so callers can look at bitBuffer
     * and drop only the length of the code found.
     */
    private void fillBits(int bits) {
        int bitCount = this.bitCount;
        int bitbuf = bitBuffer;
        for (; bitCount < bits; bitCount += 8)
            bitbuf |= readByte(inputPos++) << bitCount;

        this.bitCount = bitCount;
        bitBuffer = bitbuf;
    }

    // Decodes a deflate stream starting at inPos in zipBytes into outBuf.
    private void inflateData(int inPos, byte outBuf[]) {
        // All decoder state is reset, including the window position, so each entry decodes
        // independently.
        outPos = 0;
        outputBuffer = outBuf;
        windowPos = 0;
        boolean stop = false;
        inputPos = inPos;
        bitCount = 0;
        bitBuffer = 0;
        do {
            // stop holds the final-block flag of the block just decoded, so the final block itself
            // is still processed before the loop ends.
            if (stop)
                break;
            stop = readBits(1) == 0 ? false : true;
            switch (readBits(2)) {
                // Stored block: dropping bitCount & 7 aligns to a byte, which works because the
                // buffer always holds whole bytes from the input. LEN and NLEN follow, then LEN
                // raw bytes copied to output and window.
                case 0:
                    dropBits(bitCount & 7);
                    int blockLength = readBits(16);
                    readBits(16); // NLEN, the complement of LEN
                    for (; blockLength-- > 0; windowPos &= 32767)
                        windowBuffer[windowPos++] = outputBuffer[outPos++] = (byte) readBits(8);
                    break;

                // Fixed-code block, decoded with the tables built in openZip.
                case 1:
                    inflateCodes(fixedLiteralTree, fixedDistanceTree, fixedLiteralBits, fixedDistanceBits);
                    break;

                case 2:
                    // Header of a dynamic block: 257 to 288 literal/length codes, 1 to 32 distance
                    // codes and 4 to 19 code-length codes; lengths never read stay zero.
                    int literalCodeCount = readBits(5) + 257;
                    int distanceCodeCount = readBits(5) + 1;
                    int codeLengthCount = readBits(4) + 4;
                    if (literalCodeCount > 288 || distanceCodeCount > 32)
                        System.out.println(decryptString(""));
                    int treeElements = 0;
                    int treeLengths[] = new int[320];
                    int extra;
                    for (int i = 0; i < codeLengthCount; treeLengths[codeLengthOrder[i++]] = extra) {
                        extra = readBits(3);
                    }

                    // Code-length code lengths are 3-bit values of at most 7 and the width is
                    // clamped to the longest length, so this tree is a single table and is read
                    // from currentTree[0] without subtables.
                    int depth = buildHuffmanTable(treeLengths, 19, 19, null, null, 7);
                    if (incompleteTree)
                        System.out.println(decryptString(""));
                    int table[][] = currentTree[0];
                    int noOfLengthCodes = literalCodeCount + distanceCodeCount;
                    treeElements = 0;
                    int lastLength = 0;
                    int repeat = 0;
                    int mask = bitMasks[depth];
                    while (treeElements < noOfLengthCodes) {
                        fillBits(depth);
                        int index = bitBuffer & mask;
                        dropBits(table[0][index]);
                        int current = table[2][index];
                        // Symbols 0 to 15 are literal lengths; 16 repeats the previous length 3 to
                        // 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros.
                        if (current < 16)
                            treeLengths[treeElements++] = lastLength = current;
                        else if (current == 16) {
                            repeat = readBits(2) + 3;
                            if (treeElements + repeat > noOfLengthCodes)
                                System.out.println(decryptString(""));
                            while (repeat-- > 0)
                                treeLengths[treeElements++] = lastLength;

                        } else if (current == 17) {
                            repeat = readBits(3) + 3;
                            if (treeElements + repeat > noOfLengthCodes)
                                System.out.println(decryptString(""));
                            while (repeat-- > 0)
                                treeLengths[treeElements++] = 0;

                            lastLength = 0;
                        } else {
                            repeat = readBits(7) + 11;
                            if (treeElements + repeat > noOfLengthCodes)
                                System.out.println(decryptString(""));
                            while (repeat-- > 0)
                                treeLengths[treeElements++] = 0;

                            lastLength = 0;
                        }
                    }
                    // Literal and distance lengths are decoded as one sequence; treeLengths has
                    // 320 slots, room for 288 plus 32.
                    literalBits = buildHuffmanTable(treeLengths, literalCodeCount, 257, lengthBase, lengthExtraBits, 9);
                    if (incompleteTree)
                        System.out.println(decryptString(""));
                    literalTree = currentTree;
                    // The distance lengths are moved to the front because buildHuffmanTable reads
                    // lengths from index 0.
                    for (int i = 0; i < distanceCodeCount; i++)
                        treeLengths[i] = treeLengths[i + literalCodeCount];

                    distanceBits = buildHuffmanTable(treeLengths, distanceCodeCount, 0, distanceBase, distanceExtraBits, 6);
                    distanceTree = currentTree;
                    inflateCodes(literalTree, distanceTree, literalBits, distanceBits);
                    break;

                // Block type 3 is reserved; decoding stops after a message.
                default:
                    System.out.println(decryptString(""));
                    return;
            }
        } while (true);
    }

    /**
     * Decodes literal/length and distance codes until the end-of-block code (op 15), writing each
     * byte to both the output and the history window.
     */
    private void inflateCodes(int literalTable[][][], int distanceTable[][][], int literalCodeLengthBits,
            int distanceCodeLengthBits) {
        int literalMask = bitMasks[literalCodeLengthBits];
        int distanceMask = bitMasks[distanceCodeLengthBits];
        do {
            fillBits(literalCodeLengthBits);
            int index = bitBuffer & literalMask;
            int table[][] = literalTable[0];
            int current = table[1][index];
            // A first-level entry with op above 16 points to a subtable: the parent's bits are
            // dropped and op-16 further bits index the subtable, repeated until a final entry is
            // reached.
            if (current > 16) {
                do {
                    if (current == 99)
                        System.out.println(decryptString(""));
                    dropBits(table[0][index]);
                    current -= 16;
                    fillBits(current);
                    table = literalTable[table[3][index]];
                    index = bitBuffer & bitMasks[current];
                    current = table[1][index];
                } while (current > 16);
            }
            dropBits(table[0][index]);
            if (current == 16) {
                windowBuffer[windowPos++] = (byte) table[2][index];
                if (windowPos == 32768)
                    windowPos = 0;
                outputBuffer[outPos++] = (byte) table[2][index];
            } else {
                if (current == 15)
                    break;
                // Match length is the base for the length symbol plus its extra bits; symbol 265
                // has base 11 and 1 extra bit, giving 11 or 12.
                int noOfBytes = table[2][index] + readBits(current);
                fillBits(distanceCodeLengthBits);
                index = bitBuffer & distanceMask;
                table = distanceTable[0];
                current = table[1][index];
                if (current > 16) {
                    do {
                        if (current == 99)
                            System.out.println(decryptString(""));
                        dropBits(table[0][index]);
                        current -= 16;
                        fillBits(current);
                        table = distanceTable[table[3][index]];
                        index = bitBuffer & bitMasks[current];
                        current = table[1][index];
                    } while (current > 16);
                }
                dropBits(table[0][index]);
                // Source position is the distance back from the current window position, wrapped
                // into the window below.
                int currentPos = windowPos - table[2][index] - readBits(current);
                do {
                    currentPos &= 32767;
                    // Each chunk stops at the window end for whichever of source and destination
                    // is nearer it, and at the bytes still to copy.
                    int copyLength = 32768 - (currentPos <= windowPos ? windowPos : currentPos);
                    copyLength = copyLength <= noOfBytes ? copyLength : noOfBytes;
                    noOfBytes -= copyLength;
                    // When the source is less than a chunk behind the destination, bytes are
                    // copied one at a time so freshly written bytes repeat; distance 1, length 5
                    // at position 100 copies byte 99 five times.
                    if (windowPos - currentPos < copyLength) {
                        for (; copyLength-- > 0; outputBuffer[outPos++] = windowBuffer[currentPos++])
                            windowBuffer[windowPos++] = windowBuffer[currentPos];

                        if (windowPos == 32768)
                            windowPos = 0;
                        continue;
                    }
                    // Without overlap the chunk is copied into the window and the output with
                    // block copies.
                    System.arraycopy(windowBuffer, currentPos, windowBuffer, windowPos, copyLength);
                    System.arraycopy(windowBuffer, currentPos, outputBuffer, outPos, copyLength);
                    currentPos += copyLength;
                    windowPos += copyLength;
                    outPos += copyLength;
                    if (windowPos == 32768)
                        windowPos = 0;
                } while (noOfBytes > 0);
            }
        } while (true);
    }

    private int readByte(int index) {
        return zipBytes[index] & 255;
    }

    /**
     * True when length bytes starting at offset fit in the archive; comparing with zipLength -
     * length cannot overflow for non-negative lengths.
     */
    private boolean inRange(int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= zipLength - length;
    }

    /**
     * readShort and readInt read little-endian values; readInt returns values with the top bit set
     * as negative numbers.
     */
    private int readShort(int index) {
        return zipBytes[index] & 255 | (zipBytes[index + 1] & 255) << 8;
    }

    private int readInt(int index) {
        return zipBytes[index] & 255 | (zipBytes[index + 1] & 255) << 8 | (zipBytes[index + 2] & 255) << 16 | (zipBytes[index + 3] & 255) << 24;
    }

    /**
     * The byte-range String constructor decodes with the platform default charset; the fallback
     * uses the four-argument constructor with a high byte of 0.
     */
    private void setEntryName(int file, int nameOffset, int nameLength) {
        try {
            fileNames[file] = new String(zipBytes, nameOffset, nameLength);
        } catch (NoSuchMethodError nosuchmethoderror) {
            fileNames[file] = new String(zipBytes, 0, nameOffset, nameLength);
        }
    }

    /**
     * Returning true asks AWT to keep sending updates for every image this object observes.
     */
    public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
        return true;
    }

    /**
     * Picks the source by loadedFromZip: an archive entry (name matched ignoring case), a URL
     * against the code base in applet mode, or a local file path. Failures are logged and return
     * null; callers close the stream.
     */
    public final InputStream openStream2(String resourceName) {
        log(decryptString("") + resourceName);
        InputStream inputStream = null;
        if (!loadedFromZip)
            try {
                if (appletMode) {
                    URL url = new URL(getCodeBase(), resourceName);
                    inputStream = url.openStream();
                } else {
                    inputStream = new FileInputStream(resourceName);
                }
            } catch (Exception exception) {
                log(decryptString(""));
                inputStream = null;
            }
        else {
            byte bytes[] = extractEntry(resourceName);
            if (bytes == null) {
                log(decryptString(""));
                return null;
            }
            inputStream = new ByteArrayInputStream(bytes);
        }
        return inputStream;
    }

    /**
     * Synchronized because notifyAll below needs this object's monitor.
     */
    @SuppressWarnings({"deprecation", "removal"})
    synchronized Image loadImage(String resourceName) {
        URL url = null;
        Image image = null;
        try {
            url = new URL(getDocumentBase(), resourceName);
        } catch (MalformedURLException malformedurlexception) {
        }
        // First tries a class resource named by the URL string, reading it fully and creating the
        // image from its bytes.
        try {
            InputStream inputStream = getClass().getResourceAsStream(url.toString());
            if (inputStream != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
                byte chunk[] = new byte[512];
                boolean done = false;
                int bytesRead = 0;
                byte bytes[];
                try {
                    while (!done) {
                        if ((bytesRead = inputStream.read(chunk, 0, 512)) != -1) {
                            output.write(chunk, 0, bytesRead);
                            output.flush();
                        } else {
                            done = true;
                        }
                    }
                    bytes = output.toByteArray();
                    output.close();
                    inputStream.close();
                } catch (IOException ioexception) {
                    bytes = null;
                }
                System.gc();
                if (bytes != null) {
                    image = getToolkit().createImage(bytes);
                    prepareImage(image, this);
                }
            }
        } catch (NoSuchMethodError nosuchmethoderror) {
        } catch (SecurityException securityexception) {
        }
        // Fallback: up to 5 attempts alternating the default toolkit and Applet.getImage, each
        // waited for with a MediaTracker; an error clears the image and retries, while success
        // pushes retry past the limit to end the loop.
        if (image == null) {
            int numRetries = 5;
            int retry = 0;
            while (retry < numRetries) {
                try {
                    if (retry % 2 == 0)
                        image = Toolkit.getDefaultToolkit().getImage(url);
                    else
                        image = getImage(url);
                    retry++;
                    MediaTracker mediatracker = new MediaTracker(this);
                    notifyAll();
                    Thread.yield();
                    try {
                        mediatracker.addImage(image, 0);
                        mediatracker.waitForID(0);
                    } catch (InterruptedException interruptedexception) {
                        image = null;
                    }
                    if (mediatracker.isErrorID(0)) {
                        image = null;
                        continue;
                    }
                    retry = numRetries + 1;
                } catch (NullPointerException nullpointerexception) {
                    System.gc();
                }
            }
        }

        // If all attempts fail, a status message is shown 25 times at 250 ms intervals, about 6
        // seconds, before null is returned.
        if (image == null) {
            for (int i = 0; i < 25; i++) {
                showStatus(decryptString("") + resourceName + decryptString(""));
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    ;
                }
            }

            return image;
        }
        // Polls every 100 ms until the width is known, so callers receive an image whose size can
        // be read.
        while (image.getWidth(this) < 0) {
            notifyAll();
            Thread.yield();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }

        return image;
    }

    /**
     * Returns the bytes of the named entry, or null if the name is missing, a header check fails,
     * the method is neither stored (0) nor deflated (8), or inflating throws.
     */
    public byte[] extractEntry(String name) {
        int file = -1;
        // Matching ignores case and keeps the last match, so with duplicate names the later entry
        // wins.
        for (int i = 0; i < entryCount; i++)
            if (fileNames[i].equalsIgnoreCase(name))
                file = i;

        if (file == -1)
            return null;
        int offset = localHeaderOffsets[file];
        if (!inRange(offset, 30))
            return null;
        // The local header must start with the local file header signature 0x04034b50.
        if (readInt(offset) != 67324752)
            return null;
        // Skips signature, version, flags, method, time and date, CRC and both sizes to reach the
        // name and extra lengths at offset 26; the data follows them.
        offset += 4;
        offset += 2;
        offset += 2;
        offset += 2;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        int nameLength = readShort(offset);
        offset += 2;
        int extraLength = readShort(offset);
        offset += 2;
        offset += nameLength;
        offset += extraLength;
        // Sizes come from the central directory, not from the local header.
        if (uncompressedSizes[file] < 0)
            return null;
        if (compressionMethods[file] == 0) {
            if (!inRange(offset, uncompressedSizes[file]))
                return null;
        } else if (compressionMethods[file] != 8) {
            return null;
        } else if (!inRange(offset, compressedSizes[file])) {
            return null;
        }
        // The output array is sized from the recorded uncompressed size; writes past it during
        // inflation throw an exception that ends in the null return.
        byte bytes[] = new byte[uncompressedSizes[file]];
        if (compressionMethods[file] == 0)
            System.arraycopy(zipBytes, offset, bytes, 0, uncompressedSizes[file]);
        else {
            try {
                inflateData(offset, bytes);
            } catch (RuntimeException exception) {
                return null;
            }
        }
        return bytes;
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds elapsed since startTime.
     */
    public long timeSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Times a fixed workload of two million integer and two million float updates and maps the
     * result to speedFactor: up to 400 ms gives 1, up to 1000 ms gives 2, longer gives 3. It
     * replaces any value set from parameters.
     */
    public void benchmark() {
        int smallarray[] = new int[1000];
        float fsmallarray[] = new float[1000];
        long currenttime = System.currentTimeMillis();
        for (int i = 0; i < 1000; i++)
            smallarray[i] = i;

        for (int i = 0; i < 1000; i++)
            fsmallarray[i] = i;

        for (int j = 0; j < 1000; j++) {
            for (int i = 0; i < 1000; i++)
                smallarray[i] = (smallarray[i] + (int) fsmallarray[i]) / 3;

        }

        for (int j = 0; j < 1000; j++) {
            for (int i = 0; i < 1000; i++)
                fsmallarray[i] = (fsmallarray[i] + (float) smallarray[i]) / 3F;

        }

        currenttime = System.currentTimeMillis() - currenttime;
        if (currenttime <= 400L)
            speedFactor = 1.0F;
        else if (currenttime > 400L && currenttime <= 1000L)
            speedFactor = 2.0F;
        else if (currenttime > 1000L)
            speedFactor = 3F;
    }

    /**
     * Returns a tree one table longer holding the old tables and a new 4 x arraySize table at
     * index old.length.
     */
    private int[][][] growTree(int old[][][], int arraySize) {
        int i = 0;
        int newTree[][][];
        if (old == null) {
            newTree = new int[1][][];
        } else {
            i = old.length;
            newTree = new int[i + 1][][];
            System.arraycopy(old, 0, newTree, 0, i);
        }
        newTree[i] = new int[4][arraySize];
        return newTree;
    }

    /**
     * Reads through openStream2, so in archive mode the image comes from an entry; it polls every
     * 100 ms until the width is known.
     */
    Image loadImageFromStream(String path) throws IOException {
        InputStream inputStream = openStream2(path);
        byte bytes[] = readAll(inputStream);
        inputStream.close();
        Image loadedImage = getToolkit().createImage(bytes);
        prepareImage(loadedImage, this);
        while (loadedImage.getWidth(this) < 0) {
            Thread.yield();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }

        return loadedImage;
    }

    @SuppressWarnings("removal")
    public final byte[] readAll(InputStream inputStream) {
        try {
            DataInputStream dataStream;
            if ((dataStream = new DataInputStream(inputStream)) != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
                byte chunk[] = new byte[512];
                int count = 0;
                int total = 0;
                boolean done = false;
                try {
                    while (!done) {
                        if ((count = dataStream.read(chunk, 0, 512)) != -1) {
                            output.write(chunk, 0, count);
                            output.flush();
                            total += count;
                        } else {
                            done = true;
                        }
                    }
                    byte bytes[] = output.toByteArray();
                    output.close();
                    output = null;
                    dataStream.close();
                    System.gc();
                    log(decryptString("") + bytes.length);
                    return bytes;
                } catch (Exception exception) {
                    log(decryptString(""));
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            log(decryptString(""));
        }
        return null;
    }

    @SuppressWarnings("removal")
    public synchronized void stop() {
        if (thread != null && thread.isAlive())
            thread.stop();
        thread = null;
    }

    /**
     * Creates a thread only when none is recorded, so a second start without stop does nothing.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @SuppressWarnings("removal")
    public void destroy() {
        if (thread != null)
            thread.stop();
        if (dialog != null)
            dialog.dispose();
        if (backGraphics != null) {
            backGraphics.dispose();
            backGraphics = null;
        }
        if (backImage != null) {
            backImage.flush();
            backImage = null;
        }
        if (altGraphics != null) {
            altGraphics.dispose();
            altGraphics = null;
        }
        if (altImage != null) {
            altImage.flush();
            altImage = null;
        }
        try {
            cleanup();
        } catch (Throwable throwable) {
        }
        System.gc();
    }

    public String getAppletInfo() {
        return decryptString("");
    }

    /**
     * Does nothing until mainImage, backGraphics and the target exist. The frame is composed in
     * backImage (pixels or the alternate image, then overlays) and drawn in one call.
     */
    public final void paintBuffer(Graphics graphics) {
        if (mainImage != null && backGraphics != null && graphics != null) {
            if (drawMode == 0)
                backGraphics.drawImage(mainImage, 0, 0, this);
            else if (drawMode == 1)
                backGraphics.drawImage(altImage, 0, 0, this);
            if (showInfo)
                drawInfo();
            if (showStats)
                drawStats();
            graphics.drawImage(backImage, 0, 0, this);
        }
    }

    /**
     * Takes one of the MODE_ values; see the MODE_BACK constants for what paintBuffer does with
     * each.
     */
    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    /**
     * Copies a region of image into pixels and blocks until done; failures are only logged, so the
     * array may be partly filled.
     */
    void grabPixels(Image image, int x, int y, int width, int height, int pixels[], int offset, int scansize) {
        PixelGrabber pixelgrabber = new PixelGrabber(image, x, y, width, height, pixels, offset, scansize);
        try {
            if (!pixelgrabber.grabPixels())
                log(decryptString(""));
        } catch (InterruptedException e) {
            log(decryptString(""));
        }
        if ((pixelgrabber.status() & ImageObserver.ABORT) != 0)
            log(decryptString(""));
    }

    /**
     * Tells the image source that pixels changed: the animated source sends the full frame, the
     * tracked source restarts production to its consumer.
     */
    void flushPixels() {
        try {
            if (animated)
                memorySource.newPixels();
            else
                pixelSource.startProduction(pixelSource.getConsumer());
        } catch (NoSuchMethodError nosuchmethoderror) {
        }
    }

    /**
     * Publishes the current pixels and paints with the Graphics taken in run; before run has set
     * it, paintBuffer draws nothing.
     */
    public void refresh() {
        try {
            flushPixels();
        } catch (NoSuchMethodError nosuchmethoderror) {
        }
        paintBuffer(appletGraphics);
    }

    /**
     * Paces frames to at least 10 ms measured from lastFrameTime, sleeping 1 ms when already late,
     * then adds sleepMillis. lastFrameTime is reset before that extra sleep, so it counts toward
     * the next frame; with a frame done in 4 ms, sleeps are 6 ms then 10 ms.
     */
    public synchronized void waitFrame() {
        Thread.yield();
        toolkit.sync();
        long sleepTime = 10L - timeSince(lastFrameTime);
        if (sleepTime > 0L)
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e1) {
            }
        else
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e2) {
            }
        lastFrameTime = System.currentTimeMillis();
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
        }
    }

    private final void drawStats() {
        backGraphics.setColor(textColor);
        int x = 10;
        // Statistics start on the fifth text line, y = 58 with the 12-pixel line height, below the
        // info lines.
        int y = 10 + 4 * lineHeight;
        for (int i = 0; i < statCount; i++) {
            backGraphics.drawString(statLabels[i] + Double.toString(statValues[i]), x, y);
            y += lineHeight;
        }

    }

    private final void drawInfo() {
        backGraphics.setColor(textColor);
        // Header and footer go on the line at y = 20, and the status text, when set, on the next
        // line.
        backGraphics.drawString(headerText + decryptString("") + footerText, 10, 20);
        if (statusText != null)
            backGraphics.drawString(decryptString("") + statusText, 10, 20 + lineHeight);
    }

    /**
     * Each character has the matching character of the key, cycled, subtracted; results of zero or
     * below have 127 added.
     */
    private static String decryptString(String string) {
        char chars[] = string.toCharArray();
        char key[] = "".toCharArray();
        int charslen = chars.length;
        int keylen = key.length;
        for (int i = 0; i < charslen; i++) {
            int passwordIndex = i % keylen;
            int result = chars[i] - key[passwordIndex];
            if (result <= 0)
                result += 127;
            chars[i] = (char) result;
        }

        return new String(chars);
    }

    static {
        // Low-bit masks for 0 to 16 bits, used by the bit reader and table lookups.
        bitMasks = new int[]{
            0, 1, 3, 7, 15, 31, 63, 127, 255, 511,
            1023, 2047, 4095, 8191, 16383, 32767, 65535
        };
        // Standard deflate order for the code-length code lengths in a dynamic header.
        codeLengthOrder = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
            11, 4, 12, 3, 13, 2, 14, 1, 15};
        // Indexed by length symbol minus 257; with lengthExtraBits, symbol 257 means 3 and symbol
        // 284 means 227 to 257. Symbols 286 and 287 get 99 extra bits, marking them invalid.
        lengthBase = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15,
            17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131,
            163, 195, 227, 258, 0, 0};
        lengthExtraBits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
        // Indexed by distance code; with distanceExtraBits, code 4 covers 5 to 6 and code 29
        // covers 24577 to 32768.
        distanceBase = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
        distanceExtraBits = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
            4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    }
}
