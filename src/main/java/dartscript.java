/*
 * Runs a scripted 3D demo applet. renderFrame loops while the applet thread exists, and each pass
 * lets pollCommands run at most one command word from the TokenParser; once the start command sets
 * scriptState to 1, each pass also calls updateFrame. Scene commands fill the SceneRenderer
 * through loadScript and store per-object keyframe tracks and vertex morphs in parallel arrays
 * here. Each frame, applyKeyframes samples those tracks at currentTime and updateScene lays the
 * background under the rendered faces. An optional post effect then writes from sourceBuffer into
 * pixels, and applyFade blends the result against prevBuffer.
 */
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.TextArea;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base-class fields reached through super, such as pixels, previousPixels, appletWidth,
 * appletHeight, pixelCount and speedFactor, are shared by the frame code and the script commands.
 */
public class dartscript extends InflatingApplet implements ShapeKind {

	// Per-object cursors and state for keyframe animation, morphing,
	// and alpha animation.
	int[][] alphaCursor;
	/**
	 * Written by cmdLinkMorph with the time at which a morph was linked, indexed by object.
	 */
	int[] lastKeyTime;
	/**
	 * Index of the key segment last used by each object's position track. applyKeyframes starts
	 * its search here and steps one key at a time, so consecutive frames usually move zero or one
	 * step.
	 */
	int[] posCursor;
	/**
	 * Segment cursor for each object's rotation track, kept the same way as posCursor.
	 */
	int[] rotCursor;
	/**
	 * Segment cursor for each object's scale track, kept the same way as posCursor.
	 */
	int[] scaleCursor;
	/**
	 * Background pixels, bgWidth wide and bgHeight tall. When cameraMode is 0, each frame copies
	 * them into the frame buffer, and effect modes 3 and 4 blend them in afterwards. Until a
	 * background command runs, this is the applet's previousPixels.
	 */
	int[] bgPixels;
	/**
	 * Created by cmdLoadModule and stopped and cleared by cmdReleaseModule and cleanup.
	 */
	SoundPlayer soundPlayer;
	int bgHeight;
	/**
	 * Index of the top-left visible background pixel, computed as scrollY * bgWidth + scrollX, so
	 * every background read starts here.
	 */
	int bgOffset;
	int bgWidth;
	/**
	 * Template filled once in setupScene with 1073741824 and copied into the renderer's
	 * depthBuffer before every renderSortedFaces, so each frame starts from that value.
	 */
	int[] renderBuffer;
	/**
	 * Snapshot taken by cmdSaveBuffer. applyFade moves each pixel from this image toward the
	 * freshly rendered one.
	 */
	int[] prevBuffer;
	SceneRenderer renderer = new SceneRenderer();
	/**
	 * Set by cmdSetFade and cleared by applyFade once fadeElapsed reaches fadeDuration.
	 */
	boolean fading;
	// Fade parameters: fadeElapsed accumulates with time, fadeDuration is total, fadeRate is per-tick increment.
	int fadeElapsed;
	int fadeDuration;
	int fadeRate;
	// Filter mode (applied to surfaces) and effect mode (applied to back buffer).
	int filterMode;
	/**
	 * 0 means no post pass. Values 1 to 6 choose the blur or blend routine in updateFrame.
	 * cmdSetSourceBuffer sets a nonzero value only while also pointing sourceBuffer at
	 * backupBuffer.
	 */
	int effectMode = 0;
	/**
	 * Buffer the renderer draws into, assigned to renderer.frameBuffer each frame. It is either
	 * pixels itself, or backupBuffer, which the post effects read from before writing pixels.
	 */
	int[] sourceBuffer;
	/**
	 * Indexed [object][channel][key]. Only TAG_CAM0 objects read it: channel 0 drives projection
	 * entry 4 and channel 1 drives entry 5.
	 */
	float[][][] alphaKeys;
	/**
	 * Key times matching alphaKeys, each channel ending with a closing key at endTime.
	 */
	int[][][] alphaKeyTimes;
	/**
	 * Passed to addImageSurface for textured surfaces, while filterMode goes to plain ones.
	 * cmdLoadScene sets the pair together as 0/1, 2/3, 4/5 or 6/7.
	 */
	int filterLevel;
	int[] backupBuffer;
	// Interpolated animation values, updated each frame.
	float curPosX;
	float curPosY;
	float curPosZ;
	/**
	 * Rotation keys are stored as X, Y, Z, W in slots 0 to 3. slerpQuaternion writes these fields
	 * directly instead of returning a value.
	 */
	float curRotW;
	float curRotX;
	float curRotY;
	float curRotZ;
	float curScaleX;
	float curScaleY;
	float curScaleZ;
	/**
	 * 0 copies the background from bgPixels into the frame buffer each frame. Any other value
	 * copies previousPixels instead.
	 */
	int cameraMode = 0;
	/**
	 * Per object, slot 0 holds the start vertices and slot 1 the end vertices, each vertexCount *
	 * 3 floats, captured by cmdLinkMorph.
	 */
	float[][][] morphKeys;
	/**
	 * Per object, the start and end times of the morph, in the same units as currentTime.
	 */
	int[][] morphTimes;
	/**
	 * When true, updateScroll moves bgOffset every frame. Loading an image or solid background
	 * turns it off.
	 */
	boolean scrolling;
	/**
	 * Signed per-frame step of scrollX. updateScroll negates it at each edge so the view bounces.
	 */
	int scrollDX;
	int scrollDY;
	int scrollX;
	int scrollY;
	/**
	 * Looping clip started by cmdPlayMusic and stopped by cmdStopMusic or cleanup.
	 */
	AudioClip music;
	/**
	 * Number of valid entries at the front of imageNames and imageCache. cmdLoadScene resets it to
	 * 0 together with new 200-slot arrays.
	 */
	int loadedCount;
	/**
	 * Per object, one count per alpha channel. applyKeyframes only checks the length of this array
	 * to learn how many channels exist.
	 */
	int[][] alphaKeyCounts;
	/**
	 * Set to 2 once an object's morph arrays exist, so relinking the same object reuses them
	 * instead of reallocating.
	 */
	int[] morphState;
	/**
	 * Counts as read from the file, excluding the closing key that loadScript appends at endTime.
	 */
	int[] posKeyCounts;
	int[] rotKeyCounts;
	int[] scaleKeyCounts;
	/**
	 * Prefix joined to image names by loadImagePixels and cmdLoadImage. The texture cache keys on
	 * the bare name, so changing this does not invalidate cached textures.
	 */
	String imageBase;
	float[][][] posKeys;
	int[][] posKeyTimes;
	float[][][] rotKeys;
	int[][] rotKeyTimes;
	/**
	 * 0 runs commands only. 1 also animates and renders a frame on every loop pass.
	 */
	int scriptState;
	float[][][] scaleKeys;
	int[][] scaleKeyTimes;
	InputStream scriptStream;
	// Default time step per frame (in script time units).
	int timeStep = 160;
	/**
	 * Cached 256x256 textures of 65536 ints, stored row-major with index y << 8 | x, parallel to
	 * imageNames.
	 */
	int[][] imageCache;
	String[] imageNames;
	/**
	 * Counts frames up to 20, when updateFrame computes the frame-rate stat and resets it.
	 */
	int frameCounter;
	/**
	 * Animation clock sampled by applyKeyframes. updateScene wraps it back to startTime once it
	 * reaches endTime.
	 */
	int currentTime;
	int endTime;
	int startTime;
	long fpsStartTime;
	TextArea screenLog;
	/**
	 * Script time that has passed since the last cmdWait. It advances only inside updateFrame, so
	 * waits are measured in rendered frames' worth of time.
	 */
	int elapsedTime;
	int waitTarget;
	/**
	 * Once true, pollCommands reads no further commands, but frames keep rendering while
	 * scriptState is 1.
	 */
	boolean finished;
	boolean waiting;
	TokenParser reader;
	String currentCommand;
	/**
	 * Handed to camera objects as their depthRows buffer during loadScript.
	 */
	int[] scratchBuffer;

	/**
	 * Loads or reuses the named texture and registers a new surface with it, returning the
	 * renderer's surface index. A failed image load passes a null texture through.
	 */
	private final int addImageSurface(int level, int id, String name){
		int[] texture = loadImagePixels(name);
		return this.renderer.addSurface(level, id, texture);
	}

	/**
	 * Same as addImageSurface but replaces an existing surface, passing the mode and colour
	 * straight to the renderer.
	 */
	private final int setImageSurface(int surface, int mode, int color, String name){
		int[] texture = loadImagePixels(name);
		return this.renderer.setSurface(surface, mode, color, texture);
	}

	/**
	 * Exceptions from closing the script stream are swallowed so the audio teardown that follows
	 * still runs.
	 */
	public final void cleanup(){
		try{
			this.scriptStream.close();
		}
		catch (Exception e){
		}
		if (this.music != null){
		    this.music.stop();
		}
		this.music = null;
		if (this.soundPlayer != null){
		    this.soundPlayer.stop();
		}
		this.soundPlayer = null;
	}

	public void setupScene(){
		super.showInfo = false;
		this.scratchBuffer = new int[super.pixelCount];
		this.renderBuffer = new int[super.pixelCount];
		this.prevBuffer = new int[super.pixelCount];
		int i = 0;
		// The loop's exit branch holds the rest of the setup, so the code below runs once, after
		// every renderBuffer entry has been filled.
		for (;;){
		    if (i >= super.pixelCount)
		    {
		        this.backupBuffer = new int[super.pixelCount];
		        // Start with no post effect: the renderer draws straight into the displayed
		        // pixels.
		        this.sourceBuffer = super.pixels;
		        // The initial background is previousPixels at full applet size with offset 0, so
		        // cameraMode 0 copies it unchanged.
		        this.bgPixels = super.previousPixels;
		        this.bgWidth = super.appletWidth;
		        this.bgHeight = super.appletHeight;
		        this.bgOffset = 0;
		        this.statLabels[0] = new String(decryptString(""));
		        this.statLabels[1] = new String(decryptString(""));
		        this.statLabels[2] = new String(decryptString(""));
		        this.statLabels[3] = new String(decryptString(""));
		        // Four labels match the four statValues that updateFrame fills: frame time, frame
		        // rate, end time and current time.
		        super.statCount = 4;
		        this.renderer.allocateFaces(2000);
		        loadEntry(decryptString(""));
		        // If opening or parsing the script stream throws, the error is only logged and
		        // scriptState stays 0.
		        try{
		            this.scriptStream = openStream2(decryptString(""));
		            this.reader = new TokenParser(this.scriptStream, this);
		            this.scriptState = 0;
		            super.statusText = decryptString("");
		        }
		        catch (Exception e){
		            log(decryptString(""));
		        }
		        return;
		    }
		    this.renderBuffer[i] = 1073741824;
		    i += 1;
		}
	}

