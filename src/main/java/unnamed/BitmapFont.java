/*
 * Renders text from a single-row glyph strip image, with word wrapping, inline images, per-line
 * alignment and a scrollbar. The constructor builds 256-entry tables indexed by character code:
 * which codes the strip holds, each glyph's width and its x offset in the strip. Kerning entries
 * then shift offsets, and in case-insensitive mode upper-case letters copy their lower-case
 * entries. drawString folds case and passes the text to layoutLines, which splits it into line
 * records of start, end, width, height and alignment. drawLines then draws each glyph by clipping
 * to its width and drawing the whole strip shifted left by its offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private Image fontImage;

	private boolean caseSensitive;
	/**
	 * Indexed by character code; a non-zero entry marks a code the strip holds, and such codes get
	 * spaceWidth when the width table has no entry for them.
	 */
	private char[] charMap;
	private byte[] charWidths;
	/**
	 * X position of each code's glyph in fontImage; drawLines draws the strip at lineX minus this
	 * value so the glyph lands at lineX.
	 */
	private short[] charOffsets;

	private byte charSpacing;
	private int spaceWidth, tabWidth;
	/**
	 * Set to the strip image height; it is the minimum height of every laid-out line and the unit
	 * for visible lines in the thumb size.
	 */
	public int lineHeight;

	/**
	 * Pictures referenced by IMG tags, where the tag's number indexes this array; null when the
	 * constructor got none.
	 */
	public Image[] images;
	/**
	 * Scrollbar width in pixels.
	 */
	private int scrollbarWidth = 4, thumbHeight;
	/**
	 * 0xRRGGBB values passed to Graphics.setColor for the scrollbar thumb and track.
	 */
	private int thumbColor = 0xA4A098, trackColor = 0xF4F0E8;

	public BitmapFont(Image fontImage, String charMap, boolean caseSensitive, int spaceWidth, int charSpacing, char[][] charWidths, short[][] charSpecialPos, Image[] images, int scrollbarWidth) {
		// The map must be cleared before the loop below fills it, and before buildCharWidths reads
		// it to pick default widths.
		resetCharMap();
		this.caseSensitive = caseSensitive;
		char[] charMapChars = new char[charMap.length()];
		charMap.getChars(0, charMap.length(), charMapChars, 0);
		this.fontImage = fontImage;
		// Each listed character is stored at its own code, so every character in charMap must be
		// below 256.
		for (int i = 0; i < charMapChars.length; i++)
			this.charMap[charMapChars[i]] = charMapChars[i];
		this.charSpacing = (byte) charSpacing;
		// Widths and offsets must exist before applyKerning adjusts them, and the mapped codes
		// must be in place before both.
		this.buildCharWidths((byte) spaceWidth, charWidths);
		this.applyKerning(charSpecialPos);
		this.spaceWidth = spaceWidth;
		this.tabWidth = this.spaceWidth * 3;
		this.lineHeight = fontImage.getHeight();
		if (images != null) {
			this.images = new Image[images.length];
			// The array is copied, so later changes to the caller's array don't change which
			// images the tags refer to.
			System.arraycopy(images, 0, this.images, 0, this.images.length);
		}
		this.scrollbarWidth = scrollbarWidth;
	}

	/**
	 * charWidths holds {code, width} pairs that must be sorted by ascending code, since only the
	 * next pair's code is compared. Every code, mapped or not, advances the strip position by its
	 * width plus charSpacing. Example: charSpacing 1, no mapped codes below 'a' and pairs
	 * {{'a',5},{'b',4}}. Codes 0 to 96 each add 1, so 'a' sits at 97 and 'b' at 97+5+1 = 103.
	 */
	private final void buildCharWidths(byte spaceWidth, char[][] charWidths) {
		int j = -1;
		if (charWidths != null)
			j = charWidths[0][0];
		int k = 0, pos = 0;
		this.charWidths = new byte[256];
		this.charOffsets = new short[256];
		for (int i = 0; i < 256; i++) {
			this.charOffsets[i] = (short) pos;
			if (i == j) {
				this.charWidths[i] = (byte) charWidths[k][1];
				k++;
				// After the last pair, j keeps that pair's code, and since i only grows it is
				// never matched again.
				if (k < charWidths.length)
					j = charWidths[k][0];
			} else
				this.charWidths[i] = (this.charMap[i] != 0) ? spaceWidth : (byte) 0;
			pos += (this.charWidths[i] + this.charSpacing);
		}
	}

	private final void resetCharMap() {
		charMap = new char[256];
		for (int i = 0; i < charMap.length; i++) {
			charMap[i] = ((char) 0);
		}
	}

	/**
	 * Lays out text on screen. Returns the list of lines. The list is used by the drawLines() method to draw the text on the screen.
	 */
	private int[][] layoutLines(String text, int width, int align, boolean onlyGetSize) {
		// Returns null for empty text; drawLines makes the same check, so nothing is drawn.
		if (text == null || text.length() == 0)
			return null;
		/**
		 * Line array format: [0] -> Line start offset. [1] -> Line end offset. [2] -> Line width. [3] -> Line height. [4] -> Line alignment.
		 */
		Vector lines = new Vector(1);
		// One reused buffer; each finished line is copied before being stored, so the records
		// don't share it.
		int[] line = new int[5];
		// The layout width excludes the scrollbar, matching textWidth in drawLines.
		if (scrollbarWidth > 0)
			width -= scrollbarWidth;
		int charWidth, lineWidth, tempLineWidth, lineHeight, lineY;
		boolean inWord, charDrawn, goOn;
		int wordStart, lineStart = 0, lineEnd = 0;
		/**
		 * Converts the input text from String to char array.
		 */
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		int i, charCount = chars.length;
		// Each pass of this loop produces one line record and moves lineStart forward.
		while (lineStart < charCount) {
			i = lineStart;
			lineWidth = 0;
			tempLineWidth = 0;
			lineHeight = this.lineHeight;
			// lineY holds the line's start offset in the text, not a y coordinate; it becomes
			// field 0 of the record.
			lineY = i;
			goOn = true;
			inWord = false;
			wordStart = 0;
			int alignX = 0, alignY = 0;
			// Vertical and horizontal bits are picked once per line so ALN tags can replace only
			// the other axis.
			if ((align & Graphics.TOP) != 0) {
				alignY = Graphics.TOP;
			} else if ((align & Graphics.VCENTER) != 0) {
				alignY = Graphics.VCENTER;
			} else {
				// With neither TOP nor VCENTER set the vertical default is BOTTOM, and below, with
				// neither LEFT nor HCENTER, the horizontal one is RIGHT, so align 0 gives
				// BOTTOM|RIGHT.
				alignY = Graphics.BOTTOM;
			}
			if ((align & Graphics.LEFT) != 0) {
				alignX = Graphics.LEFT;
			} else if ((align & Graphics.HCENTER) != 0) {
				alignX = Graphics.HCENTER;
			} else {
				alignX = Graphics.RIGHT;
			}
			// lineAlign is reset for every line, so an ALN tag applies to the whole line it falls
			// in, including text before it.
			int lineAlign = align;
			while (goOn && i < charCount) {
				charDrawn = false;
				switch (chars[i]) {
				case '<':
					// A tag runs from '<' to the next '>', which the text has to contain, and its
					// name is read up to its first '_'. ALN_ takes the last character before '>'
					// as its type. IMG_ collects the rest as a decimal image index. Any other tag
					// is skipped with no width.
					StringBuffer tagDesc = new StringBuffer(3);
					StringBuffer tagParam = new StringBuffer();
					char tagAlignType = 0;
					int tagState = 0;
					int j = i + 1;
					while (chars[j] != '>') {
						switch (tagState) {
						case 0:
							tagDesc.append(chars[j]);
							if (chars[j] == '_') {
								String desc = tagDesc.toString();
								if (desc.equals("ALN_")) {
									tagState = 1;
								} else if (desc.equals("IMG_")) {
									tagState = 2;
								}
							}
							break;

						case 2:
							tagParam.append(chars[j]);
							break;

						case 1:
							tagAlignType = chars[j];
							break;
						}
						j++;
					}

					if (tagState == 1) {
						// Letters other than these six leave lineAlign as it is.
						switch (tagAlignType) {
						case 'L':
							// ALN_L/R/H keep the base vertical bit and set the horizontal one.
							lineAlign = alignY | Graphics.LEFT;
							break;

						case 'R':
							lineAlign = alignY | Graphics.RIGHT;
							break;

						case 'H':
							lineAlign = alignY | Graphics.HCENTER;
							break;

						case 'T':
							lineAlign = alignX | Graphics.TOP;
							break;

						case 'B':
							lineAlign = alignX | Graphics.BOTTOM;
							break;

						case 'V':
							lineAlign = alignX | Graphics.VCENTER;
							break;
						}
					} else if (tagState == 2) {
						// parseInt throws on a non-numeric index, and the lookup throws when the
						// index is out of range or images is null.
						int imgIndex = Integer.parseInt(tagParam.toString());
						// Size-only mode breaks before the image without word tracking, and lets
						// the image raise the line height.
						if (onlyGetSize) {
							charDrawn = true;
							int imgHeight = images[imgIndex].getHeight();
							lineWidth += images[imgIndex].getWidth();
							if (lineWidth > width && i > lineStart)
								goOn = false;
							if (imgHeight > this.lineHeight) {
								lineHeight = imgHeight;
							}
						} else {
							charDrawn = true;
							// Full layout treats an image like a letter, so it wraps together with
							// adjacent letters of the same word.
							if (!inWord) {
								wordStart = i;
								tempLineWidth = lineWidth;
								inWord = true;
							}
							int imgHeight = images[imgIndex].getHeight();
							// A word that began the line can't be moved down whole, so the break
							// point follows the current position rather than the word start.
							if (wordStart == lineStart) {
								lineEnd = i;
								tempLineWidth = lineWidth;
							} else {
								lineEnd = wordStart;
							}
							lineWidth += images[imgIndex].getWidth();
							if (lineWidth > width && i > lineStart)
								goOn = false;
							// The height only grows if the image stays on this line.
							if (goOn && imgHeight > this.lineHeight && imgHeight > lineHeight) {
								lineHeight = imgHeight;
							}
						}

					}
					// On overflow the tag is left in place so it starts the next line; one that opens
					// a line is always kept, so every line advances.
					if (goOn) {
						i = j;
					}
					break;

				case ' ':
					// Whitespace that overflows ends the line and is consumed, so the next line
					// doesn't begin with it; its width still counts in tempLineWidth.
					lineWidth += spaceWidth;
					if (lineWidth > width) {
						goOn = false;
						i++;
					}
					tempLineWidth = lineWidth;
					break;

				case '\t':
					lineWidth += tabWidth;
					if (lineWidth > width) {
						goOn = false;
						i++;
					}
					tempLineWidth = lineWidth;
					break;

				// A newline always ends the line and is consumed.
				case '\n':
					tempLineWidth = lineWidth;
					goOn = false;
					i++;
					break;

				// NUL characters take no width and are skipped.
				case 0:
					break;

				default:
					charDrawn = true;
					// The width is looked up by raw code, so drawable characters must be below
					// 256.
					charWidth = charWidths[chars[i]];
					// In size-only mode the line breaks at the character that overflows,
					// regardless of word boundaries.
					if (onlyGetSize) {
						if (lineWidth + charWidth > width && i > lineStart)
							goOn = false;
						lineWidth += charWidth;
					} else {
						// tempLineWidth keeps the width before the current word, which becomes the
						// line's width if the word wraps.
						if (!inWord) {
							wordStart = i;
							tempLineWidth = lineWidth;
							inWord = true;
						}
						// Example with width 20, letters 5 wide and a space of 3, for "abc de".
						// The space brings the width to 18 and sets lineEnd to 4. 'd' starts a
						// word at 4 and pushes the width to 23, so the line ends as [0, 4, 18,
						// ...] and "de" starts the next one.
						if (wordStart == lineStart) {
							lineEnd = i;
							tempLineWidth = lineWidth;
						} else
							lineEnd = wordStart;
						lineWidth += charWidth;
						// The i > lineStart test keeps at least one character on every line, even
						// one wider than the box.
						if (lineWidth > width && i > lineStart)
							goOn = false;
					}
					break;
				}
				// In size-only mode an overflowing drawn element isn't consumed, so it opens the
				// next line; everything else advances and moves lineEnd past itself.
				if (onlyGetSize) {
					if (charDrawn) {
						if (goOn) {
							tempLineWidth = lineWidth;
							i++;
							lineEnd = i;
						}
					} else {
						i++;
						lineEnd = i;
					}
				} else {
					// A drawn element that overflows is left unconsumed; lineEnd already points at
					// the word start or at the element.
					if (goOn) {
						i++;
					} else if (!charDrawn) {
						/**
						 * Breaks the line at the whitespace.
						 */
						lineEnd = i;
					}
					// Whitespace, newlines, NULs and tags end the current word and mark a possible
					// break just after themselves.
					if (!charDrawn) {
						lineEnd = i;
						inWord = false;
					}
				}
			}
			// The last line ends at the end of the text and takes the full accumulated width.
			if (i >= charCount) {
				lineEnd = i;
				lineStart = i;
				tempLineWidth = lineWidth;
			} else
				lineStart = lineEnd;
			line[0] = lineY;
			line[1] = lineEnd;
			// The width is capped at the layout width, which matters for a lone over-wide word or
			// image.
			line[2] = tempLineWidth < width ? tempLineWidth : width;
			line[3] = lineHeight;
			line[4] = lineAlign;
			int[] lineCopy = new int[line.length];
			System.arraycopy(line, 0, lineCopy, 0, line.length);
			lines.addElement(lineCopy);
		}
		int[][] r = new int[lines.size()][5];
		for (int j = 0; j < r.length; j++) {
			int[] l = (int[]) lines.elementAt(j);
			for (int k = 0; k < 5; k++) {
				r[j][k] = l[k];
			}
		}
		return r;
	}

	/**
	 * Draws given text within given rectangle.
	 */
	public final void drawString(Graphics g, String text, int x, int y, int width, int height, int scroll, int align, boolean onlyGetSize) {
		// Empty or null text draws nothing, not even the scrollbar.
		if (text == null || text.length() == 0) {
			return;
		}

		// Case folding happens before layout because kerning mapped upper-case codes onto
		// lower-case glyphs. Tags keep their case, so their names are still recognised.
		if (!caseSensitive) {
			char[] chars = text.toCharArray();
			boolean inTag = false;
			// inTag turns on at '<' and off at '>'; the brackets themselves are never changed.
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '<' || chars[i] == '>')
					inTag = chars[i] == '<';
				else if (!inTag)
					chars[i] = Character.toLowerCase(chars[i]);
			}
			text = new String(chars);
		}

		// onlyGetSize only selects the simpler per-character breaking in layout; the text is drawn
		// either way.
		int[][] lines = layoutLines(text, width, align, onlyGetSize);
		drawLines(g, text, lines, x, y, width, height, scroll);
	}

	/**
	 * Draws the records from line scroll downward until the box height is used up, then draws the
	 * scrollbar. Each glyph or image gets its own clip rectangle, which replaces the caller's clip
	 * and stays set afterwards. The scrollbar colour is likewise left set.
	 */
	private void drawLines(Graphics g, String text, int[][] lines, int x, int y, int width, int height, int scroll) {
		if (text == null || text.length() == 0) {
			return;
		}
		int lineX, lineY, startY;
		boolean end;
		int i, ti;
		int lineCount;
		lineX = x;
		lineY = startY = y;
		lineCount = lines.length;
		end = false;
		// The thumb is the height scaled by visible lines over total lines. Height 100 with
		// lineHeight 10 gives 10 visible lines, so 40 lines give a thumb of 25; it is 0 when
		// height is less than lineHeight.
		thumbHeight = (height * (height / lineHeight)) / lineCount;
		if (scroll >= lineCount)
			scroll = lineCount - 1;
		if (scroll < 0)
			scroll = 0;
		// Lines are placed within the width that layout left beside the scrollbar.
		int textWidth = scrollbarWidth > 0 ? width - scrollbarWidth : width;
		for (i = scroll; i < lineCount; i++) {
			// Placement uses the stored line width: with textWidth 100, a 60-wide right-aligned
			// line starts at x + 40, and a centered one at x + 20.
			if ((lines[i][4] & Graphics.RIGHT) != 0) {
				lineX = x + textWidth - lines[i][2];
			} else if ((lines[i][4] & Graphics.HCENTER) != 0) {
				lineX = x + ((textWidth - lines[i][2]) >> 1);
			} else
				lineX = x;
			int alignY;
			// BOTTOM or VCENTER moves the anchor down by the full or half line height, so glyphs
			// on a line raised by a tall image sit at its bottom or middle.
			if ((lines[i][4] & Graphics.BOTTOM) != 0) {
				alignY = Graphics.BOTTOM;
				lineY += lines[i][3];
			} else if ((lines[i][4] & Graphics.VCENTER) != 0) {
				alignY = Graphics.VCENTER;
				lineY += (lines[i][3] >> 1);
			} else {
				alignY = Graphics.TOP;
			}
			char[] chars = new char[text.length()];
			text.getChars(0, text.length(), chars, 0);
			// Drawing stops once lineY is more than one line height below the box.
			for (ti = lines[i][0]; ti < lines[i][1] && lineY < y + height + lines[i][3]; ti++) {
				switch (chars[ti]) {
				case ' ':
					lineX += spaceWidth;
					break;

				case '\t':
					lineX += tabWidth;
					break;

				case 0:
					break;

				case '<':
					// Only IMG tags matter here; ALN tags are already in the record and are
					// skipped to their '>'.
					StringBuffer tagDesc = new StringBuffer(3);
					StringBuffer tagParam = new StringBuffer();
					int tagState = 0;
					int k = ti + 1;
					while (chars[k] != '>') {
						switch (tagState) {
						case 0:
							tagDesc.append(chars[k]);
							if (chars[k] == '_' && tagDesc.toString().equals("IMG_")) {
								tagState = 2;
							}
							break;

						case 2:
							tagParam.append(chars[k]);
							break;
						}
						k++;
					}
					ti = k;

					if (tagState == 2) {
						int imgIndex = Integer.parseInt(tagParam.toString());
						int imgWidth = images[imgIndex].getWidth();
						int imgHeight = images[imgIndex].getHeight();
						// An image reaching past the box bottom is clipped to it and ends drawing
						// after this line; otherwise the clip grows by the anchor's offset below
						// startY.
						if (lineY + imgHeight > y + height) {
							imgHeight = y + height - startY;
							end = true;
						} else {
							imgHeight = (imgHeight + (lineY - startY));
						}
						g.setClip(lineX, startY, imgWidth, imgHeight);
						g.drawImage(images[imgIndex], lineX, lineY, alignY | Graphics.LEFT);
						lineX += imgWidth;
					}
					break;

				default:
					int clipHeight = lines[i][3];
					if (lineY + clipHeight > y + height) {
						clipHeight = y + height - startY;
						end = true;
					}
					// The clip is one glyph wide, and the whole strip is drawn shifted left by the
					// glyph's offset; offset 103 puts strip column 103 at lineX.
					g.setClip(lineX, startY, charWidths[chars[ti]], clipHeight);
					g.drawImage(fontImage, lineX - charOffsets[chars[ti]], lineY, alignY | Graphics.LEFT);
					lineX += charWidths[chars[ti]];
					break;
				}
			}
			// Each line advances by its own height, which an image may have raised.
			startY += lines[i][3];
			lineY = startY;
			if (end) {
				break;
			}
		}
		/**
		 * Draws the scrollbar.
		 */
		if (scrollbarWidth > 0) {
			int scrollX = x + width - scrollbarWidth;
			// The thumb position scales scroll over the line count: scroll 10 of 40 lines with
			// height 100 puts it 25 pixels down.
			int thumbY = y + ((scroll * height) / lineCount);
			g.setClip(scrollX, y, scrollbarWidth, height);
			g.setColor(trackColor);
			g.fillRect(scrollX, y, scrollbarWidth, height);
			g.setColor(thumbColor);
			g.fillRect(scrollX, thumbY, scrollbarWidth, thumbHeight);
		}
	}

	/**
	 * Each {code, position} entry moves that code's offset to the given position and shifts every
	 * later code by the same amount. Offset 103 with entry position 110 adds 7 to every code from
	 * there up to 255. Entries apply in order, so a later one overrides the shift from its code
	 * on. Case folding runs last so upper-case codes get the final lower-case offsets.
	 */
	private final void applyKerning(short[][] charSpecialPos) {
		if (charSpecialPos == null)
			return;
		for (int i = 0; i < charSpecialPos.length; i++) {
			short adj = (short) (charSpecialPos[i][1] - charOffsets[charSpecialPos[i][0]]);
			for (int j = charSpecialPos[i][0]; j < charOffsets.length; j++)
				charOffsets[j] = (short) (charOffsets[j] + adj);
		}
		if (!caseSensitive) {
			for (char i = 'A'; i <= 'Z'; i++) {
				charMap[i] = charMap[i + 'a' - 'A'];
				charOffsets[i] = charOffsets[i + 'a' - 'A'];
				charWidths[i] = charWidths[i + 'a' - 'A'];
			}
			// The two Latin-1 ranges leave out the single code between Ö and Ø.
			for (char i = 'À'; i <= 'Ö'; i++) {
				charMap[i] = charMap[i + 'à' - 'À'];
				charOffsets[i] = charOffsets[i + 'à' - 'À'];
				charWidths[i] = charWidths[i + 'à' - 'À'];
			}
			for (char i = 'Ø'; i <= 'Þ'; i++) {
				charMap[i] = charMap[i + 'ø' - 'Ø'];
				charOffsets[i] = charOffsets[i + 'ø' - 'Ø'];
				charWidths[i] = charWidths[i + 'ø' - 'Ø'];
			}
		}
	}

}
