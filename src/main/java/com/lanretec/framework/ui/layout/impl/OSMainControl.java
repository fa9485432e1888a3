/*
 * Android implementation of the layout engine's main control: it creates platform-specific
 * container, image and text items, hosts them in a FrameLayout around a GL-drawn MainView, and
 * routes key, trackball and touch input into the shared MainControl handlers while holding uiLock.
 * Painting starts in MainView.onGLDraw, which passes the clip bounds to the root OSItemContainer,
 * and each container recurses into its children through the OSItem.paint contract. Scrollable
 * containers keep double-buffered caches, registered in a static list that a shared timer expires.
 * Text items draw with a Paint until focused for input, when a native EditText is laid over them;
 * image items show resources, decoded streams (bitmap, multi-page TIFF or PDF) or an ad proxy
 * view. The constructor must run before items call getMainControl(), because it sets the static
 * instance and creates rootView and mainView.
 */
package com.lanretec.framework.ui.layout.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.OSImages;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.impl.OSUIManager;
import com.lanretec.framework.ui.impl.PdfDecoder;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCThread;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.TiffDecoder;
import com.lanretec.resource.ResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.text.Bidi;
import java.util.Vector;

public class OSMainControl extends MainControl {
  /**
   * Character classes returned by charBidiType and tracked by processBidi while it decides which
   * characters sit in a right-to-left context.
   */
  private static final int   BIDI_DIGIT   = 2;
  private static final int   BIDI_LTR     = 0;
  private static final int   BIDI_NEUTRAL = 3;
  private static final int   BIDI_RTL     = 1;
  /**
   * Set by the constructor for one specific Build.MODEL value; when true, OSItemText.paint passes
   * every drawn line through processBidi.
   */
  protected static boolean   bidiPatch    = false;
  /**
   * Folder names that getLayoutPath joins, root first, into the ordered layout search path.
   */
  protected static final String LAYOUTFOLDER_ROOT       = "layouts";
  protected static final String LAYOUTFOLDER_LANDSCAPE  = "landscape";
  protected static final String LAYOUTFOLDER_SMALL      = "small";
  protected static final String LAYOUTFOLDER_LARGE      = "large";
  protected static final String LAYOUTFOLDER_EXTRA      = "extra";
  protected static final String LAYOUTFOLDER_TOUCH      = "touch";

  /**
   * View id given to whatever view addOrUpdateVideoView installs, so that onPause, sizeChanged and
   * later calls can find it again with findViewById and remove it.
   */
  public static final int    VIDEO_VIDEO_ID     = 50001;

  static final String[] LAYOUTPATH_LANDSCAPE_TOUCH = {LAYOUTFOLDER_ROOT,LAYOUTFOLDER_LANDSCAPE,LAYOUTFOLDER_TOUCH};
  static final String[] LAYOUTPATH_TOUCH           = {LAYOUTFOLDER_ROOT,LAYOUTFOLDER_TOUCH};
  static final String[] LAYOUTPATH_LANDSCAPE       = {LAYOUTFOLDER_ROOT,LAYOUTFOLDER_LANDSCAPE};
  static final String[] LAYOUTPATH                 = {LAYOUTFOLDER_ROOT};

  /**
   * Painting contract for every item this class creates: repaintRect is in the item's own
   * coordinate space, currentAlpha is the alpha accumulated from the parents, and containers cast
   * their children to OSItem to recurse.
   */
  protected interface OSItem {
    public abstract void paint(GLView.Graphics g, Rect repaintRect, boolean fullRepaint, int currentAlpha);
  }

  public static class OSItemContainer extends ItemContainer implements OSItem {
    /**
     * Milliseconds a scroll cache may go unpainted before the shared timer releases it.
     */
    static final int CACHE_TIME_INTERVAL = 5000;

    /**
     * scrollCache holds the last painted content of the visible scroll window; scrollCachePrev is
     * the spare buffer the next scroll is composed into before the two are swapped.
     */
    protected GLView.Cache scrollCache;
    protected GLView.Cache scrollCachePrev;
    /**
     * Time of the last paint from the cache, compared by cacheTimer against CACHE_TIME_INTERVAL.
     */
    protected long cacheTimestamp;
    /**
     * Scroll window (offset and size) whose content scrollCache currently holds; compared with the
     * new offsets to find the strips that scrolling has exposed.
     */
    protected Rect scrollCacheRect;
    /**
     * Working rectangles reused between paints: invalidRect collects the area to redraw, rect1 and
     * rect2 describe up to two newly exposed strips.
     */
    protected Rect invalidRect;
    protected Rect rect1;
    protected Rect rect2;

    /**
     * Containers that currently own caches; paint adds an entry when it builds the buffers and
     * releaseScrollCache removes it.
     */
    protected static Vector cachedContainers = new Vector();
    /**
     * One timer shared by all containers: each tick releases caches older than CACHE_TIME_INTERVAL
     * and rearms itself while any container still holds a cache.
     */
    protected static SCTimer cacheTimer = new SCTimer(new SCTimer.SCTimerListener() {
      public void scTimerOnTimer(Object param) {
        long timeNow = System.currentTimeMillis();
        // releaseScrollCache removes the item from the vector and shifts later entries down, so on
        // release the index stays and the count shrinks. With three entries whose first is stale,
        // the first is removed, count becomes 2 and index 0 then checks the former second entry.
        for (int i = 0, count = cachedContainers.size(); i < count; ) {
          OSItemContainer item = (OSItemContainer) cachedContainers.elementAt(i);
          if (item.scrollCache != null && item.cacheTimestamp < timeNow - CACHE_TIME_INTERVAL) {
            item.releaseScrollCache();
            count--;
          } else {
            i++;
          }
        }

        if (cachedContainers.size() > 0) {
          cacheTimer.setTimer(CACHE_TIME_INTERVAL);
        }
      }
    });

    /**
     * The caches belong to this container only, so removal frees them and drops the entry from
     * cachedContainers.
     */
    protected void onRemove() {
      super.onRemove();
      releaseScrollCache();
    }

    /**
     * A hidden container releases its buffers; the next visible paint rebuilds them from scratch.
     */
    protected boolean onVisibleChanged() {
      if (!getVisible()) {
        releaseScrollCache();
      }
      return super.onVisibleChanged();
    }

    /**
     * The buffers are sized to the old width and height, so they are discarded before the base
     * class reacts to the new size.
     */
    protected void onSizeChanged() {
      releaseScrollCache();
      super.onSizeChanged();
    }

    /**
     * Only scrollCache is tested because paint creates both buffers in the same step; paint treats
     * null buffers as a request for a full rebuild.
     */
    protected void releaseScrollCache() {
      if (scrollCache != null) {
        scrollCache.release();
        scrollCache = null;

        scrollCachePrev.release();
        scrollCachePrev = null;
        invalidRect = null;
        scrollCacheRect = null;
        rect1 = null;
        rect2 = null;

        cachedContainers.removeElement(this);
      }
    }

