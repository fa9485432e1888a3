/*
 * Renders a subclass's 2D scene either through OpenGL ES 2, with the view acting as its own
 * GLSurfaceView renderer, or through a plain Canvas, behind one Graphics/Image/Cache API chosen by
 * the constructor's useGl flag. In GL mode, redraw() gathers a dirty rectangle and onDrawFrame
 * binds a full-size main cache (a framebuffer object with a texture), clips to that rectangle,
 * paints the background, calls onGLDraw, and copies the cache to the screen. Images and text
 * become textures kept in a map by id and in an LRU list whose byte total drives eviction.
 * lockCache/unlockCache push and pop graphics on graphicsStack, and every GL draw requires its
 * graphics to be on top. GL errors raise GLErrorException, so onDrawFrame frees textures and
 * retries.
 */
package com.lanretec.framework.ui.layout.impl;

import static android.opengl.GLES20.*;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Subclasses supply bitmaps by id (getBitmap), the drawing code (onGLDraw) and a reaction to
 * memory errors (onOutOfMemory). In GL mode every GL call runs on the renderer thread; uiLock
 * serializes the texture bookkeeping with other threads.
 */
public abstract class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {
    static final String LOG_TAG = "GLView";

    /**
     * Drawing target handed to onGLDraw and returned by lockCache. Coordinates are pixels relative
     * to the current translation, alpha runs 0 to 255 and rotation is in degrees; the GL
     * implementation rotates about the centre of the destination rectangle, the canvas one about
     * the canvas origin.
     */
    public interface Graphics {
        /**
         * Flag bit for the flags argument: when set, drawTexture disables GL_DITHER for that one
         * quad and enables it again afterwards. The canvas implementation ignores flags.
         */
        public final static int GL_DONT_DITHER = 1;

        /**
         * Intersects the current clip with the rectangle, given in translated coordinates, and
         * reports whether anything is left to draw into.
         */
        public boolean clipRect(int left, int top, int right, int bottom);

        public boolean getClipBounds(Rect r);

        public int save();

        public void restore();

        public int getClipX();

        public int getClipY();

        public int getClipWidth();

        public int getClipHeight();

        public void translate(float dx, float dy);

        /**
         * Draws the image stretched as a nine-piece frame into w×h; L, R, T and B are border sizes
         * in thousandths of the source width or height.
         */
        public void drawFrame(Image image, int x, int y, int w, int h, int L, int R, int T, int B, int a, int degrees,
                int flags);

        public void drawImage(Image image, int x, int y, int a, int degrees, int flags);

        public void drawImage(Image image, int x, int y, int w, int h, int a, int degrees, int flags);
        /**
         * Draws the source sub-rectangle (imgX, imgY, imgW, imgH), in source pixels, stretched
         * into the destination w×h.
         */
        public void drawImage(Image image, int x, int y, int w, int h, int imgX, int imgY, int imgW, int imgH, int a, int degrees, int flags);
        
        /**
         * In GL mode a filled rectangle replaces the pixels inside the clip, alpha included,
         * rather than blending over them.
         */
        public void drawRect(int x, int y, int width, int height, int color, boolean fill);

        /**
         * Copies the top-left w×h pixels of the cache into the destination at x, y.
         */
        public void drawCache(Cache cache, int x, int y, int w, int h, int a, int degrees);

        public void drawText(String text, int x, int y, Paint paint, int a, int degrees);

        public int getWidth();

        public int getHeight();
    }

    /**
     * Wrapper for an image that may be a resource, a bitmap or an image
     */
    public interface Image {
        /**
         * Both implementations report the mask's size when a mask is set, since the masked result
         * takes the mask's dimensions; otherwise the image's size, or 0 without a bitmap.
         */
        public int getSourceWidth();

        public int getSourceHeight();
    }

    /**
     * Wrapper for a cache. It represents a bitmap created by this specific
     * layout. It is used to cache parts of the display or as a collector of
     * several element so they can be shown together. Use the graphics object
     * returned by getGraphics() for drawing. A cache is switched back to screen
     * using lockCache(cache) to activate this cache, unlockCache() to go back
     * to the previous cache. In the OpenGL solution, a cache is implemented by
     * a texture where data is directly drawn. release() must be called when
     * this Cache object is not used anymore.
     */
    public interface Cache {
        /**
         * In GL mode this is null until the cache is first locked, because the graphics object is
         * created together with the framebuffer in GLCache.validate(); the canvas cache builds it
         * on first call.
         */
        public Graphics getGraphics();

        public int getWidth();

        public int getHeight();

        public void release();

        public boolean isReleased();
    }

    /**
     * Static, so it reflects the useAndroidCache argument of the most recently constructed view.
     */
    public static boolean supportsCache() {
        return useCache;
    }

    /**
     * Creates a new view that draws either through OpenGL ES 2 or through a
     * plain canvas.
     */
    public GLView(Context context, boolean useGl, boolean useAndroidCache) {
        // In canvas mode the texture, image and cache maps and graphicsStack are never created, so
        // the GL-only paths must not run.
        super(context);
        this.useGl = useGl;
        useCache = useAndroidCache;

        if (useGl) {
            // The ES 2 client version has to be chosen before setRenderer, otherwise the context
            // would be created with the default version.
            setEGLContextClientVersion(2);
            texturesMap = new Hashtable<String, GLTexture>();
            imagesMap = new Hashtable<String, GLImage>();
            caches = new Hashtable<GLCache, GLCache>();
            graphicsStack = new Vector<Graphics>();

            // Asks for 8 bits per colour channel and alpha, a 16-bit depth buffer and no stencil,
            // matching the RGBA_8888 surface format so transparent pixels (such as the view hole)
            // show what is beneath.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            getHolder().setFormat(PixelFormat.RGBA_8888);
            setZOrderMediaOverlay(true);
            setRenderer(this);
            // Frames are produced only when requestRender is called, which redraw() does for a
            // non-empty dirty rectangle.
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        } else
            setWillNotDraw(false);
    }

    /**
     * Android Simple Image
     */
    private class ANImage implements Image {
        Bitmap bitmap;
        Bitmap maskedBitmap;
        Bitmap mask;
        Bitmap bg;

        ANImage(Bitmap bitmap, Bitmap mask, Bitmap bg) {
            this.bitmap = bitmap;
            this.mask = mask;
            this.bg = bg;
        }

        /**
         * Builds the masked bitmap once and keeps it. The source is centre-cropped to the mask's
         * aspect ratio, e.g. a 200×100 source under a 50×50 mask: the mask ratio 1 is not above 2,
         * so ratio = 50/100 = 0.5, srcWidth = 50/0.5 = 100, srcLeft = (200-100)/2 = 50, giving the
         * crop (50,0)-(150,100) scaled onto 50×50.
         */
        Bitmap getBitmap() {
            if (mask != null) {
                if (maskedBitmap == null) {
                    maskedBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Config.ARGB_8888);
                    Canvas c = new Canvas(maskedBitmap);
                    Paint p = new Paint();
                    p.setFilterBitmap(true);

                    // Without a source the canvas stays transparent, so the masked result is fully
                    // transparent.
                    if (bitmap != null) {
                        Rect dstRect = new Rect(0, 0, mask.getWidth(), mask.getHeight());

                        Rect srcRect = new Rect();
                        float textureRatio = bitmap.getWidth() / (float) bitmap.getHeight();
                        float maskRatio = mask.getWidth() / (float) mask.getHeight();
                        // A mask wider in proportion than the source uses the full source width
                        // and crops top and bottom equally; otherwise the full height is used and
                        // the sides are cropped.
                        if (maskRatio > textureRatio) {
                            float ratio = mask.getWidth() / (float) bitmap.getWidth();
                            int srcHeight = (int) (mask.getHeight() / ratio);
                            int srcTop = (bitmap.getHeight() - srcHeight) / 2;
                            srcRect.set(0, srcTop, bitmap.getWidth(), srcTop + srcHeight);
                        } else {
                            float ratio = mask.getHeight() / (float) bitmap.getHeight();
                            int srcWidth = (int) (mask.getWidth() / ratio);
                            int srcLeft = (bitmap.getWidth() - srcWidth) / 2;
                            srcRect.set(srcLeft, 0, srcLeft + srcWidth, bitmap.getHeight());
                        }

                        c.drawBitmap(bitmap, srcRect, dstRect, p);
                    }
                    // DST_IN keeps the already drawn source pixels and scales their alpha by the
                    // mask's alpha, so only the mask's shape remains.
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    c.drawBitmap(mask, 0, 0, p);
                }
                return maskedBitmap;
            }
            return bitmap;
        }

        Bitmap getBg() {
            return bg;
        }

        @Override
        public int getSourceWidth() {
            return mask != null ? mask.getWidth() : (bitmap != null ? bitmap.getWidth() : 0);
        }

        @Override
        public int getSourceHeight() {
            return mask != null ? mask.getHeight() : (bitmap != null ? bitmap.getHeight() : 0);
        }