	public final void renderFrame(){
		log(decryptString(""));
		System.gc();
		this.frameCounter = 0;
		this.fpsStartTime = currentTime();
		// Each pass handles at most one command. In state 0 the loop only reads commands, so setup
		// commands run back to back until one sets scriptState to 1.
		for (;;){
		    if (this.thread == null)
		    {
		        return;
		    }
		    pollCommands();
		    switch (this.scriptState)
		    {
		    case 1: 
		        updateFrame();
		    }
		}
	}

	public boolean usesDeepColor(){
		return false;
	}

	/**
	 * Exact, case-sensitive comparison against the word just read by processCommand.
	 */
	private boolean isCommand(String name){
		return name.equals(this.currentCommand);
	}

	private void updateFrame(){
		long frameStart = currentTime();
		this.frameCounter += 1;
		// Every 20 frames the rate is 20 frames scaled by 1000 over the measured span. A span of
		// 400 gives 50.
		if (this.frameCounter >= 20){
		    this.frameCounter = 0;
		    this.statValues[1] = (20000L / timeSince(this.fpsStartTime));
		    this.fpsStartTime = currentTime();
		}
		// Advances the wait clock by the same scaled step as the animation clock, so cmdWait
		// targets use script time units.
		this.elapsedTime += (int)(this.timeStep * super.speedFactor);
		// The renderer must target sourceBuffer before updateScene draws. In effect modes this is
		// backupBuffer, leaving pixels free to receive the post pass.
		this.renderer.frameBuffer = this.sourceBuffer;
		updateScene();
		// Modes 5 and 6 also read pixels, which still hold the previous displayed frame, so they
		// leave trails. The other modes overwrite pixels entirely from sourceBuffer and the
		// background.
		if (this.effectMode == 1){
		    applyBlurSoft();
		}
		else if (this.effectMode == 2){
		    applyBlurHard();
		}
		else if (this.effectMode == 3){
		    blendAdd();
		}
		else if (this.effectMode == 4){
		    blendAverage();
		}
		else if (this.effectMode == 5){
		    blendHalf();
		}
		else if (this.effectMode == 6){
		    blendAddHalf();
		}
		this.statValues[0] = timeSince(frameStart);
		this.statValues[2] = this.endTime;
		this.statValues[3] = this.currentTime;
		super.tickCount += 1;
		// Triggers a garbage collection every frameSkip frames and restarts the count.
		if (super.tickCount == super.frameSkip){
		    System.gc();
		    super.tickCount = 0;
		}
		// The fade runs after the post effect so it blends the final image. refresh and waitFrame
		// follow, showing the frame and pacing the loop.
		applyFade();
		refresh();
		waitFrame();
	}

	public dartscript(){
		this.imageBase = "";
		this.scriptState = 0;
		this.waiting = false;
		this.finished = false;
		this.waitTarget = 0;
		this.elapsedTime = 0;
		this.scrolling = false;
		this.fading = false;
	}

	/**
	 * Cross-fades from prevBuffer toward the rendered pixels using a 16.16 fraction. With a
	 * duration of 100 and 25 elapsed, level is 16384 (one quarter), so a saved red of 200 and a
	 * new red of 40 give 200 + (-160 * 16384 >> 16) = 160.
	 */
	private void applyFade(){
		if (!this.fading){
		    return;
		}
		int level = (this.fadeElapsed << 16) / this.fadeDuration;
		int p = 0;
		for (;;){
		    if (p >= super.pixelCount){
		        // The step is taken after the pass, so the first frame always shows prevBuffer
		        // exactly. Once elapsed reaches the duration, later frames show the rendered image
		        // unblended.
		        this.fadeElapsed += (int)(this.fadeRate * super.speedFactor);
		        if (this.fadeElapsed >= this.fadeDuration){
		            this.fading = false;
		        }
		        return;
		    }
		    int pixel = super.pixels[p];
		    int red = pixel >> 16 & 0xFF;
		    int green = pixel >> 8 & 0xFF;
		    int blue = pixel & 0xFF;
		    int saved = this.prevBuffer[p];
		    int savedRed = saved >> 16 & 0xFF;
		    int savedGreen = saved >> 8 & 0xFF;
		    int savedBlue = saved & 0xFF;
		    // The top byte of each written pixel is left zero.
		    super.pixels[p] = (savedRed + ((red - savedRed) * level >> 16) << 16 | savedGreen + ((green - savedGreen) * level >> 16) << 8 | savedBlue + ((blue - savedBlue) * level >> 16));
		    p += 1;
		}
	}

	/**
	 * Writes half the centre pixel plus an eighth of each of the four neighbours. Masking with
	 * 0xF8F8F8 clears the bits that would shift into the next channel, and the channel sum is at
	 * most 4 * 31 + 127 = 251, so nothing carries.
	 */
	private void applyBlurSoft(){
		int[] rowStart = this.renderer.rowStart;
		int i = 1;
		// The first and last rows are skipped so the neighbours above and below stay inside the
		// buffer. Rows are appletWidth entries apart.
		for (;i < super.appletHeight - 1;){
		    int j = rowStart[i];
		    for (int k = j; k < j + super.appletWidth - 1; k += 1){
		        super.pixels[k] = (((this.sourceBuffer[(k + 1)] & 0xF8F8F8) >>> 3) + ((this.sourceBuffer[(k - 1)] & 0xF8F8F8) >>> 3) + ((this.sourceBuffer[(k + super.appletWidth)] & 0xF8F8F8) >>> 3) + ((this.sourceBuffer[(k - super.appletWidth)] & 0xF8F8F8) >>> 3) + ((this.sourceBuffer[k] & 0xFEFEFE) >>> 1));
		    }
		    i += 1;
		}
	}

	/**
	 * Replaces each pixel with the average of its four neighbours, ignoring the centre. The
	 * 0xFCFCFC mask before the quarter shift keeps channels apart, and the maximum is 4 * 63 =
	 * 252.
	 */
	private void applyBlurHard(){
		int[] rowStart = this.renderer.rowStart;
		int i = 1;
		for (;i < super.appletHeight - 1;){
		    int j = rowStart[i];
		    for (int k = j; k < j + super.appletWidth - 1; k += 1){
		        super.pixels[k] = (((this.sourceBuffer[(k + 1)] & 0xFCFCFC) >>> 2) + ((this.sourceBuffer[(k - 1)] & 0xFCFCFC) >>> 2) + ((this.sourceBuffer[(k + super.appletWidth)] & 0xFCFCFC) >>> 2) + ((this.sourceBuffer[(k - super.appletWidth)] & 0xFCFCFC) >>> 2));
		    }
		    i += 1;
		}
	}

	/**
	 * Saturating add of the render and the background. Dropping each channel's low bit keeps every
	 * channel sum even, so bits 8, 16 and 24 of the sum are set only by a carry out of the channel
	 * below.
	 */
	private void blendAdd(){
		int i;
		// When the background is exactly applet-wide, its rows line up with the frame, so one flat
		// loop from bgOffset works. Otherwise the row loop steps the background by bgWidth and the
		// frame by appletWidth.
		if (super.appletWidth == this.bgWidth){
		    i = 0;
		    for (;;){
		        if (i >= super.pixelCount){
		            return;
		        }
		        int k = (this.sourceBuffer[i] & 0xFEFEFE) + (this.bgPixels[(i + this.bgOffset)] & 0xFEFEFE);
		        // m - (m >> 8) turns each carry bit into 0xFF across the channel it came from, and
		        // OR-ing that in clamps the channel. For example, red 200 + 100 becomes 255.
		        int m = k & 0x1010100;
		        super.pixels[i] = (m - (m >> 8) | k);
		        i += 1;
		    }
		}
		i = this.bgOffset;
		int j = 0;
		int k = 0;
		for (;;){
		    if (k >= super.appletHeight){
		        return;
		    }
		    int m = 0;
		    for (;m < super.appletWidth;){
		        int n = (this.sourceBuffer[(j + m)] & 0xFEFEFE) + (this.bgPixels[(i + m)] & 0xFEFEFE);
		        int i1 = n & 0x1010100;
		        super.pixels[(j + m)] = (i1 - (i1 >> 8) | n);
		        m = 1 + m;
		    }
		    i += this.bgWidth;
		    j += super.appletWidth;
		    k = 1 + k;
		}
	}

	/**
	 * Averages the render and the background channel by channel. The 0xFEFEFE mask before the
	 * halving shift stops a low bit from sliding into the next channel. Width handling matches
	 * blendAdd.
	 */
	private void blendAverage(){
		int i;
		if (super.appletWidth == this.bgWidth){
		    i = 0;
		    for (;;){
		        if (i >= super.pixelCount){
		            return;
		        }
		        super.pixels[i] = (((this.sourceBuffer[i] & 0xFEFEFE) >>> 1) + ((this.bgPixels[(i + this.bgOffset)] & 0xFEFEFE) >>> 1));
		        i += 1;
		    }
		}
		i = this.bgOffset;
		int j = 0;
		int k = 0;
		for (;;){
		    if (k >= super.appletHeight){
		        return;
		    }
		    int m = 0;
		    for (;m < super.appletWidth;){
		        super.pixels[(j + m)] = (((this.sourceBuffer[(j + m)] & 0xFEFEFE) >>> 1) + ((this.bgPixels[(i + m)] & 0xFEFEFE) >>> 1));
		        m = 1 + m;
		    }
		    i += this.bgWidth;
		    j += super.appletWidth;
		    k = 1 + k;
		}
	}

	/**
	 * Averages the previous displayed frame with the new render, so older images fade by half per
	 * frame: after three frames the oldest contributes an eighth.
	 */
	private void blendHalf(){
		int i = 0;
		for (;;){
		    if (i >= super.pixelCount){
		        return;
		    }
		    super.pixels[i] = (((super.pixels[i] & 0xFEFEFE) >> 1) + ((this.sourceBuffer[i] & 0xFEFEFE) >> 1));
		    i += 1;
		}
	}