    /**
     * Draws a debug outline in dump mode, combines alphas, then paints the children either
     * straight into g or through the scroll cache, which keeps repainting to the strips a scroll
     * exposes and the areas children marked dirty.
     */
    public void paint(GLView.Graphics g, Rect repaintRect, boolean fullRepaint, int currentAlpha) {
      if (isDumpItems) {
        if (getFocused()) {
          g.drawRect(x, y, width, height, 0xff0000ff, false);
        } else {
          g.drawRect(x, y, width, height, 0xff0000aa, false);
        }
      }

      // Combined alpha example: alpha 128 with currentAlpha 200 gives 128 * 200 / 255 = 100; when
      // the product rounds down to 0 the whole subtree is skipped.
      int newAlpha = 255;
      if (alpha < 255 || currentAlpha < 255) {
        newAlpha = alpha * currentAlpha / 255;
        if (newAlpha == 0) {
          return;
        }
      }
      // Moves repaintRect from parent coordinates into scrolled content coordinates; the reverse
      // move at the end hands the caller its rectangle back, so the two moves must stay paired
      // with no return in between.
      repaintRect.move(xScrollOffset - x, yScrollOffset - y);

      // Position of the content origin in parent coordinates; x = 10 with xScrollOffset = 30 gives
      // xItem = -20.
      int xItem = x - xScrollOffset;
      int yItem = y - yScrollOffset;

      // The cache is used only by scrollable containers (scrollData set) and only when the view
      // reports cache support.
      if (scrollData != null && MainView.supportsCache()) {
        final MainView mainView = OSMainControl.getMainControl().mainView;
        GLView.Graphics cg = null;
        // Full rebuild when either buffer is missing or has been released elsewhere; the dirty
        // marker is cleared because the whole window is repainted.
        if (scrollCache == null || scrollCachePrev == null || scrollCache.isReleased() || scrollCachePrev.isReleased()) {
          releaseScrollCache();
          resetRedraw();
          invalidRect = new Rect();
          scrollCache = mainView.createCache(width, height);
          scrollCachePrev = mainView.createCache(width, height);
          scrollCacheRect = new Rect();
          rect1 = new Rect();
          rect2 = new Rect();
          cg = mainView.lockCache(scrollCache, false);
          // Paints the entire visible window into the new cache at full alpha; the container's own
          // alpha is applied later when the cache is drawn to g.
          paintChildren(cg, Rect.newRect(xScrollOffset, yScrollOffset, width, height), xItem, yItem, -xScrollOffset, -yScrollOffset, 255);
          mainView.unlockCache();
          // Registering lets the shared timer and releaseAllCache find this container, and arms
          // the expiry timer.
          cachedContainers.addElement(this);
          cacheTimer.setTimer(CACHE_TIME_INTERVAL);
        } else {
          // Incremental path: start from the area children have marked dirty since the last paint,
          // then clear that marker.
          invalidRect.set(redrawRect);
          resetRedraw();

          // When the dirty area already covers the whole container, strips from scrolling are
          // irrelevant because everything is repainted below.
          if (!invalidRect.contains(x, x + width, y, y + height)) {
            // The scroll window moved or was resized since the cache was painted.
            if (scrollCacheRect.left != xScrollOffset || scrollCacheRect.top != yScrollOffset || scrollCacheRect.getWidth() != width || scrollCacheRect.getHeight() != height) {
              rect1.reset();
              rect2.reset();
              // Each branch finds a corner of the new window that still lies in the old one and
              // splits the exposed L shape into a vertical strip rect1 and a horizontal strip
              // rect2. Old window 0..100 square, new offset (20, 30), size 100: rect1 is x
              // 100..120, y 30..130 and rect2 is x 20..100, y 100..130.
              if (scrollCacheRect.contains(xScrollOffset, yScrollOffset)) {
                rect1.set(scrollCacheRect.right, xScrollOffset + width, yScrollOffset, yScrollOffset + height);
                rect2.set(xScrollOffset, scrollCacheRect.right, scrollCacheRect.bottom, yScrollOffset + height);
              } else if (scrollCacheRect.contains(xScrollOffset + width - 1, yScrollOffset)) {
                rect1.set(xScrollOffset, scrollCacheRect.left, yScrollOffset, yScrollOffset + height);
                rect2.set(scrollCacheRect.left, xScrollOffset + width, scrollCacheRect.bottom, yScrollOffset + height);
              } else if (scrollCacheRect.contains(xScrollOffset, yScrollOffset + height - 1)) {
                rect1.set(scrollCacheRect.right, xScrollOffset + width, yScrollOffset, yScrollOffset + height);
                rect2.set(xScrollOffset, scrollCacheRect.right, yScrollOffset, scrollCacheRect.top);
              } else if (scrollCacheRect.contains(xScrollOffset + width - 1, yScrollOffset + height - 1)) {
                rect1.set(xScrollOffset, scrollCacheRect.left, yScrollOffset, yScrollOffset + height);
                rect2.set(scrollCacheRect.left, xScrollOffset + width, yScrollOffset, scrollCacheRect.top);
              } else if (scrollCacheRect.left <= xScrollOffset && scrollCacheRect.right >= xScrollOffset + width) {
                rect1.set(xScrollOffset, xScrollOffset + width, yScrollOffset, scrollCacheRect.top);
                rect2.set(xScrollOffset, xScrollOffset + width, scrollCacheRect.bottom, yScrollOffset + height);
              } else if (scrollCacheRect.top <= yScrollOffset && scrollCacheRect.bottom >= yScrollOffset + height) {
                rect1.set(xScrollOffset, scrollCacheRect.left, yScrollOffset, yScrollOffset + height);
                rect2.set(scrollCacheRect.right, xScrollOffset + width, yScrollOffset, yScrollOffset + height);
              }

              // With at least one exposed strip, the still-valid pixels are copied into the spare
              // buffer and only the strips are painted; otherwise the whole container is
              // invalidated in the else branch.
              if (!rect1.isEmpty() || !rect2.isEmpty()) {
                // The spare buffer must match the current size before the old pixels are copied
                // into it.
                if (scrollCachePrev.getWidth() != width || scrollCachePrev.getHeight() != height) {
                  scrollCachePrev.release();
                  scrollCachePrev = null;
                  scrollCachePrev = mainView.createCache(width, height);
                }

                cg = mainView.lockCache(scrollCachePrev, false);
                // Position of the old window relative to the new one; old left 0 and new
                // xScrollOffset 20 draw the old image 20 pixels further left.
                int copyXPos = scrollCacheRect.left - xScrollOffset;
                int copyYPos = scrollCacheRect.top - yScrollOffset;
                cg.drawCache(scrollCache, copyXPos, copyYPos, scrollCacheRect.getWidth(), scrollCacheRect.getHeight(), 255, 0);

                // Each strip is clipped in buffer coordinates so children painting past it cannot
                // overwrite the copied pixels.
                cg.save();
                if (!rect1.isSizeZero()) {
                  cg.clipRect(rect1.left - xScrollOffset, rect1.top - yScrollOffset, rect1.right - xScrollOffset, rect1.bottom - yScrollOffset);
                  paintChildren(cg, rect1, xItem, yItem, -xScrollOffset, -yScrollOffset, 255);
                }
                cg.restore();
                if (!rect2.isSizeZero()) {
                  cg.save();
                  cg.clipRect(rect2.left - xScrollOffset, rect2.top - yScrollOffset, rect2.right - xScrollOffset, rect2.bottom - yScrollOffset);
                  paintChildren(cg, rect2, xItem, yItem, -xScrollOffset, -yScrollOffset, 255);
                  cg.restore();
                }

                // After the swap scrollCache holds the updated content and the former cache
                // becomes the next spare.
                GLView.Cache temp = scrollCache;
                scrollCache = scrollCachePrev;
                scrollCachePrev = temp;

                // The former cache may still have the old size, so it is replaced to keep the
                // spare matching the container.
                if (scrollCachePrev.getWidth() != width || scrollCachePrev.getHeight() != height) {
                  scrollCachePrev.release();
                  scrollCachePrev = null;
                  scrollCachePrev = mainView.createCache(width, height);
                }
              } else {
                // No reusable pixels: mark the whole container dirty in parent coordinates, the
                // same space redrawRect uses.
                invalidRect.setRect(x, y, width, height);

                // Resize both buffers if needed; the full invalidRect is painted into the new
                // cache below.
                if (scrollCache.getWidth() != width || scrollCache.getHeight() != height) {
                  scrollCache.release();
                  scrollCache = null;
                  scrollCache = mainView.createCache(width, height);

                  scrollCachePrev.release();
                  scrollCachePrev = null;
                  scrollCachePrev = mainView.createCache(width, height);
                }
              }
            }
          }

          // Repaints the dirty area that falls inside the container, locking the cache here only
          // when the scroll step did not already lock one.
          if (!invalidRect.isSizeZero()) {
            if (!invalidRect.intersection(x, x + width, y, y + height).isSizeZero()) {
              if (cg == null) {
                cg = mainView.lockCache(scrollCache, true);
              }

              // invalidRect is in parent coordinates; minus (x, y) gives buffer coordinates for
              // clearing to transparent, and plus the scroll offset gives the content coordinates
              // paintChildren expects. With x = 10, xScrollOffset = 30 and dirty left 15, the
              // clear starts at 5 and the paint at 35.
              invalidRect.move(-x, -y);
              cg.drawRect(invalidRect.left, invalidRect.top, invalidRect.getWidth(), invalidRect.getHeight(), 0x00000000, true);
              invalidRect.move(xScrollOffset, yScrollOffset);
              paintChildren(cg, invalidRect, xItem, yItem, -xScrollOffset, -yScrollOffset, 255);
            }
          }

          // At most one cache is locked on this path, so a single unlock balances it.
          if (cg != null) {
            mainView.unlockCache();
          }
        }

        // Records which window the cache now holds, for the next scroll comparison.
        scrollCacheRect.setRect(xScrollOffset, yScrollOffset, width, height);

        // Draws the cache with the combined alpha and refreshes the timestamp so the timer keeps
        // it alive.
        g.drawCache(scrollCache, x, y, width, height, newAlpha, 0);
        cacheTimestamp = System.currentTimeMillis();
      } else {
        // Non-cache path: children paint directly into g, shifted by the content origin.
        resetRedraw();
        paintChildren(g, repaintRect, 0, 0, xItem, yItem, newAlpha);
      }

      repaintRect.move(x - xScrollOffset, y - yScrollOffset);
    }

    /**
     * When state bit 0x4000 is set, the loop first paints items whose layout flag 0x10 is set and
     * then the rest; when it is clear, the loop body runs once and paints only items without that
     * flag.
     */
    private void paintChildren(GLView.Graphics g, Rect repaintRect, int xItem, int yItem, int xAdd, int yAdd, int alpha) {
      Rect rect = new Rect();
      boolean onTop = (state & 0x4000) != 0;
      do {
        for (int i = 0, count = itemCount(); i < count; i++) {
          ChildItemLayout itemLayout = items[i];
          if (((itemLayout.itemFlags & 0x00000010) != 0) == onTop) {
            Item item = itemLayout.item;
            if (item.getVisible()) {
              // A child may be replicated in a grid; copy (nx, ny) is offset by multiples of the
              // layout's absolute offsets, so copy 2 with horizontal offset 40 is shifted 80
              // pixels.
              for (int nx = 0; nx < itemLayout.getCountHoriz(); nx++) {
                int xOffs = nx * itemLayout.getAbsOffsetHoriz();
                for (int ny = 0; ny < itemLayout.getCountVert(); ny++) {
                  int yOffs = ny * itemLayout.getAbsOffsetVert();
                  rect.set(item.left(), item.right(), item.top(), item.bottom());
                  rect.move(xOffs, yOffs);
                  // Copies outside the repaint area are skipped before any drawing work.
                  if (!rect.intersection(repaintRect).isSizeZero()) {
                    boolean paint = true;
                    // Replica layouts let the layout item veto individual copies through
                    // onPaintReplica.
                    if (itemLayout instanceof ReplicaChildItemLayout) {
                      if (layoutItem != null) {
                        paint = layoutItem.onPaintReplica(item, nx, ny);
                      }
                    }

                    if (paint) {
                      g.save();
                      // The translation carries both the content shift and the copy offset, so
                      // rect is moved back to the child's unshifted coordinates before it is used
                      // as clip and as the child's repaint rectangle.
                      g.translate(xAdd + xOffs, yAdd + yOffs);
                      rect.move(-xOffs, -yOffs);
                      g.clipRect(rect.left, rect.top, rect.right, rect.bottom);
                      ((OSItem) item).paint(g, rect, false, alpha);
                      g.restore();
                    }
                  }
                }
              }
            }
          }
        }

        if (onTop) {
          onTop = false;
        } else {
          onTop = true;
        }
      } while (!onTop);
    }

    public static void releaseAllCache() {
      releaseAllCacheExcept(null);
    }


    /**
     * The vector is copied first because releaseScrollCache removes entries while the loop runs;
     * the timer is rearmed if the excepted container still holds a cache.
     */
    public static void releaseAllCacheExcept(OSItemContainer _exceptItem) {
      OSItemContainer items[] = new OSItemContainer[cachedContainers.size()];
      cachedContainers.copyInto(items);

      for (int i = 0; i < items.length; i++) {
        OSItemContainer item = items[i];
        if (_exceptItem == null || item != _exceptItem) {
          item.releaseScrollCache();
        }
      }

      if (cachedContainers.size() > 0) {
        cacheTimer.setTimer(CACHE_TIME_INTERVAL);
      }
    }
  }

