/*
 * Lays out and draws rows of digits, colons and other characters, with sizes and positions kept in
 * tenths of a pixel so that repeated integer division loses little. layoutDigits derives the digit
 * box, segment thickness, gaps and a starting cursor from a width, height and character count;
 * drawText and getOffsetX pass an explicit width and height, while drawLines goes through
 * ensureLayout to derive them from one size. drawDigits then walks the string, narrowing the
 * third-last position for a colon, and positions come back through the shared bounds array.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * SegmentDisplay is used to draw strings of digits as seven-segment
 * figures. It scales them to fit the given width and height, and when
 * they would be too small it draws the string with the default font instead.
 * <p>
 * aspect is used to scale the height relative to the width, in tenths.
 */

public final class SegmentDisplay {

	/**
	 * Character count used by the last layout; both cache checks compare against it.
	 */
	private int cachedDigits;

	private int digitHeight;
	private int digitWidth;
	private int narrowWidth;

	/**
	 * Centre of the first character, in tenths of a pixel.
	 */
	private int cursorX;

	/**
	 * Reused for every result: [0] is the left offset from the centre, [1] the top offset from y,
	 * and each draw overwrites it.
	 */
	private int[] bounds = new int[2];

	private int strokeWidth;
	private int segmentLength;

	/** Font used when the digits would be too small to draw as segments. */
	
