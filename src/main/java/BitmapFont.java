/*
 * Renders text from a horizontal strip of glyphs: load decodes one Image per palette and builds a
 * width and x-offset table per glyph, setStyle picks the current image, and the measuring and
 * drawing methods index both tables through glyph. load must run before any other method, since
 * every table it fills starts out null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font drawn from a strip of glyphs in an indexed PNG; each style is the
// same PNG with another palette (PLTE payload and CRC) copied in at offset 41.
// The .txt lists the glyphs in strip order, one "<char> <width>" line each.
public final class BitmapFont {

	public int height;
	public int spacing;
	public int lineGap;
	private final byte[][] palettes;
	private Image[] images;
	private Image image;
	private String chars;
	private int[] widths;
	private int[] offsets;

	public BitmapFont(byte[][] palettes) {
		this.palettes = palettes;
	}

	public final void load(String png, String txt) throws IOException {
		InputStream stream = getClass().getResourceAsStream(png);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = stream.read()) != -1) {
			out.write(b);
		}
		stream.close();
		byte[] bytes = out.toByteArray();
		images = new Image[palettes.length];
		for (int i = 0; i < palettes.length; i++) {
			// The same byte buffer is patched for every palette, and each createImage call decodes
			// it before the next palette overwrites it.
			System.arraycopy(palettes[i], 0, bytes, 41, palettes[i].length);
			images[i] = Image.createImage(bytes, 0, bytes.length);
		}
		image = images[0];
		height = image.getHeight();
		// The glyph list comes from the "glyphs" section, read as a path without a leading slash
		// added.
		String[] lines = new TextTable(txt, false).getStrings("glyphs");
		StringBuffer buffer = new StringBuffer();
		widths = new int[lines.length];
		offsets = new int[lines.length];
		for (int i = 0; i < lines.length; i++) {
			buffer.append(lines[i].charAt(0));
			// substring(2) skips the character and its separating space, so "A 7" gives width 7.
			widths[i] = Integer.parseInt(lines[i].substring(2));
			if (i > 0) {
				// Offsets are running sums of earlier widths: widths 5, 7, 4 give offsets 0, 5,
				// 12.
				offsets[i] = offsets[i - 1] + widths[i - 1];
			}
		}
		chars = buffer.toString();
	}

	public final void setStyle(int style) {
		image = images[style];
	}

	private int glyph(char ch) {
		int i = chars.indexOf(ch);
		// Characters missing from the glyph list fall back to the first glyph.
		return i < 0 ? 0 : i;
	}

	public final int charWidth(char ch) {
		return widths[glyph(ch)] + spacing;
	}

	public final int stringWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i));
		}
		return width;
	}

	public final void drawString(Graphics graphics, String text, int x, int y,
			int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// The measured width includes the spacing after the last character, so a width of 30
			// shifts x left by 15.
			x -= stringWidth(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(text);
		}
		for (int i = 0; i < text.length(); i++) {
			int g = glyph(text.charAt(i));
			graphics.drawRegion(image, offsets[g], 0, widths[g], height, 0, x,
					y, Graphics.TOP | Graphics.LEFT);
			// Advances past the glyph plus the gap, matching charWidth.
			x += widths[g] + spacing;
		}
	}
}