  /**
   * Image item that draws a GLView.Image built from a resource path or a decoded stream, pages
   * through TIFF and PDF data via RawImage, or places an ad proxy view over the main view when the
   * path is "(ad_image)".
   */
  public static class OSItemImage extends ItemImage implements OSItem {
    /**
     * What paint draws; for raw images it is replaced with each newly decoded page.
     */
    protected GLView.Image image;
    protected View  adView;
    /**
     * Bitmap decoded from a plain image stream, kept so clean can recycle it.
     */
    protected RawImage rawImage;
    protected Bitmap decodedBitmap;

    /**
     * Size supplied by the UI manager for ad images, used both as the item size and the ad view's
     * layout size.
     */
    protected int    adWidth;
    protected int    adHeight;

    /**
     * If specified - image is an advertisement shown through the ad proxy view
     */
    protected boolean isAd = false;

    public OSItemImage() {
    }

    /**
     * Size precedence: current raw page, then the drawn image, then the ad size, else 0.
     */
    public int getImageWidth() {
      return rawImage != null ? rawImage.getWidth() : image != null ? image.getSourceWidth() : isAd ? adWidth : 0;
    }

    public int getImageHeight() {
      return rawImage != null ? rawImage.getHeight() : image != null ? image.getSourceHeight() : isAd ? adHeight : 0;
    }

    /**
     * Drops the image and frees the raw decoder and decoded bitmap; rawImage.close also closes its
     * input stream.
     */
    public void clean() {
      super.clean();
      image = null;
      if (rawImage != null) {
        rawImage.close();
        rawImage = null;
      }
      if (decodedBitmap != null) {
        decodedBitmap.recycle();
        decodedBitmap = null;
      }
    }

    /**
     * The ad view lives in rootView outside the item tree, so removal must detach it explicitly; a
     * running page decode is stopped as well.
     */
    protected void onRemove() {
      super.onRemove();
      if (adView != null) {
        FrameLayout parent = getMainControl().rootView;
        parent.removeView(adView);
        adView = null;
      }
      if (rawImage != null) {
        rawImage.stopDecoderThread();
      }
    }

    /**
     * Ad views follow the item: they are placed at its absolute position through FrameLayout
     * margins, added on first placement and re-laid out afterwards.
     */
    public void setPosition(int x, int y) {
      super.setPosition(x, y);
      if (isAd) {
        if (adView == null) {
          adView = ((OSMainControl) getInstance()).uiManager.adProxyView();
        }

        ViewGroup parent = getMainControl().rootView;
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(adWidth, adHeight);
        adParams.setMargins(getAbsoluteX(),getAbsoluteY(),0,0);
        adParams.gravity = Gravity.NO_GRAVITY;

        if (adView.getParent() == null) {
          parent.addView(adView, adParams);
        } else {
          parent.updateViewLayout(adView, adParams);
        }
        parent.invalidate();
      }
    }

    /**
     * Null path or missing UI manager go to the base class only; "(ad_image)" switches to ad mode
     * if the manager supplies a size; any other path also builds a GLView image, with
     * ",forcedMaskId" appended when a mask is forced.
     */
    public void setImage(String path) {
      OSUIManager uiManager = ((OSMainControl) getInstance()).uiManager;
      MainView mainView = getMainControl().mainView;

      if (path == null || uiManager == null) {
        super.setImage(path);
      } else if (path.equals("(ad_image)")) {
        int adSize[] = new int[2];
        if (uiManager.adProxySize(adSize)) {
          adWidth  = adSize[0];
          adHeight = adSize[1];
          setSize(adWidth, adHeight);
          isAd = true;
        }
      } else {
        super.setImage(path);
        if (forcedMaskId == null) {
            image = mainView.createImage(path);
        } else {
            image = mainView.createImage(path + "," + forcedMaskId);
        }
      }

      // Re-applies flags, then sets the source rectangle: the full image without a frame, the
      // item's current size with one.
      setFlags(flags);
      if (image != null) {
        if (frame == null || frame.isEmpty()) {
          sourceRect.setRect(0, 0, getImageWidth(), getImageHeight());
          // State bit 0x20 blocks automatic resizing; otherwise flags 0 sizes the item to the
          // image and other flags keep the current size.
          if ((state & 0x20) == 0) {
            if (flags == 0) {
              setSize(getImageWidth(), getImageHeight());
            } else {
              setSize(width, height);
            }
          }
        } else {
          sourceRect.setRect(0, 0, width, height);
        }
      }
    }

    /**
     * Picks a decoder from the first four bytes of the stream; the stream needs mark/reset support
     * so the header can be read again by the chosen decoder.
     */
    public void setImage(InputStream data) {
      super.setImage(data);

      // destroy old image;
      image = null;

      if (data != null) {
        // available() sets the mark's read-ahead limit; if it throws, available stays 0 and no
        // decoding is attempted.
        int available = 0;
        try {
          available = data.available();
          data.mark(available);
        } catch (IOException e) {
          FactoryLogger.getLogger().write(3, "FW_UI", e);
        }

        // Streams reporting four bytes or fewer are not decoded, though the sizing below still
        // runs.
        if (available > 4) {
          byte[] magic = new byte[4];
          try {
            data.read(magic);
            data.reset();
            // Bytes "II" or "MM" select TIFF, "%PDF" selects PDF, anything else goes to
            // BitmapFactory.
            if ((magic[0] == 'I' && magic[1] == 'I') || (magic[0] == 'M' && magic[1] == 'M')) {
              rawImage = new TiffImage(data);
            } else if (magic[0] == '%' && magic[1] == 'P' && magic[2] == 'D' && magic[3] == 'F') {
              rawImage = new PdfImage(data);
            } else {
              BitmapFactory.Options bo = new BitmapFactory.Options();
              bo.inJustDecodeBounds = false;
              try {
                decodedBitmap = BitmapFactory.decodeStream(data, null, bo);
                MainView mainView = getMainControl().mainView;
                image = mainView.createImage(decodedBitmap);
              } catch (Exception e) {
                FactoryLogger.getLogger().write(3, "FW_UI", e, "Image decoding failed");
              }
            }

            // Raw images start at page -1 with no bitmap, so image stays null until setPage
            // decodes a page; a failed initialize drops the raw image.
            if (rawImage != null) {
              try {
                rawImage.initialize();
              } catch (Exception e) {
                rawImage = null;
                FactoryLogger.getLogger().write(2, e, "Error decoding raw image");
              }
            }
          } catch (Exception e) {
            FactoryLogger.getLogger().write(3, "FW_UI", e);
          }
        }
      }

      setFlags(flags);
      if (data != null) {
        if (frame == null || frame.isEmpty()) {
          sourceRect.setRect(0, 0, getImageWidth(), getImageHeight());
          if ((state & 0x20) == 0) {
            if (flags == 0) {
              setSize(getImageWidth(), getImageHeight());
            } else {
              setSize(width, height);
            }
          }
        } else {
          sourceRect.setRect(0, 0, width, height);
        }
      }
    }

    /**
     * Page queries go to the raw decoder when present, otherwise to the base class.
     */
    public int pagesCount() {
      return rawImage != null ? rawImage.getPagesCount() : super.pagesCount();
    }

    public int getPage() {
      return rawImage != null ? rawImage.getCurrPage() : super.getPage();
    }

    /**
     * A page change decodes in the background; the callback, delivered through
     * UtilsOS.runSerially, wraps the new bitmap in image before running finishCallback, so
     * finishCallback must be non-null on this path.
     */
    public void setPage(int currPage, final Runnable finishCallback) {
      if (rawImage != null && currPage != rawImage.getCurrPage()) {
        setItemChanged();
        rawImage.setCurrPage(currPage, new Runnable() {
          public void run() {
            MainView mainView = getMainControl().mainView;
            image = mainView.createImage(rawImage.getCurrPageBitmap());
            finishCallback.run();
          }
        });
      } else {
        super.setPage(currPage, finishCallback);
      }
    }

    /**
     * Draws the image clipped to the item bounds in one of three modes: nine-patch style frame,
     * tiling when flag 0x10 is set, or a plain or scaled draw.
     */
    public void paint(GLView.Graphics g, Rect repaintRect, boolean fullRepaint, int currentAlpha) {
      resetRedraw();
      if (isDumpItems) {
        if (getFocused()) {
          g.drawRect(x, y, width, height, 0xffff0000, false);
        } else {
          g.drawRect(x, y, width, height, 0xffaa0000, false);
        }
      }

      int newAlpha = 255;
      if (alpha < 255 || currentAlpha < 255) {
        newAlpha = alpha * currentAlpha / 255;
        if (newAlpha == 0) {
          return;
        }
      }

      if (image != null) {
        g.save();
        g.clipRect(x, y, x + width, y + height);

        // Flag 0x20 passes transform 1 to every draw call below.
        int gTransform = 0;
        if ((flags & 0x20) != 0) {
          gTransform = 1;
        }
        if (frame != null && !frame.isEmpty()) {
          g.drawFrame(image, x + sourceRect.left, y + sourceRect.top, sourceRect.getWidth(), sourceRect.getHeight(), frame.left, frame.right, frame.top, frame.bottom, newAlpha, rotation, gTransform);
        } else if ((flags & 0x10) != 0) {
          // Tiling narrows the clip to the repaint area inside the source rectangle, then starts
          // at the first tile touching the clip: x = 0, clipX = 250 and tile width 100 give left =
          // 200.
          repaintRect.intersection(x + sourceRect.left, x + sourceRect.right, y + sourceRect.top, y + sourceRect.bottom);
          g.clipRect(repaintRect.left, repaintRect.top, repaintRect.right, repaintRect.bottom);

          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipW = g.getClipWidth();
          int clipH = g.getClipHeight();

          int origWidth  = image.getSourceWidth();
          int origHeight = image.getSourceHeight();

          int left = x;
          if (left < clipX) {
            left += (Math.floor((clipX - left) / origWidth) * origWidth);
          }
          int top = y;
          if (top < clipY) {
            top += (Math.floor((clipY - top) / origHeight) * origHeight);
          }

          int right  = x + width;
          if (right > clipX + clipW) {
            right = clipX + clipW;
          }

          int bottom = y + height;
          if (bottom > clipY + clipH) {
            bottom = clipY + clipH;
          }

          // Tiles are drawn at full source size, stepping until they pass the clipped right and
          // bottom edges.
          for (int x1 = 0; x1 < right - left; x1 += origWidth) {
            for (int y1 = 0; y1 < bottom - top; y1 += origHeight) {
              g.drawImage(image, x1 + left, y1 + top, newAlpha, rotation, gTransform);
            }
          }
        } else {
          // Unscaled images draw only the source rectangle at the offset; scaled ones draw the
          // whole image resized, so 200 pixels at scaleX 1.5 become 300.
          if (scaleX == 1.0f && scaleY == 1.0f) {
            g.drawImage(image, x + offsetX + sourceRect.left, y + offsetY + sourceRect.top, sourceRect.getWidth(), sourceRect.getHeight(), sourceRect.left, sourceRect.top, sourceRect.getWidth(), sourceRect.getHeight(), newAlpha, rotation, gTransform);
          } else {
            int width  = (int) (image.getSourceWidth() * scaleX);
            int height = (int) (image.getSourceHeight() * scaleY);
            g.drawImage(image, x + offsetX, y + offsetY, width, height, newAlpha, rotation, gTransform);
          }
        }
        g.restore();
      }
    }

