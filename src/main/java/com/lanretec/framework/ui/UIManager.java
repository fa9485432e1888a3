package com.lanretec.framework.ui;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class UIManager {

	protected final static String LOG_TAG = "FW_UI"; //$NON-NLS-1$

   /**
    * A bit for the flags field. setFlags ORs bits in and unsetFlags masks them out, so other bits
    * already set stay untouched.
    */
   public static final int FLAG_HIDE_CUSTOM_TITLE_BAR = 0x0001;
   
	/**
	 * Five '|'-separated fields, matching what AnimatedSizedImage parses: file pattern after the
	 * prefix, start frame, end frame, frame interval in milliseconds, and animation id.
	 */
	public static final String ANIMATION_PATTERN = "anim://{0}|{1}|{2}|{3}|{4}"; //$NON-NLS-1$

	public static final String ANIMATION_PREFIX = "anim://"; //$NON-NLS-1$

   static final String IMAGE_CACHE_COMMON_PREFIX = "Unified"; //$NON-NLS-1$

   static final String IMAGE_CACHE_STORAGE = "ImageCache"; //$NON-NLS-1$

   /**
    * Capacity of each CachedImage rendition array. Once all slots are filled, addImage releases
    * and overwrites the last (least recently used) slot.
    */
   static final int MAX_SIZED_IMAGES = 5;

   /**
    * Bits combined into the static presentComponents mask by setPresentComponents.
    */
   public final static int COMPONENT_NONE = 0x0000;
   public final static int COMPONENT_ENGINE = 0x0001;
   public final static int COMPONENT_UI = 0x0002;

   public final static int DEFAULT_DURATION = -1;
   
   
   public static String getAnimationUri(String imageId) {
      
      String ret = null;
      String params[] = CommonUtils.split(imageId, '|');
      if (params.length > 4) {
         String path = params[0].substring(ANIMATION_PREFIX.length());
         int number = Integer.valueOf(params[1]).intValue();
         ret = CommonUtils.format(path, new Object[] {String.valueOf(number)});
      }
      
      return ret;
   }
	
	private ControlBase currentControl;
	private DialogBase currentDialog;
	private String appName;
   /**
    * Maps an animation id to its AnimationInfo. animationsInit creates this map, the queue and the
    * thread together, and animationsDestroy drops all three.
    */
   private Hashtable animations;
   /**
    * Queue of AnimatedSizedImage objects waiting for prepareNext. Its monitor also carries every
    * wait/notify handshake with the animation thread.
    */
   private Vector animRequests;
   private SCThread animThread;
   
   /**
    * Static, so one mask is shared by every UIManager instance.
    */
   private static int presentComponents = COMPONENT_NONE;
   
   protected int flags;
   /**
    * Maps an image id to its CachedImage. It stays null until initImageCache runs, and that method
    * uses the null to detect first use.
    */
   protected Hashtable imagesIds;
   protected StreamStorage imagesIndexStorage;
   protected StreamStorage imagesStorage;
   /**
    * Sum of getSize() over the stored encoded images. cleanupImageCache compares it against its
    * limit.
    */
   private int usedSpace;
   
   protected UIManager() {
   }
   
   public void setAppName(String name) {
      appName = name;
   }
   
   public void setFlags(int value) {
      flags |= value;
   }
   
   public void unsetFlags(int value) {
      flags &= ~value;
   }
	
	/**
	 * Hides the previous control before showing the new one. Passing null only hides the current
	 * control and leaves none. Passing the current control again hides it and then shows it again.
	 */
	public final void setControl(ControlBase control) {
		if(currentControl != null)
			hideControl(currentControl);
		currentControl = control;
		if(currentControl != null)
			showControl(currentControl);
	}
	
   public LayoutItem findGlobalLayoutItem(String itemName) {
      return null;
   }
   
	/**
	 * Joins the animation thread first, then drops the cache references. A later image call
	 * therefore reloads the cache from storage through initImageCache.
	 */
	public void onDestroy() {
      FactoryLogger.getLogger().write(2, LOG_TAG,
            "UIManager onDestroy"); //$NON-NLS-1$
      animationsDestroy();
		imagesIds = null;
		imagesIndexStorage = null;
		imagesStorage = null;
		currentDialog = null;
		currentControl = null;
      appName = null;
      MainControl.releaseInstance();
	}
   
   public void refreshMenu() {
   }
   
   public abstract void showNote(String message, int duration);
	
   /**
    * onShow runs only when shallShowDialog accepted the dialog and made it current. A refused
    * dialog has already received skip().
    */
   protected final void showDialog(DialogBase dialog) {
      FactoryLogger.getLogger().write(3, LOG_TAG,
            "showDialog " + dialog + " " + dialog.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
		if(shallShowDialog(dialog))
			dialog.onShow();
   }
	
   /**
    * Hiding a dialog that is not current only logs, so a late hide cannot close the dialog that
    * replaced it.
    */
   protected final void hideDialog(DialogBase dialog) {
      FactoryLogger.getLogger().write(3, LOG_TAG,
            "hideDialog " + dialog + " " + dialog.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
		if(dialog != currentDialog) {
         FactoryLogger.getLogger().write(3, LOG_TAG,
               "Current dialog differs " + (currentDialog != null ? currentDialog //$NON-NLS-1$
                     .toString() : "null")); //$NON-NLS-1$
		}
		else {
			currentDialog.onHide();
			currentDialog = null;
		}
	}
	
   /**
    * When a dialog is current, that dialog's skip() answer decides. On true the new dialog becomes
    * current; onShow is left to the caller. On false the current dialog stays and the new one
    * receives skip(). With no current dialog the new one is always accepted.
    */
   protected final boolean shallShowDialog(DialogBase dialog) {
      
      FactoryLogger.getLogger().write(3, LOG_TAG,
            "shallShowDialog " + dialog); //$NON-NLS-1$
	    boolean ret = true;
		if(currentDialog != null) {
         FactoryLogger.getLogger().write(3, LOG_TAG,
               "Attempting to dismiss dialog " + currentDialog + " " //$NON-NLS-1$ //$NON-NLS-2$
                     + currentDialog.getTitle());
			ret = currentDialog.skip();
		}
		if(ret)
			currentDialog = dialog;
		else {
         FactoryLogger.getLogger().write(3, LOG_TAG,
               "Refusing new dialog " + dialog + " " + dialog.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
			dialog.skip();
		}
		return ret;
	}
   
   protected final boolean shallShowControl() {
      return true;
   }
   
	/**
	 * Uses the visible menu from getMenu. An item counts only when its flags are nonzero, so an
	 * item with flags 0 never makes a menu exist.
	 */
	public boolean isMenuExists() {
      boolean isExists = false;
      ControlBase cb = getCurrentControl();
      if(cb != null)
         isExists = isMenuExists(cb.getMenu());
      return isExists;
   }

   protected boolean isMenuExists(MenuItemWrapper[] menu) {
      // items carrying flag 0x2000 don't count
      for(int i = 0; menu != null && i < menu.length; i++) {
         if(menu[i].flags != 0 && (menu[i].flags & 0x2000) == 0)
            return true;
      }
      return false;
   }

   /**
    * Searches the full menu rather than the visible one. Any overlap with itemFlag matches:
    * itemFlag 0x6 matches an item flagged 0x4.
    */
   public boolean isMenuItemExists(int itemFlag) {
      boolean isExists = false;
      ControlBase cb = getCurrentControl();
      if(cb != null)
         isExists = isMenuItemExists(itemFlag, cb.getFullMenu());
      return isExists;
   }

   protected boolean isMenuItemExists(int itemFlag, MenuItemWrapper[] menu) {
      for(int i = 0; menu != null && i < menu.length; i++) {
         if((menu[i].flags & itemFlag) != 0 && (menu[i].flags & 0x2000) == 0)
            return true;
      }
      return false;
   }

   /**
    * Uses the same match rule as isMenuItemExists, fires onMenu for only the first matching item
    * in full-menu order, and reports whether one was found.
    */
   public boolean onMenuByFlags(int itemFlag) {
      ControlBase cb = getCurrentControl();
      if(cb != null) {
         MenuItemWrapper[] menu = cb.getFullMenu();
         for(int i = 0; menu != null && i < menu.length; i++) {
            if((menu[i].flags & itemFlag) != 0 && (menu[i].flags & 0x2000) == 0) {
               onMenu(menu[i].id);
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Bits are only added. Nothing shown clears them, and the static mask is shared across
    * instances.
    */
   public static void setPresentComponents(int mask) {
      presentComponents |= mask;
   }
   
   public static int getPresentComponents() {
      return presentComponents;
   }

	public final ControlBase getCurrentControl() {
		return currentControl;
	}

	public final DialogBase getCurrentDialog() {
		return currentDialog;
	}
	
	public final void reshowCurrentDialog() {
		if(currentDialog != null)
			currentDialog.onShow();
	}

   protected final void onMenu(int item) {
		if(currentControl != null)
			currentControl.onMenu(item);
	}
	
   protected final MenuItemWrapper[] getMenu() {
		return (currentControl != null) ? currentControl.getMenu() : null;
	}
   
	/**
	 * Called by setControl for the control being shown; hideControl is called for the one being
	 * replaced.
	 */
	protected abstract void showControl(ControlBase control);
	
	protected abstract void hideControl(ControlBase control);
   
   abstract public ControlText createConttrolText(ControlText.TextListener l);
   
   abstract public DialogBase createQueryDialog(String title, String message,
    		String yes, String no);

   abstract public DialogInput createInputDialog(String title,
            InputItemWrapper input, String ok, String cancel);

   abstract public DialogProgress createProgressDialog(String title, String message,
		    String cancel, String redial);

   abstract public DialogWait createWaitDialog(String title, String message, String cancel);

   abstract public ControlValues createControlValues(String name,
         ControlValues.ValuesListener l);

   abstract public ControlLayout createControlLayout(String name, String mainLayout,
         ControlLayout.LayoutListener l); 

   abstract public ControlList createControlList(String name, ControlList.ListListener l,
         ControlList.ItemRecognizer iR);
   
   abstract public DialogBase showEngineQueryDialog(String title, String message,
         String yes, String no, DialogBase.DialogListener l);

   /**
    * When adding a rendition would push usedImagesSpaceInMemory past this 18 MiB bound, addImage
    * evicts down to the 9 MiB lower bound. Eviction therefore runs in bursts instead of on every
    * add.
    */
   protected int getSizedImagesUpperThreshold() {
      return 18*1024*1024;
   }
   
   protected int getSizedImagesLowerThreshold() {
      return 9*1024*1024;
   }
   
   /**
    * Estimates 4 bytes per pixel, so a 100x50 rendition counts 20000 bytes. AnimatedSizedImage
    * reports 0 because its frames are added and subtracted separately when they are decoded and
    * released.
    */
   protected int getImageSizeInMemory(SizedImage image) {
      
      int ret = 0;
      if (!(image instanceof AnimatedSizedImage)) {
         
         ret = image.getHeight()*image.getWidth()*4;
      }
      
      return ret;
   }
   
   /**
    * Estimated bytes held by all decoded renditions. Every add, clean and release path adjusts it.
    */
   private int usedImagesSpaceInMemory;
   /**
    * Timestamp of the last whole image cleaned by the limited cleanup. Surviving images drop
    * renditions last used before it.
    */
   private long obsoleteImageTimestamp;
   
   /**
    * Runs only while imagesIds is null. Opens the index and data storages named from appName, or
    * from the common prefix when there is no app name. Keeps each index record that parses and
    * whose data record exists, and deletes the rest. Then deletes every data record that no kept
    * index entry points to. usedSpace is rebuilt from the kept entries, and decoded renditions
    * start empty.
    */
   protected synchronized void initImageCache() {
      
      if (imagesIds == null) {
         long start = System.currentTimeMillis();
         usedSpace = 0;
         usedImagesSpaceInMemory = 0;
         imagesIds = new Hashtable();
         String postfix = (appName == null) ? IMAGE_CACHE_COMMON_PREFIX : appName;
         imagesIndexStorage = FactoryStreamStorage.getStreamStorage(IMAGE_CACHE_STORAGE + postfix, 4);
         imagesStorage = FactoryStreamStorage.getStreamStorage(IMAGE_CACHE_STORAGE + postfix, 5);
         Vector indexEntries = imagesIndexStorage.enumerate();
         Hashtable foundFiles = new Hashtable();
         byte[] data = null;
         for (int i = 0; i < indexEntries.size(); i++) {
            
            int index = ((Integer)indexEntries.elementAt(i)).intValue();
            try {
                  StorageInputStream input = imagesIndexStorage.getRecord(index);
                  try {
                     // One buffer is reused and grown only for a longer record. Parsing reads a
                     // length prefix, so bytes left over from a longer earlier record are ignored.
                     int len = input.available();
                     if(data == null || data.length < len)
                        data = new byte[len];
                     input.read(data);
                  } finally {
                     input.close();
                  }
                  CachedImage ci = new CachedImage(data);
                  // hasRecord returning 0 counts as the data record being present. Any other
                  // result, or an id that failed to parse, discards the index record.
                  if(ci.getImageId() != null && imagesStorage.hasRecord(ci.storageImageId) == 0) {
                     Integer iId = new Integer(ci.storageImageId);
                     foundFiles.put(iId, iId);
                     imagesIds.put(ci.getImageId(), ci);
                     usedSpace += ci.getSize();
                  }
                  else {
                     imagesIndexStorage.deleteRecord(index);
                     // Stepping i back after the removal keeps the loop from skipping the element
                     // that shifted into slot i.
                     indexEntries.removeElementAt(i);
                     --i;
                  }
               } catch (Exception e) { //$JL-EXC$
                  FactoryLogger.getLogger().write(1, LOG_TAG, e);
               }
         }
         
         // A data record survives only if its id was collected in foundFiles from a valid index
         // entry.
         Vector files = imagesStorage.enumerate();
         Enumeration en = files.elements();
         while(en.hasMoreElements()) {
            Integer fId = (Integer)en.nextElement();
            boolean needDelete = true;
            if(foundFiles.containsKey(fId))
               needDelete = false;
            if(needDelete) {
               FactoryLogger.getLogger().write("FW_UI", "initImageCache: deleting orphan {0}", //$NON-NLS-1$ //$NON-NLS-2$
                     new Object[]{fId});
               imagesStorage.deleteRecord(fId.intValue());
            }
         }
      	FactoryLogger.getLogger().write("FW_UI", "initImageCache: size={0} time={1}ms", //$NON-NLS-1$ //$NON-NLS-2$
      	      new Object[]{String.valueOf(indexEntries.size()), String.valueOf(System.currentTimeMillis() - start)});
      }
   }

   /**
    * Triggers the lazy load, so the first call may read all index records from storage.
    */
   public synchronized boolean isImageInCache(String imageId) {
   	initImageCache();
      return (imagesIds.get(imageId) != null);
   }
   
   /**
    * On a miss, tries createCachedImage and caches only a non-null result. A failed lookup is
    * retried on the next call.
    */
   public synchronized CachedImage getImage(String imageId) {
   	initImageCache();
   	CachedImage ci = (CachedImage)imagesIds.get(imageId);
    	if(ci == null) {
    		ci = createCachedImage(imageId);
    		if(ci != null)
    			imagesIds.put(imageId, ci);
    	}
      return ci;
   }
   
   abstract public SizedImage getSizedImage(CachedImage source, int width, int height);
   
   /**
    * Requests a rendition at the stored source dimensions, which is the image at its original
    * size.
    */
   public SizedImage getSourceImage(CachedImage source) {
   	return getSizedImage(source, source.getSourceWidth(), source.getSourceHeight());
   }

   /**
    * Replaces any existing entry and deletes its stored records. The new entry is memory-only,
    * with storage ids -1 and size 0: it adds nothing to usedSpace, and its getSourceImage returns
    * null.
    */
   public CachedImage setImageInCache(String imageId, SizedImage sizedImage) {
      CachedImage image = (CachedImage) imagesIds.get(imageId);
      if (image != null) {
         image.delete();
         usedSpace -= image.getSize();
         imagesIds.remove(imageId);
      }
      image = new CachedImage(imageId, sizedImage.getWidth(), sizedImage.getHeight());
      image.addImage(sizedImage);
      imagesIds.put(imageId, image);
      return image;
   }
   
   /**
    * The array length becomes the recorded size that usedSpace counts.
    */
   protected CachedImage setImageInCache(String imageId, byte[] value, int sourceWidth,
	         int sourceHeight) {
   	return setImageInCacheHelper(imageId, value.length, sourceWidth, sourceHeight, null, value);
   }
   
   /**
    * Uses available() as the recorded size. If that throws, the size stays 0 but the stream is
    * still written.
    */
   protected CachedImage setImageInCache(String imageId, InputStream value, int sourceWidth,
         int sourceHeight) {
      
      int len = 0;
      try {
			len = value.available();
		} catch (Exception e) { //$JL-EXC$
			FactoryLogger.getLogger().write(3, LOG_TAG, "setImageInCache: exception"); //$NON-NLS-1$
         FactoryLogger.getLogger().write(3, LOG_TAG, e);
		}
      return setImageInCacheHelper(imageId, len, sourceWidth, sourceHeight, value, null);
   }

   /**
    * Replaces any existing entry, allocates one data record and one index record, then writes the
    * bytes and index through writeImage. If either allocation returns -1, the method returns null
    * and nothing is added to imagesIds or usedSpace.
    */
   private synchronized CachedImage setImageInCacheHelper(String imageId, int imageLength,
	         int sourceWidth, int sourceHeight, InputStream valueStream, byte[] valueArray) {
   	
      initImageCache();
      CachedImage image = (CachedImage) imagesIds.get(imageId);
      if (image != null) {
         image.delete();
         usedSpace -= image.getSize();
         imagesIds.remove(imageId);
      }
      int imageIndex = imagesStorage.addRecord();
      int imageStorageId = imagesIndexStorage.addRecord();
      image = new CachedImage(imageId, imageIndex, imageStorageId, imageLength, sourceWidth, sourceHeight);
      if (imageIndex == -1 || imageStorageId == -1) {
    		FactoryLogger.getLogger().write(3, LOG_TAG, "setImageInCache error"); //$NON-NLS-1$
      	image = null;
      }
      else {
         if(valueStream != null)
         	image.writeImage(valueStream);
         else
         	image.writeImage(valueArray);
         imagesIds.put(imageId, image);
         usedSpace += imageLength;
      }
      return image;
   }
   

   /**
    * Drops every decoded rendition of every entry but keeps the entries and their storage.
    * Resetting obsoleteImageTimestamp keeps an old cutoff from affecting later limited cleanups.
    */
   public synchronized void cleanupSizedImages() {
      
      obsoleteImageTimestamp = 0;
      if (imagesIds != null) {
         
         FactoryLogger.getLogger().write(3, LOG_TAG,
               "cleanupSizedImages: " + imagesIds.size() + " images"); //$NON-NLS-1$ //$NON-NLS-2$
         CachedImage ci;
         Enumeration en = imagesIds.elements();
         while (en.hasMoreElements()) {
            
            ci = (CachedImage)en.nextElement();
            ci.clean();
         }
      }
   }
   
   /**
    * A limit of 0 drops everything. Otherwise it acts once usage reaches the limit. Whole images
    * are cleaned oldest first until usage is at or below the limit. The remaining images then drop
    * renditions older than the newest timestamp cleaned. With limit 9 MiB and 20 MiB in use, the
    * oldest images go until at most 9 MiB remain.
    */
   private synchronized void cleanupSizedImages(int limit) {

      if(limit == 0)
         cleanupSizedImages();
      else if(usedImagesSpaceInMemory >= limit) {

         CachedImage ci;
         int i, j, size;
         boolean bSorted;
         long start = System.currentTimeMillis();
         FactoryLogger.getLogger().write(3, LOG_TAG,
               "cleanupSizedImages: limit {0} used {1} size {2}", //$NON-NLS-1$
               new Object[]{String.valueOf(limit), String.valueOf(usedImagesSpaceInMemory), String.valueOf(imagesIds.size())});
         size = imagesIds.size();
         CachedImage sortedImages[] = new CachedImage[size];
         Enumeration en = imagesIds.elements();
         j = 0;
         while (en.hasMoreElements()) {
            ci = (CachedImage) en.nextElement();
            sortedImages[j++] = ci;
         }
         // Bubble sort, ascending by last-use timestamp. Strict comparison keeps equal timestamps
         // in their enumeration order.
         bSorted = false;
         while(!bSorted) {
            bSorted = true;
            for(i = 0; i + 1 < size; i++) {
               if(sortedImages[i].getImageTimeStamp() > sortedImages[i + 1].getImageTimeStamp()) {
                  ci = sortedImages[i];
                  sortedImages[i] = sortedImages[i+1];
                  sortedImages[i+1] = ci;
                  bSorted = false;
               }
            }
         }
         for(i = 0; i < size && usedImagesSpaceInMemory > limit; i++) {
            obsoleteImageTimestamp = sortedImages[i].getImageTimeStamp();
            sortedImages[i].clean();
            sortedImages[i] = null;
         }
         // cleanOldSizedImages relies on each rendition array being ordered newest first, which
         // addImage and getImage maintain.
         for(i = 0; i < size; i++) {
            if(sortedImages[i] != null)
               sortedImages[i].cleanOldSizedImages(obsoleteImageTimestamp);
         }
         
         FactoryLogger.getLogger().write(3, LOG_TAG,
               "cleanupSizedImages finished: limit {0} used {1} size {2} time {3}", //$NON-NLS-1$
               new Object[]{
                  String.valueOf(limit), 
                  String.valueOf(usedImagesSpaceInMemory), 
                  String.valueOf(imagesIds.size()),
                  String.valueOf(System.currentTimeMillis() - start)
               });
      }
   }

   public void cleanupTexts() {
      ;
   }
   
   /**
    * Works on stored encoded images, not on renditions. When usedSpace exceeds the limit, entries
    * are insertion-sorted oldest first, then deleted along with their records until usedSpace is
    * at or below half the limit. With limit 1000 and 1500 used, deletion continues until at most
    * 500 remain.
    */
   public synchronized void cleanupImageCache(int limit) {

   	FactoryLogger.getLogger().write(3, LOG_TAG,
   			"cleanupImageCache limit " + limit //$NON-NLS-1$
   			+ " used " + usedSpace); //$NON-NLS-1$
   	if (usedSpace > limit) {

   		Vector sortedImages = new Vector();
   		CachedImage ci, sci;
   		Enumeration en = imagesIds.elements();
   		while (en.hasMoreElements()) {

   			ci = (CachedImage) en.nextElement();
   			int size = sortedImages.size();
   			int findIndex = size;
   			for (int i = 0; i < size; i++) {

   				sci = (CachedImage) sortedImages.elementAt(i);
   				if (sci.getImageTimeStamp() > ci.getImageTimeStamp()) {
   					findIndex = i;
   					break;
   				}
   			}
   			sortedImages.insertElementAt(ci, findIndex);
   		}
   		en = sortedImages.elements();
   		while (en.hasMoreElements() && usedSpace > limit/2) {

   			ci = (CachedImage) en.nextElement();
   			ci.delete();
   			imagesIds.remove(ci.getImageId());
   			usedSpace -= ci.getSize();
   		}
   	}
   }
   
   /**
    * Drops isImmutable and forwards to the abstract seven-argument form.
    */
   protected SizedImage getSizedImageWithMaskAndBg(String name, InputStream src, SizedImage destImage, 
   		CachedImage maskId, CachedImage bgId, int width, int height, boolean isImmutable) {
   	
   	return getSizedImageWithMaskAndBg(name, src, destImage, 
   			maskId, bgId, width, height);
   }
   
   protected abstract SizedImage getSizedImageWithMaskAndBg(String name, InputStream src, SizedImage destImage, 
		   CachedImage maskId, CachedImage bgId, int width, int height);

   protected abstract CachedImage createCachedImage(String imageId);
   
   public abstract CachedImage setImageInCache(String imageId, InputStream value);
   
   public abstract CachedImage setImageInCache(String imageId, byte[] value); 
   
   /**
    * Groups every AnimatedSizedImage that shares one animation id, so start and stop reach all of
    * them at once. A new member takes on the group's current state in addSeries.
    */
   private static class AnimationInfo {
      
      boolean animating;
      String animId;
      Vector series;
      
      AnimationInfo(String id) {
         
         animId = id;
         series = new Vector();
      }
      
      void addSeries(AnimatedSizedImage asi) {
         
         asi.setAnimation(animating);
         series.addElement(asi);
      }
      
      void removeSeries(AnimatedSizedImage asi) {
         
         series.removeElement(asi);
      }
      
      /**
       * Pushes the state to members only when it changes, but always records it.
       */
      void setAnimation(boolean animating) {
         
         if (animating != this.animating) {
            Enumeration e = series.elements();
            while (e.hasMoreElements()) {
               
               AnimatedSizedImage asi = (AnimatedSizedImage) e.nextElement();
               asi.setAnimation(animating);
            }
         }
         this.animating = animating;
      }
   }
   
   /**
    * Master switch read by AnimatedSizedImage.getImage. When false, every animated image keeps
    * showing its current frame.
    */
   private boolean globalIsAnimating = true;
   /**
    * Set true by the thread itself in run() and set false by animationsDestroy, both under the
    * animRequests monitor.
    */
   private boolean animThreadRunning;
   
   public void setGlobalAnimating(boolean bAnimating) {
      
      globalIsAnimating = bAnimating;
   }
   
   /**
    * Starts the thread while holding the animRequests monitor, then waits until run() sets
    * animThreadRunning and notifies. wait releases the monitor so run() can enter. After the
    * handshake the flag is already true, so a later animationsDestroy cannot be overwritten by a
    * thread that starts late.
    */
   private synchronized void animationsInit() {
      
      if (animations == null) {
         animations = new Hashtable();
         animRequests = new Vector();
         animThread = new SCThread("animations", new AnimationRunnable());
         animThread.setPriority(Thread.MIN_PRIORITY);
         synchronized (animRequests) {
            
            animThread.start();
            try {
               animRequests.wait();
            } catch (InterruptedException e) {
					FactoryLogger.getLogger().write(2, LOG_TAG, e);
            }
         }
      }
   }
   
   /**
    * Clears the flag and wakes the thread under the queue monitor, then joins it so no frame
    * preparation outlives the manager. The references are dropped only after the join.
    */
   private synchronized void animationsDestroy() {
      
      if (animations != null) {
         
         synchronized (animRequests) {
            
            animThreadRunning = false;
            animRequests.notifyAll();
         }
         
         try {
            animThread.join();
         } catch (InterruptedException e) {
				FactoryLogger.getLogger().write(2, LOG_TAG, e);
         }
         animThread = null;
         animations = null;
         animRequests = null;
      }
   }
   
   public void startAnimation(String animId) {
      
      setAnimating(animId, true);
   }
   
   public void stopAnimation(String animId) {
      
      setAnimating(animId, false);
   }
   
   /**
    * Drops the group only. Images that were in it keep their last animating state.
    */
   public void removeAnimation(String animId) {
      
      if (animations != null) {
         animations.remove(animId);
      }
   }
   
   /**
    * Called from the AnimatedSizedImage constructor, so the first animated image starts the
    * animation thread.
    */
   private void addAnimation(String animId, AnimatedSizedImage asi) {
      
      animationsInit();
      if (animations != null) {
         
         AnimationInfo ai = (AnimationInfo) animations.get(animId);
         if (ai == null) {
            
            ai = new AnimationInfo(animId);
            animations.put(animId, ai);
         }
         ai.addSeries(asi);
      }
   }
   
   private void removeAnimation(String animId, AnimatedSizedImage asi) {
      
      if (animations != null) {
         
         AnimationInfo ai = (AnimationInfo) animations.get(animId);
         if (ai != null) {
            ai.removeSeries(asi);
         }
      }
   }
   
   /**
    * Creates the group if it is missing. A start or stop issued before any image registers is
    * therefore kept and applied to images added later.
    */
   private void setAnimating(String animId, boolean bAnimating) {
      
      animationsInit();
      if (animations != null) {
         
         AnimationInfo ai = (AnimationInfo) animations.get(animId);
         if (ai == null) {
            
            ai = new AnimationInfo(animId);
            animations.put(animId, ai);
         }
         ai.setAnimation(bAnimating);
      }
   }
   
   /**
    * One cached image. Its id, storage record ids, encoded size and source dimensions persist in
    * the index record. It also holds an in-memory array of decoded renditions ordered most
    * recently used first, with parallel timestamps. imageTimeStamp is set on creation, on each
    * rendition hit and on each add, and both cleanup methods order entries by it.
    */
   public class CachedImage {
      
      private String imageId;
      private long imageTimeStamp;
      private int storageImageId;
      private int storageIndexId;
      private int size;
      private int sourceWidth;
      private int sourceHeight;
      private boolean isDeleted = false;
      private SizedImage sizedImages[];
      private long sizedImagesTimestamps[];
      
      public CachedImage(String imageId, int sourceWidth, int sourceHeight) {

         this.imageId = imageId;
         imageTimeStamp = System.currentTimeMillis();
         storageImageId = -1;
         storageIndexId = -1;
         size = 0;
         this.sourceWidth = sourceWidth;
         this.sourceHeight = sourceHeight;
      }

      public CachedImage(String imageId, int imageIndex, int imageStorageId, int size,
            int sourceWidth, int sourceHeight) {

         this.imageId = imageId;
         this.imageTimeStamp = System.currentTimeMillis();
         storageImageId = imageIndex;
         storageIndexId = imageStorageId;
         this.size = size;
         this.sourceWidth = sourceWidth;
         this.sourceHeight = sourceHeight;
      }
      
      /**
       * Reads the layout that serialize writes: int id length, id bytes, long timestamp, ints for
       * data id, index id, width and height, then int size. Both sides use the platform default
       * charset for the id. Any read failure sets imageId to null, which initImageCache treats as
       * a bad record.
       */
      CachedImage(byte data[]) {

         ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
         DataInputStream dis = new DataInputStream(bais);
         try {

            byte idBuffer[] = new byte[dis.readInt()];
            dis.read(idBuffer);
            imageId = new String(idBuffer);
            imageTimeStamp = dis.readLong();
            storageImageId = dis.readInt();
            storageIndexId = dis.readInt();
            sourceWidth = dis.readInt();
            sourceHeight = dis.readInt();
            size = dis.readInt();
            dis.close();
            bais.close();
         } catch (Exception e) { //$JL-EXC$
            imageId = null;
				FactoryLogger.getLogger().write(1, LOG_TAG, e);
         }
      }

      public String getImageId() {
         return imageId;
      }

      public int getSize() {
         return size;
      }
      
      public long getImageTimeStamp() {
         return imageTimeStamp;
      }

      public boolean isDeleted() {
         return isDeleted;
      }

      public int getSourceWidth() {
			return sourceWidth;
		}

		public int getSourceHeight() {
			return sourceHeight;
		}

		byte[] serialize() {

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         byte ret[] = null;
         try {

            byte idBuffer[] = imageId.getBytes();
            dos.writeInt(idBuffer.length);
            dos.write(idBuffer);
            dos.writeLong(imageTimeStamp);
            dos.writeInt(storageImageId);
            dos.writeInt(storageIndexId);
            dos.writeInt(sourceWidth);
            dos.writeInt(sourceHeight);
            dos.writeInt(size);
            ret = baos.toByteArray();
            dos.close();
            baos.close();
         } catch (IOException e) {
				FactoryLogger.getLogger().write(1, LOG_TAG, e);
         }
         return ret;
      }

      /**
       * Stops at the first null slot because renditions are packed from index 0. Each released
       * rendition is subtracted from usedImagesSpaceInMemory before the arrays are dropped.
       */
      void clean() {
         if(sizedImages != null) {
            int i, size;
            size = sizedImages.length;
            for(i = 0; i < size && sizedImages[i] != null; i++) {
               usedImagesSpaceInMemory -= getImageSizeInMemory(sizedImages[i]);
               sizedImages[i].release();
               sizedImages[i] = null;
               sizedImagesTimestamps[i] = 0;
            }
            sizedImages = null;
            sizedImagesTimestamps = null;
         }
      }
      
      /**
       * Removes both storage records and marks the entry deleted. Callers remove it from imagesIds
       * and adjust usedSpace themselves.
       */
      void delete() {
         clean();
         imagesIndexStorage.deleteRecord(storageIndexId);
         imagesStorage.deleteRecord(storageImageId);
         isDeleted = true;
      }

      /**
       * Rewrites the index record after the data write, even if that write failed, so the index
       * holds this entry's metadata.
       */
      void writeImage(InputStream value) {
         StorageOutputStream output = imagesStorage.openOutputStream(storageImageId);
         try {
            try {
               output.write(value);
            } finally {
               output.close();
            }
         } catch (Exception e) { //$JL-EXC$
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
         }
         updateIndex();
      }
      
      void writeImage(byte[] value) {
         StorageOutputStream output = imagesStorage.openOutputStream(storageImageId);
         try {
            output.write(value);
            output.close();
         } catch (Exception e) { //$JL-EXC$
				FactoryLogger.getLogger().write(3, LOG_TAG, e);
         }
         updateIndex();
      }
      
      private void updateIndex() {

         try {
         	StorageOutputStream indexOutput = imagesIndexStorage.openOutputStream(storageIndexId);
            indexOutput.write(serialize());
            indexOutput.close();
         } catch (Exception e) { //$JL-EXC$
				FactoryLogger.getLogger().write(1, LOG_TAG, e);
         }
      }
      
      /**
       * Opens the stored encoded bytes. A memory-only entry has id -1 and yields null.
       */
      public InputStream getSourceImage() {
          return (storageImageId != -1) ? imagesStorage
                .getRecord(storageImageId) : null;
       }
      
      /**
       * Matches exact dimensions only. A hit at slot i shifts slots 0..i-1 right and moves the hit
       * to the front, so a hit at 2 in [A,B,C,D] gives [C,A,B,D]. The hit refreshes both the
       * rendition and entry timestamps. A miss returns null and creates nothing.
       */
      public SizedImage getImage(int width, int height) {
         
         if(sizedImages != null) {
            int i, size;
            size = sizedImages.length;
            for(i = 0; i < size; i++) {
               SizedImage image = sizedImages[i];
               if(image == null)
                  break;
               if(image.getWidth() == width && image.getHeight() == height) {
                  if(i != 0) {
                     System.arraycopy(sizedImages, 0, sizedImages, 1, i);
                     System.arraycopy(sizedImagesTimestamps, 0, sizedImagesTimestamps, 1, i);
                  }
                  sizedImages[0] = image;
                  sizedImagesTimestamps[0] = System.currentTimeMillis();
                  imageTimeStamp = sizedImagesTimestamps[0];
                  return image;
               }
            }
         }
         return null;
      }
      
      /**
       * May first run a limited cleanup, which can clean this very entry; the array is then
       * recreated below. The rendition always lands in slot 0. A rendition of the same size is
       * released and its slot reused. Otherwise the first free slot is used, or the last slot is
       * released when all are full. The slots in front of it shift right by one: adding D of a new
       * size to [A,B,C,null,null] gives [D,A,B,C,null].
       */
      public void addImage(SizedImage image) {
         
         int memoryLimit = getSizedImagesUpperThreshold();
         
         if(usedImagesSpaceInMemory + getImageSizeInMemory(image) > memoryLimit) {
            cleanupSizedImages(getSizedImagesLowerThreshold());
         }
         
         imageTimeStamp = System.currentTimeMillis();
         if(sizedImages != null) {
            int i, size, emptyIndex;
            emptyIndex = -1;
            size = sizedImages.length;
            for(i = 0; i < size; i++) {
               SizedImage current = sizedImages[i];
               if(current == null) {
                  emptyIndex = i;
                  break;
               }
               if(current.getWidth() == image.getWidth() && current.getHeight() == image.getHeight()) {
                  usedImagesSpaceInMemory -= getImageSizeInMemory(sizedImages[i]);
                  sizedImages[i].release();
                  sizedImages[i] = null;
                  sizedImagesTimestamps[i] = 0;
                  emptyIndex = i;
                  break;
               }
            }
            if(emptyIndex < 0) {
               emptyIndex = sizedImages.length - 1;
               usedImagesSpaceInMemory -= getImageSizeInMemory(sizedImages[emptyIndex]);
               sizedImages[emptyIndex].release();
            }
            if(emptyIndex > 0) {
               System.arraycopy(sizedImages, 0, sizedImages, 1, emptyIndex);
               System.arraycopy(sizedImagesTimestamps, 0, sizedImagesTimestamps, 1, emptyIndex);
            }
         }
         else {
            sizedImages = new SizedImage[MAX_SIZED_IMAGES];
            sizedImagesTimestamps = new long[MAX_SIZED_IMAGES];
         }
         
         usedImagesSpaceInMemory += getImageSizeInMemory(image);
         sizedImages[0] = image;
         sizedImagesTimestamps[0] = imageTimeStamp;
      }
      
      /**
       * Walks from the last slot toward the front and stops at the first rendition not older than
       * the cutoff. Because slots are ordered newest first, everything behind that point is older.
       * Empty slots carry timestamp 0 and are simply passed.
       */
      public void cleanOldSizedImages(long obsoleteTimestamp) {
         
         if(sizedImages != null) {
            for(int i = sizedImages.length - 1; i >= 0; i--) {
               if(sizedImagesTimestamps[i] < obsoleteTimestamp) {
                  
                  if (sizedImages[i] != null) {
                     
                     usedImagesSpaceInMemory -= getImageSizeInMemory(sizedImages[i]);
                     sizedImages[i].release();
                     sizedImages[i] = null;
                  }
                  sizedImagesTimestamps[i] = 0;
               }
               else
                  break;
            }
         }
      }
   }
   
   /**
    * A decoded rendition. Width and height are the lookup key in CachedImage, and release frees it
    * once the cache stops counting it.
    */
   public interface SizedImage {
      public int getHeight();
      public int getWidth();
      public void release();
   }
   
   /**
    * Body of the animation thread. It signals animationsInit that it is running, then repeatedly
    * takes the oldest queued image and calls prepareNext, waiting on the queue when it is empty.
    * The flag is rechecked under the monitor, so a stop signalled during a wait ends the loop
    * without taking more work.
    */
   class AnimationRunnable implements Runnable {
      
      AnimationRunnable() {
      }
      
      public void run() {
         
         synchronized (animRequests) {
            animThreadRunning = true;
            animRequests.notify();
         }
         final Object ipSync = new Object();
         AnimatedSizedImage asi = null;
         FactoryLogger.getLogger().write(3, LOG_TAG,
               "animation thread started"); //$NON-NLS-1$
         while (animThreadRunning) {
            
            asi = null;
            synchronized (animRequests) {
               if (animThreadRunning) {
                  if (animRequests.size() > 0) {
                     asi = (AnimatedSizedImage) animRequests.elementAt(0);
                     animRequests.removeElementAt(0);
                  } else {
                     try {
                        animRequests.wait();
                     } catch (InterruptedException e) {
          					FactoryLogger.getLogger().write(2, LOG_TAG, e);
                     }
                  }
               }
            }
            if (asi != null) {
               
               // When UtilsOS.getManufacturer() returns 11, prepareNext runs through
               // UtilsOS.runSerially and this thread blocks on ipSync until that runnable
               // notifies. The wait starts while ipSync is held, so the runnable's notify cannot
               // arrive before it.
               if(UtilsOS.getManufacturer() == 11) {
                  synchronized (ipSync) {
                     final AnimatedSizedImage si = asi;
                     UtilsOS.runSerially(new Runnable() {
                        public void run() {
                           si.prepareNext();
                           synchronized (ipSync) {
                              ipSync.notify();                              
                           }
                        }
                     });
                     try {
                        ipSync.wait();
                     } catch (InterruptedException e) { //$JL-EXC$
                     }
                  }
               } else {
                  asi.prepareNext();
               }
            }
         }
         FactoryLogger.getLogger().write(3, LOG_TAG,
               "animation thread ended"); //$NON-NLS-1$
      }
   }
   
   public class AnimatedSizedImage implements SizedImage {

      private boolean animating;
      /**
       * Offset from start, kept in the range 0 to count-1, so the frames shown run from start to
       * end-1.
       */
      private int current;
      private SizedImage currentImage;
      private int height;
      private SizedImage nextImage;
      private long ts;
      private int width;
      private String id;
      private CachedImage mask;
      private Object imageSwitchSync;
      private Object imageProcessingSync;
      private String filePattern;
      private int start;
      private int end;
      private int interval;
      private String animationID;
      private int count;
      /**
       * -1 means no request is pending and 0 means a request is queued but not prepared. A
       * positive value is the number of frames prepareNext advanced, which getImage multiplies by
       * interval.
       */
      private int nextStep;
      
      /**
       * Registers with its animation group at once, which may start the animation thread. With
       * fewer than five fields it only logs, leaving count 0 and no group membership.
       */
      public AnimatedSizedImage(String id, CachedImage mask) {
         
         this.id = id;
         this.mask = mask;
         imageSwitchSync = new Object();
         imageProcessingSync = new Object();
         String params[] = CommonUtils.split(id, '|');
         if (params.length > 4) {
            filePattern = params[0].substring(ANIMATION_PREFIX.length());
            start = Integer.valueOf(params[1]).intValue();
            end = Integer.valueOf(params[2]).intValue();
            interval = Integer.valueOf(params[3]).intValue();
            animationID = params[4];
            addAnimation(animationID, this);
            count = end - start;
            nextStep = -1;
         } else {
            FactoryLogger.getLogger().write(1, LOG_TAG,
                  "AnimatedSizedImage FATAL: bad parameters"); //$NON-NLS-1$
         }
      }

      public int getHeight() {
         return height;
      }

      public int getWidth() {
         return width;
      }
      
      /**
       * Frames decoded after this call use the new size; frames already decoded keep their old
       * one.
       */
      public void setSize(int width, int height) {
         
         this.width = width;
         this.height = height;
      }

      /**
       * Frees both frames, subtracting them from the memory count, and leaves the animation group.
       * Holding imageProcessingSync keeps this from overlapping a prepareNext that is decoding.
       */
      public void release() {
         
         synchronized (imageProcessingSync) {
         if (currentImage != null) {
            
            usedImagesSpaceInMemory -= getImageSizeInMemory(currentImage);
            currentImage.release();
            currentImage = null;
         }
         if (nextImage != null) {
            
            usedImagesSpaceInMemory -= getImageSizeInMemory(nextImage);
            nextImage.release();
            nextImage = null;
         }
         }
         removeAnimation(animationID, this);
      }
      
      public String getId() {
         return id;
      }
      
      public void setAnimation(boolean animating) {
         this.animating = animating;
      }
      
      /**
       * Advances current and wraps it within count frames, trying each frame and skipping those
       * that decode to null. It gives up after more than count attempts. The result becomes
       * nextImage only when that slot is empty. nextStep records the steps taken, so a skipped
       * frame lengthens the wait in getImage: from 0, one failed frame and then a success leaves
       * nextStep at 2.
       */
      public void prepareNext() {
         
         synchronized (imageProcessingSync) {
            SizedImage img = null;
            int step = nextStep;
            while(img == null) {
               current++;
               if(current >= count)
                  current %= count;
               ++step;
               img = getSizedImageWithMaskAndBg(getCurrentUri(), null, 
                     nextImage, mask, null, width, height, false);
               if(step - nextStep > count)
                  break;
            }
            
         synchronized (imageSwitchSync) {
            
            if (img != null && nextImage == null) {
               
               nextImage = img;
               final SizedImage tmp = img;
               UtilsOS.runSerially(new Runnable() {
                  public void run() {
                     usedImagesSpaceInMemory += getImageSizeInMemory(tmp);
                  }
               });
            }
            nextStep = step;
         }
         }
      }
      
      /**
       * While animation is on globally and for this group and a frame exists, it swaps in the
       * prefetched frame once more than nextStep*interval ms have passed since ts. ts advances by
       * exactly that amount, so the timing does not drift, and a new request is queued when none
       * is pending. Otherwise it decodes the first frame if none exists and resets ts, so timing
       * restarts on resume. With interval 100 and nextStep 1, a call 150 ms after ts swaps frames
       * and moves ts forward by 100.
       */
      public SizedImage getImage() {
         
         SizedImage ret = null;
         
         if (globalIsAnimating && animating && currentImage != null) {
            
            long currentTs = System.currentTimeMillis();
            if (ts == 0) {
               ts = currentTs;
            }
            synchronized (imageSwitchSync) {
               int neededTs = nextStep * interval;
               if(nextStep > 0 && currentTs - ts > neededTs) {
                  if(nextImage != null) {
                     SizedImage tmp = currentImage;
                     currentImage = nextImage;
                     nextImage = tmp;
                  }
                  nextStep = -1;
                  ts += neededTs;
               }
               if (nextStep < 0) {
                  nextStep = 0;
                  synchronized (animRequests) {
                     animRequests.addElement(this); 
                     animRequests.notify();
                  }
               }
            }
            ret = currentImage;
         }
         else {
            if(currentImage == null) {
               currentImage = getSizedImageWithMaskAndBg(
                  getCurrentUri(), null, currentImage, mask, null,
                  width, height, false);
               if (currentImage != null) {
                  
                  usedImagesSpaceInMemory += getImageSizeInMemory(currentImage);
               }
            }
            ts = 0;
            ret = currentImage;
         }
         
         return ret;
      }
      
      /**
       * The frame number is start plus current: start 3 and current 2 format the pattern with '5'.
       */
      public String getCurrentUri() {
         
         return CommonUtils.format(filePattern, new Object[]{String.valueOf(start + current)});
      }
   }
}