	public static Font defaultFont = Font.getFont
	(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private Font activeFont;
	
	/** Selects digits to draw inverted: 1 for those before the colon,
	 * 2 for the last two. -1 means no highlighting */
	public int highlight = -1;
	
	private int segmentGap;

	private int innerWidth;

	private static Hashtable segmentMap = new Hashtable();
	static {
		segmentMap.put(new Integer('0'), new Integer(0x7d));
		segmentMap.put(new Integer('1'), new Integer(0x50));
		segmentMap.put(new Integer('2'), new Integer(0x37));
		segmentMap.put(new Integer('3'), new Integer(0x57));
		segmentMap.put(new Integer('4'), new Integer(0x5a));
		segmentMap.put(new Integer('5'), new Integer(0x4f));
		segmentMap.put(new Integer('6'), new Integer(0x6f));
		segmentMap.put(new Integer('7'), new Integer(0x51));
		segmentMap.put(new Integer('8'), new Integer(0x7f));
		segmentMap.put(new Integer('9'), new Integer(0x5b));
	}

	private static final boolean[] slanted = {false, false, false, true, true, true, true};

	private static final int[] segmentColumn = {0, 0, 0, 0, 1, 0, 1};
	private static final int[] segmentRow 	 = {0, 1, 2, 0, 0, 1, 1};

	public int aspect = 15;

	/**
	 * Set by ensureLayout and cleared by getOffsetX, so a layout made for one entry point is
	 * redone when the other runs next.
	 */
	private boolean valid;
	private int cachedLength;
	private int cachedSize;
	
	private int lastWidth;
	private int lastHeight;
	/**Returns the X offset which must be used for values of <code>width</code>, 
	 * <code>height</code> and <code>count</code> if the digits are to be centred 
	 * about position <code>centreX</code>.		*/ 
	public final int getOffsetX(int centreX, int width, int height, int count){
		
		if (valid || width != lastWidth || height != lastHeight || count != cachedDigits){
			layoutDigits(centreX, width, height, count);
			valid = false;
		}
				
		return bounds[0];
	}
	
	private void layoutDigits(int centreX, int width, int height, int count){
		// Example with width 100, height 40, count 4: digitWidth = 1000/4 - 60 = 190, leaving a 6
		// pixel gap per character, and digitHeight = 400.
		digitHeight = height * 10;

		digitWidth = (width * 10/count) - 60;

		// Clamps the box to a 3:2 height to width ratio; in the example 190*15/10 = 285 is below
		// 400, so digitHeight becomes 285.
		if (digitWidth * 15/10 > digitHeight){
			digitWidth = digitHeight/ 15 * 10;
		} else if (digitWidth * 15/10 < digitHeight){
			digitHeight = digitWidth * 15/10;
		} 

		segmentLength = digitHeight/10/6;
		// Segment length is forced odd: 28/6 = 4 becomes 5, giving strokeWidth 3, segmentGap (28 -
		// 9)/2 - 1 = 8 and innerWidth 19 - 10 = 9.
		if ((segmentLength % 2) != 1) segmentLength++;

		strokeWidth = segmentLength/2 + 1;

		segmentGap = (digitHeight/10 - 3*strokeWidth) / 2 - 1;
		innerWidth = digitWidth/10 - (segmentLength << 1);

		lastWidth = width;
		lastHeight = height;
		cachedDigits = count;

		narrowWidth = strokeWidth * 10;

		cursorX = centreX * 10;
		
		// Moves the cursor left from the centre by half the run of character pitches; with pitch
		// 250 and count 4 that is 250*3/2 = 375 tenths.
		if (count % 2 == 0){
			cursorX -= (digitWidth + 60) * (count-1)/2;
		} else {
			cursorX -= (digitWidth + 60) * ((count-1)/2);
		}		

		boolean digitColon = count >= 4;

		// From four characters on one slot is narrow, so the start shifts right by half the
		// difference, here (190 - 30)/2 = 80.
		if (digitColon){
			cursorX += (digitWidth - narrowWidth)/2;
		}

		int offsetX = cursorX/10 - (digitWidth/10)/2;
		
		// Digits less than the default font height plus 5 pixels tall are drawn as text instead;
		// the sample "99", ":99", "9:99" and so on has count characters and is measured to centre
		// it in width.
		boolean noCanvasFont = digitHeight/10 < (defaultFont.getHeight() + 5);

		if (noCanvasFont){
			activeFont = defaultFont;

			String s = "99";

			if (count > 2) s = ":" + s;
			
			for (int i = 3; i < count; i++) s = "9" + s;

			offsetX = (width - activeFont.stringWidth(s))/2;
		} else {
			activeFont = null;
		}

		// Stored relative to centreX, with a 2 pixel margin.
		bounds[0] = offsetX - centreX - 2;
	}
	
	private void ensureLayout(int centreX, int size, int rowCount, int length){
		
		if (!valid || size != cachedSize 
				|| rowCount != cachedLength || length != cachedDigits)
		{
			// For size 100 and one row of length 4, 225/16 = 14 and area = 1000000/114 = 8771,
			// whose integer root is 93.
			int area = size*size*100/(100 + 225*rowCount*rowCount/length/length);
			
			// integer square root of area
			int width = area/2;
			while ((long)width*width > area) width--;
			
			int height = width<<1;

			// Twice the root, 186, becomes the layout width, and the height is 15*186*1/10/4 = 69
			// for the default aspect.
			layoutDigits(centreX, height, aspect * height * rowCount /10 /length, length);

			cachedSize = size;
			cachedLength = rowCount;
			cachedDigits = length;
			
			valid = true;
		}
	}
	
	public final int[] drawLines(Graphics graphics, String[] lines, int centreX, int y, int size, int bgColour){
		int length = 0;
		int rowCount = lines.length;
		
		for (int i = 0; i < rowCount; i++){
			String s;
			if ((s = lines[i]).length() > length) length = s.length();
		}
	
		// With all lines empty no layout runs and the previous one stays in use.
		if (length > 0) ensureLayout(centreX, size, rowCount, length);		

		// Row pitch is the digit height plus one pixel, and rows are stacked so their block is
		// centred on y.
		int offsetY = (digitHeight/10+1);
		
		int y2 = y - rowCount*offsetY/2;
		
		for (int i = 0; i < rowCount; i++){
			drawDigits(graphics, lines[i], centreX, y2, offsetY - 1, bgColour);			
			y2 += offsetY;
		}
		bounds[1] = -rowCount*offsetY/2 - 2;
		
		return bounds;		
	}
	
	public final int[] drawText(Graphics graphics, String s, int x, int y, int width, int height, int bgColour){
		if (s.length() > 0) getOffsetX(x, width, height, s.length());
	
		drawDigits(graphics, s, x, y, height, bgColour);
		
		bounds[1] = -digitHeight/10/2 - 2;
		
		return bounds;		
	}
	
	private void drawDigits(Graphics graphics, String s, int centreX, int y, int height, int bgColour){
		int count;

		// Empty strings draw nothing and leave bounds[0] as it was.
		if ((count = s.length()) == 0) return;

		int defaultColour = 0xff000066;
		
		if (s == null){			
			;
		} else if (activeFont != null){
			graphics.setFont(activeFont);
			graphics.setColor(defaultColour);
			graphics.drawString(s, centreX , y, Graphics.TOP | Graphics.HCENTER);			
		} else {
			int cursor = cursorX;

			int rowY = y;

			// Centres the digit box vertically within height.
			y += (height - (digitHeight + 5) /10) / 2;

			for (int i = 0; i < count; i++){
				char c = s.charAt(i);
				int charsLeft;
				// The character with two after it takes the narrow slot, as the colon does in
				// "9:99".
				int charWidth = ((charsLeft = count - (i + 1)) == 2)
				? narrowWidth/10 : digitWidth/10;

				int centrepoint = cursor/10;

				int x = centrepoint - charWidth/2;

				if (bgColour != -1){
					graphics.setColor(bgColour);
					graphics.fillRect(x - 1, y - 1, charWidth + 2, digitHeight/10 + 2);
				}
				// Only the ten digits have a mask; other characters go to the colon case or,
				// failing that, to drawChar with the default font.
				Integer mask = (Integer)segmentMap.get(new Integer(c));

				boolean drawn = false;
				try{
					if (mask == null){
						if (c == ':'){
							int r = strokeWidth;
							int colonY = rowY + height/2 - r/2;
							
							graphics.setColor(defaultColour);
							graphics.fillRoundRect(centrepoint - r/2, colonY - r, r, r, r, r);
							graphics.fillRoundRect(centrepoint - r/2, colonY + r, r, r, r, r);

							drawn = true;
						}
					} else {
						int digitOn = defaultColour;
						int digitOff = 0xeeeeee;
						
						// highlight 2 inverts the last two characters and 1 those before the
						// narrow slot: the cell is filled in the default colour and lit segments
						// are drawn in bgColour.
						if (highlight != -1 && 
							((charsLeft <= 1 && highlight == 2) 
							|| (charsLeft > 2 && highlight == 1))){

							//Swap on and off colours and take a margin
							digitOff = defaultColour;
							digitOn = bgColour;
							
							graphics.setColor(defaultColour);
							graphics.fillRect(x - 2, y - 2, charWidth + 4 + 1, digitHeight/10 + 4);
						}
						
						int halfWidth = this.strokeWidth/2;
						
						int lineGap = segmentLength - (this.segmentLength/2 + 1) + 1;

						int lineSpan = (this.strokeWidth - halfWidth);

						// Bit k of the mask lights segment k; segmentColumn and segmentRow place
						// it, and slanted picks a vertical bar (end triangles and a rectangle
						// spanning segmentGap) over a horizontal one (pointed ends and a rectangle
						// of innerWidth).
						for (int k = 0; k < segmentColumn.length ; k++){
//	draw an indiv segment						
							
							int colour = ((mask.intValue() & (1 << k)) > 0) ? digitOn : digitOff;

							int left = x + segmentColumn[k]*(segmentLength + innerWidth);
							int top = y + segmentRow[k]*(this.strokeWidth + segmentGap);

							if (!slanted[k]){

								graphics.setColor(colour);
								graphics.fillTriangle(left + lineGap + 1, 
										top + halfWidth, left  + segmentLength + 1, top, left + segmentLength + 1, 
										top + this.strokeWidth);

								int right = left + digitWidth/10;

								graphics.fillTriangle(right - lineGap - 1, 
										top + halfWidth, right - segmentLength - 1, top, right - segmentLength - 1, 
										top + this.strokeWidth);
								
								graphics.fillRect(left + segmentLength + 1, top, innerWidth - 2, 
										this.strokeWidth + 1);
							} else {

								graphics.setColor(colour);								
								graphics.fillTriangle(left + this.segmentLength/2 + 1, 
										top + lineSpan + 1, left, top + this.strokeWidth + 1, left + this.segmentLength, 
										top + this.strokeWidth + 1);

								int bottom = top + segmentGap + this.strokeWidth*2;	

								graphics.fillTriangle(left + this.segmentLength/2 + 1, 
										bottom - lineSpan - 1, left, bottom - this.strokeWidth - 1, left + this.segmentLength, 
										bottom - this.strokeWidth - 1);

								graphics.fillRect(left, top + this.strokeWidth + 1, this.segmentLength + 1, 
										segmentGap - 2);
							}
						}

						drawn = true;
					}
				} catch (Exception e){
					// A drawing failure blanks the cell in bgColour and leaves drawn false, so the
					// character is then written as text.
					graphics.setColor(bgColour);
					graphics.fillRect(x, y, digitWidth/10, digitHeight/10);
				}
				
				if (!drawn){
					graphics.setColor(defaultColour);
					graphics.setFont(defaultFont);
					graphics.drawChar(c, centrepoint, y, Graphics.TOP | Graphics.HCENTER);
				}

//				advance the cursor		
				
				if (charsLeft == 3 || charsLeft == 2){
					// Moving into or out of the narrow slot advances by half a digit plus half the
					// narrow width plus the 6 pixel gap, instead of a full pitch.
					cursor += (digitWidth + narrowWidth)/2 + 60; 
				} else {
					cursor += digitWidth + 60; 
				}
			}
		}
	}


}