    protected interface RawImageListener {
      public void onProgress(int progress);
    }

    /**
     * Shared state for multi-page decoders: one background thread per page change, coordinated
     * through the interrupted flag and join in stopDecoderThread.
     */
    protected abstract class RawImage {
      int currPage;
      int pagesCount;
      boolean interrupted;
      InputStream data;
      Runnable finishCallback;
      SCThread decoderThread;
      Bitmap bitmap;

      public RawImage(InputStream data) {
        this.data = data;
        // -1 means no page decoded yet, so the first setCurrPage(0) starts a decode.
        currPage = -1;
      }

      public abstract void initialize() throws Exception;

      public int getPagesCount() {
        return pagesCount;
      }

      public int getCurrPage() {
        return currPage;
      }

      /**
       * Out-of-range or unchanged pages are ignored; otherwise the previous decode is stopped and
       * its bitmap recycled before the new one starts.
       */
      public void setCurrPage(int page, Runnable finishCallback) {
        if (page >= 0 && page < pagesCount && currPage != page) {
          stopDecoderThread();
          currPage = page;
          this.finishCallback = finishCallback;
          interrupted = false;
          startDecoderThread();
        }
      }

      public abstract int getWidth();
      public abstract int getHeight();

      public abstract void startDecoderThread();
      /**
       * Sets interrupted and waits for the thread; the decoder loops check the flag, and the
       * thread skips publishing its bitmap when it is set.
       */
      protected void stopDecoderThread() {
        finishCallback = null;
        if (decoderThread != null) {
          interrupted = true;
          try {
            decoderThread.join();
          } catch (Exception e) {
            FactoryLogger.getLogger().write(e);
          }
          decoderThread = null;
        }
        if (bitmap != null) {
          bitmap.recycle();
          bitmap = null;
        }
      }

      /**
       * Stops any decode, frees the bitmap and closes the stream, ignoring close errors.
       */
      public void close() {
        stopDecoderThread();
        if (bitmap != null) {
          bitmap.recycle();
          bitmap = null;
        }

        if (data != null) {
          try {
            data.close();
          } catch (IOException ignore) {
          }
        }
      }

      public abstract Bitmap getCurrPageBitmap();
    }

    /**
     * PDF pages decoded by a PdfDecoder implementation loaded by class name at run time; a missing
     * class throws from initialize, which setImage catches and then drops the raw image.
     */
    protected class PdfImage extends RawImage {
      PdfDecoder decoder;
      int imageWidth, imageHeight;

      public PdfImage(InputStream data) {
        super(data);
      }

      /**
       * The stream is consumed and closed here, and the page count comes from the decoder.
       */
      public void initialize() throws Exception {
        Class pdfDecClass = Class.forName("com.lanretec.framework.ui.impl.PdfDecoderImpl");
        decoder = (PdfDecoder) pdfDecClass.newInstance();
        decoder.init(data);
        data.close();
        pagesCount = decoder.getNumPages();
      }

      /**
       * Width and height stay 0 until startDecoderThread has selected a page.
       */
      public int getWidth() {
        return imageWidth;
      }

      public int getHeight() {
        return imageHeight;
      }

      /**
       * The page is selected on the calling thread; the background thread only waits for
       * completion, then publishes the bitmap and schedules the callback unless interrupted.
       */
      public void startDecoderThread() {
        decoder.setPage(currPage, false);
        imageWidth = decoder.getWidth();
        imageHeight = decoder.getHeight();

        decoderThread = new SCThread("PdfDecoder", new Runnable() {
          public void run() {
            if (!interrupted) {
              System.gc();

              try {
                decoder.waitForFinish();
              } catch (Exception e) {
                FactoryLogger.getLogger().write(2, e, "Error while decoding PDF");
              }

              if (!interrupted) {
                bitmap = decoder.getImage();
                UtilsOS.runSerially(finishCallback);
              }

              // The thread clears its own references when done, so a later stopDecoderThread finds
              // nothing to join.
              decoderThread = null;
              finishCallback = null;
            }
          }
        });
        decoderThread.start();
        decoderThread.setPriority(Thread.currentThread().getThreadGroup().getMaxPriority());
      }

      public Bitmap getCurrPageBitmap() {
        return bitmap;
      }
    }

    /**
     * TIFF pages decoded row by row from the selected subfile into a bitmap sized to fit in
     * memory.
     */
    protected class TiffImage extends RawImage {
      TiffDecoder decoder;

      public TiffImage(InputStream data) {
        super(data);
      }

      /**
       * The page count is the number of subfiles in the stream.
       */
      public void initialize() throws Exception {
        decoder = new TiffDecoder(data);
        pagesCount = decoder.getSubfileCount();
      }

      public int getWidth() {
        return decoder.getSubfileWidth();
      }

      public int getHeight() {
        return decoder.getSubfileHeight();
      }

      public Bitmap getCurrPageBitmap() {
        return bitmap;
      }

      public void startDecoderThread() {
        decoder.setSubfile(currPage);

        decoderThread = new SCThread("TiffDecoder", new Runnable() {
          public void run() {
            if (!interrupted) {
              System.gc();

              // Decoding first tries full size; each OutOfMemoryError retries at 80 percent, so
              // 2000 x 1500 becomes 1600 x 1200, then 1280 x 960.
              int srcWidth  = decoder.getSubfileWidth();
              int srcHeight = decoder.getSubfileHeight();
              int trgWidth  = srcWidth;
              int trgHeight = srcHeight;

              // Bytes per sample are taken from the last bit-depth entry and rounded up: 8 bits
              // give 1, 12 or 16 bits give 2.
              int bitsPerPixel = 0;
              int[] bitDepth = decoder.getBitDepth();
              for (int i = 0; i < bitDepth.length; i++) {
                bitsPerPixel = bitDepth[i];
              }
              bitsPerPixel = (bitsPerPixel - 1) / 8 + 1;

              // One single-byte channel or three channels under 4 bytes use RGB_565, other depths
              // under 4 bytes use ARGB_4444, everything else ARGB_8888.
              Bitmap.Config config = Bitmap.Config.ARGB_8888;
              if (bitsPerPixel == 1 && bitDepth.length == 1) {
                config = Bitmap.Config.RGB_565;
              } else if (bitsPerPixel < 4) {
                if (bitDepth.length == 3) {
                  config = Bitmap.Config.RGB_565;
                } else {
                  config = Bitmap.Config.ARGB_4444;
                }
              }

              Bitmap bm = null;
              while (bm == null) {
                try {
                  bm = Bitmap.createBitmap(trgWidth, trgHeight, config);
                } catch (OutOfMemoryError e) {
                  FactoryLogger.getLogger().write(e.toString() + ": Failed to allocate bitmap " + trgWidth + " X " + trgHeight);
                  trgWidth  *= 0.8;
                  trgHeight *= 0.8;
                }
              }

              // Rows are sampled nearest-neighbour: target row i reads source row i * srcHeight /
              // trgHeight, so with 1500 source rows in a 1200-row bitmap, row 600 reads row 750.
              int[] buffer = new int[trgWidth];
              try {
                for (int i = 0; i < trgHeight; i++) {
                  // Checking per row lets stopDecoderThread's join return soon after it sets the
                  // flag.
                  if (interrupted) {
                    break;
                  }
                  int srcY = i * srcHeight / trgHeight;
                  decoder.decodeScanline(buffer, 0, 0, srcY, trgWidth, trgWidth);
                  bm.setPixels(buffer, 0, trgWidth, 0, i, trgWidth, 1);
                }
              } catch (Exception e) {
                FactoryLogger.getLogger().write(2, e, "Error while decoding TIFF");
              }

              // An interrupted decode recycles its partial bitmap instead of publishing it.
              if (!interrupted) {
                bitmap = bm;
                UtilsOS.runSerially(finishCallback);
              } else {
                bm.recycle();
              }
              decoderThread = null;
              finishCallback = null;
            }
          }
        });
        decoderThread.start();
        decoderThread.setPriority(Thread.currentThread().getThreadGroup().getMaxPriority());
      }
    }
  }

  /**
   * Text item that draws its lines with a Paint and, while focused with any input flag in 0x3c0,
   * lays a native EditText over itself in rootView, copying the edited text back when the editor
   * is cleared.
   */
  public static class OSItemText extends ItemText implements OSItem {
    /**
     * Font sizes in inches; getFontSize converts them to pixels from the screen density.
     */
    static final float FONTSIZE_LARGE   = 0.100f; // inch
    static final float FONTSIZE_NORMAL  = 0.085f; // inch
    static final float FONTSIZE_MEDIUM  = 0.066f; // inch
    static final float FONTSIZE_SMALL   = 0.056f; // inch
    static final float FONTSIZE_TINY    = 0.037f; // inch
    static final float FONTSIZE_NANOTINY= 0.025f; // inch
    /**
     * Drawn once per character when password text is masked.
     */
    static final String PASSWORD_CHAR   = "\u2022 ";