	/**
	 * Adds half of the previous frame to the full new render with saturation. The 0xFCFCFC mask
	 * leaves the halved value even, so the carry trick from blendAdd still holds, and the maximum
	 * channel sum is 126 + 254 = 380.
	 */
	private void blendAddHalf(){
		int i = 0;
		for (;;){
		    if (i >= super.pixelCount){
		        return;
		    }
		    int k = ((super.pixels[i] & 0xFCFCFC) >> 1) + (this.sourceBuffer[i] & 0xFEFEFE);
		    int m = k & 0x1010100;
		    super.pixels[i] = (m - (m >> 8) | k);
		    i += 1;
		}
	}

	// Loads an image as a 256x256 texture, rescaling if needed, and caches it by name.
	private final int[] loadImagePixels(String name){
		// Linear search of the cache by exact name. Only a miss touches the network or file
		// loader.
		int i = 0;
		for (;;){
		    if (i >= this.loadedCount){
		        int[] texture = new int[65536];
		        Image image = loadImageAuto(new StringBuffer().append(this.imageBase).append(name).toString());
		        // A failed load returns null without caching, so the next request for the same
		        // name tries again.
		        if (image == null){
		            return null;
		        }
		        int width = image.getWidth(this);
		        int height = image.getHeight(this);
		        int y;
		        // Any other size is resampled by nearest neighbour. For a 640-wide image, x = 128
		        // reads source column 128 * 640 >> 8 = 320.
		        if ((width != 256) || (height != 256)){
		            int[] source = new int[width * height];
		            grabPixels(image, 0, 0, width, height, source, 0, width);
		            y = 0;
		            for (;y < 256;){
		                int x = 0;
		                for (;x < 256;){
		                    int sourceY = y * height >> 8;
		                    int sourceX = x * width >> 8;
		                    texture[(y << 8 | x)] = source[(sourceY * width + sourceX)];
		                    x += 1;
		                }
		                y += 1;
		            }
		        }
		        else{
		            grabPixels(image, 0, 0, 256, 256, texture, 0, 256);
		        }
		        // Each new texture takes the next slot. The cache has room for the 200 entries
		        // allocated by cmdLoadScene.
		        this.imageNames[this.loadedCount] = new String(name);
		        this.imageCache[this.loadedCount] = texture;
		        this.loadedCount += 1;
		        return texture;
		    }
		    if (name.equals(this.imageNames[i])){
		        return this.imageCache[i];
		    }
		    i += 1;
		}
	}

	public void updateScene(){
		// Tracks are sampled at the time before this frame's advance, so the first frame after
		// start shows startTime exactly.
		applyKeyframes();
		this.currentTime += (int)(this.timeStep * super.speedFactor);
		// The wrap does not carry the remainder. With a start of 0, an end of 1000 and a step of
		// 160, time goes 960 then 0.
		if (this.currentTime >= this.endTime){
		    this.currentTime = this.startTime;
		}
		// The background is copied after renderScene and before renderSortedFaces, so the sorted
		// faces are drawn over it.
		this.renderer.renderScene();
		if (this.cameraMode == 0){
		    // A background of a different width is copied one applet-wide row at a time, starting
		    // from bgOffset and stepping bgWidth per row.
		    if (super.appletWidth != this.bgWidth){
		        int i = this.bgOffset;
		        int j = 0;
		        int k = 0;
		        int[] frameBuffer = this.renderer.frameBuffer;
		        for (;k < super.appletHeight;){
		            System.arraycopy(this.bgPixels, i, frameBuffer, j, super.appletWidth);
		            i += this.bgWidth;
		            j += super.appletWidth;
		            k += 1;
		        }
		    }
		    else{
		        System.arraycopy(this.bgPixels, this.bgOffset, this.renderer.frameBuffer, 0, super.pixelCount);
		    }
		}
		else{
		    System.arraycopy(super.previousPixels, 0, this.renderer.frameBuffer, 0, super.pixelCount);
		}
		// Scrolling after the copy means the new offset shows up on the next frame.
		updateScroll();
		System.arraycopy(this.renderBuffer, 0, this.renderer.depthBuffer, 0, super.pixelCount);
		this.renderer.renderSortedFaces();
	}

	/**
	 * Linear blend, where t of 0 gives from and 1 gives to. For example, from 0 to 8 at t 0.25
	 * gives 2.
	 */
	private float lerp(float from, float to, float t){
		return from + (to - from) * t;
	}

	/**
	 * Spherical interpolation between two X, Y, Z, W quaternions, written into the curRot fields.
	 * For keys 60 degrees apart at t 0.5, both weights are sin(30°) / sin(60°), about 0.577.
	 */
	private void slerpQuaternion(float[] from, float[] to, float t){
		float f1 = from[0];
		float f2 = from[1];
		float f3 = from[2];
		float f4 = from[3];
		float f5 = to[0];
		float f6 = to[1];
		float f7 = to[2];
		float f8 = to[3];
		float f9 = f1 - f5;
		float f10 = f2 - f6;
		float f11 = f3 - f7;
		float f12 = f4 - f8;
		float f13 = f1 + f5;
		float f14 = f2 + f6;
		float f15 = f3 + f7;
		float f16 = f4 + f8;
		// Take the shorter arc by flipping the target quaternion if needed.
		if (f13 * f13 + f14 * f14 + f15 * f15 + f16 * f16 < f9 * f9 + f10 * f10 + f11 * f11 + f12 * f12){
		    f5 = -f5;
		    f6 = -f6;
		    f7 = -f7;
		    f8 = -f8;
		}
		double d1 = f5 * f1 + f6 * f2 + f7 * f3 + f8 * f4;
		if (1.0D + d1 > 1.0E-006D){
		    double d2;
		    double d3;
		    // When the keys are nearly equal, sin of the angle is close to zero, so plain linear
		    // weights replace the division.
		    if (1.0D - d1 > 1.0E-006D){
		        double d4 = Math.acos(d1);
		        double d5 = Math.sin(d4);
		        d2 = Math.sin((1.0D - t) * d4) / d5;
		        d3 = Math.sin(t * d4) / d5;
		    }
		    else{
		        d2 = 1.0D - t;
		        d3 = t;
		    }
		    this.curRotW = ((float)(d2 * f4 + d3 * f8));
		    this.curRotX = ((float)(d2 * f1 + d3 * f5));
		    this.curRotY = ((float)(d2 * f2 + d3 * f6));
		    this.curRotZ = ((float)(d2 * f3 + d3 * f7));
		}
		else{
		    // For nearly opposite keys, the target is swapped for (-y, x, -w, z), which is
		    // perpendicular to from, and the weights use a fixed angle of 1.57079632679 radians.
		    double d6 = -f2;
		    double d7 = f1;
		    double d8 = -f4;
		    double d9 = f3;
		    double d10 = Math.sin((1.0D - t) * 1.57079632679D);
		    double d11 = Math.sin(t * 1.57079632679D);
		    this.curRotW = ((float)(d10 * this.curRotW + d11 * d9));
		    this.curRotX = ((float)(d10 * this.curRotX + d11 * d6));
		    this.curRotY = ((float)(d10 * this.curRotY + d11 * d7));
		    this.curRotZ = ((float)(d10 * this.curRotZ + d11 * d8));
		}
	}