        /**
         * Recycles only the derived masked bitmap; the source, mask and background are supplied
         * from outside and left alone.
         */
        @Override
        protected void finalize() throws Throwable {
            if (maskedBitmap != null) {
                maskedBitmap.recycle();
                maskedBitmap = null;
            }
        }
    }

    /**
     * Android Simple Cache
     */
    private class ANCache implements Cache {
        Bitmap bitmap;
        ANGraphics graphics;
        int width;
        int height;

        ANCache(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public Graphics getGraphics() {
            // The bitmap and graphics are created together once, so every later call returns the
            // same drawing target.
            if (graphics == null) {
                bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
                graphics = new ANGraphics(width, height);
                graphics.canvas = new Canvas(bitmap);
            }
            return graphics;
        }

        @Override
        public void release() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        /**
         * A cache that was never drawn into also counts as released, since its bitmap is still
         * null.
         */
        public boolean isReleased() {
            return bitmap == null || bitmap.isRecycled();
        }
    }

    /**
     * Android Simple Graphics
     */
    private class ANGraphics implements Graphics {
        Canvas canvas;
        int width;
        int height;
        Rect tmp = new Rect();
        Rect src = new Rect();
        Rect dst = new Rect();
        Paint paint;

        public ANGraphics(int width, int height) {
            this.width = width;
            this.height = height;

            paint = new Paint();
            paint.setFilterBitmap(true);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int save() {
            return canvas.save();
        }

        @Override
        public void restore() {
            canvas.restore();
        }

        /**
         * The four clip getters query the canvas each time, so they follow any save, restore, clip
         * or translate done directly on the canvas.
         */
        @Override
        public int getClipX() {
            canvas.getClipBounds(tmp);
            return tmp.left;
        }

        @Override
        public int getClipY() {
            canvas.getClipBounds(tmp);
            return tmp.top;
        }

        @Override
        public int getClipWidth() {
            canvas.getClipBounds(tmp);
            return tmp.width();
        }

        @Override
        public int getClipHeight() {
            canvas.getClipBounds(tmp);
            return tmp.height();
        }

        @Override
        public boolean clipRect(int left, int top, int right, int bottom) {
            return canvas.clipRect(left, top, right, bottom);
        }

        @Override
        public boolean getClipBounds(Rect bounds) {
            return canvas.getClipBounds(bounds);
        }

        @Override
        public void translate(float dx, float dy) {
            canvas.translate(dx, dy);
        }

        /**
         * Border sizes become source pixels, e.g. framel = 250 on a 40-pixel-wide bitmap gives frl
         * = 10. When both side borders exceed w they are shared by their proportions: 250 and 250
         * on w = 15 gives 7.5 each. The vertical borders are handled the same way against h.
         */
        @Override
        public void drawFrame(Image img, int x, int y, int w, int h, int framel, int framer, int framet, int frameb,
                int alpha, int rotation, int flags) {
            ANImage image = (ANImage) img;
            Bitmap bitmap = image.getBitmap();
            if (bitmap == null)
                return;

            float srcW = bitmap.getWidth();
            float srcH = bitmap.getHeight();

            float frl = framel / 1000f * srcW;
            float frr = framer / 1000f * srcW;
            if (frl + frr > w) {
                frl = (float) framel / (framel + framer) * w;
                frr = w - frl;
            }

            float frt = framet / 1000f * srcH;
            float frb = frameb / 1000f * srcH;
            if (frt + frb > h) {
                frt = (float) framet / (framet + frameb) * h;
                frb = h - frt;
            }

            // Source edges are in bitmap pixels (srcFrr is the left edge of the right border);
            // destination edges are offsets from x, y with the same border widths, so corners keep
            // their size while edges stretch in one direction and the centre in both.
            int srcFrl = (int) frl;
            int srcFrr = (int) (srcW - frr);
            int srcFrw = (int) srcW;
            int srcFrt = (int) frt;
            int srcFrb = (int) (srcH - frb);
            int srcFrh = (int) srcH;
            int destX = x;
            int destFrl = x + (int) frl;
            int destFrr = x + (int) (w - frr);
            int destRight = x + w;
            int destY = y + 0;
            int destFrt = y + (int) frt;
            int destFrb = y + (int) (h - frb);
            int destBottom = y + h;

            // Canvas rotation turns around the canvas origin, not the frame, and is undone by the
            // matching restore at the end.
            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation);
            }
            paint.setAlpha(alpha);

            // Top row, drawn only when a top border exists; each corner needs its side border, and
            // the centre column needs source width left between the borders.
            if (frt > 0) {
                // Top Left
                if (frl > 0) {
                    src.set(0, 0, srcFrl, srcFrt);
                    dst.set(destX, destY, destFrl, destFrt);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }

                // Top Right
                if (frr > 0) {
                    src.set(srcFrr, 0, srcFrw, srcFrt);
                    dst.set(destFrr, destY, destRight, destFrt);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }

                // Top Center
                if (srcW > frl + frr) {
                    src.set(srcFrl, 0, srcFrr, srcFrt);
                    dst.set(destFrl, destY, destFrr, destFrt);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }
            }

            // Bottom row, with the same conditions as the top row.
            if (frb > 0) {
                // Bottom Left
                if (frl > 0) {
                    src.set(0, srcFrb, srcFrl, srcFrh);
                    dst.set(destX, destFrb, destFrl, destBottom);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }

                // Bottom Right
                if (frr > 0) {
                    src.set(srcFrr, srcFrb, srcFrw, srcFrh);
                    dst.set(destFrr, destFrb, destRight, destBottom);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }

                // Bottom Middle
                if (srcW > frl + frr) {
                    src.set(srcFrl, srcFrb, srcFrr, srcFrh);
                    dst.set(destFrl, destFrb, destFrr, destBottom);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }
            }

            // Middle row, drawn only when the source is taller than both vertical borders
            // together.
            if (srcH > frt + frb) {
                // Middle Left
                if (frl > 0) {
                    src.set(0, srcFrt, srcFrl, srcFrb);
                    dst.set(destX, destFrt, destFrl, destFrb);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }

                // Middle Right
                if (frr > 0) {
                    src.set(srcFrr, srcFrt, srcFrw, srcFrb);
                    dst.set(destFrr, destFrt, destRight, destFrb);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }

                // Center
                if (srcW > frl + frr) {
                    src.set(srcFrl, srcFrt, srcFrr, srcFrb);
                    dst.set(destFrl, destFrt, destFrr, destFrb);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }
            }

            if (rotation != 0) {
                canvas.restore();
            }
        }

        @Override
        public void drawImage(Image img, int x, int y, int alpha, int rotation, int flags) {
            // Uses the image's source size, which is the mask's size for masked images.
            drawImage(img, x, y, img.getSourceWidth(), img.getSourceHeight(), alpha, rotation, flags);
        }

        /**
         * Stretches the whole bitmap into w×h; the background, if any, is stretched into the same
         * rectangle first so it lies underneath.
         */
        public void drawImage(Image img, int x, int y, int w, int h, int alpha, int rotation, int flags) {
            ANImage image = (ANImage) img;
            Bitmap bitmap = image.getBitmap();
            if (bitmap == null)
                return;

            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation);
            }
            paint.setAlpha(alpha);
            dst.set(x, y, x + w, y + h);
            Bitmap bg = image.getBg();
            if (bg != null) {
                src.set(0, 0, bg.getWidth(), bg.getHeight());
                canvas.drawBitmap(bg, src, dst, paint);
            }
            src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, dst, paint);

            if (rotation != 0) {
                canvas.restore();
            }
        }
        /**
         * The same source rectangle is applied to the background in its own pixels, so the
         * background should have the image's dimensions to line up.
         */
        public void drawImage(Image img, int x, int y, int w, int h, int imgX, int imgY, int imgW, int imgH, int alpha,
                int rotation, int flags) {
            ANImage image = (ANImage) img;
            Bitmap bitmap = image.getBitmap();
            if (bitmap == null)
                return;

            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation);
            }
            paint.setAlpha(alpha);
            dst.set(x, y, x + w, y + h);
            Bitmap bg = image.getBg();
            if (bg != null) {
                src.set(imgX, imgY, imgX + imgW, imgY + imgH);
                canvas.drawBitmap(bg, src, dst, paint);
            }
            src.set(imgX, imgY, imgX + imgW, imgY + imgH);
            canvas.drawBitmap(bitmap, src, dst, paint);

            if (rotation != 0) {
                canvas.restore();
            }
        }
        /**
         * A fresh Paint is used so fill and stroke settings never leak into the shared paint used
         * for bitmaps. The width and height are turned into right and bottom edges.
         */
        public void drawRect(int x, int y, int w, int h, int color, boolean isFill) {
            Paint paint = new Paint();
            if (isFill) {
                paint.setStyle(Style.FILL);
            } else {
                paint.setStyle(Style.STROKE);
            }
            paint.setColor(color);
            canvas.drawRect(x, y, w + x, h + y, paint);
        }

        @Override
        public void drawText(String text, int x, int y, Paint paint, int alpha, int rotation) {
            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation);
            }
            paint.setAlpha(alpha);

            canvas.drawText(text, x, y, paint);

            if (rotation != 0) {
                canvas.restore();
            }
        }

        @Override
        public void drawCache(Cache cac, int x, int y, int w, int h, int alpha, int rotation) {
            ANCache cache = (ANCache) cac;
            Bitmap bitmap = cache.bitmap;
            if (rotation != 0) {
                canvas.save();
                canvas.rotate(rotation);
            }

            paint.setAlpha(alpha);

            src.set(0, 0, w, h);
            dst.set(x, y, x + w, y + h);
            canvas.drawBitmap(bitmap, src, dst, paint);

            if (rotation != 0) {
                canvas.restore();
            }
        }
    }

    /**
     * An OpenGL object that can free its resources.
     */
    private interface GLResource {
        void release();
    }

    /**
     * One entry of the GL clip stack: clipRect is in absolute target pixels and x, y is the
     * translation applied to drawing coordinates.
     */
    static class SaveState {
        Rect clipRect;
        int x;
        int y;

        @Override
        public String toString() {
            return String.format("Offset(%d, %d) Clip(%d,%d)-(%d,%d)", x, y, clipRect.left, clipRect.top, clipRect.right,
                    clipRect.bottom);
        }

        SaveState(Rect clipRect, int x, int y) {
            this.clipRect = clipRect;
            this.x = x;
            this.y = y;
        }

        /**
         * Copies the rectangle so a saved entry is not changed by later clipping of the live
         * state.
         */
        SaveState cloneState() {
            return new SaveState(new Rect(clipRect), x, y);
        }
    }

    /**
     * GL drawing target for the screen (cache == null) or for a cache. Drawing converts translated
     * pixel coordinates into centred ones (origin at the view centre) for the orthographic
     * projections, and each draw first restricts glScissor to the clip.
     */
    private class GLGraphics implements Graphics {
        /**
         * Null for the main graphics, which draws into the framebuffer found at surface creation.
         */
        GLCache cache;
        SaveState state = new SaveState(new Rect(), 0, 0);
        float width;
        float height;

        Vector<SaveState> stateStack = new Vector<SaveState>();
        private float[] vMatrix;
        private float[] proj;
        /**
         * Chooses the cache projection and an unflipped scissor rectangle instead of the screen
         * ones.
         */
        boolean isCache;

        GLGraphics(GLCache cache) {
            this.cache = cache;
        }

        /**
         * Must run before each use: lockCache calls it on every lock and onDrawFrame on every
         * attempt, because it empties the save stack and resets the clip to the full size and the
         * translation to zero.
         */
        void init(int width, int height, boolean isCache) {
            this.width = width;
            this.height = height;
            this.isCache = isCache;

            clearStateStack();

            if (!isCache) {
                // The matrices are shared arrays rather than copies, so recomputation in
                // onSurfaceChanged or onDrawFrame reaches every graphics object.
                vMatrix = vMatrixRoot;
                proj = projRoot;
            } else {
                vMatrix = vMatrixCache;
                proj = projCache;
            }
        }

        public int FBO() {
            return cache != null ? cache.fbo : rootFBO;
        }

        @Override
        public int getWidth() {
            return (int) width;
        }

        @Override
        public int getHeight() {
            return (int) height;
        }

        /**
         * Pushes a copy of the current state and always returns 0, not a depth; restore pops the
         * most recent entry.
         */
        @Override
        public int save() {
            stateStack.add(state.cloneState());
            return 0;
        }

        public void clearStateStack() {
            stateStack.clear();
            state.clipRect.set(0, 0, (int) width, (int) height);
            state.x = state.y = 0;
        }

        @Override
        public void restore() {
            if (stateStack.size() == 0)
                throw new RuntimeException("Trying to restore state when none was saved");

            state = stateStack.remove(stateStack.size() - 1);
        }

        @Override
        public boolean clipRect(int left, int top, int right, int bottom) {
            // Rect.intersect leaves the rectangle unchanged when there is no overlap, so the clip
            // is emptied explicitly. Example: clip (0,0)-(100,100), offset (10,10),
            // clipRect(0,0,50,200) gives (10,10)-(60,100).
            if (!state.clipRect.intersect(state.x + left, state.y + top, state.x + right, state.y + bottom)) {
                state.clipRect.setEmpty();
            }
            return !state.clipRect.isEmpty();
        }

        @Override
        public boolean getClipBounds(Rect bounds) {
            if (bounds != null) {
                // Converts the absolute clip back into translated coordinates by subtracting the
                // offset.
                bounds.set(state.clipRect.left - state.x, state.clipRect.top - state.y, state.clipRect.right
                        - state.x, state.clipRect.bottom - state.y);
            }
            return !state.clipRect.isEmpty();
        }

        @Override
        public int getClipX() {
            return state.clipRect.left - state.x;
        }

        @Override
        public int getClipY() {
            return state.clipRect.top - state.y;
        }

        @Override
        public int getClipWidth() {
            return state.clipRect.width();
        }

        @Override
        public int getClipHeight() {
            return state.clipRect.height();
        }

        /**
         * The offset is stored as ints, so each call drops the fractional part of its float
         * arguments.
         */
        @Override
        public void translate(float dx, float dy) {
            state.x += dx;
            state.y += dy;
        }

        /**
         * Intersects the clip with the draw's absolute bounds and programs glScissor with the
         * result; false means there is nothing to draw. Screen pixels count y from the bottom, so
         * the rectangle is flipped: with height 800, rows 100 to 300 become glScissor y = 500,
         * height 200. The cache projection is already flipped, so its rows are used as they are.
         * tmpRect is the view's shared scratch rectangle.
         */
        private boolean applyScissorClip(int x, int y, int w, int h) {
            boolean clipped = false;
            if (!state.clipRect.isEmpty()) {
                tmpRect.set(state.clipRect.left, state.clipRect.top, state.clipRect.right, state.clipRect.bottom);
                if (tmpRect.intersect(x, y, x + w, y + h)) {
                    clipped = true;
                    if (!isCache) {
                        glScissor(tmpRect.left, (int) height - tmpRect.bottom, tmpRect.width(), tmpRect.height());
                    } else {
                        glScissor(tmpRect.left, tmpRect.top, tmpRect.width(), tmpRect.height());
                    }
                }
            }
            return clipped;
        }

        /*
         * Graphics used must be the current one (drawn by the current cache
         * rendering)
         */
        @Override
        public void drawCache(Cache cac, int myX, int myY, int w, int h, int alpha, int rotation) {
            // Only the graphics on top of graphicsStack has its framebuffer bound, so drawing
            // through any other would land in the wrong target.
            if (graphicsStack.elementAt(graphicsStack.size() - 1) != this)
                throw new RuntimeException("Used graphics is not the current one");

            GLCache cache = (GLCache) cac;
            if (applyScissorClip(state.x + myX, state.y + myY, w, h)) {
                // Subtracting half the view size moves the origin to the view centre, where the
                // projections place it; e.g. x = 0 in an 800-wide view becomes -400, the left
                // edge.
                float destX = state.x + myX - viewWidth / 2;
                float destY = state.y + myY - viewHeight / 2;
                float destRight = state.x + myX + w - viewWidth / 2;
                float destBottom = state.y + myY + h - viewHeight / 2;

                float[] matrix = vMatrix;
                if (rotation != 0) {
                    float destXMid = (destRight + destX) / 2;
                    float destYMid = (destBottom + destY) / 2;
                    matrix = calcRotationMatrix(rotation, destXMid, destYMid);
                }

                // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the standard blend for premultiplied-alpha
                // colours.
                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                // Only the used part of the cache texture is sampled: w = 100 from a 400-wide
                // cache gives s up to 0.25.
                drawTexture(cache.Handle(), matrix, 0, 0, (float) w / cache.texture.texWidth, (float) h
                        / cache.texture.texHeight, destX, destY, destRight, destBottom, alpha, GL_DONT_DITHER);
            }
        }

        @Override
        public void drawImage(Image image, int myX, int myY, int alpha, int rotation, int flags) {
            drawImage(image, myX, myY, image.getSourceWidth(), image.getSourceHeight(), alpha, rotation, flags);
        }

        @Override
        public void drawImage(Image img, int myX, int myY, int w, int h, int alpha, int rotation, int flags) {
            if (graphicsStack.elementAt(graphicsStack.size() - 1) != this)
                throw new RuntimeException("Used graphics is not the current one");

            GLImage image = ((GLImage) img);
            // Validation reloads a changed bitmap and builds the masked texture before any drawing
            // uses them.
            image.validate();

            if (applyScissorClip(state.x + myX, state.y + myY, w, h)) {
                GLTexture texture = image.texture;
                // For masked images the composited texture replaces the base one.
                if (image.maskedTexture != null) {
                    texture = image.maskedTexture;
                }

                float destX = state.x + myX - viewWidth / 2;
                float destY = state.y + myY - viewHeight / 2;
                float destRight = state.x + myX + w - viewWidth / 2;
                float destBottom = state.y + myY + h - viewHeight / 2;

                float[] matrix = vMatrix;
                if (rotation != 0) {
                    float destXMid = (destRight + destX) / 2;
                    float destYMid = (destBottom + destY) / 2;
                    matrix = calcRotationMatrix(rotation, destXMid, destYMid);
                }

                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                // The background texture is drawn first, into the same rectangle, so the image
                // lies on top of it.
                if (image.bg != null) {
                    drawTexture(image.bg.Handle(), matrix, 0, 0, 1, 1, destX, destY, destRight, destBottom, alpha,
                            flags);
                }
                
                drawTexture(texture.Handle(), matrix, 0, 0, 1, 1, destX, destY, destRight, destBottom, alpha, flags);
            }
        }

        @Override
        public void drawImage(Image img, int myX, int myY, int w, int h, int imgX, int imgY, int imgW, int imgH, int alpha, int rotation, int flags) {
            if (graphicsStack.elementAt(graphicsStack.size() - 1) != this)
                throw new RuntimeException("Used graphics is not the current one");

            GLImage image = ((GLImage) img);
            image.validate();

            if (applyScissorClip(state.x + myX, state.y + myY, w, h)) {
                GLTexture texture = image.texture;
                if (image.maskedTexture != null) {
                    texture = image.maskedTexture;
                }

                float destX = state.x + myX - viewWidth / 2;
                float destY = state.y + myY - viewHeight / 2;
                float destRight = state.x + myX + w - viewWidth / 2;
                float destBottom = state.y + myY + h - viewHeight / 2;

                float[] matrix = vMatrix;
                if (rotation != 0) {
                    float destXMid = (destRight + destX) / 2;
                    float destYMid = (destBottom + destY) / 2;
                    matrix = calcRotationMatrix(rotation, destXMid, destYMid);
                }

                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                if (image.bg != null) {
                    // Source pixels are normalized by each texture's own size, e.g. imgX = 50,
                    // imgW = 100 on a 200-wide texture samples s from 0.25 to 0.75.
                    drawTexture(image.bg.Handle(), matrix, (float) imgX / image.bg.texWidth, (float) imgY / image.bg.texHeight, (float) (imgX + imgW) / image.bg.texWidth, (float) (imgY + imgH) / image.bg.texHeight, destX, destY, destRight, destBottom, alpha, flags);
                }
                drawTexture(texture.Handle(), matrix, (float) imgX / texture.texWidth, (float) imgY / texture.texHeight, (float) (imgX + imgW) / texture.texWidth, (float) (imgY + imgH) / texture.texHeight, destX, destY, destRight, destBottom, alpha, flags);
            }
        }

        /*
         * Graphics used must be the current one (drawn by the current cache
         * rendering)
         */
        @Override
        public void drawFrame(Image img, int myX, int myY, int w, int h, int framel, int framer, int framet, int frameb,
                int alpha, int rotation, int flags) {
            if (graphicsStack.elementAt(graphicsStack.size() - 1) != this)
                throw new RuntimeException("Used graphics is not the current one");

            GLImage image = ((GLImage) img);
            image.validate();

            if (applyScissorClip(state.x + myX, state.y + myY, w, h)) {
                GLTexture texture = image.texture;
                if (image.maskedTexture != null)
                    texture = image.maskedTexture;
                int handle = texture.Handle();

                // Border sizes are measured against the texture size, which is the scaled size
                // when the bitmap exceeded the maximum texture size.
                float srcW = texture.texWidth;
                float srcH = texture.texHeight;

                float frl = framel / 1000f * srcW;
                float frr = framer / 1000f * srcW;
                if (frl + frr > w) {
                    frl = (float) framel / (framel + framer) * w;
                    frr = w - frl;
                }

                float frt = framet / 1000f * srcH;
                float frb = frameb / 1000f * srcH;
                if (frt + frb > h) {
                    frt = (float) framet / (framet + frameb) * h;
                    frb = h - frt;
                }

                // Texture coordinates of the border edges; srcFrw and srcFrh always come out as 1.
                float srcFrl = frl / texture.texWidth;
                float srcFrr = (srcW - frr) / texture.texWidth;
                float srcFrw = srcW / texture.texWidth;
                float srcFrt = frt / texture.texHeight;
                float srcFrb = (srcH - frb) / texture.texHeight;
                float srcFrh = srcH / texture.texHeight;

                // Destination edges in centred coordinates; the borders keep their pixel size and
                // the middle pieces stretch.
                float destX = state.x + myX - viewWidth / 2;
                float destFrl = state.x + myX + frl - viewWidth / 2;
                float destFrr = state.x + myX + w - frr - viewWidth / 2;
                float destRight = state.x + myX + w - viewWidth / 2;
                float destY = state.y + myY - viewHeight / 2;
                float destFrt = state.y + myY + frt - viewHeight / 2;
                float destFrb = state.y + myY + h - frb - viewHeight / 2;
                float destBottom = state.y + myY + h - viewHeight / 2;

                float[] matrix = vMatrix;
                if (rotation != 0) {
                    float destXMid = (destRight + destX) / 2;
                    float destYMid = (destBottom + destY) / 2;
                    matrix = calcRotationMatrix(rotation, destXMid, destYMid);
                }

                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

                if (frt > 0) {
                    // Top Left
                    if (frl > 0) {
                        drawTexture(handle, matrix, 0, 0, srcFrl, srcFrt, destX, destY, destFrl, destFrt, alpha, flags);
                    }

                    // Top Right
                    if (frr > 0) {
                        drawTexture(handle, matrix, srcFrr, 0, srcFrw, srcFrt, destFrr, destY, destRight, destFrt,
                                alpha, flags);
                    }

                    // Top Center
                    if (srcW > frl + frr) {
                        drawTexture(handle, matrix, srcFrl, 0, srcFrr, srcFrt, destFrl, destY, destFrr, destFrt, alpha,
                                flags);
                    }
                }

                if (frb > 0) {
                    // Bottom Left
                    if (frl > 0) {
                        drawTexture(handle, matrix, 0, srcFrb, srcFrl, srcFrh, destX, destFrb, destFrl, destBottom,
                                alpha, flags);
                    }

                    // Bottom Right
                    if (frr > 0) {
                        drawTexture(handle, matrix, srcFrr, srcFrb, srcFrw, srcFrh, destFrr, destFrb, destRight,
                                destBottom, alpha, flags);
                    }

                    // Bottom Middle
                    if (srcW > frl + frr) {
                        drawTexture(handle, matrix, srcFrl, srcFrb, srcFrr, srcFrh, destFrl, destFrb, destFrr,
                                destBottom, alpha, flags);
                    }
                }

                if (srcH > frt + frb) {
                    // Middle Left
                    if (frl > 0) {
                        drawTexture(handle, matrix, 0, srcFrt, srcFrl, srcFrb, destX, destFrt, destFrl, destFrb, alpha,
                                flags);
                    }

                    // Middle Right
                    if (frr > 0) {
                        drawTexture(handle, matrix, srcFrr, srcFrt, srcFrw, srcFrb, destFrr, destFrt, destRight,
                                destFrb, alpha, flags);
                    }

                    // Center
                    if (srcW > frl + frr) {
                        drawTexture(handle, matrix, srcFrl, srcFrt, srcFrr, srcFrb, destFrl, destFrt, destFrr, destFrb,
                                alpha, flags);
                    }
                }
            }
        }

        /**
         * Rotates about (dx, dy) by translating there, rotating around z and translating back,
         * then applies the view and this graphics' projection. The result lives in the shared
         * vRotMatrix and is valid only until the next rotated draw.
         */
        private float[] calcRotationMatrix(int rotation, float dx, float dy) {
            Matrix.setIdentityM(vRotMatrix, 0);
            Matrix.translateM(vRotMatrix, 0, dx, dy, 0);
            Matrix.rotateM(vRotMatrix, 0, rotation, 0, 0, 1);
            Matrix.translateM(vRotMatrix, 0, -dx, -dy, 0);

            Matrix.multiplyMM(vTemp2Matrix, 0, view, 0, vRotMatrix, 0);
            Matrix.multiplyMM(vRotMatrix, 0, proj, 0, vTemp2Matrix, 0);
            return vRotMatrix;
        }

        @Override
        public void drawText(String text, int myX, int myY, Paint paint, int alpha, int rotation) {
            if (graphicsStack.elementAt(graphicsStack.size() - 1) != this)
                throw new RuntimeException("Used graphics is not the current one");

            // Null or empty text draws nothing.
            if (text == null || text.length() <= 0)
                return;
            // Text is cached as a texture keyed by colour, alignment, size and content, so
            // repeating the same string with the same paint reuses the upload.
            String textId = textId(text, paint);

            GLTexture texture = texturesMap.get(textId);

            if (texture == null) {
                // The constructor registers the texture in texturesMap under textId, so the next
                // call finds it there.
                texture = new GLTexture(textId, text, paint);
            }

            // textXDiff moves the box for alignment and textYDiff is the ascent (negative), so myY
            // acts as the baseline, as with Canvas.drawText.
            if (applyScissorClip(state.x + myX + (int) texture.textXDiff, state.y + myY + (int) texture.textYDiff,
                    texture.width, texture.height)) {
                float destX = texture.textXDiff + myX + state.x - viewWidth / 2;
                float destY = texture.textYDiff + myY + state.y - viewHeight / 2;
                float destRight = texture.textXDiff + myX + state.x + texture.texWidth - viewWidth / 2;
                float destBottom = texture.textYDiff + myY + state.y + texture.texHeight - viewHeight / 2;

                float[] matrix = vMatrix;
                if (rotation != 0) {
                    float destXMid = (destRight + destX) / 2;
                    float destYMid = (destBottom + destY) / 2;
                    matrix = calcRotationMatrix(rotation, destXMid, destYMid);
                }

                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
                drawTexture(texture.Handle(), matrix, 0, 0, 1, 1, destX, destY, destRight, destBottom, alpha,
                        GL_DONT_DITHER);
            }

        }

        @Override
        public void drawRect(int myX, int myY, int w, int h, int color, boolean isFill) {
            if (graphicsStack.elementAt(graphicsStack.size() - 1) != this)
                throw new RuntimeException("Used graphics is not the current one");

            if (applyScissorClip(state.x + myX, state.y + myY, w, h)) {
                if (isFill) {
                    // The colour is ARGB: 0x80FF0000 gives a = 0.5, r = 1, g = 0, b = 0. glClear
                    // obeys the scissor set above, so only the clipped rectangle is replaced,
                    // alpha included.
                    float a = ((color >> 24) & 0xFF) / 255f;
                    float r = ((color >> 16) & 0xFF) / 255f;
                    float g = ((color >> 8) & 0xFF) / 255f;
                    float b = ((color >> 0) & 0xFF) / 255f;
                    glClearColor(r, g, b, a);
                    glClear(GL_COLOR_BUFFER_BIT);
                } else {
                    // Outlines blend by source alpha; the left and top edges move in by one pixel
                    // so the line stays inside the rectangle.
                    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
                    float destX = state.x + myX + 1 - viewWidth / 2;
                    float destY = state.y + myY + 1- viewHeight / 2;
                    float destRight = state.x + myX + w - viewWidth / 2;
                    float destBottom = state.y + myY + h - viewHeight / 2;
                    GLView.this.drawRect(vMatrix, destX, destY, destRight, destBottom, color);
                }
            }
        }
    }

    /**
     * Wrapper for an OpenGL texture. The texture may have dimensions different
     * from the bitmap if the bitmap is to big for an opengl texture.
     */
    private class GLTexture implements GLResource {
        int handle = 0;
        int width;
        /**
         * Size actually uploaded; smaller than width and height when the source exceeded
         * maxTextureSize.
         */
        int texWidth;
        int height;
        int texHeight;
        Bitmap bitmap;
        String id;
        /**
         * Offset from the draw point to the top-left of the text box: the font ascent, which is
         * negative.
         */
        float textYDiff;
        float textXDiff;
        String text;
        Paint paint;
        GLTexture next;
        GLTexture prev;

        @Override
        public String toString() {
            return String.format("Id:%s Handle:%d Size(%dx%d) bitmap:%b", id, handle, width, height, bitmap != null);
        }

        /**
         * Registers itself under id; a null id, as used by caches, is not registered.
         */
        public GLTexture(String id, int handle, int width, int height) {
            this.texWidth = this.width = width;
            this.texHeight = this.height = height;
            this.id = id;
            this.handle = handle;
            newTexture(id, this);
        }

        /**
         * A null bitmap leaves the size at 0, and Handle() then has nothing to upload.
         */
        public GLTexture(String id, Bitmap bitmap) {
            if (bitmap != null) {
                this.width = bitmap.getWidth();
                this.height = bitmap.getHeight();
            }
            this.id = id;
            this.bitmap = bitmap;
            this.texWidth = width;
            this.texHeight = height;
            newTexture(id, this);
        }

        public GLTexture(String id, String text, Paint paint) {

            // Width is the measured text plus a 2-pixel margin, capped at the view width: a
            // measure of 97.6 rounds to 98, giving 100. Height is the rounded font spacing plus 2.
            this.width = Math.round(paint.measureText(text)) + 2;
            this.texWidth = width;
            if (texWidth > getWidth()) {
                this.width = getWidth();
                this.texWidth = width;
            }
            this.height = Math.round(paint.getFontSpacing()) + 2;
            this.texHeight = height;
            this.id = id;
            this.text = text;
            this.paint = paint;

            this.textYDiff = paint.ascent();
            this.textXDiff = 0;
            // Centre alignment starts the box half a width to the left of x (width 100 gives -50);
            // right alignment a full width.
            switch (paint.getTextAlign()) {
            case CENTER:
                this.textXDiff = -width / 2f;
                break;
            case RIGHT:
                this.textXDiff = -width;
                break;
            default:
                break;
            }
            newTexture(id, this);
        }

        /**
         * Uploads on first use when there is a bitmap or text to upload and moves the texture to
         * the LRU front. Returns 0 when nothing could be uploaded, which drawTexture treats as
         * "draw nothing".
         */
        public int Handle() {
            if (handle == 0 && (bitmap != null || text != null)) {
                initTexture();
            }
            queueTexture(this);

            return handle;
        }

        /**
         * Renders into one bitmap shared by all text textures, recreated when smaller than view
         * width × height. It is cleared, then the text is drawn shifted by the alignment and
         * ascent offsets so the box's top-left lands at (0,0). The pixels are only valid until the
         * next text is prepared, so initTexture uploads them at once.
         */
        public Bitmap prepareText(String text, int width, int height, Paint paint) {
            if (textBitmap == null || textBitmap.getHeight() < height || textBitmap.getWidth() < getWidth()) {
                if (textBitmap != null)
                    textBitmap.recycle();

                textBitmap = Bitmap.createBitmap(getWidth(), height, Bitmap.Config.ARGB_8888);
            }
            Canvas c = new Canvas(textBitmap);
            c.drawColor(Color.TRANSPARENT, Mode.CLEAR);
            c.drawText(text, -textXDiff, -textYDiff, paint);

            return textBitmap;
        }

        /**
         * Creates the GL texture with linear filtering and edge clamping, scales the bitmap down
         * if it exceeds maxTextureSize, converts its pixels into a buffer and uploads them.
         */
        public void initTexture() {
            if (text != null) {
                bitmap = prepareText(text, width, height, paint);
            }
            if (bitmap != null) {
                int[] textureHandles = new int[1];
                glGenTextures(1, textureHandles, 0);
                checkGLError("glGenTextures", this);
                handle = textureHandles[0];

                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GL_TEXTURE_2D, handle);
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

                // Byte alignment lets rows of 16-bit formats with odd widths be read without
                // padding.
                glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

                Bitmap textureBitmap = null;
                // Scaling keeps the aspect ratio: 4000×1000 with a 2048 limit becomes 2048 wide
                // and 1000 × 2048 / 4000 = 512 high. The second check then covers sources that are
                // still too tall.
                if (texWidth > maxTextureSize) {
                    texWidth = maxTextureSize;
                    texHeight = height * maxTextureSize / width;
                }
                if (texHeight > maxTextureSize) {
                    texHeight = maxTextureSize;
                    texWidth = width * maxTextureSize / height;
                }
                if (texWidth != width || texHeight != height) {
                    try {
                        textureBitmap = Bitmap.createScaledBitmap(bitmap, texWidth, texHeight, true);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        Log.e(LOG_TAG, "Out of memory while trying to rescale bitmap");
                        release();
                        throw new GLErrorException("Out of memory while trying to rescale bitmap", GL_OUT_OF_MEMORY);
                    }
                } else {
                    textureBitmap = bitmap;
                }

                Buffer buffer = null;
                int internalformat = 0;
                int format = 0;
                int type = 0;
                // The bitmap's config chooses the GL format and the conversion; a null config
                // takes the 8888 path.
                Config bitmapConfig = textureBitmap.getConfig();
                if (bitmapConfig != null)
                    switch (bitmapConfig) {
                    case ARGB_8888:
                        internalformat = GL_RGBA;
                        format = GL_RGBA;
                        type = GL_UNSIGNED_BYTE;
                        buffer = convertBitmap(textureBitmap, texWidth, texHeight, texWidth, texHeight);
                        break;
                    case ARGB_4444:
                        internalformat = GL_RGBA4;
                        format = GL_RGBA;
                        type = GL_UNSIGNED_SHORT_4_4_4_4;
                        buffer = convertBitmap4444(textureBitmap, texWidth, texHeight, texWidth, texHeight);
                        break;
                    case RGB_565:
                        internalformat = GL_RGB;
                        format = GL_RGB;
                        type = GL_UNSIGNED_SHORT_5_6_5;
                        buffer = convertBitmap565(textureBitmap, texWidth, texHeight, texWidth, texHeight);
                        break;
                    default:
                        break;
                    }
                else {
                    internalformat = GL_RGBA;
                    format = GL_RGBA;
                    type = GL_UNSIGNED_BYTE;
                    buffer = convertBitmap(textureBitmap, texWidth, texHeight, texWidth, texHeight);
                }

                // The scaled copy is only needed for the upload; the original bitmap stays with
                // the texture.
                if (textureBitmap != bitmap)
                    textureBitmap.recycle();

                // For text, bitmap points at the shared text bitmap, so the reference is dropped;
                // text is kept so the texture can be rendered again after a release.
                if (text != null)
                    bitmap = null;
                glTexImage2D(GL_TEXTURE_2D, 0, internalformat, texWidth, texHeight, 0, format, type, buffer);

                checkGLError("glTexImage2D", this);
            }
        }

        /**
         * Allocates bufferWidth × bufferHeight shorts and lets the native helper fill them from
         * the bitmap.
         */
        private Buffer convertBitmap565(Bitmap bitmap, int width, int height, int bufferWidth, int bufferHeight) {
            short[] data = null;
            try {
                data = new short[bufferWidth * bufferHeight];
            } catch (OutOfMemoryError e) {
                System.gc();
                Log.e(LOG_TAG, "Out of memory while trying to convert bitmap");
                release();
                throw new GLErrorException("Out of memory while trying to convert bitmap", GL_OUT_OF_MEMORY);
            }

            convertBitmapData565(data, bitmap, width, height, bufferWidth, bufferHeight);
            return ShortBuffer.wrap(data);
        }

        private Buffer convertBitmap4444(Bitmap bitmap, int width, int height, int bufferWidth, int bufferHeight) {
            short[] data = null;
            try {
                data = new short[bufferWidth * bufferHeight];
            } catch (OutOfMemoryError e) {
                System.gc();
                Log.e(LOG_TAG, "Out of memory while trying to convert bitmap");
                release();
                throw new GLErrorException("Out of memory while trying to convert bitmap", GL_OUT_OF_MEMORY);
            }

            convertBitmapData4444(data, bitmap, width, height, bufferWidth, bufferHeight);
            return ShortBuffer.wrap(data);
        }

        /**
         * Reads the top-left width × height pixels with a row stride of bufferWidth, which also
         * crops the wider shared text bitmap, then lets the native helper convert the array in
         * place before wrapping it.
         */
        private Buffer convertBitmap(Bitmap bitmap, int width, int height, int bufferWidth, int bufferHeight) {

            int[] data;
            try {
                data = new int[bufferWidth * bufferHeight];
            } catch (OutOfMemoryError e) {
                System.gc();
                Log.e(LOG_TAG, "Out of memory while trying to convert bitmap");
                release();
                throw new GLErrorException("Out of memory while trying to convert bitmap", GL_OUT_OF_MEMORY);
            }
            bitmap.getPixels(data, 0, bufferWidth, 0, 0, width, height);
            convertBitmapData(data, width, height, bufferWidth, bufferHeight);
            return IntBuffer.wrap(data);
        }

        /**
         * For id-based bitmap textures, asks getBitmap(id) again; when it returns a different
         * bitmap the old GL texture is dropped, the texture re-registered under its id and
         * resized, and false is returned so GLImage rebuilds its masked texture. Text and id-less
         * textures always report true.
         */
        public boolean validate() {
            if (text == null && id != null) {
                if (id.split(".").length > 1)
                    throw new RuntimeException("validate() is called on a masked bitmap");

                Bitmap currentBitmap = getBitmap(id);
                if (currentBitmap != bitmap) {
                    release();
                    // release() only unmaps queued textures, so the id is removed explicitly;
                    // otherwise newTexture would throw on the duplicate id.
                    texturesMap.remove(id);
                    newTexture(id, this);
                    bitmap = currentBitmap;
                    if (bitmap != null) {
                        width = texWidth = bitmap.getWidth();
                        height = texHeight = bitmap.getHeight();
                    }
                    return false;
                }
            }
            return true;
        }

        public boolean hasTexture() {
            return handle != 0;
        }

        /**
         * A texture alone in the list has no links, so it is recognized by being textureFirst.
         */
        public boolean isInQueue() {
            return (prev != null || next != null || textureFirst == this);
        }

        public boolean isReleased() {
            return handle == 0 && (bitmap == null || bitmap.isRecycled() || id == null);
        }

        /**
         * Unlinking comes first, so the removeTexture → release → removeTexture chain stops at the
         * second call, which finds the texture no longer queued. Bitmaps fetched by id are dropped
         * since getBitmap can provide them again; id-less ones are kept so they can be
         * re-uploaded. The delete is queued to the GL thread because release may run on other
         * threads, including the finalizer.
         */
        @Override
        public void release() {
            removeTexture(this);

            if (bitmap != null && id != null) {
                bitmap = null;
            }
            if (handle != 0) {
                final int h = handle;
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        glDeleteTextures(1, new int[] { h }, 0);
                    }
                });
                // Zeroing right away makes Handle() upload again on next use.
                handle = 0;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            release();
        }
    }

    /**
     * OpenGL specific image. It wraps a texture.
     */
    private class GLImage implements Image {
        GLTexture texture;
        GLTexture maskedTexture;
        GLTexture mask;
        GLTexture bg;

        @Override
        public String toString() {
            return String.format("MainId:%s mask:%b bg:%b masked:%b", texture.id, mask != null, bg != null,
                    maskedTexture != null);
        }

        private GLImage(GLTexture texture, GLTexture mask, GLTexture bg) {
            this.texture = texture;
            this.mask = mask;
            this.bg = bg;
        }

        @Override
        public int getSourceWidth() {
            return (mask != null ? mask.width : (texture != null ? texture.width : 0));
        }

        @Override
        public int getSourceHeight() {
            return (mask != null ? mask.height : (texture != null ? texture.height : 0));
        }

        /**
         * A changed base texture invalidates the composite, which removeTexture also releases and
         * unmaps; the mask and background are revalidated, and a missing composite is rebuilt.
         */
        protected void validate() {
            if (texture != null) {
                boolean ret = texture.validate();
                if (maskedTexture != null && !ret) {
                    removeTexture(maskedTexture);
                    maskedTexture = null;
                }
            }
            if (mask != null) {
                mask.validate();
            }
            if (bg != null) {
                bg.validate();
            }
            if (mask != null && maskedTexture == null) {
                forceMask();
            }
        }

        /**
         * Composites base and mask into a mask-sized cache and stores its texture under
         * "baseId,maskId", the key createImage looks up first. The base is centre-cropped to the
         * mask's aspect ratio in texture coordinates, the same rule the canvas path uses, then
         * multiplied by the mask's alpha.
         */
        private void forceMask() {
            String id = texture.id + "," + mask.id;
            maskedTexture = texturesMap.get(id);
            if (maskedTexture == null || maskedTexture.isReleased()) {
                // These draws bypass applyScissorClip, so the scissor left by an earlier draw is
                // switched off to let the whole cache be written.
                glDisable(GL_SCISSOR_TEST);

                GLCache temp = new GLCache(mask.texWidth, mask.texHeight);
                caches.put(temp, temp);
                // lockCache pushes this temporary graphics and unlockCacheAndConvertToTexture pops
                // it, so the two calls must stay paired.
                GLGraphics graphics = (GLGraphics) lockCache(temp, false);

                RectF dstRect = new RectF();
                // The translation is 0 after lockCache, so the rectangle spans the mask size
                // starting at the cache's origin.
                dstRect.left = graphics.state.x - viewWidth / 2;
                dstRect.top = graphics.state.y - viewHeight / 2;
                dstRect.right = graphics.state.x + mask.texWidth - viewWidth / 2;
                dstRect.bottom = graphics.state.y + mask.texHeight - viewHeight / 2;
                RectF srcRect = new RectF();
                float textureRatio = texture.texWidth / (float) texture.texHeight;
                float maskRatio = mask.texWidth / (float) mask.texHeight;
                if (maskRatio > textureRatio) {
                    float ratio = mask.texWidth / (float) texture.texWidth;
                    float srcHeight = mask.texHeight / ratio;
                    float srcTop = (texture.texHeight - srcHeight) / 2;
                    srcRect.set(0, srcTop / texture.texHeight, 1, (srcTop + srcHeight) / texture.texHeight);
                } else {
                    float ratio = mask.texHeight / (float) texture.texHeight;
                    float srcWidth = mask.texWidth / ratio;
                    float srcLeft = (texture.texWidth - srcWidth) / 2;
                    srcRect.set(srcLeft / texture.texWidth, 0, (srcLeft + srcWidth) / texture.texWidth, 1);
                }

                glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
                drawTexture(texture.Handle(), graphics.vMatrix, srcRect.left, srcRect.top, srcRect.right,
                        srcRect.bottom, dstRect.left, dstRect.top, dstRect.right, dstRect.bottom, 0xFF,
                        Graphics.GL_DONT_DITHER);

                // GL_ZERO with GL_SRC_ALPHA keeps the drawn base colour scaled by the mask's
                // alpha, discarding the mask's colour.
                glBlendFunc(GL_ZERO, GL_SRC_ALPHA);
                drawTexture(mask.Handle(), graphics.vMatrix, 0, 0, 1, 1, dstRect.left, dstRect.top, dstRect.right,
                        dstRect.bottom, 0xFF, Graphics.GL_DONT_DITHER);

                // Restores the default blend set in onSurfaceCreated before the framebuffer is
                // switched back.
                glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
                maskedTexture = unlockCacheAndConvertToTexture(temp, id);
                glEnable(GL_SCISSOR_TEST);
            }
        }
    }

    /**
     * OpenGL specific cache. It wraps a texture attached to its own frame
     * buffer object.
     */
    private class GLCache implements Cache, GLResource {

        GLTexture texture;
        GLGraphics graphics;
        int fbo = 0;

        private GLCache(int width, int height) {
            // The texture starts with handle 0 and no id, so it is kept out of texturesMap until
            // converted.
            this.texture = new GLTexture(null, 0, width, height);
        }

        @Override
        public int getWidth() {
            return texture.width;
        }

        @Override
        public int getHeight() {
            return texture.height;
        }

        public int Handle() {
            return texture.Handle();
        }

        @Override
        public Graphics getGraphics() {
            return graphics;
        }

        /**
         * Creates the framebuffer and an empty RGBA texture of the cache size and attaches one to
         * the other, restoring the previously bound framebuffer afterwards so a nested lock does
         * not disturb the outer target. The texture is queued, so its bytes count toward
         * texturesSize and it can be evicted like any other.
         */
        public void validate() {
            if (fbo == 0) {
                int[] oldFbo = new int[1];
                glGetIntegerv(GL_FRAMEBUFFER_BINDING, oldFbo, 0);

                int[] FBO = new int[1];
                glGenFramebuffers(1, FBO, 0);
                checkGLError("glGenFramebuffers", this);

                // Graphics is created together with the framebuffer, which is why getGraphics is
                // null before the first lock.
                graphics = new GLGraphics(this);
                this.fbo = FBO[0];

                glBindFramebuffer(GL_FRAMEBUFFER, fbo);
                checkGLError("glBindFramebuffer init " + fbo, this);

                int[] textureHandles = new int[1];
                glGenTextures(1, textureHandles, 0);
                checkGLError("glGenTextures", this);
                texture.handle = textureHandles[0];

                queueTexture(texture);

                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GL_TEXTURE_2D, texture.handle);
                // Nearest filtering suits the 1:1 copies made of cache contents.
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
                glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

                // Passing null allocates the texture storage without uploading pixels.
                glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, texture.texWidth, texture.texHeight, 0, GL_RGBA,
                        GL_UNSIGNED_BYTE, null);
                checkGLError("glTexImage2D", this);

                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture.handle, 0);
                checkGLError("glFramebufferTexture2D " + fbo, this);
                glBindTexture(GL_TEXTURE_2D, 0);
                glBindFramebuffer(GL_FRAMEBUFFER, oldFbo[0]);
                checkGLError("glBindFramebuffer init back " + oldFbo[0], this);
            } else {
                // Moves the texture to the head of the LRU queue
                queueTexture(texture);
            }
        }

        /**
         * Frees the texture, queues the framebuffer deletion onto the GL thread and drops the
         * cache from the live set.
         */
        @Override
        public void release() {
            if (texture != null) {
                texture.release();
                texture = null;
            }
            if (fbo != 0) {
                final int f = fbo;
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        glDeleteFramebuffers(1, new int[] { f }, 0);
                    }
                });
                fbo = 0;
            }
            caches.remove(this);
        }

        @Override
        public boolean isReleased() {
            // Released after release() or conversion (texture null), or when its texture was
            // evicted while the framebuffer still exists; onDrawFrame then builds a new main
            // cache.
            return texture == null || (fbo != 0 && texture.isReleased());
        }

        @Override
        protected void finalize() throws Throwable {
            release();
        }
    }

    /**
     * The class used to propagate errors to the upper layers in order to be
     * able to handle out of memory situations
     */
    static class GLErrorException extends RuntimeException {
        public GLErrorException(String glCommand, int err) {
            super(String.format(GL_EXCEPTION_MSG, err, glCommand));
        }
    }

    /**
     * Shared vertex shader for both bitmap programs: transforms each corner by vMatrix and passes
     * the texture coordinate through.
     */
    private final static String BitmapVertexShaderCode = "" + "uniform mat4 vMatrix;" + "attribute vec4 vPosition;"
            + "attribute vec2 vTexCoord;" + "varying vec2 texCoord;" + "void main(){" + "  texCoord = vTexCoord;"
            + "  gl_Position = vMatrix * vPosition;" + "}";

    private final static String BitmapFragmentShaderCode = "" + "precision mediump float;" + "varying vec2 texCoord;"
            + "uniform sampler2D vTexture;" + "void main(){" + "  gl_FragColor = texture2D(vTexture, texCoord);" + "}";

    /**
     * Multiplies all four channels by alpha, which fits the premultiplied blend used for images.
     */
    private final static String BitmapFragmentAlphaShaderCode = "" + "precision mediump float;"
            + "varying vec2 texCoord;" + "uniform sampler2D vTexture;" + "uniform float alpha;" + "void main(){"
            + "  gl_FragColor = texture2D(vTexture, texCoord) * alpha;" + "}";

    /**
     * Vertex shader of the outline program used by drawRect; vColor sets the line colour.
     */
    private final static String RectVertexShaderCode = "" + "uniform mat4 vMatrix;" + "attribute vec4 vPosition;"
            + "void main(){" + "  gl_Position = vPosition * vMatrix;" + "}";

    private final static String RectFragmentShaderCode = "" + "precision mediump float;" + "uniform vec4 vColor;"
            + "void main(){" + "  gl_FragColor = vColor;" + "}";

    private static String GL_EXCEPTION_MSG = "Error %d in command %s";

    /**
     * Native converters from the glhelper library loaded below; only the convertBitmap methods
     * call them.
     */
    private static native void convertBitmapData(int[] data, int width, int height, int bufferWidth, int bufferHeight);

    private static native void convertBitmapData565(short[] data, Bitmap bitmap, int width, int height, int bufferWidth,
            int bufferHeight);

    private static native void convertBitmapData4444(short[] data, Bitmap bitmap, int width, int height, int bufferWidth,
            int bufferHeight);

    static {
        // Loaded when the class is initialized; without the library the class cannot be used.
        System.loadLibrary("glhelper");
    }

    private boolean useGl;
    private static boolean useCache;

    /**
     * Queried in onSurfaceCreated; initTexture scales any larger bitmap down to it.
     */
    private int maxTextureSize;
    /**
     * Area of the view cleared to transparent after drawing; reset whenever the view size changes.
     */
    private Rect viewHole;
    private boolean cutBgOnly;

    /**
     * id → texture for bitmaps, text ("$"-prefixed textId keys) and composited masks
     * ("base,mask").
     */
    private Hashtable<String, GLTexture> texturesMap;
    /**
     * Head of the LRU list, the most recently used texture; textureLast is the least recently
     * used.
     */
    private GLTexture textureFirst;
    private GLTexture textureLast;
    /**
     * Estimated bytes of queued textures, counted as texWidth × texHeight × 4 whatever the pixel
     * format.
     */
    private int texturesSize;
    /**
     * id → image, so createImage returns the same object for the same id until cleanTextures
     * clears it.
     */
    private Hashtable<String, GLImage> imagesMap;
    /**
     * Every live GL cache, mapped to itself, so onSurfaceCreated can forget their framebuffers
     * when the context is lost.
     */
    private Hashtable<GLCache, GLCache> caches;
    /**
     * Framebuffer bound when the surface was created; the main graphics draws into it.
     */
    private int rootFBO;

    /**
     * Scratch buffers reused by every draw, which is why drawing must stay on the GL thread.
     */
    FloatBuffer texCoordBuffer;
    FloatBuffer positionBuffer;
    Buffer rectBuffer;
    private Bitmap textBitmap;

    /**
     * Last size applied to the viewport and projections; half of it is subtracted to centre
     * coordinates.
     */
    private float viewWidth;
    private float viewHeight;
    private Image backgroundImage;
    private int backgroundColor;
    /**
     * Top element is the current drawing target; onDrawFrame resets it to the main graphics each
     * frame.
     */
    private Vector<Graphics> graphicsStack;
    /**
     * Accumulates redraw() requests from any thread under its own lock; tempDirty is the copy a
     * frame works from.
     */
    private Rect dirty = new Rect();
    private Rect tempDirty = new Rect();

    /**
     * Root and cache matrices differ only in the sign of the y axis (see onSurfaceChanged).
     */
    private float[] vMatrixRoot = new float[16];
    private float[] vMatrixCache = new float[16];
    private float[] vRotMatrix = new float[16];
    private float[] vTemp2Matrix = new float[16];
    private float[] projRoot = new float[16];
    private float[] projCache = new float[16];
    private float[] view = new float[16];
    Rect tmpRect = new Rect();

    /**
     * Guards the texture map, the LRU list and the image map, and is held for all of onDrawFrame;
     * getUiLock exposes it so callers can serialize with rendering.
     */
    protected Object uiLock = new Object();

    int bitmapProgram;
    int bitmapPosition;
    int bitmapMatrix;
    int bitmapTexCoord;
    int bitmapTexture;

    int bitmapAlphaProgram;
    int bitmapAlphaPosition;
    int bitmapAlphaMatrix;
    int bitmapAlphaTexCoord;
    int bitmapAlphaTexture;
    int bitmapAlpha;

    int rectProgram;
    int rectMatrix;
    int rectPosition;
    int rectColor;
    /**
     * Off-screen copy of the whole view; only the dirty part is repainted each frame and the rest
     * is kept.
     */
    GLCache mainCache;
    private Graphics mainGraphics;
    ActivityManager activityManager;
    ActivityManager.MemoryInfo mInfo;

    /**
     * A second texture under an existing id throws; a null id is simply not registered.
     */
    private void newTexture(String id, GLTexture texture) {
        synchronized (uiLock) {
            if (id != null) {
                if (texturesMap.containsKey(id))
                    throw new RuntimeException("New texture is using an exsiting id " + id);
                texturesMap.put(id, texture);
            }
        }
    }

    /**
     * Builds a texture from getBitmap(id) when none exists (the constructor registers it); an
     * existing uploaded texture is moved to the LRU front.
     */
    private GLTexture findOrAddTexture(String id) {
        synchronized (uiLock) {
            GLTexture texture = texturesMap.get(id);
            if (texture == null) {
                Bitmap bitmap = getBitmap(id);
                texture = new GLTexture(id, bitmap);
            } else if (texture.hasTexture())
                queueTexture(texture);
            return texture;
        }
    }

    /**
     * This is how we handle GLTexture LRU buffer. The class contains previous
     * and next reference so it can be added and removed on any position in the
     * queue (if already in it). The first position is the element most recently
     * used and the last one is the least recently used. Removing an element
     * that was not in the queue does not do anything.
     */
    private void queueTexture(GLTexture texture) {
        if (texture.hasTexture())
            synchronized (uiLock) {
                if (!texture.isInQueue()) {
                    if (textureFirst == null) {
                        textureFirst = texture;
                        textureLast = texture;
                    } else {
                        texture.next = textureFirst;
                        textureFirst.prev = texture;
                        textureFirst = texture;
                    }

                    texturesSize += texture.texWidth * texture.texHeight * 4;
                } else if (textureFirst != texture) {
                    if (texture.next != null)
                        texture.next.prev = texture.prev;
                    else
                        textureLast = texture.prev;
                    // prev is non-null here because the texture is queued but not first.
                    texture.prev.next = texture.next;
                    texture.prev = null;
                    texture.next = textureFirst;
                    textureFirst.prev = texture;
                    textureFirst = texture;
                }
            }
    }

    /**
     * Unlinks the texture, subtracts its bytes, unmaps its id and releases it; textures not in the
     * list are left untouched.
     */
    private void removeTexture(GLTexture texture) {
        synchronized (uiLock) {
            if (texture.isInQueue()) {
                if (texture.next != null)
                    texture.next.prev = texture.prev;
                else
                    textureLast = texture.prev;
                if (texture.prev != null)
                    texture.prev.next = texture.next;
                else
                    textureFirst = texture.next;
                texture.next = texture.prev = null;

                // The handle is still set when called from release(), which unlinks before zeroing
                // it, so the bytes are subtracted exactly once.
                if (texture.hasTexture())
                    texturesSize -= texture.texWidth * texture.texHeight * 4;

                if (texture.id != null)
                    texturesMap.remove(texture.id);
                texture.release();
            }
        }
    }

    private int getTexturesSize() {
        return texturesSize;
    }

    /**
     * Releases the least recently used textures until the queued texture
     * memory is no more than the given size, then forgets all created images.
     * 
     * @param sizeLeft
     *            the upper limit of the queue in bytes
     */
    private void cleanTextures(int sizeLeft) {
        synchronized (uiLock) {
            while (textureLast != null && texturesSize > sizeLeft) {
                textureLast.release();
            }

            imagesMap.clear();
        }
    }

    /**
     * Builds the texture id of a text from its color, alignment, size and
     * content.
     */
    private static String textId(String text, Paint paint) {
        // Example: black, left-aligned (ordinal 0), size 24, "Hi" gives "$ff000000$0$24.000$Hi".
        // Other paint settings such as typeface are not part of the key.
        return String.format("$%08x$%d$%.3f$%s", paint.getColor(), paint.getTextAlign().ordinal(), paint.getTextSize(),
                text);
    }

    /**
     * Draws a textured quad as a four-vertex triangle strip: (left,top), (left,bottom),
     * (right,top), (right,bottom), each with the matching texture coordinate. A handle of 0 means
     * nothing was uploaded and the call draws nothing.
     */
    private void drawTexture(int texTextureHandle, float[] matrix, float srcLeft, float srcTop, float srcRight,
            float srcBottom, float dstLeft, float dstTop, float dstRight, float dstBottom, int alpha, int flags) {
        if (texTextureHandle == 0)
            return;
        if (texCoordBuffer == null) {
            // 8 floats × 4 bytes for the texture coordinates; the position buffer below holds 12
            // floats, x, y, z per corner.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32);
            byteBuffer.order(ByteOrder.nativeOrder());
            texCoordBuffer = byteBuffer.asFloatBuffer();
        }
        texCoordBuffer.position(0);
        texCoordBuffer.put(srcLeft);
        texCoordBuffer.put(srcTop);
        texCoordBuffer.put(srcLeft);
        texCoordBuffer.put(srcBottom);
        texCoordBuffer.put(srcRight);
        texCoordBuffer.put(srcTop);
        texCoordBuffer.put(srcRight);
        texCoordBuffer.put(srcBottom);
        texCoordBuffer.position(0);

        if (positionBuffer == null) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(48);
            byteBuffer.order(ByteOrder.nativeOrder());
            positionBuffer = byteBuffer.asFloatBuffer();
        }
        positionBuffer.position(0);
        positionBuffer.put(dstLeft);
        positionBuffer.put(dstTop);
        positionBuffer.put(0);
        positionBuffer.put(dstLeft);
        positionBuffer.put(dstBottom);
        positionBuffer.put(0);
        positionBuffer.put(dstRight);
        positionBuffer.put(dstTop);
        positionBuffer.put(0);
        positionBuffer.put(dstRight);
        positionBuffer.put(dstBottom);
        positionBuffer.put(0);
        positionBuffer.position(0);

        if ((flags & Graphics.GL_DONT_DITHER) != 0)
            glDisable(GL_DITHER);
        // Full alpha uses the plain program; any other value uses the program that scales the
        // colour by alpha / 255.
        if (alpha == 255) {
            glUseProgram(bitmapProgram);
            glActiveTexture(GL_TEXTURE0);

            glBindTexture(GL_TEXTURE_2D, texTextureHandle);

            glEnableVertexAttribArray(bitmapTexCoord);
            glVertexAttribPointer(bitmapTexCoord, 2, GL_FLOAT, false, 8, texCoordBuffer);
            glEnableVertexAttribArray(bitmapPosition);
            glVertexAttribPointer(bitmapPosition, 3, GL_FLOAT, false, 12, positionBuffer);
            glUniformMatrix4fv(bitmapMatrix, 1, false, matrix, 0);

            glUniform1i(bitmapTexture, 0);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            glDisableVertexAttribArray(bitmapPosition);
            glDisableVertexAttribArray(bitmapTexCoord);
        } else {
            glUseProgram(bitmapAlphaProgram);
            glUniform1f(bitmapAlpha, alpha / 255f);

            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, texTextureHandle);

            glEnableVertexAttribArray(bitmapAlphaTexCoord);
            glVertexAttribPointer(bitmapAlphaTexCoord, 2, GL_FLOAT, false, 8, texCoordBuffer);
            glEnableVertexAttribArray(bitmapAlphaPosition);
            glVertexAttribPointer(bitmapAlphaPosition, 3, GL_FLOAT, false, 12, positionBuffer);
            glUniformMatrix4fv(bitmapAlphaMatrix, 1, false, matrix, 0);

            glUniform1i(bitmapAlphaTexture, 0);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            glDisableVertexAttribArray(bitmapAlphaPosition);
            glDisableVertexAttribArray(bitmapAlphaTexCoord);
        }
        if ((flags & Graphics.GL_DONT_DITHER) != 0)
            glEnable(GL_DITHER);
    }

    /**
     * Strokes an outline: indices 0, 1, 3, 2, 0 visit left-top, left-bottom, right-bottom,
     * right-top and back to the start. It shares positionBuffer with drawTexture.
     */
    private void drawRect(float[] matrix, float dstLeft, float dstTop, float dstRight, float dstBottom, int color) {
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = ((color >> 0) & 0xFF) / 255f;

        glUseProgram(rectProgram);
        glEnableVertexAttribArray(rectPosition);
        if (positionBuffer == null) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(48);
            byteBuffer.order(ByteOrder.nativeOrder());
            positionBuffer = byteBuffer.asFloatBuffer();
        }
        positionBuffer.position(0);
        positionBuffer.put(dstLeft);
        positionBuffer.put(dstTop);
        positionBuffer.put(0);
        positionBuffer.put(dstLeft);
        positionBuffer.put(dstBottom);
        positionBuffer.put(0);
        positionBuffer.put(dstRight);
        positionBuffer.put(dstTop);
        positionBuffer.put(0);
        positionBuffer.put(dstRight);
        positionBuffer.put(dstBottom);
        positionBuffer.put(0);
        positionBuffer.position(0);

        glVertexAttribPointer(rectPosition, 3, GL_FLOAT, false, 12, positionBuffer);

        glLineWidth(1);
        glUniform4f(rectColor, r, g, b, a);
        glUniformMatrix4fv(rectMatrix, 1, false, matrix, 0);
        if (rectBuffer == null) {
            short[] stripIndices = { 0, 1, 3, 2, 0 };
            rectBuffer = arrayToBuffer(stripIndices);
        }
        glDrawElements(GL_LINE_STRIP, 5, GL_UNSIGNED_SHORT, rectBuffer);
        glDisableVertexAttribArray(rectPosition);
    }

    /**
     * Called once per frame with the main cache's graphics clipped to the dirty area in GL mode,
     * and from onDraw in canvas mode.
     */
    protected abstract void onGLDraw(Graphics graphics);

    /**
     * The method should provide a system resource bitmap for a given id.
     * 
     * @param id
     *            string id of a resource.
     */
    protected abstract Bitmap getBitmap(String id);

    /**
     * Called on the GL thread after a GLErrorException, once all textures were released and before
     * the frame is retried.
     */
    protected abstract void onOutOfMemory();

    /**
     * Creates a new image from an id. The id may list up to three comma
     * separated resources: the image, its mask and a background.
     * 
     * @param id
     *            string id of a resource.
     * @return the object to be used by the layout for drawing
     */
    public Image createImage(String id) {
        if (useGl) {
            synchronized (uiLock) {
                GLImage image = imagesMap.get(id);
                if (image == null) {
                    String[] params = id.split(",");
                    GLTexture imageTex;
                    GLTexture maskTex = null, bgTex = null;
                    if (params.length > 1) {
                        imageTex = texturesMap.get(params[0] + "," + params[1]);
                        if (imageTex == null) {
                            imageTex = findOrAddTexture(params[0]);
                            maskTex = findOrAddTexture(params[1]);
                        }
                        if (params.length > 2)
                            bgTex = findOrAddTexture(params[2]);
                    } else {
                        imageTex = findOrAddTexture(id);
                    }
                    image = new GLImage(imageTex, maskTex, bgTex);
                    imagesMap.put(id, image);
                }
                return image;
            }
        } else {
            String[] params = id.split(",");
            Bitmap bmp = getBitmap(params[0]);
            Bitmap mask = null;
            Bitmap bg = null;
            if (params.length > 1) {
                mask = getBitmap(params[1]);
            }
            if (params.length > 2) {
                bg = getBitmap(params[2]);
            }
            return new ANImage(bmp, mask, bg);
        }
    }

    /**
     * Creates an image from a bitmap. The bitmap is not released automatically.
     * 
     * @param bmp
     *            the bitmap to be drawn
     * @return the object to be used by the layout for drawing later on
     */
    public Image createImage(Bitmap bmp) {
        // Not cached and without id: the texture stays out of texturesMap and release() keeps its
        // bitmap for re-upload.
        if (useGl)
            return new GLImage(new GLTexture(null, bmp), null, null);
        else
            return new ANImage(bmp, null, null);
    }

    /**
     * Creates a new empty cache.
     * 
     * @param w
     *            represents the width of the cache in pixels.
     * @param h
     *            represents the height of the cache in pixels.
     * @return the object to be used by the layout for drawing on it later
     */
    public Cache createCache(int w, int h) {
        if (useGl) {
            GLCache cache = new GLCache(w, h);
            caches.put(cache, cache);
            return cache;
        } else {
            return new ANCache(w, h);
        }
    }

    /**
     * Lock the cache. After that the graphics object embedded in the cache can
     * be used to draw graphics. When finished drawing be sure to use
     * unlockCache() to reactivate the previous cache or screen.
     * 
     * @param cac
     *            the cache to be locked
     * @param keepContent
     *            whether the content of the cache from the previous session
     *            is kept; otherwise the cache is cleared
     */
    public Graphics lockCache(Cache cac, boolean keepContent) {
        if (useGl) {
            GLCache cache = (GLCache) cac;
            boolean valid = cache.fbo != 0;

            cache.validate();
            glBindFramebuffer(GL_FRAMEBUFFER, cache.fbo);
            checkGLError("glBindFramebuffer lock " + cache.fbo, cache);

            ((GLCache) cac).graphics.init(cac.getWidth(), cac.getHeight(), true);
            graphicsStack.addElement(cac.getGraphics());

            Graphics graphics = cac.getGraphics();
            if (valid && keepContent) {
                // Redraws the previous content into the bound buffer, except on Samsung devices
                if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                    float destX = cache.graphics.state.x - viewWidth / 2f;
                    float destY = cache.graphics.state.y - viewHeight / 2f;
                    float destRight = cache.graphics.state.x + cac.getWidth() - viewWidth / 2f;
                    float destBottom = cache.graphics.state.y + cac.getHeight() - viewHeight / 2f;
                    glDisable(GL_SCISSOR_TEST);
                    glBlendFunc(GL_ONE, GL_ZERO);
                    drawTexture(cache.Handle(), cache.graphics.vMatrix, 0, 0, 1, 1, destX, destY, destRight,
                            destBottom, 0xFF, Graphics.GL_DONT_DITHER);
                    glEnable(GL_SCISSOR_TEST);
                }
            } else {
                // Clears to transparent black; the scissor covers the whole cache since init reset
                // the clip.
                graphics.drawRect(0, 0, graphics.getWidth(), graphics.getHeight(), 0x00000000, true);
            }

            return graphics;
        } else {
            return cac.getGraphics();
        }
    }

    /**
     * Unlocks the cache locked or keeps unchanged. It is considered a programmer
     * error to use this method without a preceding call to lockCache().
     */
    public void unlockCache() {
        if (useGl) {
            graphicsStack.removeElementAt(graphicsStack.size() - 1);
            GLGraphics graphics = (GLGraphics) graphicsStack.elementAt(graphicsStack.size() - 1);
            glBindFramebuffer(GL_FRAMEBUFFER, graphics.FBO());
            checkGLError("glBindFramebuffer unlock " + graphics.FBO(), graphics.cache);
        }
    }

    /**
     * Unlocks the cache and turns its texture into a texture stored under the
     * given id. The cache itself is released.
     * 
     * @param cache
     *            is the cache whose texture is kept.
     * @param id
     *            is the id under which the texture is stored.
     * @return the texture taken from the cache
     */
    private GLTexture unlockCacheAndConvertToTexture(GLCache cache, String id) {
        unlockCache();

        GLTexture texture = cache.texture;
        texture.id = id;
        texturesMap.put(id, texture);
        queueTexture(texture);
        cache.texture = null;
        cache.release();

        return texture;
    }

    /**
     * Sets a hole through which the views behind this one are visible; null
     * disables it. With cutBgOnly the hole is only cut from the background
     * image, otherwise it is cut after everything was drawn.
     */
    public void setViewHole(Rect viewHole, boolean cutBgOnly) {
        this.viewHole = viewHole;
        this.cutBgOnly = cutBgOnly;
        redraw();
    }

    public Rect getViewHole() {
        return viewHole;
    }

    /**
     * Sets a color background for the main graphics. In OpenGL this a flood
     * fill done at the start using glClearColor().
     */
    public void setBackground(int color) {
        backgroundColor = color;
        backgroundImage = null;

        if (!useGl) {
            setBackgroundColor(color);
            setBackgroundDrawable(null);
        }
    }

    /**
     * Sets a bitmap background for the main graphics. The image is stretched
     * so it covers the whole view.
     */
    public void setBackground(Image bitmap) {
        // In canvas mode the image must come from createImage of this view, since it is cast to
        // ANImage.
        backgroundImage = bitmap;

        if (!useGl) {
            setBackgroundColor(0);
            setBackgroundDrawable(new BitmapDrawable(((ANImage) bitmap).getBitmap()));
        }
    }

    /**
     * Canvas mode only: the reused ANGraphics is pointed at the canvas of this draw pass before
     * onGLDraw runs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!useGl) {
            if (mainGraphics == null) {
                mainGraphics = new ANGraphics(getWidth(), getHeight());
            }
            ((ANGraphics) mainGraphics).canvas = canvas;
            onGLDraw(mainGraphics);
        }
    }

    /**
     * The surface callbacks reach GLSurfaceView only in GL mode, so canvas mode never drives its
     * render thread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (useGl)
            super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (useGl) {
            // A new surface size makes the old hole meaningless, so it is dropped.
            viewHole = null;
            super.surfaceChanged(holder, format, w, h);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (useGl)
            super.surfaceDestroyed(holder);
    }

    @Override
    public void onResume() {

    }

    /**
     * Queues the release of every texture onto the GL thread.
     */
    @Override
    public void onPause() {
        if (useGl)
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    cleanTextures(0);
                }
            });
    }

    /**
     * Redraws the whole view.
     */
    public void redraw() {
        redraw(0, 0, getWidth(), getHeight());
    }

    /**
     * Redraws the given part of the view.
     */
    public void redraw(int l, int t, int r, int b) {
        // Rect.union ignores an empty argument and adopts the argument when dirty is empty, so
        // dirty grows to cover every request until a frame consumes it.
        if (useGl) {
            synchronized (dirty) {
                dirty.union(l, t, r, b);
            }
            if (!dirty.isEmpty()) {
                requestRender();
            }
        } else
            invalidate(l, t, r, b);
    }

    /**
     * Marks the whole surface dirty. On a size change it also frees all textures and rebuilds the
     * projections: orthoM maps x from -w/2 to w/2, so with w = 800 pixel x = 0 becomes -400 and
     * ends up at the left edge.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        synchronized (dirty) {
            dirty.set(0, 0, width, height);
        }
        if (viewWidth != width || viewHeight != height) {
            // Reset the textures, the dimensions and the projections
            cleanTextures(0);
            viewHole = null;
            viewWidth = width;
            viewHeight = height;

            glViewport(0, 0, getWidth(), getHeight());
            // The root projection puts y = -h/2 at the top, so y grows down the screen; the cache
            // projection is flipped, so a cache's row 0 lands at the bottom of its framebuffer,
            // and drawing that texture with t from 0 to 1 through the root projection turns it
            // back upright.
            Matrix.orthoM(projRoot, 0, -viewWidth / 2, viewWidth / 2, viewHeight / 2, -viewHeight / 2, -1, 1);
            Matrix.orthoM(projCache, 0, -viewWidth / 2, viewWidth / 2, -viewHeight / 2, viewHeight / 2, -1, 1);
            // Eye at z = 1 looking at the origin with y up, so the view matrix alone changes
            // nothing in x and y.
            Matrix.setLookAtM(view, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
            Matrix.multiplyMM(vMatrixRoot, 0, projRoot, 0, view, 0);
            Matrix.multiplyMM(vMatrixCache, 0, projCache, 0, view, 0);
        }
    }

    /**
     * Copies the array into a direct, native-order buffer rewound to 0, as GL needs for
     * client-side arrays.
     */
    private Buffer arrayToBuffer(float[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();

        buffer.put(array);
        buffer.position(0);
        return buffer;
    }

    private Buffer arrayToBuffer(short[] array) {
        // Rounds the byte size up to a multiple of 4: 5 shorts are 10 bytes, ((9 / 4) + 1) × 4 =
        // 12.
        int size = ((((array.length * 2 - 1) / 4) + 1) * 4);
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer buffer = byteBuffer.asShortBuffer();

        buffer.put(array);
        buffer.position(0);
        return buffer;
    }

    /**
     * Creates and compiles a shader of the given type and returns its handle.
     */
    private static int loadShader(int type, String shaderCode) {

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = glCreateShader(type);

        // add the source code to the shader and compile it
        glShaderSource(shader, shaderCode);
        glCompileShader(shader);

        return shader;
    }

    /**
     * Links a program from freshly compiled vertex and fragment shaders and returns its handle.
     */
    private static int loadProgram(String vertexShaderCode, String fragmentShaderCode) {
        int vshader = loadShader(GL_VERTEX_SHADER, vertexShaderCode);
        int fshader = loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);

        // create empty OpenGL ES Program
        int mProgram = glCreateProgram();
        glAttachShader(mProgram, vshader);
        glAttachShader(mProgram, fshader);
        glLinkProgram(mProgram);
        return mProgram;
    }

    /**
     * Returns the memory available to the system as reported by the
     * ActivityManager.
     */
    private long getAvailMem() {
        if (activityManager == null) {
            activityManager = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE));
            mInfo = new ActivityManager.MemoryInfo();
        }
        activityManager.getMemoryInfo(mInfo);
        return mInfo.availMem;
    }

    /**
     * A new GL context invalidates every old texture and framebuffer name, so they are forgotten
     * rather than deleted, then the global GL state, the three programs and the root framebuffer
     * are set up for the new context.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        synchronized (dirty) {
            dirty.set(0, 0, getWidth(), getHeight());
        }

        // A copy is taken because the map is cleared before its textures are released.
        Hashtable<String, GLTexture> oldTextures = (Hashtable<String, GLTexture>) texturesMap.clone();
        synchronized (uiLock) {
            // Old names belong to the lost context, so they are dropped without being deleted.
            for (GLTexture t = textureFirst; t != null;) {
                GLTexture n = t.next;
                // Zeroing the handle keeps release() from queuing a delete of a name that belonged
                // to the lost context.
                t.handle = 0;
                t.next = t.prev = null;
                t = n;
            }
            texturesMap.clear();
            textureFirst = textureLast = null;
        }

        Enumeration<GLTexture> e = oldTextures.elements();
        while (e.hasMoreElements())
            e.nextElement().release();

        // The list was cut without subtracting sizes, so the total is reset by hand.
        texturesSize = 0;
        Hashtable<GLCache, GLCache> oldCaches = (Hashtable<GLCache, GLCache>) caches.clone();
        caches.clear();
        Enumeration<GLCache> c = oldCaches.elements();
        while (c.hasMoreElements()) {
            GLCache oldCache = c.nextElement();
            // With fbo at 0, release() queues no deletion of the lost context's framebuffer and
            // only frees the texture and unregisters the cache.
            oldCache.fbo = 0;
            oldCache.release();
        }

        glEnable(GL_TEXTURE_2D);
        // GL_TEXTURE_2D is not a capability in ES 2.0, so the error it raises is cleared here.
        glGetError();
        glClearDepthf(1.0f);
        glDisable(GL_DEPTH_TEST);

        // Enable scissor clipping
        glEnable(GL_SCISSOR_TEST);

        // Disable face culling
        glDisable(GL_CULL_FACE);
        
        // Enable Blending
        glEnable(GL_BLEND);
        // Default blend for straight alpha; the draw methods set their own function before each
        // draw.
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        // Query the texture limits
        int[] maxSize = new int[1];
        glGetIntegerv(GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // Limit used by initTexture to scale oversized bitmaps.
        maxTextureSize = maxSize[0];

        int[] maxNum = new int[1];
        glGetIntegerv(GL_MAX_TEXTURE_IMAGE_UNITS, maxNum, 0);

        glEnable(GL_DITHER);

        bitmapProgram = loadProgram(BitmapVertexShaderCode, BitmapFragmentShaderCode);
        bitmapPosition = glGetAttribLocation(bitmapProgram, "vPosition");
        bitmapMatrix = glGetUniformLocation(bitmapProgram, "vMatrix");
        bitmapTexCoord = glGetAttribLocation(bitmapProgram, "vTexCoord");
        bitmapTexture = glGetUniformLocation(bitmapProgram, "vTexture");

        bitmapAlphaProgram = loadProgram(BitmapVertexShaderCode, BitmapFragmentAlphaShaderCode);
        bitmapAlphaPosition = glGetAttribLocation(bitmapAlphaProgram, "vPosition");
        bitmapAlphaMatrix = glGetUniformLocation(bitmapAlphaProgram, "vMatrix");
        bitmapAlphaTexCoord = glGetAttribLocation(bitmapAlphaProgram, "vTexCoord");
        bitmapAlphaTexture = glGetUniformLocation(bitmapAlphaProgram, "vTexture");
        bitmapAlpha = glGetUniformLocation(bitmapAlphaProgram, "alpha");

        rectProgram = loadProgram(RectVertexShaderCode, RectFragmentShaderCode);
        rectPosition = glGetAttribLocation(rectProgram, "vPosition");
        rectMatrix = glGetUniformLocation(rectProgram, "vMatrix");
        rectColor = glGetUniformLocation(rectProgram, "vColor");

        int[] FBO = new int[1];
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, FBO, 0);
        // The framebuffer bound now is the window's; the main graphics and unlockCache return to
        // it.
        rootFBO = FBO[0];

        // A fresh main graphics; the old one belonged to the lost context.
        mainGraphics = new GLGraphics(null);
    }

    public Object getUiLock() {
        return uiLock;
    }

    /**
     * Draws a frame on the GL thread. The dirty area is rendered into the main
     * cache; when a {@link GLErrorException} occurs, the textures are released
     * and drawing is retried. The main cache is then copied to the screen.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Holding uiLock for the whole frame keeps other threads from changing textures or images
        // mid-draw.
        synchronized (uiLock) {
            // A size change noticed here rebuilds the projections and marks everything dirty, but
            // unlike onSurfaceChanged keeps the textures.
            if (viewWidth != getWidth() || viewHeight != getHeight()) {
                // Reset the dimensions and the projections
                viewHole = null;
                viewWidth = getWidth();
                viewHeight = getHeight();
                glViewport(0, 0, getWidth(), getHeight());
                Matrix.orthoM(projRoot, 0, -viewWidth / 2, viewWidth / 2, viewHeight / 2, -viewHeight / 2, -1, 1);
                Matrix.orthoM(projCache, 0, -viewWidth / 2, viewWidth / 2, -viewHeight / 2, viewHeight / 2, -1, 1);
                Matrix.setLookAtM(view, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
                Matrix.multiplyMM(vMatrixRoot, 0, projRoot, 0, view, 0);
                Matrix.multiplyMM(vMatrixCache, 0, projCache, 0, view, 0);

                synchronized (dirty) {
                    dirty.set(0, 0, getWidth(), getHeight());
                }
            }

            synchronized (dirty) {
                // The copy and reset happen under the dirty lock, so redraw() calls made during
                // this frame are kept for the next one.
                tempDirty.set(dirty);
                dirty.setEmpty();
            }

            graphicsStack.removeAllElements();
            graphicsStack.addElement(mainGraphics);

            // Up to four attempts; if all fail, the loop ends and the main cache is still copied
            // to the screen.
            for (int trial = 0; trial <= 3; ++trial) {
                ((GLGraphics) mainGraphics).init(getWidth(), getHeight(), false);

                try {
                    // A missing, evicted or resized main cache is recreated, and the whole view is
                    // repainted because the new one holds nothing.
                    if (mainCache == null || mainCache.isReleased() || mainCache.getWidth() != getWidth()
                            || mainCache.getHeight() != getHeight()) {
                        Log.d(LOG_TAG, "Creating main cache");
                        if (mainCache != null)
                            mainCache.release();
                        mainCache = new GLCache(getWidth(), getHeight());
                        caches.put(mainCache, mainCache);
                        tempDirty.set(0, 0, getWidth(), getHeight());
                    }
                    // keepContent preserves the areas outside the dirty rectangle from the
                    // previous frame.
                    GLGraphics graphics = (GLGraphics) lockCache(mainCache, true);
                    graphics.clipRect(tempDirty.left, tempDirty.top, tempDirty.right, tempDirty.bottom);
                    // Filling the dirty area with the background colour replaces whatever was
                    // there, so onGLDraw paints on a fresh base.
                    graphics.drawRect(tempDirty.left, tempDirty.top, tempDirty.width(), tempDirty.height(),
                            backgroundColor, true);
                    if (backgroundImage != null) {
                        // The background image is stretched over the whole view; the scissor
                        // limits it to the dirty area.
                        graphics.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), 255, 0, 0);
                        // With a background image the hole is cleared right after it, so drawing
                        // done by onGLDraw can still cover the hole when cutBgOnly is set.
                        if (viewHole != null) {
                            graphics.drawRect(viewHole.left, viewHole.top, viewHole.width(), viewHole.height(), 0,
                                    true);
                        }
                    }
                    onGLDraw(graphics);
                    if (viewHole != null && !cutBgOnly) {
                        // Resets clip and translation to the full view so the hole is cleared
                        // regardless of what onGLDraw left on the stack.
                        graphics.clearStateStack();
                        graphics.drawRect(viewHole.left, viewHole.top, viewHole.width(), viewHole.height(), 0, true);
                    }
                    // Pops back to the main graphics and rebinds the root framebuffer for the
                    // final copy.
                    unlockCache();
                    break;
                } catch (GLErrorException e) {
                    // On a GL error the stack is reset, all textures are freed (including the main
                    // cache's, which is therefore rebuilt), the subclass is told, and the next
                    // attempt repaints the whole view.
                    graphicsStack.removeAllElements();
                    graphicsStack.addElement(mainGraphics);
                    cleanTextures(0);
                    onOutOfMemory();
                    tempDirty.set(0, 0, getWidth(), getHeight());
                    Log.w(LOG_TAG, "Error: " + e.getMessage() + " draw trial #" + (trial + 1));
                }
            }

            // Clears the screen to transparent, then copies the whole main cache onto it.
            mainGraphics.drawRect(0, 0, getWidth(), getHeight(), 0, true);
            mainGraphics.drawCache(mainCache, 0, 0, mainCache.getWidth(), mainCache.getHeight(), 0xFF, 0);
        }
    }

    /**
     * Reads the pending GL error; on failure logs it, frees the given resource and throws
     * GLErrorException so the frame's retry logic takes over.
     */
    private static void checkGLError(String command, GLResource resToClean) {
        int err = glGetError();
        if (err != GL_NO_ERROR) {
            Log.e(LOG_TAG, command + ": err=" + err);
            if (resToClean != null)
                resToClean.release();
            throw new GLErrorException(command, err);
        }
    }
}
