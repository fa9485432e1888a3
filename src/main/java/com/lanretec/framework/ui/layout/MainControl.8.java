package com.lanretec.framework.ui.layout;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.SCTimer;

import java.io.InputStream;
import java.util.Vector;

public abstract class MainControl {

    protected static int screenWidth;
    protected static int screenHeight;

    public abstract static class ItemImage extends Item {
        public static final String ADS_IMAGE_ID = "(ad_image)";

        public static final int FLAG_DONT_KEEP_RATIO     = 1;
        public static final int FLAG_RESIZE_CUTS_LEFTOVERS = 2;
        public static final int FLAG_FORCE_RESIZE        = 4;
        public static final int FLAG_FORCE_RESIZE_CENTER = 8;
        public static final int FLAG_TILE_IMAGE          = 16;
        public static final int FLAG_DONT_DITHER         = 32;
        public static final int FLAG_KEEP_GIVEN_SIZE     = 64; // Keeps the given size and centers the image in it

        protected String imageId;
        protected int    flags;

        protected String  forcedMaskId;

        protected Rect sourceRect = new Rect();

        protected float scaleX = 1.0f, scaleY = 1.0f;
        protected int   rotation;
        protected int   offsetX, offsetY;
        protected Rect  frame;

        protected int tilesHoriz = -1, tilesVert = -1;


        public String toString() {
            return super.toString() + " image:" + (imageId != null ? imageId : "null");
        }


        /**
         * Rotation, flags, frame, tiles, mask and sourceRect survive a clean().
         */
        public void clean() {
            imageId = null;
            scaleX = scaleY = 1.0f;
            offsetX = offsetY = 0;
            setItemChanged();
        }

        public void setImage(String imageId) {
            // Scale and offsets are reset before each new image, so they must be set again after
            // setImage().
            clean();
            this.imageId = imageId;
            setItemChanged();
        }

        public void setForcedMask(String maskId) {
            forcedMaskId = maskId;
        }

        public String getImage() {
            return imageId;
        }

        public void setImage(InputStream source) {
            clean();
            setItemChanged();
        }

        public abstract int getImageWidth();
        public abstract int getImageHeight();

        public void setFlags(int flags) {
            this.flags = flags;
            setItemChanged();
        }

        public int pagesCount() {
            return 0;
        }

        public void setPage(int index, Runnable finishCallback) {
            // Without pages, the callback is still passed to UtilsOS.runSerially, so callers
            // waiting on it proceed.
            if (finishCallback != null) {
                UtilsOS.runSerially(finishCallback);
            }
        }

        public int getPage() {
            return 0;
        }