	/**
	 * Samples every object's tracks at currentTime and stores the result in the renderer's local
	 * matrix. The j-th track from the scene file is paired with the j-th object.
	 */
	public void applyKeyframes(){
		int i = this.renderer.objectCount;
		int j = 0;
		for (;;){
		    if (j >= i){
		        return;
		    }
		    int k = this.posCursor[j];
		    // Walks the cursor until the key at k is at or before currentTime and the next key is
		    // after it. This needs the first key at or before currentTime and relies on the
		    // closing key at endTime to stop the forward walk.
		    for (;;){
		        if ((this.currentTime >= this.posKeyTimes[j][k]) && (this.currentTime < this.posKeyTimes[j][(k + 1)]))
		            break;
		        if (this.currentTime >= this.posKeyTimes[j][k])
		        {
		            k += 1;
		        }
		        else{
		            k -= 1;
		        }
		    }
		    this.posCursor[j] = k;
		    float f4;
		    float f1;
		    float f2;
		    float f3;
		    float f5;
		    // An exact hit on a key copies it directly and skips the division.
		    if (this.currentTime == this.posKeyTimes[j][k]){
		        this.curPosX = this.posKeys[j][k][0];
		        this.curPosY = this.posKeys[j][k][1];
		        this.curPosZ = this.posKeys[j][k][2];
		    }
		    else{
		        f1 = this.posKeyTimes[j][(k + 1)] - this.posKeyTimes[j][k];
		        // f1 is a float, so the integer time difference is divided in floating point. Key
		        // times 0 and 320 at time 160 give 0.5.
		        f2 = (this.currentTime - this.posKeyTimes[j][k]) / f1;
		        f3 = this.posKeys[j][k][0];
		        f4 = this.posKeys[j][(k + 1)][0];
		        f5 = f3 + (f4 - f3) * f2;
		        this.curPosX = f5;
		        f3 = this.posKeys[j][k][1];
		        f4 = this.posKeys[j][(k + 1)][1];
		        f5 = f3 + (f4 - f3) * f2;
		        this.curPosY = f5;
		        f3 = this.posKeys[j][k][2];
		        f4 = this.posKeys[j][(k + 1)][2];
		        f5 = f3 + (f4 - f3) * f2;
		        this.curPosZ = f5;
		    }
		    k = this.rotCursor[j];
		    for (;;){
		        if ((this.currentTime >= this.rotKeyTimes[j][k]) && (this.currentTime < this.rotKeyTimes[j][(k + 1)]))
		            break;
		        if (this.currentTime >= this.rotKeyTimes[j][k]){
		            k += 1;
		        }
		        else{
		            k -= 1;
		        }
		    }
		    this.rotCursor[j] = k;
		    if (this.currentTime == this.rotKeyTimes[j][k]){
		        this.curRotX = this.rotKeys[j][k][0];
		        this.curRotY = this.rotKeys[j][k][1];
		        this.curRotZ = this.rotKeys[j][k][2];
		        this.curRotW = this.rotKeys[j][k][3];
		    }
		    else{
		        f1 = this.rotKeyTimes[j][(k + 1)] - this.rotKeyTimes[j][k];
		        f2 = (this.currentTime - this.rotKeyTimes[j][k]) / f1;
		        slerpQuaternion(this.rotKeys[j][k], this.rotKeys[j][(k + 1)], f2);
		    }
		    k = this.scaleCursor[j];
		    for (;;){
		        if ((this.currentTime >= this.scaleKeyTimes[j][k]) && (this.currentTime < this.scaleKeyTimes[j][(k + 1)]))
		            break;
		        if (this.currentTime >= this.scaleKeyTimes[j][k])
		        {
		            k += 1;
		        }
		        else{
		            k -= 1;
		        }
		    }
		    this.scaleCursor[j] = k;
		    if (this.currentTime == this.scaleKeyTimes[j][k]){
		        this.curScaleX = this.scaleKeys[j][k][0];
		        this.curScaleY = this.scaleKeys[j][k][1];
		        this.curScaleZ = this.scaleKeys[j][k][2];
		    }
		    else{
		        f1 = this.scaleKeyTimes[j][(k + 1)] - this.scaleKeyTimes[j][k];
		        f2 = (this.currentTime - this.scaleKeyTimes[j][k]) / f1;
		        f3 = this.scaleKeys[j][k][0];
		        f4 = this.scaleKeys[j][(k + 1)][0];
		        f5 = f3 + (f4 - f3) * f2;
		        this.curScaleX = f5;
		        f3 = this.scaleKeys[j][k][1];
		        f4 = this.scaleKeys[j][(k + 1)][1];
		        f5 = f3 + (f4 - f3) * f2;
		        this.curScaleY = f5;
		        f3 = this.scaleKeys[j][k][2];
		        f4 = this.scaleKeys[j][(k + 1)][2];
		        f5 = f3 + (f4 - f3) * f2;
		        this.curScaleZ = f5;
		    }
		    // Builds the matrix from the interpolated rotation, position and scale. Later code in
		    // this loop reuses curPosX as scratch only after this call has consumed it.
		    this.renderer.buildRotation(this.curRotX, this.curRotY, this.curRotZ, this.curRotW, this.curPosX, this.curPosY, this.curPosZ, this.curScaleX, this.curScaleY, this.curScaleZ, this.renderer.localMatrices[j]);
		    // Only TAG_TRIM meshes linked by cmdLinkMorph have morph keys. Before the start time
		    // they hold the start shape, after the end time the end shape, and in between a
		    // per-float blend written into worldVerts.
		    if ((this.renderer.kinds[j] == SceneRenderer.TAG_TRIM) && (this.morphKeys[j] != null))
		    {
		        int l = this.renderer.vertexCount[j] * 3;
		        if (this.currentTime < this.morphTimes[j][0]){
		            System.arraycopy(this.morphKeys[j][0], 0, this.renderer.worldVerts[j], 0, l);
		        }
		        else if (this.currentTime <= this.morphTimes[j][1])
		        {
		            f2 = this.morphTimes[j][1] - this.morphTimes[j][0];
		            f3 = (this.currentTime - this.morphTimes[j][0]) / f2;
		            float[] target = this.renderer.worldVerts[j];
		            float[] start = this.morphKeys[j][0];
		            float[] end = this.morphKeys[j][1];
		            int i1 = 0;
		            for (;i1 < this.renderer.vertexCount[j] * 3;){
		                target[i1] = (start[i1] + (end[i1] - start[i1]) * f3);
		                i1 += 1;
		            }
		        }
		        else{
		            System.arraycopy(this.morphKeys[j][1], 0, this.renderer.worldVerts[j], 0, l);
		        }
		    }
		    if (this.renderer.kinds[j] == SceneRenderer.TAG_CAM0){
		        // Channel 0 of a camera's alpha tracks drives projection entry 4. Without that
		        // channel the entry is 0.
		        if (this.alphaKeyCounts[j].length > 0){
		            k = this.alphaCursor[j][0];
		            for (;;){
		                if ((this.currentTime >= this.alphaKeyTimes[j][0][k]) && (this.currentTime < this.alphaKeyTimes[j][0][(k + 1)]))
		                    break;
		                if (this.currentTime >= this.alphaKeyTimes[j][0][k])
		                {
		                	k += 1;
		                }
		                else{
		                    k -= 1;
		                }
		            }
		            this.alphaCursor[j][0] = k;
		            if (this.currentTime == this.alphaKeyTimes[j][0][k]){
		                this.curPosX = this.alphaKeys[j][0][k];
		            }
		            else{
		                f1 = this.alphaKeyTimes[j][0][(k + 1)] - this.alphaKeyTimes[j][0][k];
		                f2 = (this.currentTime - this.alphaKeyTimes[j][0][k]) / f1;
		                f3 = this.alphaKeys[j][0][k];
		                f4 = this.alphaKeys[j][0][(k + 1)];
		                f5 = f3 + (f4 - f3) * f2;
		                this.curPosX = f5;
		            }
		            this.renderer.projection[j][4] = this.curPosX;
		        }
		        else{
		            this.renderer.projection[j][4] = 0.0F;
		        }
		        // Channel 1 drives projection entry 5. Without that channel the entry defaults to
		        // 0.785.
		        if (this.alphaKeyCounts[j].length > 1){
		            k = this.alphaCursor[j][1];
		            for (;;){
		                if ((this.currentTime >= this.alphaKeyTimes[j][1][k]) && (this.currentTime < this.alphaKeyTimes[j][1][(k + 1)]))
		                    break;
		                if (this.currentTime >= this.alphaKeyTimes[j][1][k])
		                {
		                	k += 1;
		                }
		                else{
		                    k -= 1;
		                }
		            }
		            this.alphaCursor[j][1] = k;
		            if (this.currentTime == this.alphaKeyTimes[j][1][k]){
		                this.curPosX = this.alphaKeys[j][1][k];
		            }
		            else{
		                f1 = this.alphaKeyTimes[j][1][(k + 1)] - this.alphaKeyTimes[j][1][k];
		                f2 = (this.currentTime - this.alphaKeyTimes[j][1][k]) / f1;
		                f3 = this.alphaKeys[j][1][k];
		                f4 = this.alphaKeys[j][1][(k + 1)];
		                f5 = f3 + (f4 - f3) * f2;
		                this.curPosX = f5;
		            }
		            this.renderer.projection[j][5] = this.curPosX;
		        }
		        else{
		            this.renderer.projection[j][5] = 0.785F;
		        }
		    }
		    j += 1;
		}
	}