    /**
     * Pixel sizes and typefaces shared by every text item, computed once in the static
     * initializer.
     */
    protected static int smallSize, normalSize, largeSize, tinySize, nanoTinySize, mediumSize;
    protected static Typeface smallType, normalType, largeType, tinyType, nanoTinyType, mediumType;

    protected Paint paint;
    protected EditText edit;
    protected int editAbsX;
    protected int editAbsY;
    /**
     * Line height in pixels, font spacing plus 1, recomputed whenever the paint's font changes.
     */
    protected int fontHeight;

    public OSItemText() {
      paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setAntiAlias(true);
      fontHeight = (int) paint.getFontSpacing() + 1;
    }

    /**
     * Only text with an input flag in 0x3c0 gets an editor; key repeat is stopped first so a held
     * key does not keep firing while the editor takes over.
     */
    protected boolean onFocusedChanged() {
      if ((flags & 0x3c0) != 0) {
        if (getFocused()) {
          getMainControl().mainView.stopKeyRepeat();
          setupEdit();
        } else {
          clearEdit();
        }
      }
      return super.onFocusedChanged();
    }

    static {
      final DisplayMetrics displayMetrics = new DisplayMetrics();
      Activity           currentActivity = OSUIApplication.getCurrentActivity();
      currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      final int layoutSize = currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

      largeSize      = getFontSize(displayMetrics, layoutSize, "FONTSIZE_LARGE", FONTSIZE_LARGE);
      normalSize     = getFontSize(displayMetrics, layoutSize, "FONTSIZE_NORMAL", FONTSIZE_NORMAL);
      mediumSize     = getFontSize(displayMetrics, layoutSize, "FONTSIZE_MEDIUM", FONTSIZE_MEDIUM);
      smallSize      = getFontSize(displayMetrics, layoutSize, "FONTSIZE_SMALL", FONTSIZE_SMALL);
      tinySize       = getFontSize(displayMetrics, layoutSize, "FONTSIZE_TINY", FONTSIZE_TINY);
      nanoTinySize   = getFontSize(displayMetrics, layoutSize, "FONTSIZE_NANOTINY", FONTSIZE_NANOTINY);

      largeType      = getFontType("FONTTYPE_LARGE");
      normalType     = getFontType("FONTTYPE_NORMAL");
      mediumType     = getFontType("FONTTYPE_MEDIUM");
      smallType      = getFontType("FONTTYPE_SMALL");
      tinyType       = getFontType("FONTTYPE_TINY");
      nanoTinyType   = getFontType("FONTTYPE_NANOTINY");
    }

    /**
     * Pixels = inches x multiplier x densityDpi, with multiplier 3 on large or extra-large screens
     * and 2 otherwise: 0.085 x 2 x 240 = 40.8, giving 40. A config parameter replaces the default
     * inches; a non-numeric one throws from the static initializer.
     */
    private static int getFontSize(DisplayMetrics displayMetrics, final int layoutSize, final String paramName, final float defaultSize) {
      final String size = UtilsOS.getConfigParameter(paramName);
      final float sizeValue = size == null ? defaultSize : Float.valueOf(size);
      float multiplier = 2.0f;
      if (layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE || layoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        multiplier = 3.0f;
      }

      return (int) ( sizeValue * multiplier * displayMetrics.densityDpi );
    }

    /**
     * Names ending in ".ttf" load from assets through the main view's context, so the main control
     * must exist; other names are family names; null means the default typeface.
     */
    private static Typeface getFontType(final String paramName) {
        final String type = UtilsOS.getConfigParameter(paramName);
        if (type != null) {
            if (type.endsWith(".ttf")) {
                return Typeface.createFromAsset(((OSMainControl)OSMainControl.getInstance()).mainView.getContext().getAssets(), type);
            } else {
                return Typeface.create(type, Typeface.NORMAL);
            }
        }

        return null;
    }

    /**
     * Unknown font types leave size 0 and a null typeface. Bold uses a bold-derived typeface with
     * fake bold when the result is not bold, and any open editor is closed because its font no
     * longer matches.
     */
    public void setFont(int fontType) {
      int typeSize = 0;
      Typeface typeFace = null;

      switch (fontType) {
        case 1:
          typeSize = smallSize;
          typeFace = smallType;
          break;
        case 0:
          typeSize = normalSize;
          typeFace = normalType;
          break;
        case 2:
          typeSize = largeSize;
          typeFace = largeType;
          break;
        case 3:
          typeSize = tinySize;
          typeFace = tinyType;
          break;
        case 4:
          typeSize = nanoTinySize;
          typeFace = nanoTinyType;
          break;
        case 5:
          typeSize = mediumSize;
          typeFace = mediumType;
          break;
      }
      paint.setTextSize(typeSize);

      if ((flags & 0x10) != 0) {
        typeFace = Typeface.create(typeFace, Typeface.BOLD);
        if (typeFace == null || !typeFace.isBold()) {
          paint.setFakeBoldText(true);
        }
      } else {
        paint.setFakeBoldText(false);
      }
      paint.setTypeface(typeFace);
      fontHeight = (int) paint.getFontSpacing() + 1;

      clearEdit();
      super.setFont(fontType);
    }

    /**
     * Keeps an open editor showing the same text.
     */
    public void setText(String text) {
      super.setText(text);
      if (edit != null) {
        edit.setText(text);
      }
    }

    /**
     * Alignment and margin changes rebuild an open editor so it picks up the new settings.
     */
    public void setAlignment(int alignment) {
      super.setAlignment(alignment);
      if (edit != null) {
        setupEdit();
      }
    }

    public void setMargins(Rect rect) {
      super.setMargins(rect);
      if (edit != null) {
        setupEdit();
      }
    }

    /**
     * Flag bits map to paint effects: 8 underline, 2 shadow, 0x400 strike-through, 0x10 bold.
     */
    public void setFlags(int flags) {
      super.setFlags(flags);

      paint.setUnderlineText((flags & 8) != 0);

      if ((flags & 2) != 0) {
        // The shadow colour is forced opaque; radius 0 turns the shadow off.
        paint.setShadowLayer(2, 1, 1, 0xff000000 | shadowColor);
      } else {
        paint.setShadowLayer(0, 0, 0, 0xff000000 | shadowColor);
      }

      paint.setStrikeThruText((flags & 0x400) != 0);

      boolean isBold = (flags & 0x10) != 0;

      // The font is reloaded only when the requested bold state differs from the paint's current
      // one, judged by fake bold without a typeface or by the typeface's own bold style.
      if (isBold != ((paint.getTypeface() == null && paint.isFakeBoldText()) || (paint.getTypeface() != null && paint.getTypeface().isBold()))) {
        setFont(font);
      }
      fontHeight = (int) paint.getFontSpacing() + 1;

      if (edit != null) {
        setupEdit();
      }
    }

    /**
     * While editing, the live text comes from the EditText rather than the stored text.
     */
    public String getText() {
      return edit != null ? edit.getText().toString() : super.getText();
    }

    /**
     * Builds a fresh editor, removing any old one first; all focus directions point back to
     * mainView so directional navigation leaves the editor to the layout.
     */
    private void setupEdit() {
      clearEdit();

      edit = new EditText(OSUIApplication.getCurrentActivity());

      final int currentFocusID = getMainControl().mainView.getId();
      edit.setNextFocusDownId(currentFocusID);
      edit.setNextFocusUpId(currentFocusID);
      edit.setNextFocusLeftId(currentFocusID);
      edit.setNextFocusRightId(currentFocusID);

      edit.setMovementMethod(new EditTextMovementMethod());

      edit.setFocusable(true);
      edit.setBackgroundColor(0);

      // Input type: flag 0x80 number, 0x100 phone, else text; 0x200 adds the password variation
      // and masking, else sentence capitalisation; flag 4 allows multiple lines.
      int inputType = InputType.TYPE_CLASS_TEXT;
      if ((flags & 0x80) != 0) {
        inputType = InputType.TYPE_CLASS_NUMBER;
      } else if ((flags & 0x100) != 0) {
        inputType = InputType.TYPE_CLASS_PHONE;
      }
      if ((flags & 0x200) != 0) {
        inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        PasswordTransformationMethod ptm = PasswordTransformationMethod.getInstance();
        edit.setTransformationMethod(ptm);
      } else {
        inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
      }

      if ((flags & 4) != 0) {
        inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
      }

      edit.setInputType(inputType);
      edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());

      Typeface fontType = paint.getTypeface();
      edit.setTypeface(fontType);

      // The item alpha goes in the top byte: alpha 0x80 with textColor 0x112233 gives 0x80112233.
      edit.setTextColor(textColor | (alpha << 24));
      // Underline is cleared and then set only for flag 8; antialiasing is always on.
      edit.setPaintFlags(edit.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG) | ((flags & 8) != 0 ? Paint.UNDERLINE_TEXT_FLAG : 0)
                              | Paint.ANTI_ALIAS_FLAG);
      if ((flags & 2) != 0) {
        edit.setShadowLayer(2, 1, 1, shadowColor | (alpha << 24));
      } else {
        edit.setShadowLayer(0, 0, 0, shadowColor | (alpha << 24));
      }
      if ((flags & 0x10) != 0 && (fontType == null || !fontType.isBold())) {
        edit.getPaint().setFakeBoldText(true);
      }

      edit.setText(text, TextView.BufferType.EDITABLE);

      // Added with zero margins; editAbsX = -1 forces refreshEdit to apply the real position and
      // padding.
      final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
      layoutParams.setMargins(0, 0, 0, 0);

      final FrameLayout frameLayout = getMainControl().rootView;
      frameLayout.addView(edit, layoutParams);

      editAbsX = -1;
      refreshEdit();
      edit.setVisibility(View.VISIBLE);
      edit.requestFocus();

