package com.lanretec.framework.ui.layout;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;

/**
 * Base control for item layouts. Provides scrolling of contained items by touch, keys and throws.
 */
public abstract class MainControl {
    /** Initial key delta scroll change. */
    protected static float SCROLL_INITIAL_DELTA = 15;
    /** Key delta scroll acceleration. */
    protected static float SCROLL_DELTA_ACCELERATION = 0.2F; // set to 0 for just a constant speed
    /** Maximum cursor movement allowed for a touch to be considered "in place" (i.e., still a click). */
    protected static int TOUCH_TOLERANCE = 5;
    /**
     * Stopping speed of a throw. When the speed drops below this value the item stops moving.
     **/
    protected static int THROW_STOP_SPEED = 50;
    /**
     * If set to true items may be dragged and thrown past the bounds of the scroll area and bounce back afterwards.
     **/
    protected static boolean ALLOW_SCROLL_BOUNCE = false;

    /**
     * Any layout item that can contain other items and scroll them.
     */
    public static abstract class ItemContainer extends Item implements SCTimer.SCTimerListener {
        protected int flags;
        protected int xScrollOffset;
        protected int yScrollOffset;
        /**
         * Refers to the same Rect object as itemsRect unless reassigned, so a change made through
         * either name is seen through both.
         */
        protected Rect scrollRect = itemsRect;

        /** Holds the scrolling state of the container. */
        public class ScrollData {
            // pointer scrolling status
            public boolean isDrag, isDown;
            /**
             * Pointer position and scroll offset captured at press or drag start; drag offsets are
             * computed from these.
             */
            public int xDownScroll, yDownScroll, xDownPos, yDownPos;
            // keypad scrolling status
            /**
             * Type of scrolling: 0 none, 1 animated scroll to a target, 2 repeating key (arrow) scroll, 3 throw
             * (flick).
             **/
            public int scrollType = 0;
            /** Start time (arrow), last update time (throw) or end time (animated) of the current scroll. */
            public long scrollTime;
            /**
             * Key scroll speeds in pixels per second, set by handleKey.
             */
            public float xScrollDelta, yScrollDelta;
            /**
             * Duration of the current animated scroll in milliseconds; doScroll divides by it to
             * get the progress.
             */
            public long scrollTimeout;
            /**
             * Set while an arrow key is held, and cleared by release or by any other scroll start.
             */
            public boolean wasNotYetReleased;

            // page scrolling status
            public int xPageOffset, yPageOffset, xOrigin, yOrigin, xPageOrigin, yPageOrigin;
            public int xScrollTarget, yScrollTarget; // destination point for scroll animation
            /** Whether the scroll target is normalized onto a line. */
            boolean lineSet;
            /** current line angle for paged scrolling. */
            double angle; // current line angle
            // throw scrolling status
            public int xScrollSpeed, yScrollSpeed;