	// Reads a chunked binary scene file: animation tracks, hierarchy links, surfaces and objects.
	public void loadScript(String name) throws IOException{
		InputStream stream = openStream2(name);
		DataInputStream in = new DataInputStream(stream);
		int magic = in.readInt();
		in.readInt();
		int type = in.readInt();
		in.readInt();
		if ((magic == SceneRenderer.TAG_DART) && (type == SceneRenderer.TAG_SCEN)){
		    int chunkCount = in.readInt();
		    // The chunk count sizes the mesh table (two less than the count) and every per-track
		    // array, so any track or object index below the count fits.
		    this.renderer.allocateMeshes(chunkCount - 2);
		    allocateArrays(chunkCount);
		    int obj = -1;
		    // Each chunk starts with an id and a size. A stored size covers the size field plus
		    // the payload, which is why skips use size - 4.
		    for (int c = 0; c < chunkCount; c += 1){
		        int chunkId = in.readInt();
		        int chunkSize = in.readInt();
		        switch (chunkId){
		        case SceneRenderer.TAG_ANIM:
		        {
		            int trackCount = in.readInt();
		            // Start and end bound the animation clock, and currentTime restarts at the
		            // start.
		            this.startTime = in.readInt();
		            this.endTime = in.readInt();
		            this.currentTime = this.startTime;
		            for (int t = 0; t < trackCount; t += 1){
		                int trackId = in.readInt();
		                int trackSize = in.readInt();
		                switch (trackId){
		                // Each recognised track holds position, rotation, scale and alpha keys in
		                // that order. Every list needs at least one key, because the closing key
		                // copies the last real one.
		                case SceneRenderer.TAG_LNOD:
		                {
		                    int posCount = in.readInt();
		                    this.posKeyCounts[t] = posCount;
		                    this.posCursor[t] = 0;
		                    this.posKeys[t] = new float[posCount + 1][3];
		                    this.posKeyTimes[t] = new int[posCount + 1];
		                    for (int n = 0; n < posCount; n += 1){
		                        this.posKeyTimes[t][n] = in.readInt();
		                        this.posKeys[t][n][0] = in.readFloat();
		                        this.posKeys[t][n][1] = in.readFloat();
		                        this.posKeys[t][n][2] = in.readFloat();
		                    }
		                    // A closing key at the end time holds the last value.
		                    this.posKeyTimes[t][posCount] = this.endTime;
		                    this.posKeys[t][posCount][0] = this.posKeys[t][(posCount - 1)][0];
		                    this.posKeys[t][posCount][1] = this.posKeys[t][(posCount - 1)][1];
		                    this.posKeys[t][posCount][2] = this.posKeys[t][(posCount - 1)][2];
		                    int rotCount = in.readInt();
		                    this.rotKeyCounts[t] = rotCount;
		                    this.rotCursor[t] = 0;
		                    this.rotKeys[t] = new float[rotCount + 1][4];
		                    this.rotKeyTimes[t] = new int[rotCount + 1];
		                    for (int n = 0; n < rotCount; n += 1){
		                        this.rotKeyTimes[t][n] = in.readInt();
		                        this.rotKeys[t][n][0] = in.readFloat();
		                        this.rotKeys[t][n][1] = in.readFloat();
		                        this.rotKeys[t][n][2] = in.readFloat();
		                        this.rotKeys[t][n][3] = in.readFloat();
		                    }
		                    this.rotKeyTimes[t][rotCount] = this.endTime;
		                    this.rotKeys[t][rotCount][0] = this.rotKeys[t][(rotCount - 1)][0];
		                    this.rotKeys[t][rotCount][1] = this.rotKeys[t][(rotCount - 1)][1];
		                    this.rotKeys[t][rotCount][2] = this.rotKeys[t][(rotCount - 1)][2];
		                    this.rotKeys[t][rotCount][3] = this.rotKeys[t][(rotCount - 1)][3];
		                    int scaleCount = in.readInt();
		                    this.scaleKeyCounts[t] = scaleCount;
		                    this.scaleCursor[t] = 0;
		                    this.scaleKeys[t] = new float[scaleCount + 1][3];
		                    this.scaleKeyTimes[t] = new int[scaleCount + 1];
		                    for (int n = 0; n < scaleCount; n += 1){
		                        this.scaleKeyTimes[t][n] = in.readInt();
		                        this.scaleKeys[t][n][0] = in.readFloat();
		                        this.scaleKeys[t][n][1] = in.readFloat();
		                        this.scaleKeys[t][n][2] = in.readFloat();
		                    }
		                    this.scaleKeyTimes[t][scaleCount] = this.endTime;
		                    this.scaleKeys[t][scaleCount][0] = this.scaleKeys[t][(scaleCount - 1)][0];
		                    this.scaleKeys[t][scaleCount][1] = this.scaleKeys[t][(scaleCount - 1)][1];
		                    this.scaleKeys[t][scaleCount][2] = this.scaleKeys[t][(scaleCount - 1)][2];
		                    // The alpha channel count is a single unsigned byte, so an object has
		                    // 0 to 255 channels.
		                    int alphaTracks = in.readUnsignedByte();
		                    this.alphaKeyCounts[t] = new int[alphaTracks];
		                    this.alphaCursor[t] = new int[alphaTracks];
		                    this.alphaKeys[t] = new float[alphaTracks][];
		                    this.alphaKeyTimes[t] = new int[alphaTracks][];
		                    for (int a = 0; a < alphaTracks; a += 1){
		                        int alphaCount = in.readInt();
		                        this.alphaKeyCounts[t][a] = alphaCount;
		                        this.alphaCursor[t][a] = 0;
		                        this.alphaKeys[t][a] = new float[alphaCount + 1];
		                        this.alphaKeyTimes[t][a] = new int[alphaCount + 1];
		                        for (int n = 0; n < alphaCount; n += 1){
		                            this.alphaKeyTimes[t][a][n] = in.readInt();
		                            this.alphaKeys[t][a][n] = in.readFloat();
		                        }
		                        this.alphaKeyTimes[t][a][alphaCount] = this.endTime;
		                        this.alphaKeys[t][a][alphaCount] = this.alphaKeys[t][a][(alphaCount - 1)];
		                    }
		                    break;
		                }
		                default:
		                    // Unrecognised track types are skipped whole, but t still advances, so
		                    // that slot's key arrays stay null.
		                    in.skipBytes(trackSize - 4);
		                    break;
		                }
		            }
		            break;
		        }
		        case SceneRenderer.TAG_HIER:
		        {
		            int linkCount = in.readInt();
		            // Parent links come as 32-bit ints (format 0), unsigned bytes (1) or unsigned
		            // shorts (2). The all-ones value of the narrow forms maps to -1. Any other
		            // format reads no links.
		            byte format = in.readByte();
		            if (format == 0){
		                for (int n = 0; n < linkCount; n += 1){
		                    this.renderer.parentLinks[n] = in.readInt();
		                }
		                break;
		            }
		            if (format == 1){
		                for (int n = 0; n < linkCount; n += 1){
		                    int link = in.readUnsignedByte();
		                    if (link == 255){
		                        link = -1;
		                    }
		                    this.renderer.parentLinks[n] = link;
		                }
		                break;
		            }
		            if (format == 2){
		                for (int n = 0; n < linkCount; n += 1){
		                    int link = in.readUnsignedShort();
		                    if (link == 65535){
		                        link = -1;
		                    }
		                    this.renderer.parentLinks[n] = link;
		                }
		            }
		            break;
		        }
		        case SceneRenderer.TAG_MAT0:
		        {
		            int surfaceCount = in.readInt();
		            this.renderer.allocateSurfaces(surfaceCount);
		            for (int s = 0; s < surfaceCount; s += 1){
		                int subId = in.readInt();
		                int subSize = in.readInt();
		                switch (subId){
		                case SceneRenderer.TAG_MATS:
		                {
		                    int surfaceId = in.readInt();
		                    int opacity = in.readUnsignedByte();
		                    StringBuffer texture = new StringBuffer();
		                    for (int ch = in.readUnsignedByte(); ch != 0; ch = in.readUnsignedByte()){
		                        texture.append((char)ch);
		                    }
		                    int surface;
		                    // A surface with no texture name uses filterMode. A named one loads
		                    // the texture and uses filterLevel.
		                    if (texture.length() == 0){
		                        surface = this.renderer.addSurface(this.filterMode, surfaceId);
		                    }
		                    else{
		                        surface = addImageSurface(this.filterLevel, surfaceId, new String(texture));
		                    }
		                    // Opacity is one unsigned byte. Values under 50 mark the surface
		                    // hidden, and anything else clears the flag.
		                    if (opacity < 50){
		                        this.renderer.hidden[surface] = true;
		                        break;
		                    }
		                    this.renderer.hidden[surface] = false;
		                    break;
		                }
		                default:
		                    in.skipBytes(subSize - 4);
		                    break;
		                }
		            }
		            break;
		        }
		        case SceneRenderer.TAG_NODE:
		        {
		            // Each node chunk adds one object, and obj is its index in every renderer
		            // array.
		            this.renderer.objectCount += 1;
		            obj += 1;
		            StringBuffer label = new StringBuffer();
		            for (int ch = in.readUnsignedByte(); ch != 0; ch = in.readUnsignedByte()){
		                label.append((char)ch);
		            }
		            String objectName = new String(label);
		            int surfaceId = in.readInt();
		            int textureId = in.readInt();
		            float posX = in.readFloat();
		            float posY = in.readFloat();
		            float posZ = in.readFloat();
		            float rotX = in.readFloat();
		            float rotY = in.readFloat();
		            float rotZ = in.readFloat();
		            float rotW = in.readFloat();
		            float scaleX = in.readFloat();
		            float scaleY = in.readFloat();
		            float scaleZ = in.readFloat();
		            // Four floats after the scale are read and discarded to keep the stream
		            // aligned.
		            in.readFloat();
		            in.readFloat();
		            in.readFloat();
		            in.readFloat();
		            int subChunks = in.readInt();
		            int kind = in.readInt();
		            int kindSize = in.readInt();
		            this.renderer.labels[obj] = objectName;
		            this.renderer.surfaceIds[obj] = surfaceId;
		            this.renderer.textureIds[obj] = textureId;
		            // Matrices are 12 floats. The rest pose goes into baseMatrices, while the
		            // local and world matrices start as identity until the animation fills them.
		            this.renderer.localMatrices[obj] = new float[12];
		            this.renderer.baseMatrices[obj] = new float[12];
		            this.renderer.worldMatrices[obj] = new float[12];
		            this.renderer.setIdentity(this.renderer.localMatrices[obj]);
		            this.renderer.setIdentity(this.renderer.worldMatrices[obj]);
		            this.renderer.buildRotation(rotX, rotY, rotZ, rotW, posX, posY, posZ, scaleX, scaleY, scaleZ, this.renderer.baseMatrices[obj]);
		            this.renderer.kinds[obj] = kind;
		            // Every kind ends with continue, which moves to the next chunk. Falling out of
		            // this block would drop into the outer default and skip chunkSize - 4 more
		            // bytes.
		            switch (kind){
		            case SceneRenderer.TAG_CAM0:
		            {
		                // Cameras render at applet size into sourceBuffer, with scratchBuffer as
		                // their depth rows, after reading one more int into parents.
		                this.renderer.parents[obj] = in.readInt();
		                this.renderer.widths[obj] = super.appletWidth;
		                this.renderer.heights[obj] = super.appletHeight;
		                this.renderer.lists[obj] = this.sourceBuffer;
		                this.renderer.depthRows[obj] = this.scratchBuffer;
		                continue;
		            }
		            case SceneRenderer.TAG_OMNI:
		            {
		                // An OMNI object has no texture id of its own. It gets room for four
		                // projected corners of 10 floats and four UV pairs.
		                this.renderer.textureIds[obj] = -1;
		                this.renderer.pendingIds[obj] = in.readInt();
		                this.renderer.radii[obj] = in.readFloat();
		                this.renderer.halfSizes[obj] = in.readFloat();
		                this.renderer.dists[obj] = in.readFloat();
		                this.renderer.projVerts[obj] = new float[4][10];
		                this.renderer.uvOut[obj] = new float[4][2];
		                continue;
		            }
		            case SceneRenderer.TAG_TRIM:
		            {
		                int vertexCount = 0;
		                int uvCount = 0;
		                int faceCount = 0;
		                // Bit flags tell which mesh sections follow.
		                int flags = in.readInt();
		                if ((flags & 0x1) != 0){
		                    vertexCount = in.readInt();
		                }
		                this.renderer.vertexCount[obj] = vertexCount;
		                if ((flags & 0x2) != 0){
		                    this.renderer.worldVerts[obj] = new float[vertexCount * 3];
		                    // One byte precedes each array section and is read and discarded.
		                    in.readByte();
		                    for (int v = 0; v < vertexCount; v += 1){
		                        int base = v * 3;
		                        this.renderer.worldVerts[obj][base] = in.readFloat();
		                        this.renderer.worldVerts[obj][(base + 1)] = in.readFloat();
		                        this.renderer.worldVerts[obj][(base + 2)] = in.readFloat();
		                    }
		                }
		                if ((flags & 0x4) != 0){
		                    this.renderer.vertexNormals[obj] = new float[vertexCount * 3];
		                    in.readByte();
		                    for (int v = 0; v < vertexCount; v += 1){
		                        float nx = in.readFloat();
		                        float ny = in.readFloat();
		                        float nz = in.readFloat();
		                        // Normals are rescaled to unit length as they are read.
		                        float length = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
		                        this.renderer.vertexNormals[obj][(v * 3)] = (nx / length);
		                        this.renderer.vertexNormals[obj][(v * 3 + 1)] = (ny / length);
		                        this.renderer.vertexNormals[obj][(v * 3 + 2)] = (nz / length);
		                    }
		                }
		                this.renderer.projVerts[obj] = new float[vertexCount][10];
		                this.renderer.faceIdx[obj] = new int[vertexCount];
		                this.renderer.vertexFlags[obj] = new int[vertexCount];
		                if ((flags & 0x8) != 0){
		                    uvCount = in.readInt();
		                }
		                // The UV count is stored in the renderer's doubleSided array.
		                this.renderer.doubleSided[obj] = uvCount;
		                if ((flags & 0x10) != 0){
		                    this.renderer.uvOut[obj] = new float[uvCount][];
		                    in.readByte();
		                    for (int v = 0; v < uvCount; v += 1){
		                        this.renderer.uvOut[obj][v] = new float[2];
		                        this.renderer.uvOut[obj][v][0] = in.readFloat();
		                        this.renderer.uvOut[obj][v][1] = in.readFloat();
		                    }
		                }
		                if ((flags & 0x20) != 0){
		                    faceCount = in.readInt();
		                }
		                this.renderer.faceCountOf[obj] = faceCount;
		                if ((flags & 0x40) != 0){
		                    this.renderer.faceIndices[obj] = new int[faceCount][];
		                    byte format = in.readByte();
		                    for (int f = 0; f < faceCount; f += 1){
		                        this.renderer.faceIndices[obj][f] = new int[9];
		                        int a;
		                        int b;
		                        int d;
		                        // The format byte sets the index width: 3 reads bytes (3 bytes per
		                        // face), 4 reads unsigned shorts (6), and anything else reads ints
		                        // (12).
		                        if (format == 3){
		                            a = in.readUnsignedByte();
		                            b = in.readUnsignedByte();
		                            d = in.readUnsignedByte();
		                        }
		                        else if (format == 4){
		                            a = in.readUnsignedShort();
		                            b = in.readUnsignedShort();
		                            d = in.readUnsignedShort();
		                        }
		                        else{
		                            a = in.readInt();
		                            b = in.readInt();
		                            d = in.readInt();
		                        }
		                        // Position indices fill slots 0 to 2 of each 9-int face record. UV
		                        // indices go to slots 3 to 5 and the per-face int to slot 6.
		                        this.renderer.faceIndices[obj][f][0] = a;
		                        this.renderer.faceIndices[obj][f][1] = b;
		                        this.renderer.faceIndices[obj][f][2] = d;
		                    }
		                }
		                // UV indices go into the face arrays created for the 0x40 section, so both
		                // bits are expected together.
		                if ((flags & 0x80) != 0){
		                    byte format = in.readByte();
		                    for (int f = 0; f < faceCount; f += 1){
		                        int a;
		                        int b;
		                        int d;
		                        if (format == 3){
		                            a = in.readUnsignedByte();
		                            b = in.readUnsignedByte();
		                            d = in.readUnsignedByte();
		                        }
		                        else if (format == 4){
		                            a = in.readUnsignedShort();
		                            b = in.readUnsignedShort();
		                            d = in.readUnsignedShort();
		                        }
		                        else{
		                            a = in.readInt();
		                            b = in.readInt();
		                            d = in.readInt();
		                        }
		                        this.renderer.faceIndices[obj][f][3] = a;
		                        this.renderer.faceIndices[obj][f][4] = b;
		                        this.renderer.faceIndices[obj][f][5] = d;
		                    }
		                }
		                if ((flags & 0x100) != 0){
		                    in.readByte();
		                    for (int f = 0; f < faceCount; f += 1){
		                        this.renderer.faceIndices[obj][f][6] = in.readInt();
		                    }
		                }
		                // The mesh counts as the first sub-chunk. Any further sub-chunks are
		                // skipped by their size.
		                if (subChunks > 1){
		                    int n = 1;
		                    while (n < subChunks){
		                        int subId = in.readInt();
		                        int subSize = in.readInt();
		                        switch (subId){
		                        default:
		                            in.skipBytes(subSize - 4);
		                            n += 1;
		                            continue;
		                        }
		                    }
		                }
		                continue;
		            }
		            default:
		                in.skipBytes(kindSize - 4);
		                continue;
		            }
		        }
		        default:
		            in.skipBytes(chunkSize - 4);
		            break;
		        }
		    }
		    stream.close();
		    return;
		}
		stream.close();
	}