      // editButtonType selects the keyboard action; values outside 0 to 5 leave the default.
      switch (editButtonType) {
        case 0:
        case 1:
          edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
          break;
        case 2:
          edit.setImeOptions(EditorInfo.IME_ACTION_GO);
          break;
        case 3:
          edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
          break;
        case 4:
          edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
          break;
        case 5:
          edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
          break;
      }

      if (editMaxLength > 0) {
        InputFilter[] filter = { new InputFilter.LengthFilter(editMaxLength) };
        edit.setFilters(filter);
      }

      // A released D-pad center is reported to the layout item as event 2 with code -5, the same
      // code translateKey gives that key.
      edit.setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
          boolean isHandled = false;
          if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
              setFocused(true);
              isHandled = layoutItem.onKey(OSItemText.this, 2, -5);
            }
          }
          return isHandled;
        }
      });

      edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
              boolean isHandled = true;
              // Without a layout item the action is still reported as handled.
              if (layoutItem != null) {
                  // A null event or an up event reports -5; other events report -14 only when the
                  // key code equals 84.
                  if ( (event != null) && (event.getAction () != KeyEvent.ACTION_UP) ) {
                      if (event.getKeyCode () == KeyEvent.KEYCODE_SEARCH) {
                          setFocused(true);
                          isHandled = layoutItem.onKey(OSItemText.this, 2, -14 );
                      }
                  }
                  else {
                      setFocused(true);
                      isHandled = layoutItem.onKey(OSItemText.this, 2, -5);
                  }
              }
              return isHandled;
          }
      });

      // The soft keyboard is forced open only when the last user interaction was touch.
      if (UtilsOS.isLastUserActivityTouch()) {
          InputMethodManager imm = (InputMethodManager)OSUIApplication.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED );
      }
      redraw();
    }

    /**
     * Repositions the editor only after setupEdit or when the absolute position changed; margins
     * are thousandths of the screen size, so left 50 on a 480-pixel screen gives 24 pixels of
     * padding.
     */
    private void refreshEdit() {
      final int xPos = getAbsoluteX();
      final int yPos = getAbsoluteY();

      if (editAbsX == -1 || editAbsX != xPos || editAbsY != yPos) {
        editAbsX = xPos;
        editAbsY = yPos;

        final int screenWidth = getInstance().getScreenWidth();
        final int screenHeight = getInstance().getScreenHeight();

        final int marginLeft   = (margins != null ? margins.left  : 0) * screenWidth  / 1000;
        final int marginRight  = (margins != null ? margins.right : 0) * screenWidth  / 1000;
        final int marginTop    = (margins != null ? margins.top   : 0) * screenHeight / 1000;
        final int marginBottom = (margins != null ? margins.bottom : 0) * screenHeight / 1000;

        edit.setPadding(marginLeft, marginTop, marginRight, marginBottom);

        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // The editor sits one pixel above the item's absolute y.
        layoutParams.setMargins(xPos, yPos - 1, 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;

        final FrameLayout frameLayout = getMainControl().rootView;
        frameLayout.updateViewLayout(edit, layoutParams);
      }
     }

    /**
     * Copies the edited text back through the base setText, which leaves the editor alone, then
     * hides the keyboard, detaches the editor and returns focus to rootView.
     */
    private void clearEdit() {
      if ( edit != null ) {
          InputMethodManager imm = (InputMethodManager)OSUIApplication.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow( getMainControl().mainView.getWindowToken (), 0 );

          super.setText(edit.getText().toString());

          edit.clearFocus();
          getMainControl().rootView.removeView(edit);
          getMainControl().rootView.requestFocus();
          edit = null;
          redraw();
      }
    }

    /**
     * Keeps the overlay aligned when the item moves or resizes.
     */
    protected void onSizeChanged() {
      super.onSizeChanged();
      if (edit != null) {
        refreshEdit();
      }
    }

    protected void onPositionChanged() {
      super.onPositionChanged();
      if (edit != null) {
        refreshEdit();
      }
    }

    /**
     * The editor copies the colour at creation, so a colour change rebuilds it.
     */
    public void setTextColor(int color) {
      super.setTextColor(color);
      if (edit != null) {
        setupEdit();
      }
    }

    /**
     * setFlags re-applies the shadow layer with the new colour.
     */
    public void setShadowColor(int color) {
      super.setShadowColor(color);
      setFlags(flags);
    }

    public int getFontHeight() {
      return fontHeight;
    }

    /**
     * Measured width rounded to whole pixels; null text measures 0.
     */
    public int getFontWidth(String text) {
      return text == null ? 0 : Math.round(paint.measureText(text));
    }

    /**
     * While an editor is open it draws the text itself, so paint only keeps it positioned.
     */
    public void paint(GLView.Graphics g, Rect repaintRect, boolean fullRepaint, int currentAlpha) {
      resetRedraw();
      if (isDumpItems) {
        if (getFocused()) {
          g.drawRect(x, y, width, height, 0xff00ff00, false);
        } else {
          g.drawRect(x, y, width, height, 0xff00aa00, false);
        }
      }

      int newAlpha = 255;
      if (alpha < 255 || currentAlpha < 255) {
        newAlpha = alpha * currentAlpha / 255;
        if (newAlpha == 0) {
          return;
        }
      }

      if (edit != null) {
        refreshEdit();
      } else {
        final int count = getLineCount();
        if (count != 0) {
          final int screenWidth = getInstance().getScreenWidth();
          final int screenHeight = getInstance().getScreenHeight();

          // The text box is the item minus margins in thousandths of the screen: width 300 with
          // margins 20 + 20 on a 480-pixel screen gives 300 - 19 = 281.
          int textWidth          = width        - (margins != null ? (margins.left + margins.right) : 0) * screenWidth  / 1000;
          int textHeight         = height       - (margins != null ? (margins.top + margins.bottom) : 0) * screenHeight / 1000;
          final int marginLeft   = (margins != null ? margins.left  : 0) * screenWidth  / 1000;
          final int marginTop    = (margins != null ? margins.top   : 0) * screenHeight / 1000;

          int xPos = x + marginLeft;
          int yPos = y + marginTop;

          // Text shorter than the box is centred: box 100, line height 20 and two lines move it
          // down 30.
          if (textHeight > fontHeight * count) { // center text vertically
            yPos += (textHeight - fontHeight * count) / 2;
          }

          g.save();
          g.clipRect(xPos, yPos, xPos + textWidth, yPos + textHeight);

          // Alignment 0 follows UtilsOS.isRTL, 1 is left, 2 right, 3 centre; tickerPos shifts the
          // text for scrolling tickers.
          switch ( alignment ) {
          case 0:
            if (UtilsOS.isRTL()) {
              paint.setTextAlign(Paint.Align.RIGHT);
              xPos += tickerPos + textWidth;
            } else {
              paint.setTextAlign(Paint.Align.LEFT);
              xPos -= tickerPos;
            }
            break;
          case 1:
            paint.setTextAlign(Paint.Align.LEFT);
            xPos -= tickerPos;
            break;
          case 2:
              paint.setTextAlign(Paint.Align.RIGHT);
              xPos += tickerPos + textWidth;
              break;
          case 3:
              paint.setTextAlign(Paint.Align.CENTER);
              xPos += textWidth / 2 - tickerPos;
              break;
          }

          // Empty text draws in emptyTextColor; both colours are forced opaque.
          paint.setColor(0xff000000 | textColor);
          if (this.text == null || this.text.length() == 0) {
            paint.setColor(0xff000000 | emptyTextColor);
          }

          int i       = (repaintRect.top - yPos) / fontHeight;
          if (i < 0) {
            i = 0;
          }

          // Drawing stops at the lower edge of the text box or of the repaint area, whichever
          // comes first.
          final int end = Math.min(yPos + textHeight, repaintRect.bottom);
          yPos += (fontHeight * i);

          for (; i < count && yPos < end; yPos += fontHeight, i++) {
            String str = getLine(i);
            if (OSMainControl.bidiPatch) {
              str = processBidi(str);
            }
            // Non-empty password text is drawn as one PASSWORD_CHAR per character; the empty
            // placeholder is shown as is.
            if ((flags & 0x200) != 0 && this.text != null && this.text.length() != 0) {
              // The baseline is the line top minus the (negative) ascent.
              g.drawText(CommonUtils.repeat(PASSWORD_CHAR, str.length()), xPos, yPos - (int) paint.ascent(), paint, newAlpha, 0);
            } else {
              g.drawText(str, xPos, yPos - (int) paint.ascent(), paint, newAlpha, 0);
            }
          }
          g.restore();
        }
      }
    }

    /**
     * D-pad keys the EditText cannot use are passed to mainView so navigation continues in the
     * layout.
     */
    private static class EditTextMovementMethod extends ArrowKeyMovementMethod {
      public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
        boolean wasHandled = super.onKeyDown(widget, buffer, keyCode, event);
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          if (!wasHandled) {
            wasHandled = getMainControl().mainView.onKeyDown(keyCode, event);
          }
          break;
        }
        return wasHandled;
      }
    }
  }

  /**
   * Factory overrides that give the layout engine the OS item types, which paintChildren expects
   * when it casts children to OSItem.
   */
  @Override
  public ItemContainer createItemContainer(String id) {
    ItemContainer ret = new OSItemContainer();
    ret.setId(id);
    return ret;
  }

  @Override
  public ItemImage createItemImage(String id) {
    ItemImage ret = new OSItemImage();
    ret.setId(id);
    return ret;
  }

  @Override
  public ItemText createItemText(String id) {
    ItemText ret = new OSItemText();
    ret.setId(id);
    return ret;
  }

  /**
   * GL view receiving the platform input: it translates Android keys to layout codes, produces
   * repeats for held keys and delayed releases for trackball moves through keyRepeatTimer, and
   * dispatches everything under uiLock.
   */
  public class MainView extends GLView implements SCTimer.SCTimerListener {
    /**
     * Delay in milliseconds for both the repeat of a held key and the release after a trackball
     * move.
     */
    static final int KEY_EVENT_NAVI_RELEASE_TIMEOUT = 250;
    static final int SK_RIGHT           =   4;
    static final int SK_LEFT            =  82;
    static final int KEY_SEND           =   5;
    static final int KEY_UP             =  19;
    static final int KEY_DOWN           =  20;
    static final int KEY_LEFT           =  21;
    static final int KEY_RIGHT          =  22;
    static final int KEY_FIRE           =  23;
    static final int KEY_DELETE         =  67;
    static final int KEY_CLEAR          =  28;

    static final int TRACKBALL_MULTIPLE_THRESHOLD = 3;

    /**
     * keyRepeat is the pending key code; keyEvent 1 means a held key that repeats, 2 means a
     * trackball key awaiting its release.
     */
    protected int keyRepeat = 0;
    protected int keyEvent = 0;
    protected SCTimer keyRepeatTimer = new SCTimer(this);
    protected MainControl.Rect rect = new MainControl.Rect();
    android.graphics.Rect bounds = new android.graphics.Rect();

    public MainView(Context context) {
      super(context, true, true);
    }

    public void stopKeyRepeat() {
      keyRepeatTimer.resetTimer();
    }

    /**
     * Held keys get an onKey(1) repeat every 250 ms until resetTimer; trackball keys get one
     * onKey(2) release and are cleared.
     */
    public void scTimerOnTimer(Object dummy) {
      synchronized (uiLock) {
        try {
          if (keyRepeat != 0) {
            if (keyEvent == 1) {
              OSMainControl.this.onKey(1, keyRepeat);
              keyRepeatTimer.setTimer(KEY_EVENT_NAVI_RELEASE_TIMEOUT);
            }
            else if (keyEvent == 2) {
              OSMainControl.this.onKey(2, keyRepeat);
              keyRepeat = 0;
            }
          }
        } catch (Exception e) {
          FactoryLogger.getLogger().write(e);
        }
      }
    }

    /**
     * Navigation and soft keys map to negative layout codes; any other key becomes its Unicode
     * character, 0 when it has none.
     */
    protected int translateKey(KeyEvent keyEvent) {
      int keyCode = keyEvent.getKeyCode();
      int ret = 0;
      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
        ret = -3;
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        ret = -4;
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        ret = -7;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        ret = -6;
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
        ret = -5;
        break;
      case KeyEvent.KEYCODE_CLEAR:
          ret = -9;
        break;
      case KeyEvent.KEYCODE_DEL:
        ret = -13;
        break;
      case SK_RIGHT:
        ret = -2;
        break;
      case SK_LEFT:
        ret = -1;
        break;
      case KEY_SEND:
        ret = -8;
        break;
      default:
        ret = keyEvent.getUnicodeChar();
      }
      return ret;
    }

    /**
     * Losing visibility or window focus flushes a pending trackball release and stops repeats.
     */
    protected void onWindowVisibilityChanged(int visibility) {
      synchronized (uiLock) {
        if (visibility == View.VISIBLE) {
          requestFocus();
        } else {
          resetTimer();
        }
      }
      super.onWindowVisibilityChanged(visibility);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
      if (!hasFocus){
        resetTimer();
      }
      super.onWindowFocusChanged (hasFocus);
    }

    /**
     * A pending trackball release is sent before clearing so the layout still sees it; held keys
     * only stop repeating.
     */
    private void resetTimer() {
      synchronized (uiLock) {
        if (keyRepeat != 0) {
          if (keyEvent == 2) {
            OSMainControl.this.onKey(2, keyRepeat);
          }
          keyRepeatTimer.resetTimer();
          keyRepeat = 0;
        }
      }
    }

    private float deltaX;
    private float deltaY;
    /**
     * Movement accumulates until the dominant axis passes 0.5, ties going horizontal. deltaX 2.3
     * gives key -6: a new key sends press 0, then repeats for i = 0, 1, 2, and the timer sends the
     * release 250 ms later.
     */
    public boolean onTrackballEvent(MotionEvent event) {
      synchronized (uiLock) {
        int key = 0;
        float repeat = 0;
        final float trackballX = event.getX();
        final float trackballY = event.getY();
        boolean ret;
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
          deltaX += trackballX;
          deltaY += trackballY;
          if (Math.abs(deltaX) >= Math.abs(deltaY)) {
            if (deltaX <= -0.5) {
              key = -7;
              repeat = Math.abs(deltaX);
            } else if (deltaX > 0.5) {
              key = -6;
              repeat = Math.abs(deltaX);
            }
          } else {
            if (deltaY < -0.5) {
              key = -3;
              repeat = Math.abs(deltaY);
            } else if (deltaY > 0.5) {
              key = -4;
              repeat = Math.abs(deltaY);
            }
          }
          try {
            if (key != 0 && keyRepeat != key) {
              resetTimer();
              OSMainControl.this.onKey(0, key);
            }
            if (key != 0) {
              deltaX = 0;
              deltaY = 0;

              for (int i = 0; i < repeat; i++) {
                OSMainControl.this.onKey(1, key);
              }
              keyRepeatTimer.setTimer(KEY_EVENT_NAVI_RELEASE_TIMEOUT);
              keyRepeat = key;
              keyEvent = 2;
            }
          } catch (Throwable tr) {
            tr.printStackTrace();
            FactoryLogger.getLogger().write(tr.toString());
          }
          ret = true;
          break;
        default:
          ret = false;
          break;
        }
        return ret;
      }
    }

    /**
     * System auto-repeats are ignored because the timer produces repeats; a press sends onKey(0)
     * and an immediate onKey(1), and is handled if either returns true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
      boolean ret = false;

      if (keyEvent.getRepeatCount() > 0) {
        return ret;
      }
      synchronized (uiLock) {
        resetTimer();

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
          final int key = translateKey(keyEvent);
          MainView.this.keyRepeat = key;
          MainView.this.keyEvent = 1;
          keyRepeatTimer.setTimer(KEY_EVENT_NAVI_RELEASE_TIMEOUT);

          try {
            ret = OSMainControl.this.onKey(0, key);
            if (OSMainControl.this.onKey(1, key) || ret) {
              ret = true;
            } else {
              ret = false;
            }
          } catch (Exception e) {
            FactoryLogger.getLogger().write(e);
          }
        }
      }
      return ret;
    }

    /**
     * Releases are dispatched for every key, after resetTimer has stopped repeating.
     */
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
      boolean ret = false;
      final int key = translateKey(keyEvent);
      synchronized (uiLock) {
        resetTimer();
        try {
          ret = OSMainControl.this.onKey(2, key);
        } catch (Exception e) {
          FactoryLogger.getLogger().write(e);
        }
      }
      return ret;
    }

    /**
     * Touches are dropped while the proximity lock is on, and the event is always consumed; down,
     * move and up map to 0, 1 and 2.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
      if (!UtilsOS.isProximityLockOn()) {
        synchronized (uiLock) {
          try {
              switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                  onTouch(0, (int) motionEvent.getX(), (int) motionEvent.getY());
                  break;
                case MotionEvent.ACTION_MOVE:
                  onTouch(1, (int) motionEvent.getX(), (int) motionEvent.getY());
                  break;
                case MotionEvent.ACTION_UP:
                  onTouch(2, (int) motionEvent.getX(), (int) motionEvent.getY());
                  break;
                  default:
                      break;
              }
          } catch (Exception e) {
              FactoryLogger.getLogger().write(e);
          }
        }
      }
      return true;
    }

    /**
     * Repaints the root container with the canvas clip bounds as the repaint rectangle at full
     * alpha.
     */
    protected void onGLDraw(Graphics g) {
      if (container != null) {
        g.getClipBounds(bounds);
        rect.set(bounds.left, bounds.right, bounds.top, bounds.bottom);
        ((OSItem) container).paint(g, rect, false, 255);
      }
    }

    /**
     * Only width changes are handled; a display size different from the one the layout path was
     * built for clears layoutPath so getLayoutPath rebuilds it.
     */
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
      synchronized (uiLock) {
          if (w != oldw && OSUIApplication.getCurrentActivity() != null){
              try {
                Display display = OSUIApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();

                if (width != layoutWidth || height != layoutHeight) {
                    layoutPath = null;
                }

                sizeChanged(w, h);
              } catch (Exception e) {
                FactoryLogger.getLogger().write(e);
              }
          }
      }
      super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Looks the icon up through the UI manager; null when either the cached image or its source is
     * unknown.
     */
    protected Bitmap getBitmap(String iconCodeName) {
      synchronized (uiLock) {
        UIManager.CachedImage ci = uiManager.getImage(iconCodeName);
        if (ci != null) {
          OSUIManager.OSSizedImage si = (OSUIManager.OSSizedImage) uiManager.getSourceImage(ci);
          if (si != null) {
            return si.getBitmap();
          }
        }
        return null;
      }
    }

    /**
     * Memory pressure releases the UI manager's sized images.
     */
    protected void onOutOfMemory() {
      uiManager.cleanupSizedImages();
    }
  }

  /**
   * A missing or empty COLOR_BG (lookup returns the key itself or "") falls back to the background
   * images, using the landscape one when it exists; otherwise the text after the first two
   * characters is parsed as hex, so "0x336699" becomes 0xff336699.
   */
  public void setBackground() {
    Display display = OSUIApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
    String color = ResourceBundle.getString("COLOR_BG");
    if (color.length() == 0 || color.equals("COLOR_BG")) {
      boolean isPortrait = display.getHeight() > display.getWidth();
      if (!isPortrait && OSImages.getIcon("bg_land") != -1) {
        mainView.setBackground(mainView.createImage("bg_land"));
      } else if (OSImages.getIcon("bg") != -1) {
        mainView.setBackground(mainView.createImage("bg"));
      }
    } else {
      int c = Integer.parseInt(color.substring(2), 16);
      c |= (0xff << 24);
      mainView.setBackground(c);
    }
  }

  /**
   * Detaches rootView from its parent only while it is shown.
   */
  public void hide() {
    if (rootView.isShown()) {
      ViewGroup rootParent = (ViewGroup) rootView.getParent();
      if (rootParent != null) {
        rootParent.removeView(rootView);
      }
    }
  }

  /**
   * The root view is attached once; every call requests a full-screen redraw.
   */
  public void show() {
    if (rootView.getParent() == null) {
      Activity activity = uiManager.getActivity();
      activity.setContentView(rootView);
      rootView.setFocusable(true);
      rootView.setFocusableInTouchMode(true);
      mainView.setFocusable(true);
      mainView.setFocusableInTouchMode(true);
      mainView.setWillNotCacheDrawing(false);
      mainView.setWillNotDraw(false);
      rootView.requestFocus();
    }
    redraw(Rect.newRect(0, 0, getScreenWidth(), getScreenHeight()));
  }

  // ------------------------------------------------------------------------------------------

  public static OSMainControl getMainControl() {
    return (OSMainControl) sInstance;
  }

  public boolean hasTouchSupport() {
    return mainView.isInTouchMode();
  }

  public int getScreenWidth() {
    return mainView.getWidth();
  }

  public int getScreenHeight() {
    return mainView.getHeight();
  }

  /**
   * Built once per display size: layouts, landscape when wider than tall, small or large by screen
   * size, extra for extra-large, then touch, so an extra-large landscape screen gives {layouts,
   * landscape, large, extra, touch}. All scroll caches are dropped because layouts may change.
   */
  public String[] getLayoutPath() {
      if (null == layoutPath) {
          Vector path = new Vector();

          path .addElement(LAYOUTFOLDER_ROOT);

          Display display = OSUIApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();

          int absWidth = display.getWidth();
          int absHeight = display.getHeight();
          if (absWidth > absHeight) {
            path.addElement( LAYOUTFOLDER_LANDSCAPE );
          }


          int screenSize = OSUIApplication.getCurrentActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
          switch (screenSize) {
          case Configuration.SCREENLAYOUT_SIZE_SMALL:
            path .addElement(LAYOUTFOLDER_SMALL);
            break;

          case Configuration.SCREENLAYOUT_SIZE_LARGE:
          case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            path .addElement(LAYOUTFOLDER_LARGE);
            break;
          }

          if ( screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
            path.addElement(LAYOUTFOLDER_EXTRA);
          }

          path .addElement(LAYOUTFOLDER_TOUCH);

          layoutPath = new String[path.size()];
          path.copyInto(layoutPath);

          layoutWidth = absWidth;
          layoutHeight = absHeight;

          OSItemContainer.releaseAllCache();
      }

      return layoutPath;
  }

  /**
   * Touch mode is fixed at 1.
   */
  public int getTouchMode() {
      return 1;
  }

  /**
   * Sets the static instance before anything else, since items and the static initializer of
   * OSItemText reach the control through it; the zero-sized surface view goes first so mainView is
   * drawn above it.
   */
  public OSMainControl(OSUIManager uiManager) {
    sInstance = this;
    this.uiManager = uiManager;

    rootView = new FrameLayout(OSUIApplication.getApplication());
    mainView = new MainView(OSUIApplication.getApplication());

    // zero-sized surface view placed below the main view
    rootView.addView(new SurfaceView(OSUIApplication.getApplication()), new LinearLayout.LayoutParams(0, 0));
    rootView.addView(mainView);

    container = new OSItemContainer();
    container.control = this;
    container.setId( "MainContainer" );
    container.setSize( mainView.getWidth(), mainView.getHeight() );

    // Bidi reordering is turned on only for one specific device model.
    if (Build.MODEL.equalsIgnoreCase("GT-S5570I")) {
      bidiPatch = true;
    }
  }

  /**
   * Stops key repeats and hides the soft keyboard.
   */
  public void resetNativeInput() {
    if (mainView != null) {
      mainView.stopKeyRepeat();
    }
    if (OSUIApplication.getCurrentActivity() != null) {
      InputMethodManager imm = (InputMethodManager)OSUIApplication.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow( mainView.getWindowToken (), 0 );
    }
  }

  /**
   * Pausing drops every scroll cache and removes the video view.
   */
  public void onPause() {
    OSItemContainer.releaseAllCache();

    View oldVideoView = rootView.findViewById(VIDEO_VIDEO_ID);
    if (oldVideoView != null) {
      rootView.removeView(oldVideoView);
    }
  }

  protected void redraw(Rect updateRect) {
    mainView.redraw(updateRect.left, updateRect.top, updateRect.right, updateRect.bottom);
  }

  /**
   * Hides the keyboard, schedules removal of the video view through runSerially, and brackets the
   * base resize with the UI manager's pre and post hooks.
   */
  protected void sizeChanged(int width, int height) {
    InputMethodManager imm = (InputMethodManager)OSUIApplication.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow( mainView.getWindowToken (), 0 );

    final View oldVideoView = rootView.findViewById(VIDEO_VIDEO_ID);
    if (oldVideoView != null) {
      UtilsOS.runSerially(new Runnable() {
        public void run() {
          if (oldVideoView != null) {
            rootView.removeView(oldVideoView);
          }
        }
      });
    }

    uiManager.preSizeChanged(width, height);
    super.onSizeChanged(width, height);
    uiManager.postSizeChanged(width, height);
  }

  public MainView getMainView() {
    return mainView;
  }
  public FrameLayout getRootView() {
    return rootView;
  }

  /**
   * Keeps at most one view with VIDEO_VIDEO_ID in rootView: a different old one is removed, the
   * new one is moved in only when it has a size, and the main view gets a hole over the video
   * rectangle, cut behind or in front depending on isInFront; zero size removes the hole.
   */
  public void addOrUpdateVideoView(final View view, boolean isInFront, int xPos, int yPos, int width, int height) {
    View oldVideoView = rootView.findViewById(VIDEO_VIDEO_ID);
    if (oldVideoView != null && oldVideoView != view) {
      rootView.removeView(oldVideoView);
    }

    if (view.getParent() != rootView) {
      if (width > 0 && height > 0) {
        if (view.getParent() != null) {
          ViewGroup parent = (ViewGroup) view.getParent();
          parent.removeView(view);
        }
        rootView.addView(view);
      }
    }

    view.setId(VIDEO_VIDEO_ID);

    if (width > 0 && height > 0) {
      android.graphics.Rect videoRect = new android.graphics.Rect(xPos, yPos, xPos + width, yPos + height);
      mainView.setViewHole(videoRect, !isInFront);
    } else {
      mainView.setViewHole(null, false);
    }
  }

  /**
   * Two stages: characters in a right-to-left context have their brackets mirrored, then
   * java.text.Bidi splits the string into runs and reorders them visually. Strings not needing
   * bidi are returned unchanged.
   */
  public static String processBidi(String str) {
    if (!Bidi.requiresBidi(str.toCharArray(), 0, str.length())) {
      return str;
    }
    /*
     * match logical to visual
     */
    StringBuffer visualString = new StringBuffer(str.length());
    char[] tarr = str.toCharArray();
    int len = str.length(), prevType;
    prevType = BIDI_NEUTRAL;
    int lastType = BIDI_NEUTRAL;
    int currType;
    // Neutral characters take the right-to-left context from the previous class or from the next
    // character, falling back to lastType when that one is neutral too; digits and neutrals after
    // digits do not change lastType.
    for (int i = 0; i < len; i++) {
      char c = tarr[i];
      currType = charBidiType(c);
      int nextType = lastType;
      if ((currType == BIDI_NEUTRAL) && (i + 1 < len)) {
        nextType = charBidiType(tarr[i + 1]);
        if (nextType == BIDI_NEUTRAL) {
          nextType = lastType;
        }
      }
      if ((currType == BIDI_RTL)
          || ((currType == BIDI_NEUTRAL) && (prevType == BIDI_RTL))
          || ((currType == BIDI_NEUTRAL) && (nextType == BIDI_RTL))) {
        if (c == '(') {
          c = ')';
        } else if (c == ')') {
          c = '(';
        } else if (c == '[') {
          c = ']';
        } else if (c == ']') {
          c = '[';
        } else if (c == '{') {
          c = '}';
        } else if (c == '}') {
          c = '{';
        }
        lastType = prevType = BIDI_RTL;
      } else {
        if ((currType == BIDI_DIGIT)
            || ((currType == BIDI_NEUTRAL) && (prevType == BIDI_DIGIT))) {
          prevType = BIDI_DIGIT;
        } else {
          lastType = prevType = BIDI_LTR;
        }
      }
      visualString.insert(visualString.length(), c);
    }
    str = visualString.toString();
    /*
     * do bidi processing
     */
    Bidi bidi = new Bidi(str, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
    byte[] levels = new byte[bidi.getRunCount()];
    String[] strings = new String[levels.length];
    for (int i = 0; i < levels.length; i++) {
      int start = bidi.getRunStart(i);
      int limit = bidi.getRunLimit(i);
      int level = bidi.getRunLevel(i);
      String t = str.substring(start, limit);
      levels[i] = (byte) level;
      strings[i] = t;
    }
    String newText = "";
    Bidi.reorderVisually(levels, 0, strings, 0, levels.length);
    for (int i = 0; i < strings.length; i++) {
      newText += strings[i];
    }
    str = newText;
    return str;
  }

  /**
   * Classifies a character by fixed code ranges: one range is right-to-left, ASCII digits are
   * digits, the listed punctuation ranges and one extra character are neutral, everything else is
   * left-to-right.
   */
  private static int charBidiType(char ch) {
    final int last = 0x6FE, first = 0x5d0;
    if ((ch >= first) && (ch <= last)) {
      return BIDI_RTL;
    }
    if ((ch >= '0') && (ch <= '9')) {
      return BIDI_DIGIT;
    }
    if ((ch <= '/') || ((ch >= ':') && (ch <= '?')) || ((ch >= '[') && (ch <= '`'))
        || ((ch >= '{') && (ch <= 192)) || (ch == 8230)) {
      return BIDI_NEUTRAL;
    }
    return BIDI_LTR;
  }

  /**
   * Display size at the time layoutPath was built; a null layoutPath makes getLayoutPath rebuild
   * it.
   */
  protected int    layoutHeight;
  protected String[] layoutPath;
  protected int    layoutWidth;

  protected OSUIManager uiManager;
  protected MainView    mainView;
  /**
   * FrameLayout holding the surface view, mainView and the overlaid editor, ad and video views.
   */
  private FrameLayout rootView;
}
