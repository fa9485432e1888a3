/*
 * Plays a frame-by-frame image animation on a single image item, built from an XML layout element.
 * init reads the flags, frame rect, action and frame time, then expands the Frame and Frames
 * children into a flat array of frame states, interpolating each Frames group from the state left
 * by the child before it. setFrame pushes one frame's image, rotation, alpha, scale and centered
 * offset onto the item, changing only the properties that differ. A timer created by
 * startAnimation calls scTimerOnTimer, which shows the current frame, redraws, and re-arms itself
 * every frameTime ms, looping or stopping after the last frame depending on repeat.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

import java.util.Enumeration;
import java.util.Vector;

public class LayoutAnimationItem extends LayoutItem implements SCTimer.SCTimerListener {

    protected SCTimer timer;													// Timer used to control the animation
    protected long frameTime;												// time between the different frames in ms
    protected MainControl.ItemImage item;									// the animation internal image item
    protected Frame[] frames;												// the different animation frames
    protected int frameIndex;												// current frame index
    private boolean repeat;													// flag is set to repeat the animation infinitely

    /**
     * One precomputed animation state; a scale of exactly 1 leaves the image's own width or height
     * untouched in setFrame.
     */
    private static class Frame {
        String image;
        int rotation;
        int alpha;
        float scaleX;
        float scaleY;
        int offsetX;
        int offsetY;

        Frame (String image, int rotation, int alpha, float scaleX, float scaleY, int offsetX, int offsetY) {
            this.image = image;
            this.rotation = rotation;
            this.alpha = alpha;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    @Override
    public MainControl.Item getItem() {
        return item;
    }

    /**
     * Parallel to FLAG_VALUES: the literal at index i maps to the power-of-two value at the same
     * index, so both arrays must keep the same length and order.
     */
    static final String[] FLAG_LITERALS = {
            "dontkeepratio", "cutleftovers", "forceresize", "forceresizecenter" ,"tile", "dontdither", "keepgivensize"
    };
    static final int[] FLAG_VALUES = {
            1,
            2,
            4,
            8,
            16,
            32,
            64,
    };

    @Override
    protected void init(String id, XMLParser.XMLElement layout) {
        item = MainControl.getInstance().createItemImage(id);
        item.setLayoutItem(this);

        item.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));

        item.setFrame(new MainControl.Rect(
                layout.getIntAttributeUpperCaseName("FRAMEL"),
                layout.getIntAttributeUpperCaseName("FRAMER"),
                layout.getIntAttributeUpperCaseName("FRAMET"),
                layout.getIntAttributeUpperCaseName("FRAMEB")));

        action = layout.getStringAttributeUpperCaseName("ACTION");

        // Used as the delay passed to the timer between two ticks.
        frameTime = layout.getIntAttributeUpperCaseName("FRAMETIME");

        // Running state: each Frames group interpolates from these values, and they start at the
        // neutral defaults.
        int rotation = 0;
        int alpha = 255;
        float scaleX = 1;
        float scaleY = 1;
        int offsetX = 0;
        int offsetY = 0;

        frameIndex = 0;

        Vector frames = new Vector();
        String image;
        Enumeration children = layout.enumerateChildren();
        while (null != children && children.hasMoreElements()) {
            XMLParser.XMLElement child = (XMLParser.XMLElement) children.nextElement();
            if (child.getName().equalsIgnoreCase("Frame")) {
                // A single Frame falls back to neutral defaults, not to the running state, and its
                // values then become the running state for a following Frames group.
                rotation = child.getIntAttributeUpperCaseName("ROTATION", 0);
                alpha = child.getIntAttributeUpperCaseName("ALPHA", 255);
                scaleX = child.getFloatAttributeUpperCaseName("SCALEX", 1);
                scaleY = child.getFloatAttributeUpperCaseName("SCALEY", 1);
                offsetX = child.getIntAttributeUpperCaseName("OFFSETX", 0);
                offsetY = child.getIntAttributeUpperCaseName("OFFSETY", 0);
                frames.addElement(new Frame(
                        child.getStringAttributeUpperCaseName("IMAGE"),
                        rotation, alpha, scaleX, scaleY, offsetX, offsetY));
            }
            else if (child.getName().equalsIgnoreCase("Frames")) {
                image = child.getStringAttributeUpperCaseName("IMAGE");
                int count = child.getIntAttributeUpperCaseName("COUNT", 1);
                // End values default to the running state, so an attribute left out of a Frames
                // element stays constant across the group.
                int endRotation = child.getIntAttributeUpperCaseName("ROTATION", rotation);
                int endAlpha = child.getIntAttributeUpperCaseName("ALPHA", alpha);
                float endScaleX = child.getFloatAttributeUpperCaseName("SCALEX", scaleX);
                float endScaleY = child.getFloatAttributeUpperCaseName("SCALEY", scaleY);
                int endOffsetX = child.getIntAttributeUpperCaseName("OFFSETX", offsetX);
                int endOffsetY = child.getIntAttributeUpperCaseName("OFFSETY", offsetY);

                // calculate intermediary frames
                float amount;
                // The exponent shapes the easing; with power above 1, (i/count)^power is smaller,
                // so early steps stay closer to the start values.
                double power = child.getFloatAttributeUpperCaseName("POWER", 1);
                int localRotation, localAlpha, localOffsetX, localOffsetY;
                float localScaleX, localScaleY;
                // Emits count-1 intermediate frames plus the end frame below, so a group adds
                // count frames and never repeats the start state; a count of 1 or less adds only
                // the end frame. Example with power 1, count 4 and rotation 0 to 100: amount is
                // 0.75, 0.5, 0.25, giving 25, 50, 75, then the end frame 100.
                for (int i = 1; i < count; i++) {
                    amount = 1 - (float) UtilsOS.pow((double) i / (double) (count), power);
                    localRotation = MainControl.roundFloat(rotation * amount + (1.0f - amount) * endRotation);
                    localAlpha = MainControl.roundFloat(alpha * amount + (1.0f - amount) * endAlpha);
                    localScaleX = scaleX * amount + (1.0f - amount) * endScaleX;
                    localScaleY = scaleY * amount + (1.0f - amount) * endScaleY;
                    localOffsetX = MainControl.roundFloat(offsetX * amount + (1.0f - amount) * endOffsetX);
                    localOffsetY = MainControl.roundFloat(offsetY * amount + (1.0f - amount) * endOffsetY);
                    frames.addElement(new Frame(image, localRotation, localAlpha, localScaleX, localScaleY, localOffsetX, localOffsetY));
                }

                // add end frame
                frames.addElement(new Frame(image, endRotation, endAlpha, endScaleX, endScaleY, endOffsetX, endOffsetY));

                // Carry the end state forward so the next Frames group starts where this one
                // ended.
                rotation = endRotation;
                alpha = endAlpha;
                scaleX = endScaleX;
                scaleY = endScaleY;
                offsetX = endOffsetX;
                offsetY = endOffsetY;
            }
        }
        // At least one Frame or Frames child is required, since setFrame(0) below reads the first
        // element.
        this.frames = new Frame[frames.size()];
        frames.copyInto(this.frames);

        setFrame(0);
    }

    @Override
    public void onSizeChanged(MainControl.Item item) {
        // Offsets depend on the item's width and height, so the current frame is reapplied
        // whenever the size changes.
        setFrame(frameIndex);
        super.onSizeChanged(item);
    }

    /**
     * Applies the given animation frame to the internal image item.
     *
     * @param index the frame index
     */
    private void setFrame(int index) {
        Frame frame = frames[index];
        // Each property is set only when it differs from the item's current value, so repeated
        // calls for the same frame change nothing.
        if (false == frame.image.equals(item.getImage())) {
            item.setImage(frame.image);
        }
        if (item.getRotation() != frame.rotation) {
            item.setRotation(frame.rotation);
        }
        if (item.getAlpha() != frame.alpha) {
            item.setAlpha(frame.alpha);
        }
        // Example: an image 40 wide with scaleX 1.5 gives w 60; with item width 100 and offsetX
        // 100, x = (100-60)/2 + 100*100/1000 = 20 + 10 = 30.
        int w = item.getImageWidth();
        int h = item.getImageHeight();
        if (frame.scaleX != 1) {
            w = (int) (w * frame.scaleX);
        }
        if (frame.scaleY != 1) {
            h = (int) (h * frame.scaleY);
        }
        if (item.getScaleX() != frame.scaleX
                || item.getScaleY() != frame.scaleY) {
            item.setScale(frame.scaleX, frame.scaleY);
        }
        // center the image, then shift by the frame offset given in 1/1000 of the item size
        int x = ((item.getWidth() - w) / 2) + (item.getWidth() * frame.offsetX / 1000);
        int y = ((item.getHeight() - h) / 2) + (item.getHeight() * frame.offsetY / 1000);
        if (item.getOffsetX() != x || item.getOffsetY() != y) {
            item.setOffset(x, y);
        }
    }

    @Override
    public void onRemove(MainControl.Item item) {
        // Destroy the timer so no further ticks reach a removed item.
        super.onRemove(item);
        if (null != timer) {
            timer.destroy();
        }
    }

    public void startAnimation() {
        startAnimation(true);
    }

    public void startAnimation(boolean restart) {
        // A call while a timer already exists keeps its schedule; only the frame index and repeat
        // flag change.
        if(null == timer) {
            timer = new SCTimer(this);
            timer.setTimer(0L); // set the timer to directly start animating
        }
        if(restart) {
            frameIndex = 0;
        }
        setFrame(frameIndex);
        // Set here so the one-time variants can clear it right after calling this method;
        // reversing that order would make them loop.
        repeat = true;
    }

    /**
     * Unlike stopAnimation, this also returns the item to the first frame.
     */
    public void resetAnimation() {
        if(null != timer) {
            timer.destroy();
            timer = null;
        }
        frameIndex = 0;
        setFrame(frameIndex);
    }

    public void startOneTimeAnimation() {
        startAnimation();
        // Must follow startAnimation, which sets repeat to true.
        repeat = false;
    }

    public void startOneTimeAnimation(boolean restart) {
        startAnimation(restart);
        repeat = false;
    }

    public void stopAnimation() {
        if (null != timer) {
            timer.destroy();
            timer = null;
        }
    }

    @Override
    public void scTimerOnTimer(Object data) {
        // frameIndex names the frame to show on this tick; advancing happens afterwards. With 3
        // frames the ticks show 0, 1, 2, then either wrap to 0 or stop once frame 2 has been
        // shown.
        setFrame(frameIndex);
        item.redraw();
        if (frameIndex < (frames.length - 1)) {
            frameIndex++;
            // The timer is re-armed on every tick with frameTime as the delay.
            timer.setTimer(frameTime);
        } else if (repeat) {
            frameIndex = 0;
            timer.setTimer(frameTime);
        } else {
            stopAnimation();
        }
    }

    /**
     * internal event : one Key status has changed
     *
     * @param item the ui item receiving the key event
     * @param status the new Key status
     * @param keyCode the key code
     * @return true if the key has been eaten (so must not be passed to other
     * GUI items)
     */
    @Override
    public boolean onKey(MainControl.Item item, int status, int keyCode) {
        boolean eaten;
        // key code -5 is the OK / select key
        if (null != action && getFocused() && keyCode == -5) {
            // Only statuses 0 and 2 post the action, passing the status along; any other status is
            // still eaten without posting.
            switch (status) {
                case 0:
                    item.postAction(action, 0);
                    break;
                case 2:
                    item.postAction(action, 2);
                    break;
                default:
                    break;
            }
            eaten = true;
        } else {
            eaten = super.onKey(item, status, keyCode);
        }
        return eaten;
    }
}