	public static void main(String[] args){
		new dartscript().showInFrame(400, 300);
	}

	/**
	 * Bounces the view inside the background. With bgWidth 800 and applet width 640 the range is 0
	 * to 160, so scrollX 150 plus a step of 20 clamps to 160 and the step becomes -20.
	 */
	private void updateScroll(){
		if (!this.scrolling){
		    return;
		}
		this.scrollX += this.scrollDX;
		if (this.scrollX >= this.bgWidth - super.appletWidth){
		    this.scrollX = (this.bgWidth - super.appletWidth);
		    this.scrollDX = (-this.scrollDX);
		}
		if (this.scrollX <= 0){
		    this.scrollX = 0;
		    this.scrollDX = (-this.scrollDX);
		}
		this.scrollY += this.scrollDY;
		if (this.scrollY >= this.bgHeight - super.appletHeight){
		    this.scrollY = (this.bgHeight - super.appletHeight);
		    this.scrollDY = (-this.scrollDY);
		}
		if (this.scrollY <= 0){
		    this.scrollY = 0;
		    this.scrollDY = (-this.scrollDY);
		}
		// Recomputes the offset from both axes so every background read starts at the new view
		// corner.
		this.bgOffset = (this.scrollY * this.bgWidth + this.scrollX);
	}