            /** Updates the current offset of the scrolling. */
            public void doScroll() {
                switch (scrollType) {
                    case 0:
                        break;
                    case 1:
                        {
                            long now = System.currentTimeMillis();
                            if (now >= scrollTime) {
                                scrollType = 0;
                                setOffset(xScrollTarget, yScrollTarget);
                            } else {
                                // progress falls from 1 to 0 as the end time nears. Each tick
                                // blends the current offset, not the start offset, so the motion
                                // slows toward the end. Example: 250 of 500 ms left, offset 100,
                                // target 0 gives 50.
                                float progress = (float) (scrollTime - now) / scrollTimeout;
                                int xNewOffset = roundFloat(xScrollOffset * progress + xScrollTarget * (1 - progress));
                                int yNewOffset = roundFloat(yScrollOffset * progress + yScrollTarget * (1 - progress));
                                // check to see if the line matches the final parameters
                                int trgX = xScrollTarget, trgY = yScrollTarget;
                                if (lineSet) {
                                    trgX = normalizeX(xScrollTarget, yScrollTarget);
                                    trgY = normalizeY(xScrollTarget, yScrollTarget);
                                }
                                // With a normalized line, the animation also ends once the
                                // normalized point is reached, before the end time.
                                if (xNewOffset == trgX && yNewOffset == trgY) scrollType = 0;
                                setOffset(xNewOffset, yNewOffset);
                            }
                        }
                        break;
                    case 2:
                        {
                            int x = xScrollOffset, y = yScrollOffset;
                            // Elapsed time in seconds. Travel is delta * t * (1 + acceleration):
                            // delta 15 with acceleration 0.2 moves 36 pixels after 2 s.
                            float portion = (System.currentTimeMillis() - scrollTime) / 1000.0F;
                            int xNewOffset = xScrollTarget + (int) (xScrollDelta * portion +
                                xScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
                            int yNewOffset = yScrollTarget + (int) (yScrollDelta * portion +
                                yScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
                            // scroll with a zero timeout resets scrollType to 0, so the next line
                            // has to restore 2 to keep the key scroll running.
                            scroll(xNewOffset, yNewOffset, 0);
                            scrollType = 2;
                            // stop when the target was not reached and the offset did not move at all
                            if ((xNewOffset != xScrollOffset || yNewOffset != yScrollOffset)
                                && x == xScrollOffset && y == yScrollOffset) scrollType = 0;
                        }
                        break;
                    case 3:
                        {
                            int xNewOffset, yNewOffset;
                            // While a throw is outside the bounds on an enabled axis (only
                            // possible with bounce allowed), hand over to a 500 ms animated
                            // scroll. scroll clamps the target back into bounds when angle is 0
                            // and the flags permit.
                            if ((state & 0x1000) != 0 && ((flags & 0x80) == 0) && ((flags & 0x800) == 0) && ((xScrollOffset > scrollRect.right - width) || (xScrollOffset < scrollRect.left))) {
                                scroll(xScrollOffset, yScrollOffset, 500);
                            } else if ((state & 0x2000) != 0 && ((flags & 0x100) == 0) && ((flags & 0x1000) == 0) && ((yScrollOffset > scrollRect.bottom - height) || (yScrollOffset < scrollRect.top))) {
                                scroll(xScrollOffset, yScrollOffset, 500);
                            } else {
                                long now = System.currentTimeMillis();
                                // The elapsed time is measured from the previous tick, and
                                // scrollTime is moved forward so the next tick measures only its
                                // own frame.
                                long diff = now - scrollTime;
                                scrollTime = now;
                                xNewOffset = xScrollOffset;
                                yNewOffset = yScrollOffset;
                                if ((state & 0x1000) != 0)
                                    xNewOffset = (int) (xScrollOffset - ((xScrollSpeed * diff) / 1000));
                                if ((state & 0x2000) != 0)
                                    yNewOffset = (int) (yScrollOffset - ((yScrollSpeed * diff) / 1000));
                                // reduce the scroll speed -- mathematically exponential decay/reduction
                                xScrollSpeed = (int) (xScrollSpeed * 0.98);
                                yScrollSpeed = (int) (yScrollSpeed * 0.98);
                                // Both axes must be below the stop speed. This tick's offset is
                                // still applied below.
                                if (Math.abs(xScrollSpeed) < THROW_STOP_SPEED &&
                                    Math.abs(yScrollSpeed) < THROW_STOP_SPEED) scrollType = 0;
                                // Without bounce the throw is clamped at the edges. With bounce
                                // the offset may pass them, and the branch above brings it back on
                                // the next tick.
                                if (!ALLOW_SCROLL_BOUNCE) {
                                    if (xNewOffset < scrollRect.left) {
                                        xNewOffset = scrollRect.left;
                                    } else if (xNewOffset > scrollRect.right - width) {
                                        xNewOffset = scrollRect.right - width;
                                    }
                                    if (yNewOffset < scrollRect.top) {
                                        yNewOffset = scrollRect.top;
                                    } else if (yNewOffset > scrollRect.bottom - height) {
                                        yNewOffset = scrollRect.bottom - height;
                                    }
                                }
                                setOffset(xNewOffset, yNewOffset);
                            }
                        }
                        break;
                }
            }

            /** Completely stops all scrolling within this menu. */
            public void stopScroll() {
                scrollType = 0;
                wasNotYetReleased = false;
            }

            /** Sets up the controls to handle a thrown (flicked) scroll. */
            public void scrollThrow(int xSpeed, int ySpeed) {
                if ((flags & 0x10) == 0) {
                    // set up the "throw" info if we can
                    scrollTime = System.currentTimeMillis();
                    // Throw speed is doubled before the decay starts.
                    xScrollSpeed = xSpeed * 2;
                    yScrollSpeed = ySpeed * 2;
                    scrollType = 3;
                    wasNotYetReleased = false;
                    startTimer();
                } else {
                    // paged scrolling: duration of the page animation, 0 if the page does not change
                    long timeout = 0;
                    // The dominant axis of the throw decides the paging direction. Equal speeds
                    // fall to the vertical branch.
                    if (Math.abs(xSpeed) > Math.abs(ySpeed)) {
                        // scroll horizontally
                        if ((state & 0x1000) != 0) {
                            if (xSpeed < 0) {
                                // advance to the next page
                                if (xPageOrigin + width < scrollRect.right) {
                                    xPageOrigin += xPageOffset;
                                    // Duration is distance divided by throw speed. Both signs flip
                                    // together, so the result is positive: offset 120, new page
                                    // origin 320, speed -800 gives (-200)*1000/-800 = 250 ms.
                                    // Integer division can give 0 for short distances.
                                    timeout = (xScrollOffset - xPageOrigin) * 1000 / xSpeed;
                                }
                            } else {
                                // go back to the previous page
                                if (xPageOrigin > scrollRect.left) {
                                    xPageOrigin -= xPageOffset;
                                    timeout = (xScrollOffset - xPageOrigin) * 1000 / xSpeed;
                                }
                            }
                        }
                    } else if ((state & 0x2000) != 0) {
                        // scroll vertically
                        if (ySpeed < 0) {
                            // scroll down to the next page
                            if (yPageOrigin + height < scrollRect.bottom) {
                                yPageOrigin += yPageOffset;
                                timeout = (yScrollOffset - yPageOrigin) * 1000 / ySpeed;
                            }
                        } else {
                            // scroll up to the previous page
                            if (yPageOrigin > scrollRect.top) {
                                yPageOrigin -= yPageOffset;
                                timeout = (yScrollOffset - yPageOrigin) * 1000 / ySpeed;
                            }
                        }
                    }
                    xScrollTarget = xPageOrigin;
                    yScrollTarget = yPageOrigin;
                    // A timeout of 0 means the page did not change or the distance truncated to 0.
                    // The 500 ms scroll then settles back onto the page origin.
                    if (timeout == 0) {
                        scroll(xScrollTarget, yScrollTarget, 500);
                    } else {
                        scrollTime = System.currentTimeMillis() + timeout;
                        scrollTimeout = timeout;
                        scrollType = 1;
                        wasNotYetReleased = false;
                        startTimer();
                    }
                }
            }

            /**
             * Scrolls to the specified location. If the timeout is 0 then the scroll will be immediate, otherwise
             * the scroll to the provided point is animated over the given time.
             *
             * @param xOffset the target scroll X-offset
             * @param yOffset the target scroll Y-offset
             * @param timeout the time it should take to scroll to the target point (0 means immediate)
             **/
            public void scroll(int xOffset, int yOffset, long timeout) {
                if ((flags & 0x10) == 0) {
                    // An axis whose state bit is clear is pinned to the left or top of the scroll
                    // rect.
                    xScrollTarget = scrollRect.left;
                    if ((state & 0x1000) != 0) {
                        xScrollTarget = xOffset;
                        // keep the target within the scroll bounds
                        if (angle == 0 && ((flags & 0x80) == 0) && ((flags & 0x800) == 0)) {
                            if (xScrollTarget > scrollRect.right - width) {
                                xScrollTarget = scrollRect.right - width;
                            } else if (xScrollTarget < scrollRect.left) {
                                xScrollTarget = scrollRect.left;
                            }
                        }
                    }
                    yScrollTarget = scrollRect.top;
                    if ((state & 0x2000) != 0) {
                        yScrollTarget = yOffset;
                        // keep the target within the scroll bounds
                        if (angle == 0 && ((flags & 0x100) == 0) && ((flags & 0x1000) == 0)) {
                            if (yScrollTarget > scrollRect.bottom - height) {
                                yScrollTarget = scrollRect.bottom - height;
                            } else if (yScrollTarget < scrollRect.top) {
                                yScrollTarget = scrollRect.top;
                            }
                        }
                    }
                } else {
                    if ((state & 0x1000) != 0) {
                        if (xPageOffset > 0) {
                            // The distance to the requested offset is converted to pages and
                            // passed through roundFloat, so the page origin always moves by whole
                            // multiples of the page offset.
                            xPageOrigin += roundFloat(((float) (xOffset - xPageOrigin)) / xPageOffset) * xPageOffset;
                            // snap to page
                            while ((xPageOrigin - xPageOffset + width) > scrollRect.right) {
                                xPageOrigin -= xPageOffset;
                            }
                            while ((xPageOrigin + xPageOffset) < scrollRect.left) {
                                xPageOrigin += xPageOffset;
                            }
                        }
                    }
                    if ((state & 0x2000) != 0) {
                        if (yPageOffset > 0) {
                            yPageOrigin += roundFloat(((float) (yOffset - yPageOrigin)) / yPageOffset) * yPageOffset;
                            // snap to page
                            while ((yPageOrigin - yPageOffset + height) > scrollRect.bottom) {
                                yPageOrigin -= yPageOffset;
                            }
                            while ((yPageOrigin + yPageOffset) < scrollRect.top) {
                                yPageOrigin += yPageOffset;
                            }
                        }
                    }
                    xScrollTarget = xPageOrigin;
                    yScrollTarget = yPageOrigin;
                }
                // A zero timeout jumps immediately and cancels any running animation. Otherwise
                // scrollTime holds the end time for doScroll.
                if (timeout == 0) {
                    scrollType = 0;
                    setOffset(xScrollTarget, yScrollTarget);
                } else {
                    scrollTime = System.currentTimeMillis() + timeout;
                    scrollTimeout = timeout;
                    scrollType = 1;
                    wasNotYetReleased = false;
                    startTimer();
                }
            }

            /** Returns the number of horizontal pages that are available for scrolling in this helper. */
            public int getXMaxPages() {
                // Ceiling division counts a partial last page: width 1000 with page offset 300
                // gives 4. A clear state bit or a zero page offset gives 1 and avoids dividing by
                // zero.
                return ((state & 0x1000) == 0 || xPageOffset == 0) ? 1 :
                    (int) Math.ceil(((float) scrollRect.getWidth()) / xPageOffset);
            }

            /** Returns the number of vertical pages that are available for scrolling in this helper. */
            public int getYMaxPages() {
                return ((state & 0x2000) == 0 || yPageOffset == 0) ? 1 :
                    (int) Math.ceil(((float) scrollRect.getHeight()) / yPageOffset);
            }

            /** Returns the current page position that is matching our scroll position horizontally. */
            public int getXPage() {
                // Integer division truncates, so an origin between pages reports the lower page
                // for positive distances.
                return ((state & 0x1000) == 0 || xPageOffset == 0) ? 0 :
                    (xPageOrigin - xOrigin) / xPageOffset;
            }

            /** Returns the current page position that is matching our scroll position vertically. */
            public int getYPage() {
                return ((state & 0x2000) == 0 || yPageOffset == 0) ? 0 :
                    (yPageOrigin - yOrigin) / yPageOffset;
            }


            /**
             * Returns whether or not a drag that just started should be considered a scrolling (paging) operation or an
             * indecisive operation that might still be heading in another direction.
             */
            private boolean isStartScroll(int x, int y) {
                // A drag starts only along an enabled axis, when movement on that axis exceeds
                // both the other axis and TOUCH_TOLERANCE. A pure diagonal starts nothing.
                return (((state & 0x1000) != 0 &&
                    (Math.abs(xDownPos - x) > Math.abs(yDownPos - y)) &&
                    (Math.abs(xDownPos - x) > TOUCH_TOLERANCE)) ||
                    ((state & 0x2000) != 0) &&
                    ((Math.abs(yDownPos - y) > Math.abs(xDownPos - x)) &&
                        (Math.abs(yDownPos - y) > TOUCH_TOLERANCE)));
            }


            /**
             * Handles touch scrolling operations, including page scrolling and flick scrolling. A touch scroll moves
             * the items in exact conjunction with the user's stylus/fingertip.
             *
             * @param x X-position of the touch
             * @param y Y-position of the touch
             **/
            public boolean handleTouch(int touchEvent, int x, int y) {
                boolean isHandled = false;
                switch (touchEvent) {
                    case 0: // start drag
                        scrollType = 0; // stop scrolling
                        isDown = true;
                        xDownPos = x;
                        yDownPos = y;
                        xDownScroll = xScrollOffset;
                        yDownScroll = yScrollOffset;
                        break;
                    case 1:
                        // Before a drag starts, a move needs a pressed pointer and the start test.
                        // Once dragging, every move scrolls.
                        if ((isDown && isStartScroll(x, y)) || isDrag) {
                            // When the drag starts, the anchor is reset to the current point, so
                            // the content does not jump by the distance already moved within the
                            // tolerance.
                            if (!isDrag) {
                                // start dragging
                                stopScroll();
                                isDrag = true;
                                xDownPos = x;
                                yDownPos = y;
                                xDownScroll = xScrollOffset;
                                yDownScroll = yScrollOffset;
                                // capture further touch events
                                setTouchCapture(true);
                            }
                            int xNewScroll = xDownScroll, yNewScroll = yDownScroll;
                            if ((state & 0x1000) != 0) {
                                // The offset grows as the finger moves left, so the content
                                // follows the finger.
                                xNewScroll += (xDownPos - x);
                                if (((flags & 0x80) != 0) || ((flags & 0x10) != 0) || ((flags & 0x800) != 0)) {
                                    if (!ALLOW_SCROLL_BOUNCE && (flags & 0x10) != 0) {
                                        // only allow bounding on the "end" that the scrolling is happening
                                        if ((xNewScroll > xPageOrigin && xPageOrigin + width >= scrollRect.right) || (xNewScroll < xPageOrigin && xPageOrigin <= scrollRect.left))
                                            xNewScroll = xPageOrigin;
                                    }
                                } else {
                                    if (xNewScroll < scrollRect.left) {
                                        if (ALLOW_SCROLL_BOUNCE) {
                                            // reduce scrolling to slow down the scrolling followed by bounce back
                                            xNewScroll = scrollRect.left + ((xNewScroll - scrollRect.left) / 2);
                                        } else {
                                            xNewScroll = scrollRect.left;
                                        }
                                    } else if (xNewScroll > scrollRect.right - width) {
                                        if (ALLOW_SCROLL_BOUNCE) {
                                            xNewScroll = (scrollRect.right - width) + ((xNewScroll - scrollRect.right + width) / 2);
                                        } else {
                                            xNewScroll = scrollRect.right - width;
                                        }
                                    }
                                }
                            }
                            if ((state & 0x2000) != 0) {
                                yNewScroll += (yDownPos - y);
                                if (((flags & 0x100) != 0) || ((flags & 0x1000) != 0) || ((flags & 0x10) != 0)) {
                                    if (!ALLOW_SCROLL_BOUNCE && (flags & 0x10) != 0) {
                                        // only allow bounding on the "end" that the scrolling is happening
                                        if ((yNewScroll > yPageOrigin && yPageOrigin + height >= scrollRect.bottom) || (yNewScroll < yPageOrigin && yPageOrigin <= scrollRect.top))
                                            yNewScroll = yPageOrigin;
                                    }
                                } else {
                                    if (yNewScroll < scrollRect.top) {
                                        if (ALLOW_SCROLL_BOUNCE) {
                                            // reduce scrolling to slow down the scrolling followed by bounce back
                                            yNewScroll = scrollRect.top + ((yNewScroll - scrollRect.top) / 2);
                                        } else {
                                            yNewScroll = scrollRect.top;
                                        }
                                    } else if (yNewScroll > scrollRect.bottom - height) {
                                        if (ALLOW_SCROLL_BOUNCE) {
                                            // reduce scrolling to slow down the scrolling followed by bounce back
                                            yNewScroll = (scrollRect.bottom - height) + ((yNewScroll - scrollRect.bottom + height) / 2);
                                        } else {
                                            yNewScroll = scrollRect.bottom - height;
                                        }
                                    }
                                }
                            }
                            setOffset(xNewScroll, yNewScroll);
                            isHandled = true;
                        } // slight jitters shouldn't trigger a drag
                        break;
                    case 2: // end drag
                        isDown = false;
                        if (isDrag) {
                            isDrag = false;
                            setTouchCapture(false);
                            isHandled = true;
                            // just bounce back into position
                            scroll(xScrollOffset, yScrollOffset, 500);
                        } // otherwise not a drag, okay to handle as a pointer click (no handled=false)
                        break;
                    case 5:
                        isDown = false;
                        if (isDrag) {
                            isDrag = false;
                            setTouchCapture(false);
                            isHandled = true;
                            // throw: x and y carry the throw speed here
                            scrollThrow(x, y);
                        } // otherwise not a drag, okay to handle as a pointer click
                        break;
                    // The offset is restored without setOffset, so the redraw and the onScroll
                    // notification are issued here.
                    case -1: // drag cancelled, restore the original offset
                        if (isDrag) {
                            isDrag = false;
                            isDown = false;
                            scrollType = 0;
                            internalSetOffset(xDownScroll, yDownScroll);
                            redraw();
                            if (layoutItem != null)
                                layoutItem.onScroll(ItemContainer.this);
                        }
                        break;
                }
                return isHandled;
            }

            /**
             * Releases an ongoing key (arrow) scroll: the scroll is extended by half a second of movement and then
             * animated to its end. Returns true only if an arrow scroll was in progress.
             */
            public boolean releaseScroll() {
                boolean released = false;
                wasNotYetReleased = false;
                if (scrollType == 2) {
                    // if we are arrow scrolling right now, extend the scroll a bit and let it settle
                    float portion = (System.currentTimeMillis() - scrollTime + 500) / 1000.0F;
                    int xNewOffset = xScrollTarget + (int) (xScrollDelta * portion +
                        xScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
                    int yNewOffset = yScrollTarget + (int) (yScrollDelta * portion +
                        yScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
                    scroll(xNewOffset, yNewOffset, 500);
                    released = true;
                }
                return released;
            }


            /** Handles keyboard scrolling operation, including key up/down processing. */
            public boolean handleKey(int keyEvent, int keyCode) {
                boolean isHandled = false;
                // A running animated scroll also ignores key releases.
                if (scrollType != 1) { // nothing can interrupt animated scrolling
                    // check for key events
                    if (keyEvent == 1 && !wasNotYetReleased) {
                        // Any key press stops the current scroll first, even a key not handled
                        // below.
                        scrollType = 0;
                        switch (keyCode) {
                            case -7: // left
                                // With flag 0x80 set, left scrolling is accepted even at the left
                                // edge.
                                if (xScrollOffset > scrollRect.left || ((flags & 0x80) != 0)) {
                                    xScrollDelta = -SCROLL_INITIAL_DELTA;
                                    isHandled = true;
                                }
                                break;
                            case -6: // right
                                if (xScrollOffset < scrollRect.right - width || ((flags & 0x80) != 0)) {
                                    xScrollDelta = SCROLL_INITIAL_DELTA;
                                    isHandled = true;
                                }
                                break;
                            case -3: // up
                                if (yScrollOffset > scrollRect.top || ((flags & 0x100) != 0)) {
                                    yScrollDelta = -SCROLL_INITIAL_DELTA;
                                    isHandled = true;
                                }
                                break;
                            case -4: // down
                                if (yScrollOffset < scrollRect.bottom - height || ((flags & 0x100) != 0)) {
                                    yScrollDelta = SCROLL_INITIAL_DELTA;
                                    isHandled = true;
                                }
                                break;
                        }
                        if (isHandled) {
                            scrollType = 2;
                            scrollTime = System.currentTimeMillis();
                            // For repeating key scrolling the targets hold the offset the scroll
                            // started from, not a destination; doScroll and releaseScroll add the
                            // travelled distance to them.
                            xScrollTarget = xScrollOffset;
                            yScrollTarget = yScrollOffset;
                            // put the keypad hold in affect
                            wasNotYetReleased = true;
                            startTimer();
                        }
                    } else if (keyEvent == 2) {
                        isHandled = releaseScroll();
                    }
                }
                return isHandled;
            }
        } // ScrollData

        /** Vertical layout rule: a layout type and two reference values. */
        public static class VertLayout {
            /** Vertical layout type. */
            int layoutType;
            /** First reference point. */
            int firstRef;
            /** Second reference point. */
            int secondRef;

            /** Constructor with all options. */
            VertLayout(int layoutType, int firstRef, int secondRef) {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            @Override
            public String toString() {
                // layoutType indexes VERT_LAYOUT_LITERALS and must be within its bounds, or
                // toString throws.
                return CommonUtils.format("{0} {1} {2}",
                    new Object[]{LayoutItem.VERT_LAYOUT_LITERALS[layoutType], new Integer(firstRef),
                        new Integer(secondRef)});
            }
        } // VertLayout


    }
}
