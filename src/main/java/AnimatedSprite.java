/*
 * Loads an animation from a binary resource and plays it as a MIDP Sprite, in one of two modes
 * chosen by the directDraw flag. Image mode draws frames cut from loaded images through the base
 * Sprite, while direct mode keeps palette-indexed pixel arrays and hands them to the owning
 * GameScreen's drawTiles or drawScaledTiles. load parses the header, the frame data and the
 * sequence tables. advance then walks a sequence by elapsed milliseconds and pushes the chosen
 * image, frame number, offset and flip into the sprite, and render draws that state relative to a
 * caller origin.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final public class AnimatedSprite extends Sprite {
	/**
	 * Turns the sprite into a one-image sprite. The column count is the image width divided by the
	 * frame width, so a 96-pixel image with 32-pixel frames gives 3 columns, and a width of 0
	 * throws ArithmeticException.
	 */
	public final void setSingleFrame(Image img, int width, int height) {
		allocateImages(1);
		setFrameImage(0, img, width, img.getWidth() / width, height);
	}

	/**
	 * Points this sprite at the source's arrays by reference without copying them, so a change to
	 * an element shows in both sprites. The collision rectangle is re-applied only when the source
	 * recorded a non-zero width and height.
	 */
	public final void copyFrom(AnimatedSprite original) {
		frameImages = original.frameImages;
		frameWidths = original.frameWidths;
		frameHeights = original.frameHeights;
		frameColumns = original.frameColumns;

		if (original.collisionWidth != 0 && original.collisionHeight != 0) {
			defineCollisionRectangle(original.collisionX, original.collisionY, original.collisionWidth, original.collisionHeight);
		}

		palette = original.palette;
		sharedPalette = original.sharedPalette;
		palettes = original.palettes;
		pixelData = original.pixelData;
		scale = original.scale;
		directDraw = original.directDraw;
		sharedPaletteMode = original.sharedPaletteMode;
		compactPalette = original.compactPalette;
		ownerScreen = original.ownerScreen;
	}

	/**
	 * Replaces the four parallel per-image arrays, which setFrameImage then fills by index; any
	 * earlier images are dropped.
	 */
	protected final void allocateImages(int framesCount) {
		frameImages = new Image[framesCount];
		frameWidths = new int[framesCount];
		frameHeights = new int[framesCount];
		frameColumns = new int[framesCount];
	}

	/**
	 * Also installs the image in the base Sprite right away, so after a series of these calls the
	 * base Sprite shows the last image set until applyFrameImage picks another.
	 */
	protected final void setFrameImage(int frameIndex, Image frameImage, int frameWidth, int totalColumns, int frameHeight) {
		super.setImage(frameImage, frameWidth, frameHeight);
		frameImages[frameIndex] = frameImage;
		frameWidths[frameIndex] = frameWidth;
		frameHeights[frameIndex] = frameHeight;
		frameColumns[frameIndex] = totalColumns;
	}

	/**
	 * In direct mode the base Sprite still holds only the 1x1 image, so the frame number is kept
	 * in currentFrame and not passed to it.
	 */
	public final void setFrame(int frame) {
		currentFrame = frame;
		if (!directDraw) {
			super.setFrame(frame);
		}
	}

	public final int getFrameHeight() {
		// frameIndex changes only in applyFrameImage, and only in image mode.
		return frameHeights[this.frameIndex];
	}

	/**
	 * Synchronized with advance so a frame change cannot land halfway through a draw. leftX and
	 * topY are an origin to which the sprite position and the current frame offset are added.
	 */
	public final synchronized void render(GameScreen ownerScreen, Graphics g, int leftX, int topY) {
		if (!super.isVisible()) {
			return;
		}

		// The clip is read before drawing so that direct mode can trim its draw rectangle to it.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

		leftX += super.getX() + offsetX;
		topY += super.getY() + offsetY;

		if (directDraw) {
			int width = frameWidths[currentFrame];
			int height = frameHeights[currentFrame];

			// scale is fixed point with 256 meaning 1:1, so a 20-pixel-wide frame at scale 384
			// draws 30 pixels wide.
			int scaledWidth = width * scale >> 8;
			int scaledHeight = height * scale >> 8;

			int x0 = leftX;
			int y0 = topY;
			int x1 = leftX + scaledWidth;
			int y1 = topY + scaledHeight;
			int xClip1 = cx + cw;
			int yClip1 = cy + ch;

			// Intersects the sprite rectangle with the clip; a sprite spanning x 10 to 40 under a
			// clip from 0 to 30 keeps x0 at 10 and x1 at 30.
			if (x0 < cx) {
				x0 = cx;
			}
			if (y0 < cy) {
				y0 = cy;
			}
			if (x1 > xClip1) {
				x1 = xClip1;
			}
			if (y1 > yClip1) {
				y1 = yClip1;
			}

			// An empty intersection means no part is visible, so nothing is drawn.
			if (x0 >= x1 || y0 >= y1) {
				return;
			}

			// In shared palette mode compactPalette has a single entry, hence index 0 instead of
			// the frame number.
			if (scale == 256) {
				ownerScreen.drawTiles(g, pixelData[currentFrame], compactPalette[(sharedPaletteMode) ? 0 : currentFrame], width, height,
						(sharedPaletteMode) ? palette : palettes[currentFrame], leftX, topY, flipX, flipY, x0, y0, x1, y1);

			} else {
				ownerScreen.drawScaledTiles(g, pixelData[currentFrame], compactPalette[(sharedPaletteMode) ? 0 : currentFrame], width, height,
						(sharedPaletteMode) ? palette : palettes[currentFrame], leftX, topY, scaledWidth, scaledHeight,
						flipX, flipY, x0, y0, x1, y1);
			}

		} else {
			// The base Sprite paints at its own position, so it is moved to the draw position for
			// the paint and then put back, leaving its stored position unchanged.
			int xTmp = super.getX(), yTmp = super.getY();
			super.setPosition(leftX, topY);
			super.paint(g);
			super.setPosition(xTmp, yTmp);
		}
	}

	/**
	 * Switches the base Sprite to one of the loaded images. Sprite.setImage can move the sprite to
	 * keep its reference pixel in place, so the position is saved and restored. Direct mode has no
	 * images and returns without change.
	 */
	final void applyFrameImage(final int imageIndex) {
		if (directDraw) {
			return;
		}

		frameIndex = imageIndex;
		int xTmp = super.getX();
		int yTmp = super.getY();
		super.setImage(frameImages[imageIndex], frameWidths[imageIndex], frameHeights[imageIndex]);
		super.setPosition(xTmp, yTmp);
	}

	final void setFrameOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * flipX and flipY are kept for direct mode, which passes them to the draw routines; in image
	 * mode they also become a Sprite transform, and the saved position is restored because
	 * setTransform can shift it.
	 */
	final void setFlip(boolean mx, boolean my) {
		flipX = mx;
		flipY = my;
		if (!directDraw) {
			int xTmp = super.getX();
			int yTmp = super.getY();
			// Both flags make a 180 degree rotation. Mirror plus a 180 degree rotation equals a
			// vertical flip.
			if (mx && my) {
				super.setTransform(Sprite.TRANS_ROT180);
			} else if (mx) {
				super.setTransform(Sprite.TRANS_MIRROR);
			} else if (my) {
				super.setTransform(Sprite.TRANS_MIRROR_ROT180);
			} else {
				super.setTransform(Sprite.TRANS_NONE);
			}
			super.setPosition(xTmp, yTmp);
		}
	}

	// converts 4-bit-per-channel ARGB colors to 32-bit ARGB
	final int[] convertPalette(int[] dest, short[] source) {
		// Each nibble becomes the top half of its byte and alpha fills both halves, so 0xF8C4
		// becomes 0xFF80C040. A null source gives null, and a given dest is filled in place and
		// must be at least as long as source.
		if (source == null) {
			return null;
		}

		if (dest == null) {
			dest = new int[source.length];
		}

		for (int ii = 0; ii < source.length; ++ii) {
			dest[ii] =
					(source[ii] & 0xF000) << 16
					| (source[ii] & 0xF000) << 12
					| (source[ii] & 0x0F00) << 12
					| (source[ii] & 0x00F0) << 8
					| (source[ii] & 0x000F) << 4;
		}

		return dest;
	}

	/**
	 * Reads direct-mode data: an optional shared palette, then for each frame its width, height,
	 * an optional own palette and its pixel bytes. Size bytes are unsigned, and 0 means 256.
	 */
	final void readPalettes(DataInputStream in)
			throws IOException {
		int sharedPaletteSize = 0;
		if (sharedPaletteMode) {
			if ((sharedPaletteSize = in.readByte() & 0xFF) == 0) {
				sharedPaletteSize = 256;
			}
			// A palette of up to 16 colors is compact: each color is stored at its index and again
			// at its index times 16, in an array of size times 16 plus one, so color 3 sits at 3
			// and at 48.
			compactPalette = new boolean[]{sharedPaletteSize <= 16};
			short paletteTmp[];
			if (compactPalette[0]) {
				// для короткой палитры сдвигаем все цвета до кратных 16 позиций
				paletteTmp = new short[(sharedPaletteSize << 4) + 1];
			} else {
				paletteTmp = new short[sharedPaletteSize];
			}
			for (int i = 0; i < sharedPaletteSize; i++) {
				paletteTmp[i] = in.readShort();
				if (compactPalette[0]) {
					paletteTmp[i << 4] = paletteTmp[i];
				}
			}
			sharedPalette = palette = convertPalette(null, paletteTmp);
		}

		short framesCount = in.readShort();
		pixelData = new byte[framesCount][];
		// In shared mode compactPalette keeps its single entry and palettes stays unset; otherwise
		// both get one entry per frame.
		if (!sharedPaletteMode) {
			compactPalette = new boolean[framesCount];
			palettes = new int[framesCount][];
		}
		frameWidths = new int[framesCount];
		frameHeights = new int[framesCount];
		for (int i = 0; i < framesCount; ++i) {

			int width = frameWidths[i] = in.readByte() & 0xFF;
			int height = frameHeights[i] = in.readByte() & 0xFF;

			int paletteSize;
			if (!sharedPaletteMode) {
				if ((paletteSize = in.readByte() & 0xFF) == 0) {
					paletteSize = 256;
				}
			} else {
				paletteSize = sharedPaletteSize;
			}

			if (!sharedPaletteMode) {
				compactPalette[i] = paletteSize <= 16;
				short[] paletteTmp;
				if (compactPalette[i]) {
					// для короткой палитры сдвигаем все цвета до кратных 16 позиций
					paletteTmp = new short[(paletteSize << 4) + 1];
				} else {
					paletteTmp = new short[paletteSize];
				}
				for (int k = 0; k < paletteSize; k++) {
					paletteTmp[k] = in.readShort();
					if (compactPalette[i]) {
						paletteTmp[k << 4] = paletteTmp[k];
					}
				}
				palettes[i] = convertPalette(null, paletteTmp);
			}

			// Up to 16 colors packs two pixels per byte with each row rounded up to whole bytes,
			// so a 5 by 3 frame needs 9 bytes; larger palettes use one byte per pixel.
			if (paletteSize <= 16) {
				pixelData[i] = new byte[((width + 1) / 2) * height];
			} else {
				pixelData[i] = new byte[width * height];
			}
			// readFully throws EOFException if the stream ends before all of the frame's bytes
			// arrive.
			in.readFully(pixelData[i]);

		}
	}
	/**
	 * Per-frame drawing offset, taken from the sequence table and added to the position in render.
	 */
	int offsetX;
	int offsetY;
	boolean flipX;
	boolean flipY;
	/**
	 * True selects direct mode; set by load and carried over by copyFrom.
	 */
	boolean directDraw;
	/**
	 * Indexed by image number in image mode; in direct mode readPalettes fills frameWidths and
	 * frameHeights per frame instead.
	 */
	Image[] frameImages;
	int[] frameWidths;
	int[] frameHeights;
	int[] frameColumns;
	/**
	 * One byte array per frame in direct mode, laid out as readPalettes describes.
	 */
	public byte[][] pixelData;
	/**
	 * palette and sharedPalette hold the shared palette; palettes holds one per frame when no
	 * shared palette is used.
	 */
	public int[] palette;
	public int[] sharedPalette;
	public int[][] palettes;
	public boolean sharedPaletteMode;

	/**
	 * True marks a frame, or in shared mode the single palette, that uses the two-pixels-per-byte
	 * layout.
	 */
	public boolean[] compactPalette;
	/**
	 * currentFrame is the frame number from the sequence, used to index the direct-mode arrays;
	 * frameIndex is the image last applied in image mode.
	 */
	int currentFrame;
	int frameIndex;
	// The screen that loaded this sprite, which draw and paintAt hand to render.
	GameScreen ownerScreen;

	/**
	 * The sequence position is not copied, so the copy starts at sequence 0, frame 0, which
	 * advance(0) applies when any sequence exists.
	 */
	public AnimatedSprite(AnimatedSprite original) {
		// The base Sprite takes the source's first frame image. A directDraw source has no frame
		// images, so it gets the 1x1 placeholder.
		super(original.directDraw ? Image.createImage(1, 1) : original.frameImages[0], original.directDraw ? 1 : original.frameWidths[0],
				original.directDraw ? 1 : original.frameHeights[0]);
		copyFrom(original);

		loops = original.loops;
		frameIndices = original.frameIndices;
		frameNumbers = original.frameNumbers;
		frameXs = original.frameXs;
		frameYs = original.frameYs;
		frameDurations = original.frameDurations;
		flipXs = original.flipXs;
		flipYs = original.flipYs;

		if (loops.length > 0) {
			advance(0);
		}
	}

	/**
	 * Opens the resource from the class path and falls back to HighScoreMidlet.openEntry. A
	 * leading int is read and ignored, and only the 0x1000 format is parsed; any other tag returns
	 * a sprite with no sequences.
	 */
	public static final AnimatedSprite load(GameScreen ownerScreen, int id)
			throws IOException {
		InputStream resourceStream;

		if ((resourceStream = "".getClass().getResourceAsStream(HighScoreMidlet.resourcePath(id, "sex"))) == null) {
			resourceStream = HighScoreMidlet.openEntry(id);
		}
		DataInputStream in = new DataInputStream(resourceStream);

		in.readInt();

		AnimatedSprite sprite = new AnimatedSprite();
		sprite.ownerScreen = ownerScreen;
		int framesCount = 0;
		int[] imageSpecs = null;
		short formatTag;
		if ((formatTag = in.readShort()) == (0x1000)) {
			boolean usesPixelData = sprite.directDraw = in.readBoolean();
			sprite.sharedPaletteMode = in.readBoolean();
			if (!usesPixelData) {
				// Each frame image is three unsigned bytes: the image id for loadImage, the frame
				// width and the frame height. They are stored here, and the images are loaded only
				// after the sequences are read.
				int frmImgsCount = in.readByte() & 0xFF;
				framesCount = frmImgsCount;
				imageSpecs = new int[framesCount * 3];
				sprite.allocateImages(frmImgsCount);

				for (int i = 0; i < frmImgsCount; ++i) {

					imageSpecs[i * 3 + 0] = in.readByte() & 0xFF;

					imageSpecs[i * 3 + 1] = in.readByte() & 0xFF;

					imageSpecs[i * 3 + 2] = in.readByte() & 0xFF;

				}
			} else {
				sprite.readPalettes(in);
			}

			int sequencesCount = in.readByte() & 0xFF;
			sprite.allocateSequences(sequencesCount);

			for (int i = 0; i < sequencesCount; ++i) {
				sprite.loops[i] = in.readBoolean();
				int framesInSequence = in.readByte() & 0xFF;
				sprite.allocateFrameData(i, framesInSequence);

				for (int j = 0; j < framesInSequence; ++j) {
					// The image index is read signed, but advance masks it with 0xFF, so 200 stays
					// 200; the frame number is masked here.
					sprite.frameIndices[i][j] = in.readByte();
					sprite.frameNumbers[i][j] = (short) (in.readByte() & 0xFF);
					sprite.frameXs[i][j] = in.readShort();
					sprite.frameYs[i][j] = in.readShort();
					sprite.frameDurations[i][j] = in.readShort();
					sprite.flipXs[i][j] = in.readBoolean();
					sprite.flipYs[i][j] = in.readBoolean();
				}
			}

			System.gc();
			if (!usesPixelData) {
				for (int i = 0; i < framesCount; ++i) {
					Image frmImage = ownerScreen.loadImage(imageSpecs[i * 3 + 0]);
					int frmW = imageSpecs[i * 3 + 1];
					// Columns per image come from the image width divided by the frame width, as
					// in setSingleFrame.
					sprite.setFrameImage(i, frmImage, frmW, frmImage.getWidth() / frmW, imageSpecs[i * 3 + 2]);
				}
			}
			// advance(0) applies the first frame's image, offset and flip.
			if (sequencesCount > 0) {
				sprite.advance(0);
			}
		}

		in.close();
		return sprite;
	}

	/**
	 * Sets up the per-sequence tables that load fills; each is indexed by sequence and then by
	 * frame within it, and allocateFrameData sizes one sequence's row.
	 */
	final void allocateSequences(int sequencesCount) {
		loops = new boolean[sequencesCount];
		frameIndices = new byte[sequencesCount][];
		frameNumbers = new short[sequencesCount][];
		frameXs = new short[sequencesCount][];
		frameYs = new short[sequencesCount][];
		frameDurations = new short[sequencesCount][];
		flipXs = new boolean[sequencesCount][];
		flipYs = new boolean[sequencesCount][];
	}

	final void allocateFrameData(int sequenceIndex, int framesCount) {
		frameIndices[sequenceIndex] = new byte[framesCount];
		frameNumbers[sequenceIndex] = new short[framesCount];
		frameXs[sequenceIndex] = new short[framesCount];
		frameYs[sequenceIndex] = new short[framesCount];
		frameDurations[sequenceIndex] = new short[framesCount];
		flipXs[sequenceIndex] = new boolean[framesCount];
		flipYs[sequenceIndex] = new boolean[framesCount];
	}
	/**
	 * Playback position: the current sequence, the frame within it, and the milliseconds left over
	 * from earlier advance calls.
	 */
	int sequence;
	int sequenceFrame;
	int elapsed;
	/**
	 * Starts empty so the copy constructor's length check works for sprites without sequences.
	 */
	boolean[] loops = new boolean[0];
	byte[][] frameIndices;
	short[][] frameNumbers;
	short[][] frameXs;
	short[][] frameYs;
	short[][] frameDurations;
	boolean[][] flipXs;
	boolean[][] flipYs;

	/**
	 * Used by load, which fills in everything afterward; the base Sprite starts with a 1x1 image,
	 * which direct mode keeps.
	 */
	AnimatedSprite() {
		super(Image.createImage(1, 1));
	}
	/**
	 * Any value other than 256 takes the scaled draw path in render.
	 */
	int scale = 256;

	/**
	 * Image-mode sprite built from one frame strip; with no sequences, advance returns at once
	 * because frameIndices is null.
	 */
	public AnimatedSprite(Image imgs, int imgWidth, int imgHeight) {
		super(Image.createImage(1, 1));
		setSingleFrame(imgs, imgWidth, imgHeight);
	}

	/**
	 * Synchronized with render. Returns at once while frameIndices is null, which means no
	 * sequences were loaded.
	 */
	public final synchronized void advance(long ms) {
		if (frameIndices == null) {
			return;
		}

		elapsed += ms;
		// Consumes whole frame durations. A looping sequence wraps, and a non-looping one stays on
		// its last frame. In a two-frame loop of 100 ms frames, advancing by 250 ends on frame 0
		// with 50 ms elapsed. A run of zero-length frames longer than the sequence (a loop of them,
		// or a zero-length last frame that does not loop) never uses up elapsed, so it ends the walk.
		int zeroRun = 0;
		while (elapsed >= frameDurations[sequence][sequenceFrame]) {
			zeroRun = (frameDurations[sequence][sequenceFrame] == 0) ? zeroRun + 1 : 0;
			if (zeroRun > frameNumbers[sequence].length) {
				break;
			}
			elapsed -= frameDurations[sequence][sequenceFrame];

			if (++sequenceFrame == frameNumbers[sequence].length) {
				if (loops[sequence]) {
					sequenceFrame %= frameNumbers[sequence].length;
				} else {
					--sequenceFrame;
				}
			}
		}

		// applyFrameImage runs before setFrame so that the frame number is checked against the
		// right image.
		applyFrameImage(frameIndices[sequence][sequenceFrame] & 0xFF);
		setFrame(frameNumbers[sequence][sequenceFrame]);
		setFrameOffset(frameXs[sequence][sequenceFrame], frameYs[sequence][sequenceFrame]);
		setFlip(flipXs[sequence][sequenceFrame], flipYs[sequence][sequenceFrame]);
	}

	/**
	 * draw uses the sprite's own position, while paintAt adds x and y to it.
	 */
	public final void draw(Graphics g) {
		render(ownerScreen, g, 0, 0);
	}

	public final void paintAt(Graphics g, int x, int y) {
		render(ownerScreen, g, x, y);
	}

	/**
	 * Restarts at frame 0 with nothing elapsed; advance(0) then applies that frame, moving past
	 * any zero-length frames.
	 */
	public final synchronized void setSequence(int sequence) {
		this.sequence = sequence;
		elapsed = 0;
		sequenceFrame = 0;

		advance(0);
	}

	public final int getSequence() {
		return sequence;
	}

	/**
	 * Jumps to a frame of the current sequence with elapsed cleared; the frame must be below that
	 * sequence's frame count.
	 */
	public final void setSequenceFrame(int frame) {
		this.sequenceFrame = frame;
		elapsed = 0;

		advance(0);
	}

	/**
	 * Only a non-looping sequence resting on its final frame gives true; a looping sequence never
	 * does.
	 */
	public final boolean isLastFrame() {
		return (!loops[sequence] && sequenceFrame == frameNumbers[sequence].length - 1);
	}
	/**
	 * Recorded so copyFrom can re-apply the rectangle; all four are zero until
	 * defineCollisionRectangle is called.
	 */
	int collisionX,    collisionY,     collisionWidth,     collisionHeight;

	public final void defineCollisionRectangle(int x, int y, int width, int height) {
		super.defineCollisionRectangle(x, y, width, height);

		collisionX = x;
		collisionY = y;
		collisionWidth = width;
		collisionHeight = height;
	}
}