	/**
	 * Every command reads its arguments between the opening parenthesis and the call end before
	 * acting. This one sets the renderer's brightness.
	 */
	private void cmdSetFloat(){
		this.reader.expectOpenParen();
		float value = this.reader.readFloat();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(value).toString());
		this.renderer.brightness = value;
	}

	/**
	 * Runs the base-class benchmark and logs the speedFactor that scales every time step
	 * afterwards.
	 */
	private void cmdReportSpeed(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		benchmark();
		log(new StringBuffer().append(decryptString("")).append(super.speedFactor).toString());
	}

	private void cmdSetLimit(){
		this.reader.expectOpenParen();
		int limit = this.reader.readInt();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(limit).toString());
		// Switches the active camera only when the index is below the renderer's camera count.
		if (limit < this.renderer.cameraCount){
		    this.renderer.activeCamera = limit;
		}
	}

	private void cmdSetDimensions(){
		this.reader.expectOpenParen();
		float nearValue = this.reader.readFloat();
		float farValue = this.reader.readFloat();
		this.reader.expectCallEnd();
		this.renderer.nearPlane = nearValue;
		this.renderer.farPlane = farValue;
		log(new StringBuffer().append(decryptString("")).append(nearValue).append(decryptString("")).append(farValue).toString());
	}

	/**
	 * Snapshots the displayed pixels as the starting image for a later fade.
	 */
	private void cmdSaveBuffer(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		log(decryptString(""));
		System.arraycopy(super.pixels, 0, this.prevBuffer, 0, super.pixelCount);
	}

	/**
	 * Shows or hides the log depending on the word read.
	 */
	private void cmdToggleMode(){
		this.reader.expectOpenParen();
		boolean enabled = this.reader.matchWord();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(enabled).toString());
		if (enabled){
		    showLog();
		}
		else{
		    hideLog();
		}
	}

	/**
	 * Stops all further command reading permanently.
	 */
	private void cmdFinish(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		log(decryptString(""));
		this.finished = true;
	}

	/**
	 * Starts a fade from prevBuffer. A duration of 1000 and a rate of 50 at speedFactor 1 take 20
	 * frames.
	 */
	private void cmdSetFade(){
		this.reader.expectOpenParen();
		int duration = this.reader.readInt();
		int rate = this.reader.readInt();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(duration).append(decryptString("")).append(rate).toString());
		this.fadeDuration = duration;
		this.fadeRate = rate;
		this.fadeElapsed = 0;
		this.fading = true;
	}

	/**
	 * Fog runs from near to far. Density is the reciprocal of the span, so 10 and 110 give 0.01.
	 */
	private void cmdSetLighting(){
		this.reader.expectOpenParen();
		boolean enabled = this.reader.matchWord();
		float nearValue = this.reader.readFloat();
		float farValue = this.reader.readFloat();
		this.reader.expectCallEnd();
		this.renderer.fogEnabled = enabled;
		this.renderer.fogFar = farValue;
		this.renderer.fogNear = nearValue;
		this.renderer.fogDensity = (1.0F / (farValue - nearValue));
		log(new StringBuffer().append(decryptString("")).append(enabled).append(decryptString("")).append(nearValue).append(decryptString("")).append(farValue).toString());
	}

	/**
	 * A false value leaves fullscreen. A true value only logs.
	 */
	private void cmdSetVisibility(){
		this.reader.expectOpenParen();
		boolean visible = this.reader.matchWord();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(visible).toString());
		if (!visible){
		    exitFullscreen();
		}
	}

	private void cmdRemoveLog(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		log(decryptString(""));
		remove(this.screenLog);
		this.screenLog = null;
	}

	/**
	 * Affects only loads that follow. Textures already cached under a bare name are still reused.
	 */
	private void cmdSetImageBase(){
		this.reader.expectOpenParen();
		String base = this.reader.readString();
		this.reader.expectCallEnd();
		this.imageBase = base;
		log(new StringBuffer().append(decryptString("")).append(base).toString());
	}

	/**
	 * The string argument is used as an image name and replaces the surface at defaultSurface plus
	 * the offset, with mode 1 and colour 16711680.
	 */
	private void cmdDrawText()
	{
		this.reader.expectOpenParen();
		int offset = this.reader.readInt();
		String text = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(offset).append(decryptString("")).append(text).toString());
		setImageSurface(this.renderer.defaultSurface + offset, 1, 16711680, text);
	}

	/**
	 * Draws a progress screen into the alternate graphics and paints it at once. On a 640x480
	 * applet the bar is 480 by 80 at (80, 200), and 50 percent fills (480 - 4) * 50 / 100 = 238
	 * pixels.
	 */
	private void cmdDrawProgress(){
		this.reader.expectOpenParen();
		boolean visible = this.reader.matchWord();
		int percent = this.reader.readInt();
		String str = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(visible).append(" ").append(percent).append(" ").append(str).toString());
		// A false flag returns to draw mode 0 and refreshes, ending the progress display.
		if (!visible){
		    setDrawMode(0);
		    refresh();
		}
		else{
		    setDrawMode(1);
		    int barWidth = super.appletWidth - super.appletWidth / 4;
		    int barHeight = super.appletHeight / 6;
		    int barX = (super.appletWidth - barWidth) / 2;
		    int barY = super.appletHeight / 2 - barHeight / 2;
		    super.altGraphics.setColor(new Color(0, 0, 0));
		    super.altGraphics.fillRect(0, 0, super.appletWidth, super.appletHeight);
		    super.altGraphics.setColor(new Color(255, 255, 255));
		    super.altGraphics.drawRect(barX, barY, barWidth, barHeight);
		    int textY = barY + barHeight + barHeight;
		    int textX = super.appletWidth / 2 - super.appletWidth / 4;
		    super.altGraphics.setFont(new Font(decryptString(""), Font.PLAIN, 12));
		    super.altGraphics.drawString(new StringBuffer().append(decryptString("")).append(str).toString(), textX, textY);
		    int filled = (barWidth - 4) * percent / 100;
		    super.altGraphics.setColor(new Color(255, 160, 0));
		    super.altGraphics.fillRect(barX + 2, barY + 2, filled, barHeight - 4);
		    paintBuffer(super.appletGraphics);
		}
	}

	/**
	 * Passes a face index and a kind value to the renderer's setFaceKind.
	 */
	private void cmdResize(){
		this.reader.expectOpenParen();
		int face = this.reader.readInt();
		int kind = this.reader.readInt();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(face).append(" ").append(kind).toString());
		this.renderer.setFaceKind(face, kind);
	}

	/**
	 * Finds two meshes by label and morphs the first from its current vertices to the second's
	 * over the given duration. Duplicate labels resolve to the last match.
	 */
	private void cmdLinkMorph(){
		this.reader.expectOpenParen();
		String fromName = this.reader.readString();
		String toName = this.reader.readString();
		int duration = this.reader.readInt();
		this.reader.expectCallEnd();
		int from = -1;
		int to = -1;
        int i = 0;
    	for (;;){
    		if (i >= this.renderer.meshCount)
    		{
    		    break;
    		}
    		if (this.renderer.labels[this.renderer.meshIndices[i]].equals(fromName)){
    		    from = this.renderer.meshIndices[i];
    		}
    		if (this.renderer.labels[this.renderer.meshIndices[i]].equals(toName)){
    		    to = this.renderer.meshIndices[i];
    		}
    		i += 1;
    	}
		if (from == -1){
		    log(new StringBuffer().append(decryptString("")).append(fromName).toString());
		}
		if (to == -1){
		    log(new StringBuffer().append(decryptString("")).append(toName).toString());
		}
		// Nothing changes unless both names were found.
		if ((from == -1) || (to == -1)){
		    return;
		}
		// Both copies use the source mesh's float count, so the target mesh needs at least that
		// many vertex floats.
		int length = this.renderer.vertexCount[from] * 3;
		if (this.morphState[from] != 2){
		    this.morphState[from] = 2;
		    this.morphKeys[from] = new float[2][length];
		    this.morphTimes[from] = new int[2];
		}
		this.lastKeyTime[from] = this.currentTime;
		this.morphTimes[from][0] = this.currentTime;
		this.morphTimes[from][1] = (this.currentTime + duration);
		// The start shape is taken from worldVerts as they stand, so relinking mid-morph continues
		// from the current blend.
		float[] source = this.morphKeys[from][0];
		System.arraycopy(this.renderer.worldVerts[from], 0, source, 0, length);
		float[] target = this.morphKeys[from][1];
		System.arraycopy(this.renderer.worldVerts[to], 0, target, 0, length);
		log(new StringBuffer().append(decryptString("")).append(fromName).append(decryptString("")).append(toName).append(decryptString("")).append(duration).append(decryptString("")).toString());
	}

	/**
	 * Sets the starting view corner and per-frame steps. An axis whose background matches the
	 * applet size gets a step of 0, so it never moves.
	 */
	private void cmdSetScroll(){
		this.reader.expectOpenParen();
		int startX = this.reader.readInt();
		int startY = this.reader.readInt();
		int stepX = this.reader.readInt();
		int stepY = this.reader.readInt();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(stepX).append(" ").append(stepY).append(decryptString("")).append(stepX).append(" ").append(stepY).toString());
		this.scrollX = startX;
		this.scrollY = startY;
		if (this.bgWidth == super.appletWidth){
		    stepX = 0;
		}
		if (this.bgHeight == super.appletHeight){
		    stepY = 0;
		}
		this.scrollDX = stepX;
		this.scrollDY = stepY;
		this.scrolling = true;
	}

	/**
	 * Adds a particle system and fills its operations for the chosen preset. Unknown presets leave
	 * only the marks and rotate flag set.
	 */
	private void cmdCreateActor(){
		this.reader.expectOpenParen();
		int preset = this.reader.readInt();
		int capacity = this.reader.readInt();
		int style = this.reader.readInt();
		int spawnMark = this.reader.readInt();
		int killMark = this.reader.readInt();
		boolean rotate = this.reader.matchWord();
		this.reader.expectCallEnd();
		log(decryptString(""));
		int slot = this.renderer.addParticleSystem(capacity, style);
		this.renderer.particleSystems[slot].killMark = killMark;
		this.renderer.particleSystems[slot].spawnMark = spawnMark;
		this.renderer.particleSystems[slot].rotateVelocities = rotate;
		ParticleSystem system = this.renderer.particleSystems[slot];
        switch (preset){
        // With a capacity of 1000, presets 1 and 2 emit (1000 - 100) / 10 = 90 and preset 0 emits
        // (1000 - 10) / 100 = 9.
        case 1:
            system.setVelocityGenerator(DISK, 0.0F, -0.01F, 0.35F, 0.0F, -0.01F, 3.37F, 1.34F, 0.11F, 0.0F);
            system.operations[0] = new ParticleEmitter(system, (capacity - capacity / 10) / 10, LINE, 0.0F, 0.0F, 0.401F, 0.0F, 0.0F, 0.405F, 0.0F, 0.0F, 0.0F);
            system.operations[1] = new ParticleAgeKiller(10.0F, false);
            system.operations[2] = new ParticleMover();
            // operationCount records how many of the operation slots the preset filled.
            system.operationCount = 3;
            break;
        // Preset 0 adds a force of -0.1 on the third axis and a longer age limit of 100.
        case 0:
            system.setVelocityGenerator(DISK, 0.0F, -0.01F, 0.35F, 0.0F, -0.01F, 3.37F, 1.34F, 0.11F, 0.0F);
            system.operations[0] = new ParticleEmitter(system, (capacity - capacity / 100) / 100, LINE, 0.0F, 0.0F, 0.401F, 0.0F, 0.0F, 0.405F, 0.0F, 0.0F, 0.0F);
            system.operations[1] = new ForceApplier(0.0F, 0.0F, -0.1F);
            system.operations[2] = new ParticleAgeKiller(100.0F, false);
            system.operations[3] = new ParticleMover();
            system.operationCount = 4;
            break;
        // Same as preset 1 apart from one velocity-generator value, 0.64 instead of 1.34.
        case 2:
            system.setVelocityGenerator(DISK, 0.0F, -0.01F, 0.35F, 0.0F, -0.01F, 3.37F, 0.64F, 0.11F, 0.0F);
            system.operations[0] = new ParticleEmitter(system, (capacity - capacity / 10) / 10, LINE, 0.0F, 0.0F, 0.401F, 0.0F, 0.0F, 0.405F, 0.0F, 0.0F, 0.0F);
            system.operations[1] = new ParticleAgeKiller(10.0F, false);
            system.operations[2] = new ParticleMover();
            system.operationCount = 3;
            break;
        default:
            break;
        }
	}

	private void cmdPlayMusic(){
		this.reader.expectOpenParen();
		String name = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(name).toString());
		// The clip is resolved against the applet's code base and loops until stopped.
		this.music = getAudioClip(getCodeBase(), name);
		this.music.loop();
	}

	/**
	 * Builds the renderer's tables, rewinds the clock and switches to state 1, so frames render
	 * from the next loop pass.
	 */
	private void cmdStart(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		log(decryptString(""));
		this.renderer.initTables();
		this.currentTime = this.startTime;
		this.scriptState = 1;
		super.statusText = decryptString("");
	}

	private void cmdLoadModule(){
		this.reader.expectOpenParen();
		String name = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(name).toString());
		// One parameter value turns streaming on and another turns module playback off. An absent
		// parameter keeps the defaults.
		boolean enableStreams = false;
		boolean enabled = true;
		String parameter = getParameter(decryptString(""));
		if (parameter != null){
		    if (parameter.equals(decryptString(""))){
		        enableStreams = true;
		    }
		    else if (parameter.equals("")){
		        enabled = false;
		    }
		}
		if (enabled){
		    // loadedFromZip is cleared while the player is built and the module is read, then
		    // restored.
		    boolean fromZip = super.loadedFromZip;
		    super.loadedFromZip = false;
		    log(decryptString(""));
		    this.soundPlayer = new SoundPlayer(this, enableStreams);
		    if (this.soundPlayer.quality == AudioDevice.MODE_OFF){
		        log(decryptString(""));
		    }
		    else if (this.soundPlayer.quality == AudioDevice.QUALITY_LOW){
		        log(decryptString(""));
		    }
		    else if (this.soundPlayer.quality == AudioDevice.QUALITY_MEDIUM){
		        log(decryptString(""));
		    }
		    else if (this.soundPlayer.quality == AudioDevice.QUALITY_HIGH){
		        log(decryptString(""));
		    }
		    InputStream stream = openStream2(name);
		    // The whole module file is read into memory and handed to the player before play
		    // starts.
		    byte[] data = readAll(stream);
		    this.soundPlayer.setData(data);
		    log(decryptString(""));
		    this.soundPlayer.play();
		    log(decryptString(""));
		    super.loadedFromZip = fromZip;
		}
	}

	/**
	 * Appends only when a log area exists. Otherwise the text just goes to log.
	 */
	private void cmdAppendLog(){
		this.reader.expectOpenParen();
		String text = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(text).toString());
		if (this.screenLog != null){
		    this.screenLog.appendText(text);
		}
	}

	/**
	 * Resets the renderer and texture cache, loads the scene, then sorts the renderer's objects by
	 * type. An unmatched filter name keeps the previous filterMode and filterLevel.
	 */
	private void cmdLoadScene(){
		this.reader.expectOpenParen();
		String name = this.reader.readString();
		String filter = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(name).append(decryptString("")).append(filter).toString());
		if (filter.equalsIgnoreCase(decryptString(""))){
		    this.filterMode = 0;
		    this.filterLevel = 1;
		}
		else if (filter.equalsIgnoreCase(decryptString(""))){
		    this.filterMode = 2;
		    this.filterLevel = 3;
		}
		else if (filter.equalsIgnoreCase(decryptString(""))){
		    this.filterMode = 4;
		    this.filterLevel = 5;
		}
		else if (filter.equalsIgnoreCase(decryptString(""))){
		    this.filterMode = 6;
		    this.filterLevel = 7;
		}
		try{
		    System.gc();
		    this.renderer.reset();
		    // Each scene load also restores the default time step of 160.
		    this.timeStep = 160;
		    this.imageNames = new String[200];
		    this.imageCache = new int[200][];
		    this.loadedCount = 0;
		    loadScript(name);
		    this.renderer.sortByType();
		    System.gc();
		}
		catch (Exception e){
		    log(new StringBuffer().append(decryptString("")).append(name).toString());
		}
	}

	/**
	 * Replaces the background with a solid colour at applet size and stops scrolling. For example,
	 * 255, 128, 0 packs to 0xFF8000.
	 */
	private void cmdCreateBuffer(){
		this.reader.expectOpenParen();
		int red = this.reader.readInt();
		int green = this.reader.readInt();
		int blue = this.reader.readInt();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(red).append(" ").append(green).append(" ").append(blue).toString());
		int width = super.appletWidth;
		int height = super.appletHeight;
		this.bgPixels = new int[width * height];
		this.bgWidth = width;
		this.bgHeight = height;
		this.bgOffset = 0;
		int color = red << 16 | green << 8 | blue;
		int p = 0;
		for (;;){
		    if (p >= width * height){
		        this.scrolling = false;
		        return;
		    }
		    this.bgPixels[p] = color;
		    p += 1;
		}
	}

	/**
	 * Loads a background image at least as large as the applet in each direction, so a larger
	 * image leaves room to scroll. The offset resets to the top-left and scrolling stops.
	 */
	private void cmdLoadImage(){
		this.reader.expectOpenParen();
		String name = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(name).toString());
		Image image = loadImageAuto(new StringBuffer().append(this.imageBase).append(name).toString());
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		if (width < super.appletWidth){
		    width = super.appletWidth;
		}
		if (height < super.appletHeight){
		    height = super.appletHeight;
		}
		this.bgPixels = new int[width * height];
		this.bgWidth = width;
		this.bgHeight = height;
		this.bgOffset = 0;
		grabPixels(image, 0, 0, width, height, this.bgPixels, 0, width);
		this.scrolling = false;
	}

	/**
	 * The first mode renders straight into pixels with no post pass. Every other mode renders into
	 * backupBuffer, and a recognised name picks the effect.
	 */
	private void cmdSetSourceBuffer(){
		this.reader.expectOpenParen();
		String mode = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(mode).toString());
		if (mode.equalsIgnoreCase(decryptString(""))){
		    this.sourceBuffer = super.pixels;
		    this.effectMode = 0;
		    this.cameraMode = 0;
		}
		else{
		    this.sourceBuffer = this.backupBuffer;
		    if (mode.equalsIgnoreCase(decryptString(""))){
		        this.effectMode = 1;
		        this.cameraMode = 0;
		    }
		    else if (mode.equalsIgnoreCase(decryptString(""))){
		        this.effectMode = 2;
		        this.cameraMode = 0;
		    }
		    else if (mode.equalsIgnoreCase(decryptString(""))){
		        // Modes 3 and 4 blend bgPixels in afterwards. They set cameraMode 1 so updateScene
		        // copies previousPixels rather than adding the background twice.
		        this.effectMode = 3;
		        this.cameraMode = 1;
		    }
		    else if (mode.equalsIgnoreCase(decryptString(""))){
		        this.effectMode = 4;
		        this.cameraMode = 1;
		    }
		    else if (mode.equalsIgnoreCase(decryptString(""))){
		        this.effectMode = 5;
		        this.cameraMode = 0;
		    }
		    else if (mode.equalsIgnoreCase(decryptString(""))){
		        this.effectMode = 6;
		        this.cameraMode = 0;
		    }
		}
	}

	/**
	 * Points every light object whose label matches at defaultSurface plus j, through its
	 * textureIds entry.
	 */
	private void cmdSetAlpha(){
		this.reader.expectOpenParen();
		String name = this.reader.readString();
		int j = this.reader.readInt();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(name).append(decryptString("")).append(j).toString());
		int k = 0;
		for (;;){
			if (k >= this.renderer.lightCount){
		        return;
		    }
		    if (this.renderer.labels[this.renderer.lightIndices[k]].equals(name)){
		        this.renderer.textureIds[this.renderer.lightIndices[k]] = (this.renderer.defaultSurface + j);
		    }
		    k += 1;
		}
	}

	/**
	 * Later frames advance both clocks by this step times speedFactor.
	 */
	private void cmdSetTimeStep(){
		this.reader.expectOpenParen();
		int step = this.reader.readInt();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(step).toString());
		this.timeStep = step;
	}

	/**
	 * Shows or hides the statistics display.
	 */
	private void cmdSetMode(){
		this.reader.expectOpenParen();
		boolean enabled = this.reader.matchWord();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(enabled).toString());
		if (enabled){
		    showStats();
		}
		else{
		    hideStats();
		}
	}

	private void cmdStopMusic(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		log(decryptString(""));
		this.music.stop();
		this.music = null;
	}

	/**
	 * Stops frame rendering while commands continue to be read.
	 */
	private void cmdStop(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		log(decryptString(""));
		this.scriptState = 0;
		super.statusText = decryptString("");
	}

	private void cmdReleaseModule(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		log(decryptString(""));
		if (this.soundPlayer != null){
		    this.soundPlayer.stop();
		}
		log(decryptString(""));
		this.soundPlayer = null;
	}

	/**
	 * Covers the applet with a white-on-black text area and writes the applet size and several
	 * system properties into it.
	 */
	private void cmdCreateLog(){
		this.reader.expectOpenParen();
		this.reader.expectCallEnd();
		log(decryptString(""));
		this.screenLog = new TextArea(80, 30);
		this.screenLog.reshape(0, 0, super.appletWidth, super.appletHeight);
		this.screenLog.setBackground(new Color(0, 0, 0));
		this.screenLog.setForeground(new Color(255, 255, 255));
		add(this.screenLog);
		this.screenLog.show();
		this.screenLog.appendText(decryptString(""));
		this.screenLog.appendText(new StringBuffer().append(decryptString("")).append(super.appletWidth).append("").append(super.appletHeight).append(decryptString("")).toString());
		this.screenLog.appendText(new StringBuffer().append(decryptString("")).append(System.getProperty(decryptString(""))).append(decryptString("")).append(System.getProperty(decryptString(""))).append("\n").toString());
		this.screenLog.appendText(new StringBuffer().append(decryptString("")).append(System.getProperty(decryptString(""))).append(decryptString("")).append(System.getProperty(decryptString(""))).append(decryptString("")).append(System.getProperty(decryptString(""))).append("\n").toString());
		this.screenLog.appendText("\n\n");
	}

	private void cmdSetImage(){
		this.reader.expectOpenParen();
		int surface = this.reader.readInt();
		String name = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(surface).append(decryptString("")).append(name).toString());
		// Replaces a surface's texture only when the index is below the renderer's surface count.
		if (surface < this.renderer.surfaceCount){
		    this.renderer.surfaceTextures[surface] = loadImagePixels(name);
		}
	}

	/**
	 * Loads the image into the cache so a later texture request finds it without loading.
	 */
	private void cmdPreloadImage(){
		this.reader.expectOpenParen();
		String name = this.reader.readString();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(name).toString());
		loadImagePixels(name);
	}

	private void cmdSetFlagState(){
		this.reader.expectOpenParen();
		int surface = this.reader.readInt();
		boolean hidden = this.reader.matchWord();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(surface).append(" ").append(hidden).toString());
		this.renderer.hidden[surface] = hidden;
	}

	/**
	 * Pauses command reading until elapsedTime reaches the target. At a step of 160 and
	 * speedFactor 1, a wait of 1600 lasts 10 frames.
	 */
	private void cmdWait(){
		this.reader.expectOpenParen();
		int ticks = this.reader.readInt();
		this.reader.expectCallEnd();
		log(new StringBuffer().append(decryptString("")).append(ticks).append(decryptString("")).toString());
		this.waiting = true;
		this.waitTarget = ticks;
		this.elapsedTime = 0;
	}

	/**
	 * Does nothing after cmdFinish, and nothing while a wait is pending. Otherwise it clears the
	 * wait and runs exactly one command.
	 */
	private void pollCommands(){
		if (this.finished){
		    return;
		}
		if (this.waiting){
		    if (this.waitTarget > this.elapsedTime){
		        return;
		    }
		    this.waiting = false;
		}
		processCommand();
	}

	/**
	 * Reads one word and dispatches it by exact name. Unknown words go to reader.error, and any
	 * exception from parsing or from a command is logged and swallowed so the loop keeps running.
	 */
	private void processCommand(){
		try{
		    this.currentCommand = this.reader.readWord();
		    if (isCommand(decryptString(""))){
		        cmdLoadScene();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetFloat();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdDrawText();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdToggleMode();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetMode();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdStart();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdStop();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetTimeStep();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetSourceBuffer();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdLoadImage();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetScroll();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdCreateBuffer();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdResize();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetFlagState();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdPlayMusic();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdStopMusic();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdFinish();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdWait();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdReportSpeed();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetLimit();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdPreloadImage();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetImage();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdLinkMorph();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetLighting();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetImageBase();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetDimensions();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetAlpha();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdLoadModule();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdReleaseModule();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdCreateActor();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSaveBuffer();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetFade();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdCreateLog();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdAppendLog();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdRemoveLog();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdSetVisibility();
		    }
		    else if (isCommand(decryptString(""))){
		        cmdDrawProgress();
		    }
		    else{
		        this.reader.error(new StringBuffer().append(decryptString("")).append(this.currentCommand).append("").toString());
		    }
		}
		catch (Exception e){
		    log(decryptString(""));
		    log(new StringBuffer().append(" ").append(e).toString());
		}
	}

	/**
	 * Sizes every per-track array by the chunk count from loadScript. Inner arrays are filled
	 * later, track by track.
	 */
	private void allocateArrays(int count){
		this.posKeyCounts = new int[count];
		this.posCursor = new int[count];
		this.posKeys = new float[count][][];
		this.posKeyTimes = new int[count][];
		this.rotKeyCounts = new int[count];
		this.rotCursor = new int[count];
		this.rotKeys = new float[count][][];
		this.rotKeyTimes = new int[count][];
		this.scaleKeyCounts = new int[count];
		this.scaleCursor = new int[count];
		this.scaleKeys = new float[count][][];
		this.scaleKeyTimes = new int[count][];
		this.alphaKeyCounts = new int[count][];
		this.alphaCursor = new int[count][];
		this.alphaKeys = new float[count][][];
		this.alphaKeyTimes = new int[count][][];
		this.morphState = new int[count];
		this.lastKeyTime = new int[count];
		this.morphKeys = new float[count][][];
		this.morphTimes = new int[count][];
	}

	// Decodes a string by subtracting a repeating key from each character.
	private static String decryptString(String text){
		char[] chars = text.toCharArray();
		char[] key = "".toCharArray();
		int length = chars.length;
		int keyLength = key.length;
		for (int i = 0; i < length; i += 1){
		    int k = i % keyLength;
		    int c = chars[i] - key[k];
		    // A difference of zero or less is raised by 127 so every output character stays
		    // positive.
		    if (c <= 0){
		        c += 127;
		    }
		    chars[i] = (char) c;
		}
		return new String(chars);
	}
}