        public void setScale(float sx, float sy) {
            scaleX = sx;
            scaleY = sy;
            setItemChanged();
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public void setRotation(int degrees) {
            rotation = degrees;
        }

        public int getRotation() {
            return rotation;
        }

        public void setOffset(int x, int y) {
            offsetX = x;
            offsetY = y;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public void setFrame(Rect frame) {
            this.frame = frame;
            setItemChanged();
        }

        public void setTiles(int horiz, int vert) {
            // An unchanged tile count returns early, so the item is not flagged as changed.
            if (tilesHoriz == horiz && tilesVert == vert)
                return;
            tilesHoriz = horiz;
            tilesVert = vert;
            setItemChanged();
        }

        public void setSourceRect(Rect src) {
            sourceRect = src;
        }

        public Rect getSourceRect() {
            return sourceRect;
        }

        public void setSize(int _width, int _height) {
            // The layout is recomputed only when the requested size differs, the item is flagged
            // as changed, or bit 0x20 of state is set. Otherwise the call does nothing, so setters
            // that change the layout must flag the item first.
            if (width != _width || height != _height || getItemChanged() || (state & 0x20) != 0) {
                state &= ~8;

                width = _width;
                height = _height;
                sourceRect.setRect(0, 0, width, height);

                int imgWidth = getImageWidth(), imgHeight = getImageHeight();

                // The item keeps exactly the given size and the image is centred at its natural
                // size. A 100x80 box with a 60x40 image gives offsets 20 and 20. A larger image
                // gives negative offsets.
                if ((flags & FLAG_KEEP_GIVEN_SIZE) != 0) {
                    offsetX = (width - imgWidth) / 2;
                    offsetY = (height - imgHeight) / 2;

                    sourceRect.setRect(0, 0, imgWidth, imgHeight);
                }
                else {
                    if (frame != null && !frame.isEmpty()) {
                        // A frame whose horizontal sides sum to 1000 or more makes the item take
                        // the image's own width instead of the given one. The vertical sides work
                        // the same way for the height.
                        if (frame.left + frame.right >= 1000) {
                            width = imgWidth;
                        }

                        if (frame.top + frame.bottom >= 1000) {
                            height = imgHeight;
                        }

                        sourceRect.setRect(0, 0, width, height);
                    }
                    else {
                        // With a zero image dimension the item keeps the given size, and the scale
                        // and offsets are left untouched.
                        if (imgWidth != 0 && imgHeight != 0) {
                            sourceRect.setRect(0, 0, imgWidth, imgHeight);

                            // Precedence is fixed. FLAG_KEEP_GIVEN_SIZE beats a non-empty frame,
                            // which beats every other flag, and after that DONT_KEEP_RATIO beats
                            // TILE_IMAGE, which beats the resize flags. With none of these flags,
                            // the given size is discarded and taken from the image times the
                            // scale: a 40x30 image at scale 1.5 becomes 60x45.
                            if ((flags & (FLAG_DONT_KEEP_RATIO | FLAG_RESIZE_CUTS_LEFTOVERS | FLAG_FORCE_RESIZE | FLAG_FORCE_RESIZE_CENTER | FLAG_TILE_IMAGE)) == 0) {
                                width = (int)(scaleX * imgWidth);
                                height = (int)(scaleY * imgHeight);
                            }
                            else {
                                if ((flags & FLAG_DONT_KEEP_RATIO) != 0) {
                                    scaleX = ((float)width) / ((float)imgWidth);
                                    scaleY = ((float)height) / ((float)imgHeight);
                                }
                                else if ((flags & FLAG_TILE_IMAGE) != 0){
                                    // A negative tile count keeps the given size on that axis.
                                    // Three tiles of a 20 px wide image make the item 60 px wide.
                                    if (tilesHoriz >= 0)
                                        width = tilesHoriz * imgWidth;
                                    if (tilesVert >= 0)
                                        height = tilesVert * imgHeight;

                                    sourceRect.setRect(0, 0, width, height);
                                }
                                else if ((flags & (FLAG_RESIZE_CUTS_LEFTOVERS | FLAG_FORCE_RESIZE | FLAG_FORCE_RESIZE_CENTER)) != 0) {
                                    scaleX = ((float)width) / ((float)imgWidth);
                                    scaleY = ((float)height) / ((float)imgHeight);

                                    // This covers the box and crops the overflow by using the
                                    // larger scale for both axes. Box 200x100 with a 100x100 image
                                    // gives scales 2 and 1, so both become 2, and offsetY = (100 -
                                    // 200) / 2 = -50 centres the cut.
                                    if ((flags & FLAG_RESIZE_CUTS_LEFTOVERS) != 0) {
                                        if (scaleX > scaleY) {
                                            scaleY = scaleX;

                                            offsetX = 0;
                                            offsetY = (int)((height - imgHeight * scaleY)/2F);
                                        }
                                        else {
                                            scaleX = scaleY;

                                            offsetX = (int)((width - imgWidth * scaleX) / 2F);
                                            offsetY = 0;
                                        }
                                    }
                                    else if ((flags & FLAG_FORCE_RESIZE) != 0 || (flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                                        // This fits the image inside the box using the smaller
                                        // positive scale. A scale of zero or less on one axis
                                        // means that side of the box is empty, so the other axis
                                        // decides. Box 200x100 with a 100x100 image keeps scale 1
                                        // on both axes. FORCE_RESIZE then shrinks the item to
                                        // 100x100. FORCE_RESIZE_CENTER keeps 200x100 and sets
                                        // offsetX = (200 - 100) / 2 = 50.
                                        if (scaleX > 0 && scaleX < scaleY || scaleY <= 0) {
                                            scaleY = scaleX;

                                            if ((flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                                                offsetX = 0;
                                                offsetY = (int)((height - imgHeight * scaleY) / 2F);
                                            }
                                        }
                                        else {
                                            scaleX = scaleY;

                                            if ((flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                                                offsetX = (int)((width - imgWidth * scaleX) / 2F);
                                                offsetY = 0;
                                            }
                                        }

                                        if ((flags & FLAG_FORCE_RESIZE) != 0) {
                                            width = (int)(scaleX * imgWidth);
                                            height = (int)(scaleY * imgHeight);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                super.onSizeChanged();
            }
        }

    }

    public abstract static class ItemText extends Item implements SCTimer.SCTimerListener {
        public static final int FLAG_TICKER              = 1;
        public static final int FLAG_SHADOW              = 2;
        public static final int FLAG_WRAP                = 4;
        public static final int FLAG_UNDERLINE           = 8;
        public static final int FLAG_BOLD                = 16;
        public static final int FLAG_RESIZETOTEXT        = 32;
        public static final int FLAG_EDIT_TEXT           = 64;
        public static final int FLAG_EDIT_NUMBER         = 128;
        public static final int FLAG_EDIT_PHONE          = 256;
        public static final int FLAG_EDIT_SECRET         = 512;
        /**
         * This is the mask of all four edit flags: 64 + 128 + 256 + 512.
         */
        public static final int FLAG_EDIT                = 960;
        public static final int FLAG_STRIKE              = 1024;

        public static final int FONT_NORMAL              = 0;
        public static final int FONT_SMALL               = 1;
        public static final int FONT_LARGE               = 2;
        public static final int FONT_TINY                = 3;
        public static final int FONT_NANOTINY            = 4;
        public static final int FONT_MEDIUM              = 5;

        public static final int ALIGN_LOCALE             = 0;
        public static final int ALIGN_LEFT               = 1;
        public static final int ALIGN_RIGHT              = 2;
        public static final int ALIGN_CENTER             = 3;

        public static final int EDITBUTTON_DEFAULT       = 0;
        public static final int EDITBUTTON_DONE          = 1;
        public static final int EDITBUTTON_GO            = 2;
        public static final int EDITBUTTON_NEXT          = 3;
        public static final int EDITBUTTON_SEND          = 4;
        public static final int EDITBUTTON_SEARCH        = 5;

        protected static final String TRUNCATION_MARK = "...";

        protected String text, emptyText;
        protected int flags;
        protected int font = FONT_NORMAL;
        protected int alignment;
        protected int textColor;
        protected int emptyTextColor;
        protected int shadowColor;
        protected int maxLines;
        protected Rect margins;

        protected String editTextTitle;
        protected int    editButtonType;
        protected int    editMaxLength;

        private String[] splitText;
        protected int maxWidth;
        protected int tickerPos;
        protected boolean resetTicker = false;
        protected SCTimer tickerTimer;


        public String toString() {
            return super.toString() + " text:" + (text != null ? (text.length() > 10 ? (text.substring(0, 10) + TRUNCATION_MARK) : text) : "null");
        }

        public void setText(String senders) {
            // The texts are compared by reference, so passing the same String instance again skips
            // the relayout.
            if (text != senders) {
                text = senders;
                splitText = null;

                // While bit 0x20 of state is set, the relayout is skipped here. setSize() then
                // recomputes on its next call because of that same bit.
                if ((state & 0x20) == 0) {
                    setSize(width, height);
                    setItemChanged();
                }
            }
        }

        public void setEmptyText(String senders) {
            if (emptyText != senders) {
                emptyText = senders;
                splitText = null;

                if ((state & 0x20) == 0) {
                    setSize(width, height);
                    setItemChanged();
                }
            }
        }

        public void setEditTextTitle(String str) {
            editTextTitle = str;
        }

        public void setEditButtonType(int type) {
            editButtonType = type;
        }

        public void setEditMaxLength(int len) {
            editMaxLength = len;
        }

        public String getText() {
            return text;
        }

        public String getEmptyText() {
            return emptyText;
        }

        public void setTextColor(int color) {
            textColor = color;
        }

        public void setEmptyTextColor(int color) {
            emptyTextColor = color;
        }

        public void setShadowColor(int color) {
            shadowColor = color;
        }

        public void setAlignment(int algn) {
            alignment = algn;
        }

        public void setMaxLines(int maxLines) {
            this.maxLines = maxLines;
        }

        public void setMargins(Rect rcMargins) {
            margins = rcMargins;
        }

        public void setFlags(int flags) {
            this.flags = flags;
            splitText = null;

            if ((state & 0x20) == 0) {
                setSize(width, height);
                setItemChanged();
            }
        }

        public int getFlags() {
            return flags;
        }

        public void setFont(int font) {
            this.font = font;
            splitText = null;

            if ((state & 0x20) == 0) {
                setSize(width, height);
                setItemChanged();
            }
        }

        protected void startTimer() {
            tickerPos = 0;
            resetTicker = false;

            if (tickerTimer == null) {
                tickerTimer = new SCTimer(this);
            }
            // The first scroll step comes only after a 2000 ms pause.
            tickerTimer.setTimer(2000L);
        }

        protected void stopTimer() {
            // The timer is destroyed and dropped, so the next startTimer() creates a fresh one.
            if (tickerTimer != null) {
                tickerTimer.destroy();
                tickerTimer = null;
            }
        }

        public void scTimerOnTimer(Object tag) {
            // The visible width is the item width minus the margins, scaled as in setSize().
            int minWidth = width - (margins != null ? margins.left + margins.right : 0)*screenWidth/1000;

            if (resetTicker) {
                startTimer();
            }
            else {
                // The ticker moves 5 px every 100 ms until the hidden part has scrolled into view.
                // It then pauses for 2000 ms and restarts from 0. Text 300 px wide in 200 px of
                // room scrolls for 20 steps, or 2 s.
                if (tickerPos < maxWidth - minWidth) {
                    tickerPos += 5;
                    tickerTimer.setTimer(100L);
                }
                else {
                    resetTicker = true;
                    tickerTimer.setTimer(2000L);
                }
            }

            super.redraw();
        }

        protected void onRemove() {
            super.onRemove();
            stopTimer();
        }

        protected void splitString(int width) {
            Vector strs = new Vector();

            String txt = text;

            if (txt == null || txt.length() == 0) {
                if (emptyText != null) {
                    txt = emptyText;
                }
            }

            Vector wordsV = new Vector();

            int startx = 0;
            int l = txt.length();

            for (int cursor = 0; cursor < l; cursor++) {
                char ch = txt.charAt(cursor);

                // The separators stay attached to the end of their word, so a break falls after a
                // space or punctuation mark. A newline becomes its own token that forces a break.
                if (ch == ' ' || ch == ',' || ch == '.' || ch == '\t' || ch == ';' || ch == '/' || ch == '\\') {
                    String item = txt.substring(startx, cursor + 1);
                    wordsV.addElement(item);
                    startx = cursor + 1;
                }
                else if (ch == '\n') {
                    String item = txt.substring(startx, cursor);
                    wordsV.addElement(item);
                    wordsV.addElement("\n");
                    startx = cursor + 1;
                }
            }

            if (startx < l) {
                wordsV.addElement(txt.substring(startx));
            }

            String[] wordsArr = new String[wordsV.size()];
            wordsV.copyInto(wordsArr);

            StringBuffer line = new StringBuffer();
            int lineLen = 0;

            for (int c = 0; c < wordsArr.length; c++) {
                if (wordsArr[c].equals("\n")) {
                    // addLine() returning true means the line limit was reached, so the lines
                    // gathered so far become the result and the rest of the text is dropped.
                    if (addLine(strs, line.toString(), width, true)) {
                        splitText = new String[strs.size()];
                        strs.copyInto(splitText);
                        return;
                    }

                    line = new StringBuffer();
                    lineLen = 0;
                }
                else {
                    int wordLen = getFontWidth(wordsArr[c]);
                    lineLen += wordLen;

                    // Words are never split. A word that overflows starts the next line.
                    if (lineLen > width) {
                        if (addLine(strs, line.toString(), width, true)) {
                            splitText = new String[strs.size()];
                            strs.copyInto(splitText);
                            return;
                        }

                        line = new StringBuffer(wordsArr[c]);
                        lineLen = wordLen;
                    }
                    else {
                        line.append(wordsArr[c]);
                    }
                }
            }

            if (line.length() > 0) {
                addLine(strs, line.toString(), width, false);
            }

            splitText = new String[strs.size()];
            strs.copyInto(splitText);
        }

        private boolean addLine(Vector strs, String line, int maxWidth, boolean checkLen) {
            boolean no_more_lines = false;

            // A maxLines of 0 or less means no limit. With maxLines 2, the first call is not last
            // because 0 + 1 < 2, and the second one is.
            if (maxLines <= 0 || (strs.size() + 1) < maxLines) {
                // not last line
            }
            else {
                no_more_lines = true;

                // last line
                if (checkLen) {
                    // The last allowed line is cut one character at a time until it fits together
                    // with the mark. It may end up as just the mark. Callers pass checkLen true
                    // only when more text follows.
                    int truncationWidth = maxWidth - getFontWidth(TRUNCATION_MARK);
                    int textW = line.length();
                    int w = getFontWidth(line);

                    while (textW > 0 && w > truncationWidth) {
                        textW--;
                        w = getFontWidth(line.substring(0, textW));
                    }

                    line = line.substring(0, textW) + TRUNCATION_MARK;
                }
            }

            strs.addElement(line.toString());

            return no_more_lines;
        }

        public void setSize(int _width, int _height) {
            // A null splitText always forces a relayout. Every setter that affects line breaking
            // clears it for that reason, even when the size is unchanged.
            if (width != _width || height != _height || splitText == null || getItemChanged() || (state & 0x20) != 0) {
                state &= ~8;

                width = _width;
                height = _height;

                // Any running ticker is stopped before relayout. It is restarted only if the new
                // layout still overflows.
                stopTimer();

                int textH = 0;
                int textW = width;

                int fontHeight = getFontHeight();
                // A shadow adds one pixel to each line's height.
                if ((flags & FLAG_SHADOW) != 0) {
                    fontHeight++;
                }

                // Margins are in thousandths of the screen size. Margins of 50 + 50 on a 480 px
                // wide screen take 100 * 480 / 1000 = 48 px.
                int extraW = ((margins != null ? margins.left + margins.right : 0))*screenWidth/1000;
                int extraH = ((margins != null ? margins.top + margins.bottom : 0))*screenHeight/1000;

                textW -= extraW;

                String txt = text;

                if (txt == null || txt.length() == 0) {
                    if (emptyText != null) {
                        txt = emptyText;
                    }
                }

                if (txt != null) {
                    if ((flags & FLAG_WRAP) != 0) {
                        if (textW > 0) {
                            splitString(textW);
                            textH = splitText.length * fontHeight;
                        }
                    }
                    else if ((flags & FLAG_RESIZETOTEXT) != 0) {
                        textH = fontHeight;
                        textW = getFontWidth(txt);
                        splitText = new String[1];
                        splitText[0] = txt;
                    }
                    else {
                        textH = fontHeight;

                        maxWidth = getFontWidth(txt);

                        splitText = new String[1];
                        splitText[0] = txt;

                        tickerPos = 0;

                        // Text wider than the room either scrolls as a ticker or has its line left
                        // null. getLine() then builds the truncated form lazily on first use.
                        if (textW > 0 && maxWidth > 0 && maxWidth > textW) {
                            if ((flags & FLAG_TICKER) != 0) {
                                startTimer();
                            }
                            else {
                                // truncated later, in getLine()
                                splitText[0] = null;
                            }
                        }
                    }

                    textH += extraH;
                    textW += extraW;
                }
                else {
                    textW = 0;
                }

                // The width always ends up as the text's width plus margins. With
                // FLAG_RESIZETOTEXT this is the measured width of the text, otherwise the
                // available width. Without text the width is 0.
                width = textW;

                // Height only grows to fit the text. A taller requested height is kept.
                if (height < textH) {
                    height = textH;
                }

                super.onSizeChanged();
            }
        }

        protected int getLineCount() {
            return splitText != null ? splitText.length : 0;
        }

        protected String getLine(int startLine) {
            String ret = null;

            if (splitText != null) {
                if (splitText[startLine] == null) {
                    // Truncate the text to the available width and end it with "..."

                    String txt = text;

                    if (txt == null || txt.length() == 0) {
                        if (emptyText != null) {
                            txt = emptyText;
                        }
                    }

                    int extraW = ((margins != null ? margins.left + margins.right : 0))*screenWidth/1000;
                    int textW = width - extraW;
                    int truncationWidth = textW - getFontWidth(TRUNCATION_MARK);

                    if (truncationWidth > 0) {
                        // The first guess assumes every character has the same width. With 40
                        // chars measuring 400 px and 150 px of room, it starts at 15 chars. The
                        // two loops then walk forward and back until the prefix plus the mark
                        // fits.
                        int textPos = txt.length() * truncationWidth / maxWidth;
                        int currLen = getFontWidth(txt.substring(0, textPos));

                        while (textPos < txt.length() && currLen < truncationWidth) {
                            textPos++;
                            currLen = getFontWidth(txt.substring(0, textPos));
                        }

                        while (textPos > 0 && currLen > truncationWidth) {
                            textPos--;
                            currLen = getFontWidth(txt.substring(0, textPos));
                        }

                        // The truncated line is stored back into splitText, so the measuring is
                        // done once per layout.
                        splitText[startLine] = txt.substring(0, textPos) + TRUNCATION_MARK;
                    } else {
                        // When not even the mark fits, the line is empty.
                        splitText[startLine] = "";
                    }
                }

                ret = splitText[startLine];
            }

            return ret;
        }

        public abstract int getFontHeight();
        public abstract int getFontWidth(String str);
    }

    public static class Rect {
        public int left, right, top, bottom;


        public Rect() {
        }

        public Rect(Rect rect) {
            set(rect);
        }

        /**
         * The arguments are edges in the order left, right, top, bottom, not x, y, width, height.
         * Use newRect() or setRect() for position and size.
         */
        public Rect(int left, int right, int top, int bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public static Rect newRect(int x, int y, int width, int height) {
            return new Rect(x, x + width, y, y + height);
        }

        public Rect cloneRect() {
            return new Rect(this.left, this.right, this.top, this.bottom);
        }

        public void reset() {
            this.left = this.right = this.top = this.bottom = 0;
        }

        public void set(int left, int right, int top, int bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public void set(Rect rect) {
            // A null source leaves all edges at 0.
            reset();

            if (rect != null) {
                left = rect.left;
                right = rect.right;
                top = rect.top;
                bottom = rect.bottom;
            }
        }

        public Rect setRect(int x, int y, int width, int height) {
            left = x;
            top = y;
            right = x + width;
            bottom = y + height;

            return this;
        }

        public Rect move(int xOffset, int yOffset) {
            left += xOffset;
            right += xOffset;
            top += yOffset;
            bottom += yOffset;
            return this;
        }

        public void enlarge(int lDiff, int rDiff, int tDiff, int bDiff) {
            left -= lDiff;
            right += rDiff;
            top -= tDiff;
            bottom += bDiff;
        }

        public int getWidth() {
            return right - left;
        }

        public int getHeight() {
            return bottom - top;
        }

        public int getCenterX() {
            return (left + right)/2;
        }

        public int getCenterY() {
            return (top + bottom)/2;
        }

        public int area() {
            return (right - left) * (bottom - top);
        }

        /**
         * This is true only when all four coordinates are 0. A rect of zero size elsewhere is not
         * empty by this test. Use isSizeZero() for that.
         */
        public boolean isEmpty() {
            return (left == 0 && right == 0 && top == 0 && bottom == 0);
        }

        public boolean isSizeZero() {
            return (right - left <= 0 || bottom - top <= 0);
        }

        public boolean contains(int x, int y) {
            // The right and bottom edges are exclusive.
            return x >= left && x < right && y >= top && y < bottom;
        }

        public boolean contains(Rect rect) {
            // A rect of zero width or height is never contained.
            return (rect.right - rect.left != 0 && rect.bottom - rect.top != 0) && contains(rect.left, rect.top) && contains(rect.right - 1, rect.bottom - 1);
        }

        public boolean contains(int left, int right, int top, int bottom) {
            return (right - left != 0 && bottom - top != 0) && contains(left, top) && contains(right - 1, bottom - 1);
        }

        public boolean intersects(Rect rect) {
            return intersects(rect.left, rect.right, rect.top, rect.bottom);
        }

        public boolean intersects(int left, int right, int top, int bottom) {
            boolean ret = false;

            if (right - left != 0 && bottom - top != 0) {
                if (this.right - this.left != 0 && this.bottom - this.top != 0) {
                    int x = this.left;
                    int y = this.top;
                    int w = this.right;
                    int h = this.bottom;

                    if (x < left) x = left;
                    if (w > right) w = right;
                    if (y < top) y = top;
                    if (h > bottom) h = bottom;

                    ret = !(w <= x || h <= y);
                }
                else {
                    // A rect of zero size counts as intersecting any argument that has a non-zero
                    // size.
                    ret = true;
                }
            }

            return ret;
        }

        public Rect intersection(Rect rect) {
            return intersection(rect.left, rect.right, rect.top, rect.bottom);
        }

        /**
         * This modifies this rect in place and returns it. A zero-size argument clears it, while a
         * zero-size receiver stays as it is. Edges are clamped so the width and height never go
         * negative.
         */
        public Rect intersection(int left, int right, int top, int bottom) {
            if (right - left != 0 && bottom - top != 0) {
                if (this.right - this.left != 0 && this.bottom - this.top != 0) {
                    if (this.left < left) this.left = left;
                    if (this.right > right) this.right = right;
                    if (this.top < top) this.top = top;
                    if (this.bottom > bottom) this.bottom = bottom;

                    if (this.right < this.left) this.right = this.left;
                    if (this.bottom < this.top) this.bottom = this.top;
                }
            }
            else {
                reset();
            }

            return this;
        }

        public Rect join(Rect rect) {
            return join(rect.left, rect.right, rect.top, rect.bottom);
        }

        public Rect join(int left, int right, int top, int bottom) {
            if (right - left != 0 && bottom - top != 0) {
                // A zero-size receiver takes the argument's edges instead of growing from its own.
                if (this.right - this.left != 0 && this.bottom - this.top != 0) {
                    if (this.left > left) this.left = left;
                    if (this.right < right) this.right = right;
                    if (this.top > top) this.top = top;
                    if (this.bottom < bottom) this.bottom = bottom;
                }
                else {
                    this.left = left;
                    this.right = right;
                    this.top = top;
                    this.bottom = bottom;
                }
            }

            return this;
        }

        public boolean isSame(Rect rc) {
            return (this.left == rc.left && this.right == rc.right && this.top == rc.top && this.bottom == rc.bottom);
        }

        public boolean isSame(int left, int right, int top, int bottom) {
            return (this.left == left && this.right == right && this.top == top && this.bottom == bottom);
        }

        public String toString() {
            return "l:" + left + " t:" + top + " r:" + right + " b:" + bottom;
        }
    }
}
