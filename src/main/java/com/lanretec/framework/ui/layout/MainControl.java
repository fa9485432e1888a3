/*
 * Defines an abstract, platform-independent UI tree. A MainControl singleton owns a root
 * ItemContainer and feeds it key and touch events, while nested Item, ItemContainer, ItemImage and
 * ItemText objects lay themselves out, scroll, animate and request redraws. Input enters at
 * MainControl.onTouch and onKey, which keep a short touch history to turn fast releases into throw
 * events and route each event either to the touch-capturing item or down the container tree, where
 * the last-added child is tried first. Layout runs in ItemContainer.setSize through calcLayout,
 * which takes sizes and margins in thousandths of the screen size from shared static fields, so a
 * screen size must be known before layout. Redraw requests climb from an item through its parents,
 * translated by each container's position and scroll offset, up to MainControl.redraw. Scrolling,
 * movements, fades and entrance or exit effects are advanced by one per-container timer, which
 * stops re-arming itself once all of them are idle.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Абстрактный класс, определяющий интерфейс для элементов макета приложения.
 * Позволяет создавать сложные макеты на основе иерархических структур, а также - на основе геометрических средств.
 * Всем элементам передается информация о событиях клавиатуры и сенсорного экрана.
 * 
 */
public abstract class MainControl {
	
	/** Типы событий клавиатуры */
	
	/** Нажатие */
	public static final int KEYEVENT_PRESS = 0;
	/** Клавиша */
	public static final int KEYEVENT_KEY = 1;
	/** Отпускание */
	public static final int KEYEVENT_RELEASE = 2;
	
	/** Коды клавиш */
	
	public static final int	KEYCODE_LSK		= -1;
	public static final int	KEYCODE_RSK		= -2;
	/**
	 * The directional codes -3, -4, -6 and -7 are the values that ItemContainer.onKey and
	 * ScrollData.handleKey test as literals for up, down, right and left.
	 */
	public static final int	KEYCODE_UP		= -3;
	public static final int	KEYCODE_DOWN	= -4;
	public static final int	KEYCODE_OK		= -5;
	public static final int	KEYCODE_RIGHT	= -6;
	public static final int	KEYCODE_LEFT	= -7;
	public static final int	KEYCODE_SEND	= -8;
	public static final int	KEYCODE_CLEAR	= -9;
	public static final int	KEYCODE_VOLUME_UP		= -10;
	public static final int	KEYCODE_VOLUME_DOWN		= -11;
	public static final int	KEYCODE_SPEAKER			= -12;
	public static final int	KEYCODE_DELETE			= -13;
	public static final int	KEYCODE_SEARCH			= -14;
	
	/** Интервал срабатывания событий Press и Release */
	public static final int KEY_EVENT_TIMEOUT = 250;
	
	/** Типы событий сенсорного экрана */

	/** Событие: нажатие */
	public static final int TOUCHEVENT_PRESS = 0;
	/** Событие: перемещение */
	public static final int TOUCHEVENT_DRAG = 1;
	/** Событие: отпускание */
	public static final int TOUCHEVENT_RELEASE = 2;
	/** Событие: клик */
	public static final int TOUCHEVENT_CLICK = 3;
	/** Событие: отмена клика */
	public static final int TOUCHEVENT_UNCLICK = 4;
	/** Событие: отпускание после быстрого движения пальца ("выброс") */
	public static final int TOUCHEVENT_THROW_RELEASE = 5;

	/** Событие: отмена перехвата тача */
	public static final int TOUCHEVENT_CANCEL = -1;

	/** Режимы обработки сенсорного экрана */

	public static final int TOUCHMODE_NONE = 0;
	public static final int TOUCHMODE_NORMAL = 1;
	public static final int TOUCHMODE_SCREEN_CLICK = 2;

	/** Возможности платформы: поддержка эффектов */
	public static final int CAPFLAG_EFFECTS = 1;
	
	/** Действия */

	/** Действие: нажатие клавиши */
	public static final int ACTION_PRESS = 0;
	/** Действие: перемещение или повтор нажатия клавиши */
	public static final int ACTION_DRAG_OR_REPEAT = 1;
	/** Действие: отпускание клавиши */
	public static final int ACTION_RELEASE = 2;
	/** Действие - изменение состояния. Получается в item-е, чье состояние изменилось */
	public static final int ACTION_CHANGED = 3;
	/** Действие - выполнить действие по умолчанию для item-а */
	public static final int ACTION_OK = 4;
	/** Действие - получить контекстное меню */
	public static final int ACTION_CONTEXT = 5;

	protected static final String LOG_TAG	= "FW_UI";

	/**
	 * These constants share their values with literals used further down: makeRectVisible scrolls
	 * over 500 ms, and ItemText pauses its ticker for 2000 ms, steps it every 100 ms and moves it
	 * 5 pixels per step.
	 */
	static final int IMMEDIATE_SCROLL_TIMEOUT = 500;
	static final int TICKER_TIMEOUT = 2000;
	static final int TICKER_FRAME_TIMEOUT = 100;
	static final int TICKER_STEP = 5;

	/**
	 * The single controller that Item and ItemContainer code reaches statically for touch capture,
	 * resetNativeInput before tree changes, platform capabilities and the debug dump.
	 * releaseInstance is the only code here that changes it, setting it to null. isTouchCaptured,
	 * removeItem, appendItem and the effect starters dereference it directly, so an instance must
	 * be in place before they run.
	 */
	protected static MainControl sInstance;
	/** Ширина экрана в пикселях */
	protected static int screenWidth;
	/** Высота экрана в пикселях */
	protected static int screenHeight;
	/** Временной интервал смены кадров, в миллисекундах */
	protected static int FRAME_TIMEOUT = 10;
	/** Смещение скролла при начале скроллинга */
	protected static float SCROLL_INITIAL_DELTA = 15;
	/** Ускорение скролла */
	protected static float SCROLL_DELTA_ACCELERATION = 0.2f;
	/**
	 * Допустимая ошибка в определении тача на item-е.
	 * Пересчитывается от размеров экрана. */
	protected static int TOUCH_TOLERANCE = 5;
	/** Минимальная скорость "выброса", в единицах в секунду. Пересчитывается от размеров экрана */
	protected static int THROW_TOLERANCE = 250;
	/** Скорость, в единицах в секунду, при которой выброс останавливается. Пересчитывается от размеров экрана */
	protected static int THROW_STOP_SPEED = 50;
	/**
	 * Количество "памяти" по истории передвижения пальца, по которой вычисляется скорость
	 * для определения "выброса". */
	static final int TOUCH_HISTORY = 3;
	/** Разрешить bounce при скроллинге за границы экрана */
	protected static boolean ALLOW_SCROLL_BOUNCE = true;

	/**
	 * Static toggle flipped by the debug key handling and by dumpItems(). When it ends up set, the
	 * item tree is written to the log before the redraw is requested. Because it is static, all
	 * instances share it.
	 */
	protected static boolean isDumpItems;

	static {
		//	Bounce отключается параметром конфигурации DISABLE_SCROLL_BOUNCE=1
		String disableScrollBounce = UtilsOS.getConfigParameter("DISABLE_SCROLL_BOUNCE");
		// Runs once, when the class is loaded, so a later change to the configuration does not
		// affect ALLOW_SCROLL_BOUNCE. Any value other than the string "1", including a null
		// result, leaves bounce enabled.
		if ("1".equals(disableScrollBounce))
			ALLOW_SCROLL_BOUNCE = false;
	}

	/**
	 * Root of the item tree. onTouch and onKey do nothing while it is null, and the container
	 * helpers below dereference it without a check, so it must be assigned before they are used.
	 */
	protected ItemContainer		  container;
	/**
	 * Index of the ring-buffer slot in previousX, previousY and previousTime that the next drag
	 * sample overwrites. Once the buffer has wrapped, this slot also holds the oldest stored
	 * sample, which onTouch reads on release.
	 */
	int				curr;
	/**
	 * Item that currently owns the touch stream. While it is set, onTouch sends every event to it
	 * instead of walking down from the root container.
	 */
	protected Item	touchItem;
	/**
	 * Ring buffers holding the last TOUCH_HISTORY (3) pointer positions and times. Press and drag
	 * fill them so that a release can measure speed over the last few samples rather than over the
	 * final step alone.
	 */
	int[]			previousX		= new int [TOUCH_HISTORY];
	int[]			previousY		= new int [TOUCH_HISTORY];
	long[]			previousTime	= new long[TOUCH_HISTORY];
	
	/**
	 * Debug chord state: holding the keys '1', '2' and '3' together toggles the item dump in
	 * onKey.
	 */
	boolean isOnePressed = false;
	boolean isTwoPressed = false;
	boolean isThreePressed = false;

	/**
	 * Возвращает текстовое представление кода действия
	 * @param action код действия
	 * @return текстовое представление кода действия
	 */
	public static String getActionName(int action) {
		// Maps the ACTION_* constants 0 to 5 to their names for logging. Any other value gives
		// "wrong action".
		switch (action) {
		case 0:
			return "ACTION_PRESS";
		case 1:
			return "ACTION_DRAG_OR_REPEAT";
		case 2:
			return "ACTION_RELEASE";
		case 3:
			return "ACTION_CHANGED";
		case 4:
			return "ACTION_OK";
		case 5:
			return "ACTION_CONTEXT";
		default:
			return "wrong action";
		}
	}

	/**
	 * Округляет число до ближайшего целого; половина округляется к нулю
	 * @param v исходное число
	 * @return округленное значение
	 */
	protected static int roundFloat(float v) {
		// The cast truncates toward zero, so only the fractional part is left to examine; 2.7
		// gives result 2 with a remainder of 0.7.
		int result = (int)v;
		if (v > 0) {
			// Only a remainder strictly above 0.5 rounds up: 2.7 becomes 3, while 2.5 stays 2.
			if (v - result > 0.5f)
				result++;
		} else if (v < 0) {
			// Mirror case for negatives: -2.7 truncates to -2 and, since -0.7 < -0.5, becomes -3,
			// while -2.5 stays -2. Zero is returned unchanged by both branches.
			if (v - result < -0.5f)
				result--;
		}
		return result;
	}

	/**
	 * Returns the shared instance, which is null before one is assigned and after releaseInstance.
	 */
	public static MainControl getInstance() {
		return sInstance;
	}

	public static void releaseInstance() {
		// Native input is reset first, then the subclass release hook runs, then the static
		// reference is dropped. Calls after the first do nothing because of the null check.
		if (sInstance != null) {
			sInstance.resetNativeInput();
			sInstance.release();
			sInstance = null;
		}
	}

	/**
	 * Empty hook for subclasses; releaseInstance calls it after resetNativeInput.
	 */
	public void release() {
	}

	/**
	 * Stores the new screen size in the statics used for per-mille layout and re-lays out the root
	 * container when its size differs. The touch thresholds are then rescaled from the longer
	 * screen side.
	 */
	public void onSizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// The size comparison avoids a full relayout when a notification repeats the same
		// dimensions; the statics are still refreshed.
		if (container != null && (container.width != width || container.height != height)) {
			FactoryLogger.getLogger().write("setSize: " + width + ", " + height);
			container.setSize(width, height);
		}
		// With L the longer side, the touch tolerance is L/100, the throw stop speed L/15 and the
		// minimum throw speed L/3 per second; an 800x480 screen gives 8, 53 and 266.
		TOUCH_TOLERANCE = Math.max(screenWidth, screenHeight) / 100;
		THROW_STOP_SPEED = Math.max(screenWidth, screenHeight) / 15;
		THROW_TOLERANCE = Math.max(screenWidth, screenHeight) / 3;
	}

	/**
	 * Обработчик событий сенсорного экрана
	 * @param touchEvent код события
	 * @param x координата по оси X
	 * @param y координата по оси Y

	 * @return true, если события были обработаны
	 */
	public boolean onTouch(int touchEvent, int x, int y) {
		// The result stays false when there is no root container; otherwise it is whatever the
		// receiving item returns.
		boolean result = false;
		if (container != null) {
			// One timestamp per event keeps the history and the speed computation consistent
			// within the call.
			long currTime = System.currentTimeMillis();
			switch (touchEvent) {
			case TOUCHEVENT_PRESS:
				// A press resets the ring buffer so that every slot holds the press point and
				// time. A release right after the press therefore measures speed from the press
				// itself.
				curr = 0;
				for (int i = 0; i < TOUCH_HISTORY; i++) {
					previousX[i] = x;
					previousY[i] = y;
					previousTime[i] = currTime;
				}
				break;
			case TOUCHEVENT_DRAG:
				// A drag sample overwrites the slot at curr and advances it modulo 3, so after
				// three drags curr again points at the oldest of the stored samples.
				previousX[curr] = x;
				previousY[curr] = y;
				previousTime[curr] = currTime; 
				curr = (curr + 1) % TOUCH_HISTORY;
				break;
			case TOUCHEVENT_RELEASE:
				// The speed check is skipped when no time has passed since the reference sample,
				// which keeps dT, the divisor below, positive.
				if (currTime > previousTime[curr]) {
					long dT = currTime - previousTime[curr];
					// dX and dY hold the position of the oldest stored sample, not a difference,
					// so speed is measured over up to three steps. A release 120 px from that
					// sample 100 ms later gives 120 / 100 * 1000 = 1200 units per second.
					int dX = previousX[curr];
					int dY = previousY[curr];
					float vel = (float)Math.sqrt((x - dX) * (x - dX) + (y - dY) * (y - dY)) / dT * 1000;
					// A fast release is turned into a throw event whose x and y carry velocity per
					// second along each axis instead of a position; a move of -90 px over 60 ms
					// gives x = -1500. The arithmetic is done in long because dT is long, then
					// cast to int.
					if (vel >= THROW_TOLERANCE) {
						touchEvent = TOUCHEVENT_THROW_RELEASE;
						x = (int)((x - dX) * 1000 / dT);
						y = (int)((y - dY) * 1000 / dT);
					}
				}
				break;
			}
			// A captured item receives points in its parent's children coordinate space, that is,
			// the screen point minus the parent's absolute origin with its scroll offset. Throw
			// events are passed unchanged because their x and y are speeds, not positions.
			if (touchItem != null) {
				if (touchItem.parent != null && touchEvent != TOUCHEVENT_THROW_RELEASE) {
					x -= touchItem.parent.getChildrenAbsoluteX();
					y -= touchItem.parent.getChildrenAbsoluteY();
				}
				result = touchItem.onTouch(touchEvent, x, y);
			} else
				result = container.onTouch(touchEvent, x, y);
		}
		return result;
	}
	
	/**
	 * Passes a key event to the root container. In debug builds it first watches for the dump keys
	 * without consuming them.
	 */
	protected boolean onKey(int keyEvent, int keyCode) {
		boolean result = false;
		
		if (container != null) {
			// The '1', '2' and '3' flags record which of these keys are currently down, being set
			// on press and cleared on release.
			if (UtilsOS.isDebug()) {
				if (keyEvent == KEYEVENT_PRESS) {
					switch (keyCode) {
					case '1': isOnePressed = true; break;
					case '2': isTwoPressed = true; break;
					case '3': isThreePressed = true; break;
					}
				} else if (keyEvent == KEYEVENT_RELEASE) {
					switch (keyCode) {
					case '1': isOnePressed = false; break;
					case '2': isTwoPressed = false; break;
					case '3': isThreePressed = false; break;
					}
				}
				// A press of one of four specific key codes, or the 1-2-3 chord, triggers the dump
				// logic. Three of those codes and the chord toggle the dump; the remaining code
				// only switches it on.
				if ((keyEvent == KEYEVENT_PRESS && (keyCode == 32768 || keyCode == -24480 || keyCode == 96 || keyCode == 126))
						||
					(isOnePressed && isTwoPressed && isThreePressed)) {
						if (keyCode == 32768
								||
							keyCode == -24480
								||
							keyCode == 126
								||
							(isOnePressed && isTwoPressed && isThreePressed))
							isDumpItems = !isDumpItems;
						else
							isDumpItems = true;
						// When the toggle ends up on, the whole tree is logged. The root is
						// redrawn in both cases so that any debug drawing appears or disappears.
						if (isDumpItems)
							dumpItems(container, "");
						redraw(container.rect());
						//	Но и нажатие себе передаем для дальнейшей обработки
				}
			}

			// The key is always passed to the container after the debug handling, so the dump keys
			// keep their normal effect.
			result = container.onKey(keyEvent, keyCode);
		}

		return result;
	}
	
	/**
	 * Public toggle equivalent to the debug chord: it flips isDumpItems, logs the tree when
	 * switching on and redraws the root. container must be set.
	 */
	public void dumpItems() {
		isDumpItems = !isDumpItems;
		if (isDumpItems)
			dumpItems(container, "");
		redraw(container.rect());
	}

	/**
	 * Recursive logger. It writes the item, then for containers the scroll offsets, the items
	 * rectangle and whether scroll data exists, then each child's layout record followed by the
	 * child's own subtree, indented two spaces more than its parent.
	 */
	protected void dumpItems(Item item, String prefix) {
		FactoryLogger.getLogger().write(prefix + item);
		if (item instanceof ItemContainer) {
			ItemContainer cont = (ItemContainer)item;
			FactoryLogger.getLogger().write(
					"{0}Scroll: {1}, {2} ({3}) cache:{4}",
					new Object[] {prefix, String.valueOf(cont.xScrollOffset), String.valueOf(cont.yScrollOffset),
					cont.itemsRect, String.valueOf(cont.scrollData != null)});
			for (int i = 0; i < cont.itemsCount; i++) {
				ItemContainer.ChildItemLayout child = cont.items[i];
				FactoryLogger.getLogger().write("{0}  {1}: {2}", new Object[] {prefix, String.valueOf(i), child});
				dumpItems(child.item, prefix + "  ");
			}
		}
	}
	
	/**
	 * Only one item may own the touch stream. Capturing for a new item first sends
	 * TOUCHEVENT_CANCEL to the previous owner so it can undo a half-finished gesture. A release is
	 * ignored unless the caller is the current owner, so a stale release cannot drop another
	 * item's capture.
	 */
	public void touchCapture(Item item, boolean isCaptured) {
		if (isCaptured) {
			if (touchItem != null && touchItem != item)
				touchItem.onTouch(TOUCHEVENT_CANCEL, 0, 0);
			touchItem = item;
		} else if (touchItem == item) {
			touchItem = null;
		}
	}

	public Item touchItem() {
		return touchItem;
	}


	/**
	 * Should return platform main control capabilities.
	 * 
	 * @return bit mask of capabilities
	 */
	public int getPlatformsCapabilities() {
		// The base implementation reports effect support. ItemContainer.startEntranceEffect and
		// startExitEffect only start effects when this bit (value 1) is set.
		return MainControl.CAPFLAG_EFFECTS;
	}

	/**
	 * Возвращает главный контейнер main control-а
	 * @return главный контейнер
	 */
	public ItemContainer mainContainer() {
		return container;
	}
	
	
	/**
	 * Removes all items from the main container.
	 * Call to this method do not check for non-empty container or containers hierarchy.
	 */
	public void removeAllContainers() {
		// Clears the root through clearItems, which stops its animations and calls onRemove on
		// each child. container must not be null.
		container.clearItems();
	}
	
	/**
	 * Добавляет в контейнер item с указанными флагами
	 * 
	 * @param item добавляемый item
	 * @param isFocus true - форсировать фокусировку этого item-а
	 */
	public void appendContainer(ItemContainer item, boolean isFocus) {
		// Root children are stretched: layout type 5 is
		// HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_RIGHT_SECOND and
		// VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_BOTTOM_SECOND, both references default to the parent,
		// and 1000 per mille is the whole screen. Item flag 2, ITEMFLAG_FOCUSABLE, is set only
		// when focus is forced.
		container.appendItem(item,
				container.newHorizLayout(5),
				container.newVertLayout(5),
				1000, 1000, null,
				isFocus ? 2 : 0);
		// When no size notification has arrived yet, the size is taken from the platform and the
		// touch thresholds are derived exactly as in onSizeChanged.
		if (screenWidth == 0 || screenHeight == 0) {
			screenWidth = getScreenWidth();
			screenHeight = getScreenHeight();
			TOUCH_TOLERANCE = Math.max(screenWidth, screenHeight) / 100;
			THROW_STOP_SPEED = Math.max(screenWidth, screenHeight) / 15;
			THROW_TOLERANCE = Math.max(screenWidth, screenHeight) / 3;
		}
		// The container is sized here, after appendItem, because appendItem resets the item to
		// zero size.
		if (screenWidth != 0 || screenHeight != 0)
			item.setSize(screenWidth, screenHeight);
		if (isFocus)
			item.setFocused(true);
		// Requests a redraw of the whole root rectangle, which covers the new child.
		container.redraw();
	}
	
	/**
	 * Добавляет в контейнер item с указанными флагами.
	 * Контейнер размещается по указанным координатам и размерам.
	 * 
	 * @param item добавляемый item
	 * @param targetRect заданные координаты и размеры
	 * @param isFocus true - форсировать фокусировку этого item-а
	 */
	public void appendContainer(ItemContainer item, Rect targetRect, boolean isFocus) {
		// Layout type 2 anchors the item with HORIZ_LEFT_TO_LEFT and VERT_TOP_TO_TOP to the parent
		// with a zero per-mille size. The computed rectangle is then replaced by targetRect, so
		// these rules only take effect if the root is laid out again.
		container.appendItem(item,
				container.newHorizLayout(2),
				container.newVertLayout(2),
				0, 0, null,
				isFocus ? 2 : 0);
		// The new entry is taken as the last one because appendItem appends. This assumes
		// appendItem did not skip the item through its touch-device filter.
		ItemContainer.ChildItemLayout childLayout = container.items[container.itemsCount-1];
		//	Выставляем нужный Rect
		childLayout.calcedRect = targetRect;
		// Size is applied before position, the same order moveItem uses. targetRect is stored by
		// reference, so later changes to it by the caller also change calcedRect.
		childLayout.item.setSize(childLayout.calcedRect.getWidth(), childLayout.calcedRect.getHeight());
		childLayout.item.setPosition(childLayout.calcedRect.left, childLayout.calcedRect.top);
		childLayout.item.redraw();
		if (isFocus)
			item.setFocused(true);
		container.redraw();
	}
	
	/**
	 * Nothing happens when no child has this id. The reserved words "parent" and "previous" map to
	 * negative codes in itemById, which this check also skips.
	 */
	public void removeContainer(String id) {
		int i = container.itemById(id);
		if (i != -1) {
			container.removeItem(i);
			container.redraw();
		}
	}

	/**
	 * Returns the same reference as mainContainer().
	 */
	public ItemContainer getContainer() {
		return container;
	}

	/**
	 * Метод для создания независимого от оболочки объекта контейнера
	 * @param sizesId идентификатор размеров
	 * @return новый объект контейнера
	 */
	public abstract ItemContainer createItemContainer(String sizesId);
	/**
	 * Метод для создания независимого от оболочки объекта элемента
	 * @param imagePath путь к картинке
	 * @return новый объект элемента
	 */
	public abstract ItemImage createItemImage(String imagePath);
	/**
	 * Метод для создания независимого от оболочки объекта текстового элемента
	 * @param fontId идентификатор шрифта 
	 * @return новый объект текстового элемента
	 */
	public abstract ItemText createItemText(String fontId);

	public abstract String[] getLayoutPath();

	/**
	 * Used by appendContainer when onSizeChanged has not yet supplied a screen size.
	 */
	public abstract int getScreenHeight();
	public abstract int getScreenWidth();

	/**
	 * The type of touch screen events processing
	 * 
	 * @return one of TOUCHMODE_* values
	 * 
	 * @see #TOUCHMODE_NONE
	 * @see #TOUCHMODE_NORMAL
	 * @see #TOUCHMODE_SCREEN_CLICK
	 */
	public abstract int getTouchMode();
	
	/**
	 * Called by a root container (one without a parent) with a rectangle in screen coordinates,
	 * and by the debug dump with the root rectangle.
	 */
	protected abstract void redraw(Rect rect);

	/**
	 * Переустанавливает внутреннее состояние клавиатуры. Необходимо вызвать
	 * в нативных платформах для сброса залипших клавиш.
	 */
	public abstract void resetNativeInput();

	/**
	 * Отображает интерфейс на экране
	 */
	public abstract void show();

	/**
	 * Базовый элемент макета
	 */
	public abstract static class Item {
		/**
		 * State bits share one int: the values 1 to 256 belong to Item, and ItemContainer adds
		 * bits from 0x1000 up for scrolling, draw-first children, effects and focusable children.
		 */
		protected static final int	STATE_VISIBLE					= 1;
		protected static final int	STATE_FOCUSED					= 2;
		protected static final int	STATE_ENABLED					= 4;
		/**
		 * STATE_CHANGED marks an item whose layout must be recomputed. The setSize implementations
		 * clear it and skip their work when it is clear and the size is unchanged.
		 */
		protected static final int	STATE_CHANGED					= 8;
		/**
		 * STATE_REDRAW means a redraw request is already pending with the parent, so further plain
		 * redraw() calls are dropped until something clears the bit.
		 */
		protected static final int	STATE_REDRAW					= 16;
		/**
		 * A replica is drawn several times by its parent at offsets. Its own unforced redraw
		 * requests are suppressed, and setItemChanged never propagates from it.
		 */
		protected static final int	STATE_REPLICA					= 32;
		protected static final int	STATE_ANIMATED_MOVED			= 64;
		protected static final int	STATE_ANIMATED_FADED			= 128;
		/**
		 * getAnimated reports either kind of animation through this combined mask.
		 */
		protected static final int	STATE_ANIMATED					= STATE_ANIMATED_MOVED | STATE_ANIMATED_FADED;
		/**
		 * When this bit is set, getEnabled also requires visibility and a non-zero alpha.
		 */
		protected static final int	STATE_DISABLED_WHEN_INVISIBLE	= 256;

		/**
		 * Path computed once by getItemPath and never recomputed here, so it reflects the parent
		 * and id seen at the first call.
		 */
		protected String		cachedPath;
		public int				height;
		protected String		id;
		protected ItemContainer	parent;
		protected Object		userData;
		public int				width;
		public int				x;
		public int				y;
		/**
		 * Items start visible and enabled, neither focused nor marked changed.
		 */
		public int				state		= STATE_VISIBLE | STATE_ENABLED;
		/**
		 * Opacity from 0 to 255; fades interpolate this value.
		 */
		public int				alpha		= 255;
		/**
		 * Optional delegate that receives event and change notifications; most handlers return
		 * false when it is null.
		 */
		public LayoutItem		layoutItem	= null;

		@Override
		public String toString() {
			return "Id:" + (id != null ? id : "null") + " " + rect() + " V:" + getVisible()
					+ " E:" + getEnabled() + " F:" + getFocused();
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public void setUserData(Object userData) {
			this.userData = userData;
		}

		public Object getUserData() {
			return userData;
		}

		public ItemContainer parent() {
			return parent;
		}

		public void setParent(ItemContainer parent) {
			this.parent = parent;
		}

		public LayoutItem getLayoutItem() {
			return layoutItem;
		}

		public void setLayoutItem(LayoutItem layoutItem) {
			this.layoutItem = layoutItem;
		}

		protected void setReplica() {
			state |= STATE_REPLICA;
		}

		protected boolean isReplica() {
			return (state & STATE_REPLICA) != 0;
		}

		/**
		 * Передает действие в layout item-а, а если тот его не обработал - родителю
		 * @return true, если действие обработано
		 */
		public boolean postAction(String action, int actionEvent) {
			// The layout delegate gets the first chance. Otherwise the action bubbles up parent by
			// parent until one returns true, or the root is passed, which yields false.
			if (layoutItem != null && layoutItem.onAction(this, action, actionEvent))
				return true;
			return parent != null ? parent.postAction(action, actionEvent) : false;
		}

		public void setItemChanged() {
			//	Реплики и уже измененные item-ы не помечаются повторно
			if ((state & (STATE_REPLICA | STATE_CHANGED)) == 0) {
				state |= STATE_CHANGED;
				// The mark propagates to every ancestor so that the next setSize on any of them
				// re-runs layout. An ancestor that is already marked stops the walk, which keeps
				// repeated calls cheap.
				if (parent != null)
					parent.setItemChanged();
			}
		}

		public boolean getItemChanged() {
			return (state & STATE_CHANGED) != 0;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		/**
		 * The position is set without checking for a change. onPositionChanged clears the
		 * pending-redraw flag and notifies the layout delegate.
		 */
		public void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
			onPositionChanged();
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		/**
		 * Uses integer halves: a 5-pixel-wide item at x = 10 has its centre at 12.
		 */
		public int getCenterX() {
			return x + width / 2;
		}

		public int getCenterY() {
			return y + height / 2;
		}

		public int area() {
			return width * height;
		}

		/**
		 * Zeroes the size and marks the item changed, so the next setSize cannot take its early
		 * exit even when called with 0x0. Clearing STATE_REDRAW lets the next redraw request
		 * through.
		 */
		public void reset() {
			width = 0;
			height = 0;
			state = (state & ~STATE_REDRAW) | STATE_CHANGED;
		}

		/**
		 * Returns a new Rect in the parent's children coordinate space; callers such as redraw and
		 * focus modify the copy freely.
		 */
		public Rect rect() {
			return Rect.newRect(x, y, width, height);
		}

		/**
		 * Fills a caller-provided Rect instead of allocating one.
		 */
		public Rect rect(Rect rect) {
			rect.setRect(x, y, width, height);
			return rect;
		}

		public int left() {
			return x;
		}

		public int right() {
			return x + width;
		}

		public int top() {
			return y;
		}

		public int bottom() {
			return y + height;
		}

		/**
		 * Half-open test in the parent's children coordinates: the right and bottom edges lie
		 * outside, so a 10-pixel item at x = 0 contains x = 0 to 9.
		 */
		public boolean contains(int xPos, int yPos) {
			return xPos >= x && xPos < x + width && yPos >= y && yPos < y + height;
		}

		/**
		 * Проверяет попадание точки, заданной относительно другого item-а
		 */
		public boolean containsAbs(Item item, int xPos, int yPos) {
			// Converts a point given relative to another item into absolute coordinates using that
			// item's absolute origin, then tests it against this item's absolute bounds.
			int xPosAbs = item.getAbsoluteX() + xPos;
			int yPosAbs = item.getAbsoluteY() + yPos;
			return containsAbs(xPosAbs, yPosAbs);
		}

		public boolean containsAbs(int xPosAbs, int yPosAbs) {
			int xAbs = getAbsoluteX();
			int yAbs = getAbsoluteY();
			return xPosAbs >= xAbs && xPosAbs < width + xAbs && yPosAbs >= yAbs && yPosAbs < height + yAbs;
		}

		public boolean isTouchCaptured() {
			// Compares with the global capture owner; MainControl.sInstance must be set.
			return MainControl.sInstance.touchItem == this;
		}

		public boolean getVisible() {
			return (state & STATE_VISIBLE) != 0;
		}

		public void setVisible(boolean visible) {
			// Becoming visible clears STATE_REDRAW so that the next redraw request reaches the
			// parent; hiding leaves the flag as it is.
			if (getVisible() != visible) {
				if (visible)
					state = (state | STATE_VISIBLE) & ~STATE_REDRAW;
				else
					state &= ~STATE_VISIBLE;
				onVisibleChanged();
			}
		}

		public boolean getFocused() {
			return (state & STATE_FOCUSED) != 0;
		}

		public void setFocused(boolean focused) {
			if (getFocused() != focused) {
				// Only the focus bit is replaced. Gaining focus also tells the parent container,
				// which unfocuses siblings and scrolls the item into view; losing focus does not
				// notify the parent.
				state = (focused ? STATE_FOCUSED : 0) | (state & ~STATE_FOCUSED);
				if (parent != null && focused)
					parent.focus(this);
				onFocusedChanged();
			}
		}

		/**
		 * Доступность item-а. С флагом STATE_DISABLED_WHEN_INVISIBLE item доступен,
		 * только если он видим и не полностью прозрачен.
		 */
		public boolean getEnabled() {
			// With the flag, an item counts as enabled only when STATE_VISIBLE and STATE_ENABLED
			// are both set and alpha is non-zero, so a fully faded item is skipped by focus and
			// touch handling.
			if ((state & STATE_DISABLED_WHEN_INVISIBLE) != 0)
				return (state & (STATE_VISIBLE | STATE_ENABLED)) == (STATE_VISIBLE | STATE_ENABLED) && alpha != 0;
			return (state & STATE_ENABLED) != 0;
		}

		public void setEnabled(boolean enabled) {
			if (getEnabled() != enabled) {
				// The delegate is notified before focus is dropped. Only disabling removes focus;
				// enabling never restores it.
				state = (enabled ? STATE_ENABLED : 0) | (state & ~STATE_ENABLED);
				onEnabledChanged();
				if (!enabled && getFocused())
					setFocused(false);
			}
		}

		public void setDisabledWhenInvisible(boolean disabledWhenInvisible) {
			state = (disabledWhenInvisible ? STATE_DISABLED_WHEN_INVISIBLE : 0) | (state & ~STATE_DISABLED_WHEN_INVISIBLE);
		}

		public boolean getAnimated() {
			return (state & STATE_ANIMATED) != 0;
		}

		public void setAnimated(int animatedFlag, boolean isSet) {
			// animatedFlag may be one bit or the whole STATE_ANIMATED mask, and the callback fires
			// only when the given bits are not already all in the requested state. With only MOVED
			// set, setAnimated(STATE_ANIMATED, true) also sets FADED and notifies.
			if (((state & animatedFlag) == animatedFlag) != isSet) {
				state = (state & ~animatedFlag) | (isSet ? animatedFlag : 0);
				onAnimatedChanged();
			}
		}

		public void setAlpha(int alpha) {
			// An equal value is ignored. A change clears STATE_REDRAW so the next redraw request
			// is passed on.
			if (this.alpha != alpha) {
				this.alpha = alpha;
				state &= ~STATE_REDRAW;
				onAlphaChanged();
			}
		}

		public int getAlpha() {
			return alpha;
		}

		/**
		 * Clearing the pending-redraw flag here means that a redraw issued after a move is not
		 * swallowed.
		 */
		protected void onPositionChanged() {
			state &= ~STATE_REDRAW;
			if (layoutItem != null)
				layoutItem.onPositionChanged(this);
		}

		protected void onSizeChanged() {
			state &= ~STATE_REDRAW;
			if (layoutItem != null)
				layoutItem.onSizeChanged(this);
		}

		protected void onChildrenLayout() {
			if (layoutItem != null)
				layoutItem.onChildrenLayout(this);
		}

		protected boolean onVisibleChanged() {
			return layoutItem != null ? layoutItem.onVisibleChanged(this) : false;
		}

		protected boolean onFocusedChanged() {
			return layoutItem != null ? layoutItem.onFocusedChanged(this) : false;
		}

		protected boolean onEnabledChanged() {
			return layoutItem != null ? layoutItem.onEnabledChanged(this) : false;
		}

		protected boolean onAlphaChanged() {
			return layoutItem != null ? layoutItem.onAlphaChanged(this) : false;
		}

		protected void onAnimatedChanged() {
			// The delegate is told whether any animation bit remains, not which one changed.
			if (layoutItem != null)
				layoutItem.onAnimated(this, (state & STATE_ANIMATED) != 0);
		}

		protected boolean onKey(int keyEvent, int keyCode) {
			return layoutItem != null ? layoutItem.onKey(this, keyEvent, keyCode) : false;
		}

		protected boolean onTouch(int touchEvent, int x, int y) {
			return layoutItem != null ? layoutItem.onTouch(this, touchEvent, x, y) : false;
		}

		/**
		 * Clears the pending-redraw flag, notifies the delegate and drops the global touch capture
		 * if this item held it, so later events do not go to a detached item.
		 */
		protected void onRemove() {
			state &= ~STATE_REDRAW;
			if (layoutItem != null)
				layoutItem.onRemove(this);
			if (MainControl.sInstance != null && MainControl.sInstance.touchItem == this)
				MainControl.sInstance.touchItem = null;
		}

		/**
		 * Запрашивает перерисовку item-а у родителя
		 * @param isInvalidate true - перерисовать, даже если перерисовка уже запрошена или item является репликой
		 */
		public void redraw(boolean isInvalidate) {
			// A redraw goes up only when the item has a parent and either nothing is pending and
			// it is not a replica, or the caller forces it. The whole item rectangle is passed and
			// the parent translates it.
			if (parent != null && ((state & (STATE_REDRAW | STATE_REPLICA)) == 0 || isInvalidate)) {
				state |= STATE_REDRAW;
				parent.redraw(this, rect());
			}
		}

		public void redraw() {
			redraw(false);
		}

		/**
		 * ItemContainer overrides this to empty its accumulated redraw rectangle as well.
		 */
		protected void resetRedraw() {
			state &= ~STATE_REDRAW;
		}

		/**
		 * The capture request is routed through the container chain up to MainControl, which
		 * cancels any other owner first.
		 */
		public void setTouchCapture(boolean isCaptured) {
			if (parent != null)
				parent.touchCapture(this, isCaptured);
		}

		/**
		 * The absolute position adds the parent's children origin, which already subtracts the
		 * parent's scroll offset: an item at x = 10 in a container at absolute x = 100 scrolled by
		 * 30 ends up at 80.
		 */
		public int getAbsoluteX() {
			return parent != null ? x + parent.getChildrenAbsoluteX() : x;
		}

		public int getAbsoluteY() {
			return parent != null ? y + parent.getChildrenAbsoluteY() : y;
		}

		public boolean removeFromParent() {
			// Returns false for a root item, or when the parent no longer lists this item.
			return parent != null ? parent.removeItem(this) : false;
		}

		/**
		 * Base items have no effect and report zero duration; ItemContainer returns the longest
		 * duration among itself and its visible children.
		 */
		public long startEntranceEffect() {
			return 0L;
		}

		public long startExitEffect() {
			return 0L;
		}

		public void entranceEffectEnded() {
		}

		public void exitEffectEnded() {
		}

		/**
		 * Возвращает путь item-а в иерархии; путь кешируется
		 */
		public String getItemPath() {
			// A root item's path is its id, which may be null. Otherwise the parent builds
			// "parentPath/id", or "parentPath/index" for an item without an id.
			if (parent == null)
				return id;
			if (cachedPath == null)
				cachedPath = parent.getItemPath(this);
			return cachedPath;
		}

		/**
		 * The subclasses shown here clear STATE_CHANGED and call onSizeChanged when they do work.
		 */
		public abstract void setSize(int width, int height);
	}

	/**
	 * Container of child items, each wrapped in a ChildItemLayout that stores its layout rules and
	 * computed rectangle. It implements the timer listener that drives scrolling, movements, fades
	 * and effects.
	 */
	public abstract static class ItemContainer extends Item implements SCTimer.SCTimerListener {
		/** Размер контейнера меняется под размер дочернего item-а по горизонтали */
		public static final int	FLAG_EXPAND_TO_ITEMS_X		= 0x00000001;
		/** Размер контейнера меняется под размер дочернего item-а по вертикали */
		public static final int	FLAG_EXPAND_TO_ITEMS_Y		= 0x00000002;
		/** Размер контейнера меняется под размер дочернего item-а */
		public static final int	FLAG_EXPAND_TO_ITEMS		= FLAG_EXPAND_TO_ITEMS_X | FLAG_EXPAND_TO_ITEMS_Y;
		/** Постраничный скроллинг */
		public static final int	FLAG_PAGED_SCROLLING		= 0x00000010;
		/** Переход фокуса к следующему элементу */
		public static final int	FLAG_FOCUS_TO_NEXT			= 0x00000020;
		/** Без автоматической фокусировки */
		public static final int	FLAG_NO_AUTO_FOCUS			= 0x00000040;
		/** Никаких границ скролла по X */
		public static final int	FLAG_NO_BOUND_SCROLL_X		= 0x00000080;
		/** Никаких границ скролла по Y */
		public static final int	FLAG_NO_BOUND_SCROLL_Y		= 0x00000100;
		/** Никаких границ скролла для обоих направлений */
		public static final int	FLAG_NO_BOUND_SCROLL		= FLAG_NO_BOUND_SCROLL_X | FLAG_NO_BOUND_SCROLL_Y;
		/** Поглощать события тача */
		public static final int	FLAG_DRAIN_TOUCH			= 0x00000200;
		/** Поглощать события клавиш */
		public static final int	FLAG_DRAIN_KEYS				= 0x00000400;
		/** Cyclic scrolling by X */
		public static final int	FLAG_CYCLIC_SCROLLING_X		= 0x00000800;
		/** Cyclic scrolling by Y */
		public static final int	FLAG_CYCLIC_SCROLLING_Y		= 0x00001000;
		/** Cyclic scrolling by X and Y */
		public static final int	FLAG_CYCLIC_SCROLLING		= FLAG_CYCLIC_SCROLLING_X | FLAG_CYCLIC_SCROLLING_Y;
		/** No scrolling for item */
		public static final int	FLAG_NO_SCROLL					= 0x00002000;

		/**
		 * Effect types for EffectData.init: the FLY types start just outside the parent's edge,
		 * and the RESIZE types start with zero width or height at one edge of the container.
		 */
		public static final int	EFFECT_NONE				= 0;
		public static final int	EFFECT_FLYTOP			= 1;
		public static final int	EFFECT_FLYBOTTOM		= 2;
		public static final int	EFFECT_FLYLEFT			= 3;
		public static final int	EFFECT_FLYRIGHT			= 4;
		public static final int	EFFECT_RESIZETOP		= 5;
		public static final int	EFFECT_RESIZEBOTTOM		= 6;
		public static final int	EFFECT_RESIZELEFT		= 7;
		public static final int	EFFECT_RESIZERIGHT		= 8;

		/**
		 * Direction codes taken by findItemInDirection, which compares against the same literals 0
		 * to 3.
		 */
		protected static final int	DIRECTION_LEFT		= 0;
		protected static final int	DIRECTION_RIGHT		= 1;
		protected static final int	DIRECTION_UP		= 2;
		protected static final int	DIRECTION_DOWN		= 3;

    // Position - horizontal
    public static final int HORIZ_LEFT_TO_LEFT = 2;
    /**
     * Values 0 to 4 place the item against one edge or the centre of the first reference and keep
     * its own width; values 5 to 8 stretch it between an edge of the first reference and an edge
     * of the second, as calcLayout implements.
     */
    public static final int HORIZ_LEFT_TO_RIGHT = 0;
    public static final int HORIZ_LEFT_TO_RIGHT_FIRST_RIGHT_TO_LEFT_SECOND = 8;
    public static final int HORIZ_LEFT_TO_RIGHT_FIRST_RIGHT_TO_RIGHT_SECOND = 6;
    public static final int HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_LEFT_SECOND = 7;
    public static final int HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_RIGHT_SECOND = 5;
    public static final int HORIZ_RIGHT_TO_LEFT = 3;
    public static final int HORIZ_RIGHT_TO_RIGHT = 1;
    public static final int HORIZ_CENTER = 4;

    // Position - vertical
    public static final int VERT_BOTTOM_TO_BOTTOM = 1;
    /**
     * Same scheme as the horizontal values, with top and bottom in place of left and right.
     */
    public static final int VERT_BOTTOM_TO_TOP = 3;
    public static final int VERT_TOP_TO_BOTTOM = 0;
    public static final int VERT_TOP_TO_BOTTOM_FIRST_BOTTOM_TO_BOTTOM_SECOND = 6;
    public static final int VERT_TOP_TO_BOTTOM_FIRST_BOTTOM_TO_TOP_SECOND = 8;
    public static final int VERT_TOP_TO_TOP = 2;
    public static final int VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_BOTTOM_SECOND = 5;
    public static final int VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_TOP_SECOND = 7;
    public static final int VERT_CENTER = 4;

    /**
     * These shrink flags are the bits 0x4 and 0x8 of the same flags word as the FLAG_* constants
     * above. With one set, setSize begins layout with that axis's parent edges unclaimed, so only
     * the first child anchored to the parent fixes an edge and children anchored to another parent
     * edge wait for a later pass after the shrink.
     */
    public static final int FLAG_SHRINK_TO_ITEMS_X = 0x4; // container will shrink to the width of children items
    public static final int FLAG_SHRINK_TO_ITEMS_Y = 0x8; // container will shrink to the height of children items
    public static final int FLAG_SHRINK_TO_ITEMS = FLAG_SHRINK_TO_ITEMS_X | FLAG_SHRINK_TO_ITEMS_Y;

    /**
     * Initial capacity of the items array; addItemsElement doubles it when full.
     */
    private static final int INITIAL_ITEMS = 10;

    // Item flags
    public static final int ITEMFLAG_TOUCH_FEEDBACK = 0x1; // item gives feedback on touch
    public static final int ITEMFLAG_FOCUSABLE = 0x2; // item can be focused
    public static final int ITEMFLAG_FIRST_FOCUS = 0x4; // item gets the first focus
    public static final int ITEMFLAG_HIDDEN = 0x8; // item is hidden
    public static final int ITEMFLAG_DISABLED = 0x20; // item is disabled
    public static final int ITEMFLAG_DRAWFIRST = 0x10; // item is drawn first
    public static final int ITEMFLAG_DISABLED_WHEN_INVISIBLE = 0x40; // item is disabled while it is invisible
    /**
     * Include and exclude are applied once, in appendItem: an excluded item is not added at all on
     * touch devices, and an included one is not added on non-touch devices.
     */
    public static final int ITEMFLAG_EXCLUDEINTOUCH = 0x80; // item is excluded as touch target
    public static final int ITEMFLAG_INCLUDEINTOUCH = 0x100; // item is included as touch target

    /**
     * Negative results of itemById. calcLayout treats REF_PARENT and REF_NOT_FOUND as the parent
     * rectangle, and REF_PREVIOUS as the entry just before the item being laid out.
     */
    public static final int REF_NOT_FOUND = -1; // item isn't found in the host item child
    public static final int REF_PARENT = -2; // reference to parent
    public static final int REF_PREVIOUS = -3; // reference to previous item

    /**
     * Matched case-insensitively by itemById before ordinary ids are searched, so no child can be
     * found by either of these ids.
     */
    public static final String PARENT = "parent"; // reserved id referring to the parent
    public static final String PREVIOUS = "previous"; // reserved id referring to the previous item

    /**
     * Container-only state bits above the Item bits; initScrolling recomputes the two CAN_SCROLL
     * bits on every layout.
     */
    protected static final int STATE_CAN_SCROLL_HORIZ = 0x1000;
    protected static final int STATE_CAN_SCROLL_VERT = 0x2000;
    /**
     * HAS_DRAW_FIRST and HAS_FOCUSABLE summarise the children's ITEMFLAG_DRAWFIRST and
     * ITEMFLAG_FOCUSABLE bits so the handlers can skip whole passes. appendItem sets them,
     * removeItem rebuilds them and clearItems clears them.
     */
    protected static final int STATE_HAS_DRAW_FIRST = 0x4000;
    /**
     * Set by EffectData.init and cleared when the effect finishes; while either bit is set, the
     * container swallows all key and touch events.
     */
    protected static final int STATE_ENTRANCE_EFFECT = 0x8000;
    protected static final int STATE_EXIT_EFFECT = 0x10000;
    protected static final int STATE_HAS_FOCUSABLE = 0x20000;

    // Scrolling state
    protected static final int SCROLL_NONE = 0;
    /**
     * Values of ScrollData.scrollType: EXACT animates to a target over a timeout, ACCELERATE is
     * arrow-key scrolling while a key is held, and THROW decays a flick speed. The code below
     * tests the literals 0 to 3.
     */
    protected static final int SCROLL_EXACT = 1;
    protected static final int SCROLL_ACCELERATE = 2;
    protected static final int SCROLL_THROW = 3;

    /**
     * Running movement and fade animations, created lazily. Each entry names its child by index,
     * so removeItem shifts those indices.
     */
    protected Vector movements;
    protected Vector fades;

    // Parent rect flags
    private static final int PARENTRECT_LEFT_DEFINED = 0x1;
    /**
     * Bits of the parentRectFlags word passed through calcLayout; a set bit says that parent edge
     * may serve as an anchor in the current pass. PARENTRECT_ALL_DEFINED is 0x77, the 119 passed
     * by moveItem and updateReplicaItem.
     */
    private static final int PARENTRECT_RIGHT_DEFINED = 0x2;
    private static final int PARENTRECT_HCENTER_DEFINED = 0x4;
    private static final int PARENTRECT_HALL_DEFINED = (PARENTRECT_LEFT_DEFINED | PARENTRECT_RIGHT_DEFINED | PARENTRECT_HCENTER_DEFINED);
    private static final int PARENTRECT_TOP_DEFINED = 0x10;
    private static final int PARENTRECT_BOTTOM_DEFINED = 0x20;
    private static final int PARENTRECT_VCENTER_DEFINED = 0x40;
    private static final int PARENTRECT_VALL_DEFINED = (PARENTRECT_TOP_DEFINED | PARENTRECT_BOTTOM_DEFINED | PARENTRECT_VCENTER_DEFINED);
    private static final int PARENTRECT_ALL_DEFINED = (PARENTRECT_HALL_DEFINED | PARENTRECT_VALL_DEFINED);

    /**
     * Used only while this container has no parent, to forward touch capture, capture queries and
     * redraws to MainControl.
     */
    public MainControl control;

    // Container items
    protected ChildItemLayout[] items = new ChildItemLayout[INITIAL_ITEMS];
    /**
     * Number of used slots in items. Slots from itemsCount on are null, and every loop stops at
     * itemsCount.
     */
    protected int itemsCount = 0;
    /**
     * Container FLAG_* bits; setFlags only stores them, so the caller must trigger a relayout.
     */
    protected int flags;
    protected Rect itemsRect = new Rect(); // virtual rectangle which holds all nested items - It's used for scrolling
    /**
     * Normally the same object as itemsRect. overrideXScrolling and overrideYScrolling replace it
     * with a custom area, and setSize or reset point it back at itemsRect.
     */
    protected Rect scrollRect = itemsRect; // area used for scrolling
    /**
     * Union of child areas already reported upward for redraw, in this container's parent
     * coordinates. Requests already inside it stop early; resetRedraw empties it and scrolling
     * moves it.
     */
    protected Rect redrawRect = new Rect();

    // Scrolling data
    protected int xScrollOffset;
    /**
     * Scroll offsets: a child's position minus the offset gives where it appears inside the
     * container, so with yScrollOffset 40 a child at y = 100 appears 60 pixels below the
     * container's top.
     */
    protected int yScrollOffset;
    /**
     * Exists only while an axis can scroll or paging is on. initScrolling creates or drops it, and
     * many methods treat null as not scrollable.
     */
    protected ScrollData scrollData;

    // Effects
    protected EffectData effect;

    // Timer
    protected SCTimer motionTimer;

    /**
     * @description removes requested element from list
     * @param pos - element to remove
     * @return ChildItemLayout - removed item (null if none has been removed)
     */
    protected ChildItemLayout removeItemsElementAt(int pos) {
      // Removes by shifting later entries one slot left and nulling the freed tail slot; removing
      // index 1 of 4 copies 2 entries. A position at or beyond itemsCount returns null and changes
      // nothing.
      ChildItemLayout removed = null;
      int diff;

      if((diff = itemsCount - pos) > 0) {
        removed = items[pos];
        // No copy is needed when the last element is removed.
        if(diff > 1)
          System.arraycopy(items, pos + 1, items, pos, itemsCount - pos - 1);
        itemsCount--;
        items[itemsCount] = null;
      }
      return removed;
    }

    /**
     * @description adds element to items table, extending table if needed
     * @param element - element to add
     */
    protected void addItemsElement(ChildItemLayout element) {
      int len;

      // Capacity doubles when the array is full (10, 20, 40 and so on), and len >> 1 entries, that
      // is all the existing ones, are copied.
      if((len = items.length) == itemsCount) {
        ChildItemLayout tmp[];

        len += len;
        tmp = new ChildItemLayout[len]; // create temporary table
        System.arraycopy(items, 0, tmp, 0, len >> 1);
        items = tmp;
      }
      items[itemsCount++] = element;
    }

    /**
     * @description set flags for item
     * @param flags - flags to set
     * NOTE: redrawing to see the changes must be maintained by caller
     */
    public void setFlags(int flags) {
      this.flags = flags;
    }

    /**
     * @description returns items count
     * @param none
     * @return
     */
    public int itemCount() {
      return itemsCount;
    }

    /**
     * @description returns item at requested index
     * @param index - index to get
     * @return Item ref
     */
    public Item itemAt(int index) {
      // The index must be below itemCount().
      return items[index].item;
    }

    /**
     * @description set touch capture
     * @param isCaptured - true when touch is captured;
     * @return none
     */
    protected void touchCapture(Item item, boolean isCaptured) {
      // Capture requests climb to the root container, which hands them to MainControl.
      if(parent != null) {
        parent.touchCapture(item, isCaptured);
      }
      else {
        if(control != null)
          control.touchCapture(item, isCaptured);
      }
    }
    protected Item touchItem() {
      // Walks the same chain to read the capture owner; a detached container without control
      // returns null.
      return (parent != null) ? parent.touchItem() : ((control != null) ? control.touchItem() : null);
    }

    /**
     * @description requests redraw of the item up to the root
     * @param isInvalidate - invalidate whole item rect when true;
     * @return none
     */
    @Override
    public void redraw(boolean isInvalidate) {
      // Manage redraw path
      if((state & 0x20) == 0) {
        // 0x20 is STATE_REPLICA and 0x10 STATE_REDRAW, so a replica never requests its own redraw
        // here, even when forced. A request goes up when none is pending, or when it is forced and
        // redrawRect does not already cover the whole container.
        if(((state & 0x10) == 0) ||
            (isInvalidate && !redrawRect.contains(x, x + width, y, y + height))) {
          if(parent != null) {
            state |= 0x10;
            // A forced redraw records the whole container rectangle, so later child requests
            // inside it stop at this level.
            if(isInvalidate)
              redrawRect.setRect(x, y, width, height);
            parent.redraw(this, rect());
          }
          else {
            // A root container reports to MainControl directly; having no parent, its position is
            // already absolute.
            if(control != null) {
              state |= 0x10;
              if(isInvalidate)
                redrawRect.setRect(x, y, width, height);
              control.redraw(rect());
            }
          }
        }
      }
    }
    @Override
    public void redraw() {
      redraw(false);
    }
    @Override
    protected void resetRedraw() {
      // Besides clearing the pending flag, the accumulated redraw area is emptied so that the next
      // child request is forwarded again.
      super.resetRedraw();
      redrawRect.reset();
    }

    /**
     * @description updates redraw path from child item up to parent - applied for non-replica items
     * @param item - item which requests redraw
     * @param childRedrawRect - updated rect (parent's dependent) for item redraw
     * @return
     */
    protected void redraw(Item item, Rect childRedrawRect) {
      // Non-replica children pass -1 as copy indices; the replica branch that checks them is not
      // taken for them.
      redraw(item, -1, -1, childRedrawRect);
    }
    /**
     * @description updates redraw path from child item up to parent - applied for item replicas
     * @param item - item which requests redraw
     * @param horiz - replica index for item - horizontal direction (-1 for non-replica)
     * @param vert - replica index for item - vertical direction (-1 for non-replica)
     * @param childRedrawRect - updated rect (parent's dependent) for item redraw
     * @return
     */
    public void redraw(Item item, int horiz, int vert, Rect childRedrawRect) {
      int i, size;

      // Replicas stay silent; their parent redraws them as part of its own area.
      if((state & 0x20) == 0) {
        if(!item.isReplica()) {
          // Converts the child's rectangle from this container's children space into the parent's
          // space: a child at y = 100 in a container at y = 20 scrolled by 40 ends at y = 80.
          childRedrawRect.move(x - xScrollOffset, y - yScrollOffset);
        }
        else {
          // re-position childRedrawRect acording to current replica
          size = itemsCount;
          // For a replica, the rectangle is shifted to the requested copy, which lies horiz *
          // absOffsetHoriz and vert * absOffsetVert from the base item. Indices outside the
          // replica counts, including -1, cancel the request.
          for(i = 0; i < size; i++) {
            if(items[i].item == item) {
              // Do not allow to redraw replica outside the item count
              if(!((horiz >= 0) && (vert >= 0) && (horiz < items[i].getCountHoriz()) && (vert < items[i].getCountVert())))
                return;
              childRedrawRect.move((x - xScrollOffset) + (items[i].getAbsOffsetHoriz() * horiz), (y - yScrollOffset) + (items[i].getAbsOffsetVert() * vert));
              break;
            }
          }
        }
        // At this point rect is in current's item coordinate system
        if(!childRedrawRect.intersection(left(), right(), top(), bottom()).isSizeZero() &&
            !redrawRect.contains(childRedrawRect)) {
          // The request goes on only if the child area, clipped in place by intersection, is
          // visible here and not already inside redrawRect. The parent then receives a copy of the
          // whole accumulated union, which it may modify.
          if(parent != null) {
            redrawRect.join(childRedrawRect);
            parent.redraw(this, redrawRect.cloneRect());
          }
          else {
            if(control != null) {
              redrawRect.join(childRedrawRect);
              control.redraw(redrawRect.cloneRect());
            }
          }
        }
      }
    }
    public void redraw(Item item, int horiz, int vert) {
      // Passes a fresh rect() copy, which the callee moves and clips.
      redraw(item, horiz, vert, item.rect());
    }

    /**
    * @description focuses given replica of a child item
    */
    public void focusReplica(Item item, int horiz, int vert) {
      int i;

      for(i = 0; i < itemsCount; i++) {
        if(items[i].item != item)
          continue;
        // Switching to another copy of an already focused replica first drops focus, so that
        // setFocused(true) sees a change and runs the focus notifications again.
        if(items[i].item.getFocused() && ((items[i].getFocusHoriz() != horiz) || (items[i].getFocusVert() != vert)))
          items[i].item.setFocused(false);
        items[i].setFocusHoriz(horiz);
        items[i].setFocusVert(vert);
        item.setFocused(true);
        break;
      }
    }

    /**
     * @description returns absolute X-location of children on screen
     * @param none
     * @return absolute X-location on screen
     */
    public int getChildrenAbsoluteX() {
      // Origin of the children coordinate space on screen: the absolute position minus the scroll
      // offset. MainControl.onTouch subtracts it to convert screen points for a captured item.
      return (getAbsoluteX() - xScrollOffset);
    }
    /**
     * @description returns absolute Y-location of children on screen
     * @param none
     * @return absolute Y-location on screen
     */
    public int getChildrenAbsoluteY() {
      return (getAbsoluteY() - yScrollOffset);
    }

    /**
     * @description gives focus to child item
     * @param child - item to focus - when null, will remove focus from all sub-items
     * @return none
     */
    protected void focus(Item item) {
      // Focus propagates upward: setFocused(true) on this container calls its own parent's focus,
      // so focusing a deep item focuses every ancestor and unfocuses their other focusable
      // children.
      int i, size;
      boolean wasChildFocused = false;

      // Set focus for current parent
      if((item != null) && !getFocused())
        setFocused(true);

      // Unfocus all items
      if(((state & STATE_HAS_FOCUSABLE) != 0) && (parent != null)) {
        // Siblings are unfocused only when some child is focusable and this container has a
        // parent, so the root skips this step. Children without ITEMFLAG_FOCUSABLE keep their
        // focus state.
        for(i = 0; i < itemsCount; i++) {
          if(((items[i].itemFlags & ITEMFLAG_FOCUSABLE) != 0) && (items[i].item != item) && items[i].item.getFocused()) {
            wasChildFocused = true;
            items[i].item.setFocused(false);
          }
        }
      }

      // Focus requested item
      if(item != null) {
        // Find item and focus
        size = itemsCount;
        // The focused copy's rectangle, in this container's children space, is scrolled into view
        // here and in every ancestor, then the delegate is told which child and copy gained focus.
        for(i = 0; i < size; i++) {
          if(items[i].item == item) {
            Rect focusedRect;

            // get focused element bounds in current container's coordinate system
            focusedRect = items[i].item.rect().move(items[i].getFocusHoriz() * items[i].getAbsOffsetHoriz(), items[i].getFocusVert() * items[i].getAbsOffsetVert());
            makeRectVisible(focusedRect);

            // inform parent object about item that gained focus
            if(layoutItem != null)
              layoutItem.onChildGotFocus(this, item, items[i].getFocusHoriz(), items[i].getFocusVert());
            break;
          }
        }
      }
      else {
        // set that none of the items have focus
        if(wasChildFocused && (layoutItem != null))
          layoutItem.onChildGotFocus(this, null, 0, 0);
      }
    }

    /**
     * @description scrolls given container within its boundaries to make given rect visible to user
     * @param rect - rect to make visible for the user
     * @return
     */
    public void makeRectVisible(Rect rect) {
      boolean needsScrolling = false;
      int xOffset = 0;
      int yOffset = 0;

      // Find how much scrolling is needed
      if(scrollData != null) {
        // rect is in children coordinates, and the visible window is xScrollOffset to
        // xScrollOffset + width. A rect sticking out on the left, but not also on the right, needs
        // a scroll.
        if((rect.left < xScrollOffset) && (rect.right < (xScrollOffset + width))) {
          needsScrolling = true;

          // Do the scroll
          if((flags & 0x10) == 0) {
            // first align to left side
            xOffset = rect.left;
            // 0x10 is FLAG_PAGED_SCROLLING. Without it the window is aligned with the rect's left
            // edge, but a rect wider than the window is aligned by its right edge instead: window
            // 200 and rect 50..330 give offset 130.
            if(rect.getWidth() > width) {
              rect.left = rect.right - width;
              xOffset = rect.left;
            }
            // The other axis keeps its offset unless it can scroll and the rect lies outside it,
            // in which case the nearer edge is aligned.
            yOffset = yScrollOffset;

            if((state & STATE_CAN_SCROLL_VERT) != 0) {
              if(rect.top < yOffset)
                yOffset = rect.top;
              else
              if(rect.bottom > (yOffset + height))
                yOffset = rect.bottom - height;
            }
          }
          else {
            // Center rect items around parent's coordinates
            xOffset = rect.getCenterX();
            // In paged mode the rect's centre is passed on, and ScrollData.scroll snaps it to a
            // page.
            yOffset = rect.getCenterY();
          }
        }
        else
        if((rect.right > (xScrollOffset + width)) && (rect.left > xScrollOffset)) {
          // A rect sticking out only on the right aligns the window's right edge with it, or its
          // left edge when the rect is wider than the window: window 200 at offset 0 and rect
          // 150..260 give offset 60.
          needsScrolling = true;

          // Do the scroll
          if((flags & 0x10) == 0) {
            // first align to right side
            xOffset = rect.right - width;
            yOffset = yScrollOffset;

            if(rect.getWidth() > width) {
              xOffset = rect.left;
              rect.right = rect.left + width;
            }

            if((state & STATE_CAN_SCROLL_VERT) != 0) {
              if(rect.top < yOffset)
                yOffset = rect.top;
              else
              if(rect.bottom > (yOffset + height))
                yOffset = rect.bottom - height;
            }
          }
          else {
            // Center rect items around parent's coordinates
            xOffset = rect.getCenterX();
            yOffset = rect.getCenterY();
          }
        }
        else
        if(rect.getWidth() > width) {
          // A rect overflowing both sides is clipped to the current window, so the vertical pass
          // below, which may align x to rect.left or rect.right, keeps the current horizontal
          // position.
          rect.left = xScrollOffset;
          rect.right = xScrollOffset + width;
        }

        // The vertical checks run after the horizontal ones and overwrite both offsets when they
        // trigger, so a rect out of view on both axes is handled by this pass, which also aligns x
        // when horizontal scrolling is possible.
        if((rect.top < yScrollOffset) && (rect.bottom < (yScrollOffset + height))) {
          needsScrolling = true;

          // Do the scroll
          if((flags & 0x10) == 0) {
            // first align to top
            yOffset = rect.top;
            if(rect.getHeight() > height) {
              rect.top = rect.bottom - height;
              yOffset = rect.top;
            }
            xOffset = xScrollOffset;

            if((state & STATE_CAN_SCROLL_HORIZ) != 0) {
              if(rect.left < xOffset)
                xOffset = rect.left;
              else
              if(rect.right > (xOffset + width))
                xOffset = rect.right - width;
            }
          }
          else {
            // Center rect items around parent's coordinates
            xOffset = rect.getCenterX();
            yOffset = rect.getCenterY();
          }
        }
        else
        if((rect.bottom > (yScrollOffset + height)) && (rect.top > yScrollOffset)) {
          // A rect overflowing only at the bottom aligns the window's bottom edge with it, or its
          // top when the rect is taller than the window.
          needsScrolling = true;

          // Do the scroll
          if((flags & 0x10) == 0) {
            // first align to bottom
            yOffset = rect.bottom - height;
            if(rect.getHeight() > height) {
              yOffset = rect.top;
              rect.bottom = rect.top + height;
            }
            xOffset = xScrollOffset;

            if((state & STATE_CAN_SCROLL_HORIZ) != 0) {
              if(rect.left < xOffset)
                xOffset = rect.left;
              else
              if(rect.right > (xOffset + width))
                xOffset = rect.right - width;
            }
          }
          else {
            // Center rect items around parent's coordinates
            xOffset = rect.getCenterX();
            yOffset = rect.getCenterY();
          }
        }
        else
        if(rect.getHeight() > height) {
          rect.top = yScrollOffset;
          rect.bottom = yScrollOffset + height;
        }

        // With nothing to move, any running scroll is stopped; otherwise the container animates to
        // the new offsets over 500 ms, the value of IMMEDIATE_SCROLL_TIMEOUT.
        if(!needsScrolling) {
          scrollData.stopScroll();
        }
        else {
          scrollData.scroll(xOffset, yOffset, 500L);
        }
      }

      // pass the visibility request up to the root
      if(parent != null) {
        // The rect is converted into the parent's children space and the parent repeats the check,
        // so every scrolling ancestor brings the area into view. The caller's Rect is modified in
        // place.
        rect.move(x - xScrollOffset, y - yScrollOffset);
        parent.makeRectVisible(rect);
      }
    }

    /**
     * @description checks if given rect is at least partly visible, taking scrolling of this
     * container and its parents into account.
     * @param rect - area to be checked
     * @return true if rect is visible, false otherwise
     */
    public boolean isPartlyVisible(Rect rect) {
      boolean isVisible = false;

      // A zero-size rect is never visible. Each axis passes if the rect's start or end lies in the
      // window or the rect spans it; window 0..100 and rect 150..300 fail the x test.
      if(!rect.isSizeZero()) {
        // Check X-range
        if(((rect.left >= xScrollOffset) && (rect.left < (xScrollOffset + width))) ||
           ((rect.right >= xScrollOffset) && (rect.right < (xScrollOffset + width))) ||
           ((rect.left < xScrollOffset) && (rect.right >= (xScrollOffset + width)))) {
          // Check Y-range
          if(((rect.top >= yScrollOffset) && (rect.top < (yScrollOffset + height))) ||
             ((rect.bottom >= yScrollOffset) && (rect.bottom < (yScrollOffset + height))) ||
             ((rect.top < yScrollOffset) && (rect.bottom >= (yScrollOffset + height)))) {
            isVisible = true;
          }
        }
      }
      // Visibility is confirmed in each ancestor after the rect is converted into its space; the
      // Rect argument is moved in place.
      if((parent != null) && isVisible) {
        rect.move(x - xScrollOffset, y - yScrollOffset);
        isVisible = parent.isPartlyVisible(rect);
      }
      return isVisible;
    }

    /**
     * @description checks if given rect is fully visible, taking scrolling of this
     * container and its parents into account.
     * @param rect - area to be checked
     * @return true if rect is visible, false otherwise
     */
    public boolean isFullyVisible(Rect rect) {
      boolean isVisible = true;

      // Check X- and Y-range
      if((rect.left < xScrollOffset) || (rect.right > (xScrollOffset + width)) ||
           (rect.top < yScrollOffset) || (rect.bottom > (yScrollOffset + height)))
        isVisible = false;
      // Full visibility needs all four edges inside the window here and in every ancestor. Unlike
      // the partial check, a zero-size rect inside the window counts as visible.
      if((parent != null) && isVisible) {
        rect.move(x - xScrollOffset, y - yScrollOffset);
        isVisible = parent.isFullyVisible(rect);
      }
      return isVisible;
    }

    /**
     * @description returns element index for given id
     * @param id - item id
     * @return element index - REF_NOT_FOUND when not found
     */
    protected int itemById(String id) {
      int i, size;

      // Check for reserved words
      if(id.equalsIgnoreCase(PARENT))
        return REF_PARENT;
      else
      if(id.equalsIgnoreCase(PREVIOUS))
        return REF_PREVIOUS;

      // Find element index
      size = itemsCount;
      // Searches from the last child backwards, so with duplicate ids the most recently added
      // child wins. Ids compare case-sensitively, unlike the reserved words above, and id must not
      // be null.
      for(i = size - 1; i >= 0; i--) {
        if((items[i].item.id != null) && (items[i].item.id.compareTo(id) == 0))
          return i;
      }

      return REF_NOT_FOUND;
    }

    /**
     * @description returns element index for given item reference
     * @param item - item reference
     * @return element index - REF_NOT_FOUND when not found
     */
    protected int itemByRef(Item item) {
      int i, size;

      // Find element index
      size = itemsCount;
      // Identity search, also from the end.
      for(i = size - 1; i >= 0; i--) {
        if(items[i].item == item)
          return i;
      }

      return REF_NOT_FOUND;
    }

    /**
     * @description finds item by id in element's tree
     * @param id - item id
     * @return LayoutItem ref or null if none found
     */
    public LayoutItem findItem(String id) {
      LayoutItem layoutItem;
      int i;

      // Pre-order search: each child is tested, then its subtree, before the next child. The first
      // match returns its layout delegate at once, which may be null.
      for(i = 0; i < itemsCount; i++) {
        if((items[i].item.id != null) && (items[i].item.id.compareTo(id) == 0)) {
          layoutItem = items[i].item.getLayoutItem();
          return layoutItem;
        }
        if(items[i].item instanceof ItemContainer) {
              layoutItem = ((ItemContainer)items[i].item).findItem(id);
              if(layoutItem != null)
                return layoutItem;
        }
      }
      return null;
    }

    /**
     * @description returns item from item array
     * @param index - item index
     * @return item reference
     */
    public Item getItem(int index) {
      return items[index].item;
    }

    /**
     * @description resets the object
     * @param none
     * @return
     */
    @Override
    public void reset() {
      // Besides the Item reset, this drops scroll state, stops the timer, discards pending
      // movements and fades without calling setAnimated, clears the effect bits and resets every
      // child recursively.
      super.reset();
      itemsRect.reset();
      redrawRect.reset();
      scrollRect = itemsRect;
      scrollData = null;
      xScrollOffset = yScrollOffset = 0;
      stopTimer();
      movements = null;
      fades = null;
      state &= ~(STATE_ENTRANCE_EFFECT | STATE_EXIT_EFFECT);
      for(int i = 0, size = itemsCount; i < size; i++)
        items[i].item.reset();
    }

    /**
     * @description propagates size request to children UI items.
     * @param width - item width
     * @param height - item height
     * @return
     */
    @Override
    public void setSize(int width, int height) {
      int prevWidth; 
      int prevHeight; 
      Rect parentRect;
      int countHoriz, countVert, rectFlags;
      ChildItemLayout item;
      boolean allItemsDefined = false;
      boolean firstRound = true;

      // Check if resize is needed
      if(
         (this.width == width) &&
         (this.height == height) && !getItemChanged() &&
         ((state & 0x20) == 0)) {
        // Early exit when the size is unchanged, STATE_CHANGED is clear and the container is not a
        // replica (0x20); replicas always re-lay out.
        return;
      }
      // The previous size is kept to decide at the end whether onSizeChanged must fire.
      prevWidth = this.width;
      prevHeight = this.height;

      // Set flags for handling resize
      state &= ~8;

      // Assign current width and height
      this.width = width;
      this.height = height;

      // Scroll
      itemsRect.setRect(0, 0, 0, 0);
      // itemsRect is rebuilt from scratch as the union of all children, including replica spans,
      // and any scroll-area override is discarded.
      scrollRect = itemsRect;

      // Initially set that all elements are defined
      rectFlags = PARENTRECT_ALL_DEFINED;
      // A shrink flag starts that axis with no parent edge marked usable (see calcLayout), so the
      // first child anchored to the parent chooses the edge.
      if((flags & FLAG_SHRINK_TO_ITEMS_X) != 0) 
        rectFlags &= ~PARENTRECT_HALL_DEFINED;
      if((flags & FLAG_SHRINK_TO_ITEMS_Y) != 0) 
        rectFlags &= ~PARENTRECT_VALL_DEFINED;

      // Resize children and parent can shrink if requested
      parentRect = Rect.newRect(0, 0, width, height); 
      // Layout loop: the first pass lays out every child in order, and later passes retry only
      // children whose rectangle is still undefined (some edge is Integer.MIN_VALUE), for example
      // a child anchored to a parent edge that was not yet usable. Passes repeat until every child
      // is defined.
      while(!allItemsDefined) {
        allItemsDefined = true;
        for(int i = 0; i < itemsCount; i++) {
          item = items[i];

          // Do initial size setup
          if(firstRound || !item.isDefined()) {
            // calcLayout returns the updated edge flags, so anchors chosen by earlier children
            // constrain later ones within the same pass.
            rectFlags = calcLayout(parentRect, rectFlags, item, i, true);
          
            if(item.isDefined()) {
              // Join item rect with scrolling rect
              countHoriz = item.getCountHoriz();
              countVert = item.getCountVert();
              if((countHoriz > 0) && (countVert > 0)) {
                int horizAddOffset = 0;
                int vertAddOffset = 0;

                // Replica span
                if(--countHoriz >= 0)
                  horizAddOffset = countHoriz * item.getAbsOffsetHoriz();
                if(--countVert >= 0)
                  vertAddOffset = countVert * item.getAbsOffsetVert();

                // Calculated rect
                itemsRect.join(Math.min(item.calcedRect.left, item.calcedRect.left + horizAddOffset),
                              Math.max(item.calcedRect.right, item.calcedRect.right + horizAddOffset),
                              Math.min(item.calcedRect.top, item.calcedRect.top + vertAddOffset),
                              Math.max(item.calcedRect.bottom, item.calcedRect.bottom + vertAddOffset));

                // Grow to fit items
                if(((flags & 1) != 0) && (this.width < itemsRect.getWidth())) {
                  // Flag 1, FLAG_EXPAND_TO_ITEMS_X, grows the width to the union's width and moves
                  // parentRect onto the union, so later children anchor to the enlarged area.
                  this.width = itemsRect.getWidth();
  
                  // This values will force to reconsider
                  // previously calculated elements
                  parentRect.left = itemsRect.left;
                  parentRect.right = itemsRect.right;
                }
                if(((flags & 2) != 0) && (this.height < itemsRect.getHeight())) {
                  // Flag 2, FLAG_EXPAND_TO_ITEMS_Y, does the same for the height.
                  this.height = itemsRect.getHeight();
  
                  // This values will force to reconsider
                  // previously calculated elements
                  parentRect.top = itemsRect.top;
                  parentRect.bottom = itemsRect.bottom;
                }
              }
            }
            else
              allItemsDefined = false;
          }
        }

        // Shrink position & repeat if size is changed.
        if(((flags & FLAG_SHRINK_TO_ITEMS_X) != 0) && (this.width > itemsRect.getWidth())) {
          // After each pass a shrink flag narrows the container to its children's union and moves
          // parentRect onto it; children still undefined are retried against it.
          this.width = itemsRect.getWidth();

          // This values will force to reconsider
          // previously calculated elements
          parentRect.left = itemsRect.left;
          parentRect.right = itemsRect.right;
        }
          if(((flags & FLAG_SHRINK_TO_ITEMS_Y) != 0) && (this.height > itemsRect.getHeight())) {
          this.height = itemsRect.getHeight();

          // This values will force to reconsider
          // previously calculated elements
          parentRect.top = itemsRect.top;
          parentRect.bottom = itemsRect.bottom;
        }
        // Later passes allow every parent edge again.
        rectFlags = PARENTRECT_ALL_DEFINED;
        firstRound = false;
      }

      // Initialize scrolling
      initScrolling();

      // Call children layout handler
      super.onChildrenLayout();

      // Call size changed
      if(!((prevWidth == this.width) && (prevHeight == this.height)) ||
          ((state & 0x20) != 0)) {
        // onSizeChanged fires only when the final size differs from the one at entry, or for
        // replicas; scrolling is initialised and the delegate's onChildrenLayout runs before it in
        // every case.
        super.onSizeChanged();
      }
    }

    /**
     * @description locks scroll interface to line
     * @param originX - line origin X
     * @param originY - line origin Y
     * @param angle - line angle
     */
    protected void setScrollLine(int originX, int originY, double angle) {
      // Creates scroll data if needed and constrains later offsets to the line through (originX,
      // originY) at the given angle in radians. initScrolling drops this object, and the line with
      // it, when nothing can scroll.
      if(scrollData == null) {
        scrollData = new ScrollData();
      }
      scrollData.lineSet = true;
      scrollData.originX = originX;
      scrollData.originY = originY;
      scrollData.angle = angle;
    }

    /**
     * @description scroll initialization
     * @return none
     */
    protected void initScrolling() {
      state &= ~STATE_CAN_SCROLL_HORIZ;
      state &= ~STATE_CAN_SCROLL_VERT;
      // Scroll capability is cleared first. A container with no area never scrolls, and its scroll
      // data is left untouched.
      if((width <= 0) || (height <= 0))
        return;

      // Check for scrolling area
      if((flags & 0x2000) == 0) {
        // 0x2000 is FLAG_NO_SCROLL. An axis scrolls when the content is larger than the container
        // or the axis is unbounded (0x80 and 0x100, FLAG_NO_BOUND_SCROLL_X and _Y); width 320 with
        // a scroll area 500 wide enables horizontal scrolling.
        state |= (width < scrollRect.getWidth() || (flags & 0x80) != 0) ? STATE_CAN_SCROLL_HORIZ : 0;
        state |= (height < scrollRect.getHeight() || (flags & 0x100) !=  0) ? STATE_CAN_SCROLL_VERT : 0;
      }

      // Scroll data is created when an axis can scroll or paging (0x10) is on. In debug builds a
      // scrollable replica is logged and rejected with an exception.
      if((scrollData == null) && (((state & STATE_CAN_SCROLL_HORIZ) != 0) || 
                             ((state & STATE_CAN_SCROLL_VERT) != 0) || ((flags & 0x10) != 0))) {
        scrollData = new ScrollData();
        if(isReplica() && UtilsOS.isDebug()) {
          FactoryLogger.getLogger().write("FW_UI", "Scrollable replica dump in item " + getItemPath());
          MainControl.getInstance().dumpItems(this, "");
          throw new RuntimeException("Scrollable replica - revise layout to fix problem");
        }
      }
      else
      if(((state & STATE_CAN_SCROLL_HORIZ) == 0) && ((state & STATE_CAN_SCROLL_VERT) == 0)) {
        // Existing scroll data is dropped when neither axis can scroll, whether or not paging is
        // on.
        scrollData = null;
      } 
      if(scrollData != null) {
        // Initialize scrolling data
        scrollData.init();
      }
      else {
        // Without scroll data, an offset that leaves content outside the window is snapped to the
        // scroll area's top-left corner, and then the delegate and a redraw are notified.
        boolean refreshContainer = false;
        // Reset offsets that lie outside the area when scrolling is not possible
        if(((state & STATE_CAN_SCROLL_HORIZ) == 0) &&
           ((scrollRect.left < xScrollOffset) ||
            (scrollRect.right > (xScrollOffset + width)))) {
          refreshContainer = true;
          xScrollOffset = scrollRect.left;
        }
        if(((state & STATE_CAN_SCROLL_VERT) == 0) &&
           ((scrollRect.top < yScrollOffset) ||
            (scrollRect.bottom > (yScrollOffset + height)))) {
          refreshContainer = true;
          yScrollOffset = scrollRect.top;
        }
        if(refreshContainer) {
          if(layoutItem != null) {
            layoutItem.onScroll(this);
          }
          redraw();
        }
      }
    }

        /**
         * Easing hook for moveItem: maps progress from 0 to 1, the elapsed share of the timeout,
         * to the weight given to the target rectangle.
         */
        public interface MovementFunction {
            float getMovement(float progress);
        }

        /**
         * Easing hook for fades, used the same way on alpha.
         */
        public interface FadeFunction {
            float getFade(float progress);
        }

        /**
         * Horizontal layout rule: a HORIZ_* type plus up to two indices into the owning
         * container's items, or REF_* codes.
         */
        public static class HorizLayout {

            HorizLayout(int layoutType, int firstRef, int secondRef) {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;

            }

            /**
             * Uses the type as an index into LayoutItem.HORIZ_LAYOUT_LITERALS.
             */
            public String toString() {
                return CommonUtils.format("{0} {1} {2}",
                                    new Object[]{LayoutItem.HORIZ_LAYOUT_LITERALS[layoutType],
                                                new Integer(firstRef), new Integer(secondRef)});
            }

            /**
             * One of the HORIZ_* values; removeItem keeps the references in step with removals.
             */
            int layoutType;
            /** Index of the first referenced item in the parent's item list. */
            int firstRef;
            /** Index of the second referenced item in the parent's item list. */
            int secondRef;
        }

        /**
         * Vertical counterpart of HorizLayout, using VERT_* types.
         */
        public static class VertLayout {

            VertLayout(int layoutType, int firstRef, int secondRef) {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;

            }

            public String toString() {
                return CommonUtils.format("{0} {1} {2}",
                                    new Object[]{LayoutItem.VERT_LAYOUT_LITERALS[layoutType],
                                                new Integer(firstRef), new Integer(secondRef)});
            }

            int layoutType;
            /** Index of the first referenced item in the parent's item list. */
            int firstRef;
            /** Index of the second referenced item in the parent's item list. */
            int secondRef;
        }

        /**
         * Running move animation from sourceRect, the item's rectangle when it started, to
         * targetRect, ending at targetTime. removeItem keeps itemIndex in step.
         */
        protected static class Movement {
            public Movement(int itemIndex,
                            Rect source, Rect target, long targetTime, long timeout,
                            MovementFunction func) {
                this.itemIndex = itemIndex;
                sourceRect = source;
                targetRect = target;
                this.targetTime = targetTime;
                this.timeout = timeout;
                this.func = func;
            }

            public int itemIndex;
            public Rect sourceRect;
            public Rect targetRect;
            public long targetTime;
            public long timeout;
            public MovementFunction func;
        }

        /**
         * Running fade from sourceAlpha to targetAlpha, ending at targetTime; indexed like
         * Movement.
         */
        protected static class Fade {
            public Fade(int itemIndex,
                        int source, int target, long targetTime, long timeout,
                        FadeFunction func) {
                this.itemIndex = itemIndex;
                sourceAlpha = source;
                targetAlpha = target;
                this.targetTime = targetTime;
                this.timeout = timeout;
                this.func = func;
            }

            public int itemIndex;
            public int sourceAlpha;
            public int targetAlpha;
            public long targetTime;
            public long timeout;
            public FadeFunction func;
        }

        public void clearItems() {
            // Animation bits are cleared on every child still moving or fading before the lists
            // are emptied, so no child stays marked animated after it leaves.
            if (movements != null) {
                for (int i = 0, size = movements.size(); i < size; ++i) {
                    Movement mr = (Movement)movements.elementAt(i);
                    items[mr.itemIndex].item.setAnimated(64, false);
                }
                movements.removeAllElements();
            }
            if (fades != null) {
                for (int i = 0, size = fades.size(); i < size; ++i) {
                    Fade fade = (Fade)fades.elementAt(i);
                    items[fade.itemIndex].item.setAnimated(128, false);
                }
                fades.removeAllElements();
            }
            // Children are removed from the end so the remaining indices do not shift during the
            // loop; each is unfocused before its onRemove.
            for (int i = itemsCount -1; i >= 0; --i) {
                ChildItemLayout cr = items[i];
                removeItemsElementAt(i);
                cr.item.setFocused(false);
                cr.item.onRemove();
            }
            // The container is marked changed so the next setSize re-lays it out, and the
            // draw-first and focusable summary bits (0x24000) are cleared because no children
            // remain.
            setItemChanged();

            state &= ~0x24000;
        }

        /** Recalculates the layout of the items and redraws the container. */
        public void layoutItems() {
            layoutItems(true);
        }

        /** Marks the items as changed (or only sets state flag 8 when false is passed), then resizes and redraws. */
        public void layoutItems(boolean isChangeParent) {
            // With false, only this container gets bit 8, STATE_CHANGED, and its ancestors are not
            // marked. setSize with the current size then performs layout, and a redraw is
            // requested.
            if (isChangeParent)
                setItemChanged();
            else
                state |= 8;

            setSize(width, height);
            redraw();
        }

        /** Removes the item by reference. Returns true if it was found. */
        public boolean removeItem(Item item) {
            // Identity lookup followed by removal by index.
            int pos = itemByRef(item);

            if (pos >= 0) {
                removeItem(pos);
                return true;
            }
            return false;
        }

        /** Removes the item by string identifier. Returns true if it was found. */
        public boolean removeItem(String id) {
            // Reserved words yield negative codes and are therefore never removed.
            int pos = itemById(id);
            if (pos >= 0) {
                removeItem(pos);
                return true;
            }
            return false;
        }

        /** Removes an item by index position*/
        public void removeItem(int pos) {

            // Native input is reset before the bounds check, so even an invalid index resets it;
            // MainControl.sInstance must be set.
            sInstance.resetNativeInput();

            if (pos < 0 || pos >= itemsCount)
                return;

            // Animations on the removed child are stopped while its index is still valid.
            stopMoveItem(pos);
            stopFadeItem(pos);

            ChildItemLayout cr = items[pos];

            // The child is detached before the array shift.
            cr.item.setParent(null);

            removeItemsElementAt(pos);

            // Running animations of later items follow their items down by one
            if (movements != null) {
                for (int k = 0; k < movements.size(); ++k) {
                    Movement m = (Movement)movements.elementAt(k);
                    if (m.itemIndex > pos)
                        m.itemIndex--;
                }
            }
            if (fades != null) {
                for (int k = 0; k < fades.size(); ++k) {
                    Fade f = (Fade)fades.elementAt(k);
                    if (f.itemIndex > pos)
                        f.itemIndex--;
                }
            }

            // Layout references to items after the removed one shift down by one
            for (int i = pos; i < itemsCount; ++i) {
                ChildItemLayout r = items[i];
                if (r.horizLayout != null) {
                    // Only entries from pos onward are adjusted. A reference equal to pos is also
                    // decremented and then points at the item before the removed one; removing
                    // index 2 turns references 2 and 5 into 1 and 4.
                    if (r.horizLayout.firstRef >= pos)
                        r.horizLayout.firstRef--;
                    if (r.horizLayout.secondRef >= pos)
                        r.horizLayout.secondRef--;
                }
                if (r.vertLayout != null) {
                    if (r.vertLayout.firstRef >= pos)
                        r.vertLayout.firstRef--;
                    if (r.vertLayout.secondRef >= pos)
                        r.vertLayout.secondRef--;
                }
            }

            if (cr.item.getFocused()) {
                // Try to focus the previous enabled item in the focus chain
                cr.item.setFocused(false);

                // Focus moves to the nearest earlier focusable (flag 2) and enabled sibling, only
                // when the container has focusable children and 0x40, FLAG_NO_AUTO_FOCUS, is not
                // set. That sibling's replica copy is reset to (0, 0).
                if ((state & 0x20000) != 0 &&
                    (flags & 0x40) == 0) {
                    for (int i = pos -1; i >= 0; --i) {
                        ChildItemLayout cr_test = items[i];
                        if ((cr_test.itemFlags & 2) != 0 && cr_test.item.getEnabled()) {
                            cr_test.setFocusHoriz(0);
                            cr_test.setFocusVert(0);
                            cr_test.item.setFocused(true);
                            break;
                        }
                    }
                }
            }


            // onRemove runs after the focus handling and also drops any touch capture the child
            // held.
            cr.item.onRemove();

            // The summary bits are rebuilt only if the removed child contributed to them: 0x4000
            // through ITEMFLAG_DRAWFIRST or 0x20000 through ITEMFLAG_FOCUSABLE.
            if ((((state & 0x4000) != 0) && ((cr.itemFlags & 0x10) != 0)) ||
                (((state & 0x20000) != 0) && ((cr.itemFlags & 2) != 0))               ) {
                state &= ~0x24000;

                // Rebuild the state flags from the remaining items
                for (int i = 0; i < itemsCount; ++i) {

                    // The scan stops as soon as both bits are back.
                    if ((state & 0x24000) == 0x24000) {
                        break;
                    }

                    // This local flags holds the child's item flags, not the container's flags.
                    int flags = items[i].itemFlags;

                    if ((flags & 0x10) != 0) {
                        state |= 0x4000;
                    }

                    if ((flags & 2) != 0) {
                        state |= 0x20000;
                    }
                }
            }
        }

        public HorizLayout newHorizLayout(int layoutType) {
            return newHorizLayout(layoutType, null, null);
        }

        public HorizLayout newHorizLayout(int layoutType, String first) {
            return newHorizLayout(layoutType, first,  null);
        }

        public HorizLayout newHorizLayout(int layoutType, String first, String second) {

            // -2 is REF_PARENT, so a missing or empty reference anchors to the parent. Ids are
            // resolved to indices when the rule is created, so the referenced siblings must
            // already be appended; an unknown id yields REF_NOT_FOUND, which calcLayout also
            // treats as the parent.
            int firstRef = -2, secondRef = -2;

            if (first != null && first.length() > 0)
                firstRef = itemById(first);

            if (second != null && second.length() > 0)
                secondRef = itemById(second);

            return new HorizLayout(layoutType, firstRef, secondRef);
        }

        public VertLayout  newVertLayout(int layoutType) {
            return newVertLayout(layoutType, null, null);
        }

        public VertLayout  newVertLayout(int layoutType, String first) {
            return newVertLayout(layoutType, first,  null);
        }

        public VertLayout  newVertLayout(int layoutType, String first, String second) {
            // Same reference resolution as newHorizLayout.
            int firstRef = -2, secondRef = -2;

            if (first != null && first.length() > 0)
                firstRef = itemById(first);

            if (second != null && second.length() > 0)
                secondRef = itemById(second);

            return new VertLayout(layoutType, firstRef, secondRef);
        }

        public void appendItem(Item item, HorizLayout hLayout, VertLayout vLayout,
                               int width, int height, Rect margins, int itemFlags) {
            // Wraps the item in a plain layout record; appendItem may still drop it through device
            // filtering.
            appendItem(new ChildItemLayout(item, hLayout, vLayout, width, height, margins, itemFlags));
        }

        /**
         * Replica status spreads to all current children; children appended later are not marked
         * by this call.
         */
        protected void setReplica() {
            super.setReplica();
            for (int i = 0; i < itemsCount; ++i) {

                ChildItemLayout cr = items[i];
                cr.item.setReplica();
            }
        }

        public void appendReplicaItem(Item item, HorizLayout hLayout, VertLayout vLayout,
                               int width, int height, Rect margins, int itemFlags,
                               int countHoriz, int countVert,
                               int offsetHoriz, int offsetVert, boolean isAbsolute) {

            // The item is marked replica before appending. Offsets are stored either as absolute
            // pixels or as per mille of the screen, which calcLayout converts: offsetHoriz 250 on
            // a 480-wide screen gives absOffsetHoriz 120.
            ReplicaChildItemLayout cr = new ReplicaChildItemLayout(item, hLayout, vLayout,
                                                                   width, height, margins, itemFlags);
            item.setReplica();

            cr.countHoriz = countHoriz;
            cr.countVert = countVert;

            if (isAbsolute) {
                cr.absOffsetHoriz = offsetHoriz;
                cr.absOffsetVert = offsetVert;
            }
            else {
                cr.offsetHoriz = offsetHoriz;
                cr.offsetVert = offsetVert;
            }

            appendItem(cr);
        }


        public void updateReplicaItem(String id,
                               int newCountHoriz, int newCountVert,
                               int newOffsetHoriz, int newOffsetVert,
                               boolean newOffsetIsAbsolute) {
            // Finds the first replica entry with the id; nothing changes unless a count or the
            // offset in the chosen mode differs.
            for (int i = 0; i < itemsCount; ++i) {

                ChildItemLayout cr = items[i];

                if (cr instanceof ReplicaChildItemLayout &&
                   cr.item.id != null &&
                   cr.item.id.compareTo(id) == 0) {

                    ReplicaChildItemLayout rc = (ReplicaChildItemLayout)cr;

                    if (rc.countHoriz != newCountHoriz ||
                        rc.countVert != newCountVert ||
                        (newOffsetIsAbsolute &&
                         (rc.absOffsetHoriz != newOffsetHoriz ||
                          rc.absOffsetVert != newOffsetVert))
                        ||
                        (!newOffsetIsAbsolute &&
                         (rc.offsetHoriz != newOffsetHoriz ||
                          rc.offsetVert != newOffsetVert))
                        ) {

                        rc.countHoriz = newCountHoriz;
                        rc.countVert = newCountVert;

                        // Switching to absolute offsets clears the per-mille ones so that
                        // calcLayout does not overwrite the new pixel values.
                        if (newOffsetIsAbsolute) {
                            rc.offsetHoriz = 0;
                            rc.offsetVert = 0;
                            rc.absOffsetHoriz = newOffsetHoriz;
                            rc.absOffsetVert = newOffsetVert;
                        }
                        else {
                            rc.offsetHoriz = newOffsetHoriz;
                            rc.offsetVert = newOffsetVert;
                        }
                        // Only this child is re-laid out, with all parent edges usable (119 is
                        // PARENTRECT_ALL_DEFINED); the container's itemsRect is not recomputed
                        // here.
                        calcLayout(Rect.newRect(0, 0, width, height), 119, cr, i, true);
                    }
                    break;
                }
            }
        }


        protected void appendItem(ChildItemLayout cr) {

            // MainControl.sInstance must be set.
            sInstance.resetNativeInput();

            // Items flagged 0x80 are skipped on touch devices, items flagged 0x100 on non-touch devices
            if ((cr.itemFlags & 0x180) == 0                      ||
                (((cr.itemFlags & 0x80) == 0 || !UtilsOS.isTouch()) &&
                 ((cr.itemFlags & 0x100) == 0 || UtilsOS.isTouch()))   ) {

                // The child is reset to zero size and marked changed, so the next layout sizes it
                // from its rules.
                cr.item.reset();

                addItemsElement(cr);
                cr.item.setParent(this);

                // Marking this container and its ancestors changed makes the next setSize re-run
                // layout.
                setItemChanged();

                if ((cr.itemFlags & 0x10) != 0)
                    state |= 0x4000;

                if ((cr.itemFlags & 2) != 0)
                    state |= 0x20000;

                // The initial item flags are applied after the parent link is set; a disabled
                // child that is focused loses focus through setEnabled.
                if ((cr.itemFlags & 8) != 0)
                    cr.item.setVisible(false);

                if ((cr.itemFlags & 0x20) != 0)
                    cr.item.setEnabled(false);

                if ((cr.itemFlags & 0x40) != 0)
                    cr.item.setDisabledWhenInvisible(true);
            }
        }

        public void moveItem(String id, HorizLayout hLayout, VertLayout vLayout,
                             int width, int height, Rect margins, long milliSeconds) {
            moveItem(id, hLayout, vLayout, width, height, margins, milliSeconds, null);
        }

        public void moveItem(String id, HorizLayout hLayout, VertLayout vLayout,
                             int width, int height, Rect margins, long milliSeconds,
                             MovementFunction func) {
            // Unknown ids are ignored. The new rules replace the old ones, and calcLayout computes
            // the target without resizing the child (isChangeItem is false); a zero duration
            // applies it at once, otherwise it is animated.
            int index = itemById(id);
            if (index >= 0) {
                ChildItemLayout cr = items[index];
                cr.horizLayout = hLayout;
                cr.vertLayout = vLayout;
                cr.width = width;
                cr.height = height;
                cr.margins = margins;
                calcLayout(rect(), 119, cr, index, false);
                if (milliSeconds == 0) {
                    stopMoveItem(index);
                    // The old area is redrawn before the change and the new one after, so both are
                    // refreshed.
                    cr.item.redraw();
                    cr.item.setSize(cr.calcedRect.getWidth(), cr.calcedRect.getHeight());
                    cr.item.setPosition(cr.calcedRect.left, cr.calcedRect.top);
                    cr.item.redraw();
                }
                else {
                    addMovement(index, cr.calcedRect, milliSeconds, func);
                }
            }
        }

        public void moveItem(String id, Rect targetRect, long milliSeconds) {
            moveItem(id, targetRect, milliSeconds, null);
        }

        public void moveItem(String id, Rect targetRect, long milliSeconds,
                            MovementFunction func) {
            // A hidden child is made visible first; setVisible clears STATE_REDRAW, so the redraw
            // that follows is not swallowed. targetRect is stored by reference.
            int index = itemById(id);
            if (index >= 0) {
                if (milliSeconds == 0) {
                    stopMoveItem(index);
                    ChildItemLayout cr = items[index];
                    if (cr.item.getVisible()) {
                        cr.item.redraw();
                    }
                    else {
                        cr.item.setVisible(true);
                    }
                    cr.calcedRect = targetRect;

                    cr.item.setSize(cr.calcedRect.getWidth(), cr.calcedRect.getHeight());
                    cr.item.setPosition(cr.calcedRect.left, cr.calcedRect.top);
                    cr.item.redraw();
                }
                else {
                    ChildItemLayout cr = items[index];
                    if (!cr.item.getVisible()) {
                        cr.item.setVisible(true);
                        cr.item.redraw();
                    }
                    addMovement(index, targetRect, milliSeconds, func);
                }
            }
        }

        public void moveItem(Item item, Rect targetRect, long milliSeconds) {
            moveItem(item, targetRect, milliSeconds, null);
        }

        public void moveItem(Item item, Rect targetRect, long milliSeconds,
                            MovementFunction func) {
            // Same as the id-based version, but hidden children are not made visible.
            int index = itemByRef(item);
            if (index >= 0) {
                if (milliSeconds == 0) {
                    stopMoveItem(index);
                    ChildItemLayout cr = items[index];
                    cr.item.redraw();
                    cr.calcedRect = targetRect;
                    cr.item.setSize(cr.calcedRect.getWidth(), cr.calcedRect.getHeight());
                    cr.item.setPosition(cr.calcedRect.left, cr.calcedRect.top);
                    cr.item.redraw();
                }
                else {
                    addMovement(index, targetRect, milliSeconds, func);
                }
            }
        }
        public void stopMoveItem(String id) {
            int index = itemById(id);
            if (index >= 0)
                stopMoveItem(index);
        }
        public void stopMoveItem(Item item) {
            int index = itemByRef(item);
            if (index >= 0)
                stopMoveItem(index);
        }

        /**
         * Removes the first movement found for the index, scanning from the end, and clears its
         * animation bit; returns whether one existed.
         */
        private boolean stopMoveItem(int index) {
            if (movements != null) {
                Movement mr;
                for (int i = movements.size() - 1; i >= 0; --i) {
                    mr = (Movement)movements.elementAt(i);
                    if (mr.itemIndex == index) {
                        items[mr.itemIndex].item.setAnimated(64, false);
                        movements.removeElementAt(i);
                        return true;
                    }
                }
            }
            return false;
        }

        protected void addMovement(int index, Rect targetRect, long milliSeconds, MovementFunction func) {

            if (movements == null)
                movements = new Vector();
            int size = movements.size();

            Movement mr;

            for (int i = 0; i < size; ++i) {
                mr = (Movement)movements.elementAt(i);

                // A movement already heading to the same rectangle with a duration no longer than
                // the new one is kept as it is, so repeated calls do not restart it; otherwise the
                // old one is replaced.
                if (mr.itemIndex == index) {
                    if (mr.targetRect.isSame(targetRect.left,
                                             targetRect.right,
                                             targetRect.top,
                                             targetRect.bottom) &&
                        mr.timeout <= milliSeconds)
                        return;

                    items[mr.itemIndex].item.setAnimated(64, false);
                    movements.removeElementAt(i);
                    break;
                }
            }
            items[index].item.setAnimated(64, true);
            // The movement starts from the child's current rectangle, so a replaced movement
            // continues from wherever it had reached.
            movements.addElement(new Movement(index,
                                              items[index].item.rect(),
                                              targetRect,
                                              System.currentTimeMillis() + milliSeconds,
                                              milliSeconds,
                                              func));
            startTimer();
        }

        protected void doMovement() {
            // Called from the timer. Each child is redrawn at its old place, set to the
            // interpolated or final rectangle, and redrawn again.
            final long currentTime = System.currentTimeMillis();
            int i,
                size;
            Movement mr;
            ChildItemLayout cr;
            for (i = 0, size = movements.size(); i < size; ++i) {
                mr = (Movement)movements.elementAt(i);
                cr = items[mr.itemIndex];

                cr.item.redraw();
                // A finished movement lands on the target, or on the easing function's value at
                // progress 1, and is removed; the loop index steps back because the next entry
                // moved into this slot.
                if (currentTime >= mr.targetTime) {
                    if (mr.func != null) {
                        float p2 = mr.func.getMovement(1);
                        float p1 = 1 - p2;
                        cr.item.setSize(
                            roundFloat(mr.sourceRect.getWidth() * p1 +
                            mr.targetRect.getWidth() * p2),
                            roundFloat(mr.sourceRect.getHeight() * p1 +
                            mr.targetRect.getHeight() * p2));

                        cr.item.setPosition(
                            roundFloat(mr.sourceRect.left * p1 +
                            mr.targetRect.left * p2),
                            roundFloat(mr.sourceRect.top * p1 +
                            mr.targetRect.top * p2));

                    }
                    else {
                        cr.item.setSize(mr.targetRect.getWidth(),
                                        mr.targetRect.getHeight());
                        cr.item.setPosition(mr.targetRect.left, mr.targetRect.top);
                    }

                    cr.item.redraw();

                    items[mr.itemIndex].item.setAnimated(64, false);
                    movements.removeElementAt(i);
                    size--;
                    // The next movement has moved into slot i
                    --i;
                }
                else {
                    // Progress p is elapsed time over the timeout. Without an easing function the
                    // target weight is p cubed, so motion starts slowly: at half time the child
                    // has covered 12.5% of the way, and x from 0 to 200 is at 25.
                    float p2 = mr.timeout - (mr.targetTime - currentTime);
                    p2 /= mr.timeout;
                    if (mr.func != null)
                        p2 = mr.func.getMovement(p2);
                    else
                        p2 = p2 * p2 * p2;
                    float p1 = 1 - p2;
                    cr.item.setSize(
                        roundFloat(mr.sourceRect.getWidth() *  p1 +
                        mr.targetRect.getWidth() *  p2),
                        roundFloat(mr.sourceRect.getHeight() *  p1 +
                        mr.targetRect.getHeight() * p2));

                    cr.item.setPosition(
                        roundFloat(mr.sourceRect.left * p1 +
                        mr.targetRect.left * p2),
                        roundFloat(mr.sourceRect.top * p1 +
                        mr.targetRect.top * p2));

                    cr.item.redraw();
                }
            }
        }

        /**
         * Stops both kinds of animation on the child; unknown children are ignored.
         */
        public void stopAllAnimations(Item item) {
            stopMoveItem(item);
            stopFadeItem(item);
        }

        public void stopAllAnimations(String id) {
            stopMoveItem(id);
            stopFadeItem(id);
        }

        public void fadeItem(Item item, int dstAlpha, int milliSeconds, FadeFunction func) {
            int index = itemByRef(item);
            if (index >= 0) {
                addFade(index, dstAlpha, milliSeconds, func);
            }
        }

        public void fadeItem(String id, int dstAlpha, int milliSeconds, FadeFunction func) {
            int index = itemById(id);
            if (index >= 0) {
                addFade(index, dstAlpha, milliSeconds, func);
            }
        }

        public void fadeItem(Item item, int dstAlpha, int milliSeconds) {
            fadeItem(item, dstAlpha, milliSeconds, null);
        }

        public void fadeItem(String id, int dstAlpha, int milliSeconds) {
            int index = itemById(id);
            if (index >= 0)
                addFade(index, dstAlpha, milliSeconds, null);
        }


        public void stopFadeItem(String id) {
            int index = itemById(id);
            if (index >= 0)
                stopFadeItem(index);
        }
        public void stopFadeItem(Item item) {
            int index = itemByRef(item);
            if (index >= 0)
                stopFadeItem(index);
        }

        /**
         * Removes the first fade found for the index and clears its animation bit; returns whether
         * one existed.
         */
        private boolean stopFadeItem(int index) {
            if (fades != null) {
                Fade f;
                for (int i = fades.size() - 1; i >= 0; --i) {
                    f = (Fade)fades.elementAt(i);
                    if (f.itemIndex == index) {
                        items[f.itemIndex].item.setAnimated(128, false);
                        fades.removeElementAt(i);
                        return true;
                    }
                }
            }
            return false;
        }

        protected void addFade(int index, int dst, int milliSeconds, FadeFunction func) {
            // As with movements, a running fade to the same alpha with a duration no longer than
            // the new one is kept; a different one is replaced.
            if (fades != null) {
                Fade f;
                for (int size = fades.size(), i = 0; i < size; ++i) {
                    f = (Fade)fades.elementAt(i);
                    if (f.itemIndex == index) {
                        if (f.targetAlpha == dst && f.timeout <= milliSeconds)
                            return;

                        items[f.itemIndex].item.setAnimated(128, false);
                        fades.removeElementAt(i);
                        break;
                    }
                }
            }

            // A zero duration sets alpha immediately, without marking the child animated or
            // starting the timer.
            if (milliSeconds == 0) {
                ChildItemLayout cr = items[index];
                cr.item.setAlpha(dst);
            }
            else {
                if (fades == null) {
                    fades = new Vector();
                }
                items[index].item.setAnimated(128, true);
                // The fade starts from the current alpha.
                fades.addElement(new Fade(index,
                                          items[index].item.getAlpha(),
                                          dst,
                                          System.currentTimeMillis() + milliSeconds,
                                          milliSeconds,
                                          func));
                startTimer();
            }
        }

        protected void doFades() {
            Fade f;
            final long currentTime = System.currentTimeMillis();
            int i,
                size;
            ChildItemLayout cr;
            Item item;
            for (i = 0, size = fades.size(); i < size; ++i) {
                f = (Fade)fades.elementAt(i);
                cr = items[f.itemIndex];
                item = cr.item;
                item.redraw();
                if (currentTime >= f.targetTime) {

                    // Without an easing function the final alpha is exactly targetAlpha; with one
                    // it is the blend at progress 1.
                    int fin = f.targetAlpha;

                    if (f.func != null) {
                        float p2 = f.func.getFade(1);
                        float p1 = 1 - p2;

                        fin = roundFloat(f.sourceAlpha * p1 + f.targetAlpha * p2);
                    }

                    item.setAlpha(fin);
                    item.redraw();

                    items[f.itemIndex].item.setAnimated(128, false);
                    fades.removeElementAt(i);
                    size--;
                    // The next fade has moved into slot i
                    --i;
                }
                else {
                    // Same cubic default as movements: fading from 255 to 0, alpha at half time is
                    // roundFloat(255 * 0.875) = 223.
                    float p2 = f.timeout - (f.targetTime - currentTime);
                    p2 /= f.timeout;
                    if (f.func != null)
                        p2 = f.func.getFade(p2);
                    else
                        p2 = p2 * p2 * p2;

                    float p1 = 1 - p2;
                    item.setAlpha(roundFloat(f.sourceAlpha * p1 + f.targetAlpha * p2));
                    item.redraw();
                }
            }
        }
		
		protected void startTimer() {
			// One timer per container, created lazily and armed with a zero delay so that the
			// first frame runs on the next timer callback.
			if(motionTimer==null) motionTimer = new SCTimer(this);
			motionTimer.setTimer(0L);
		}

		/**
		 * Advances scrolling, movements, fades and the effect in that order, then re-arms the
		 * timer every FRAME_TIMEOUT ms unless all four are idle; once idle, the timer is simply
		 * not re-armed.
		 */
		public void scTimerOnTimer(Object data) {
			if(scrollData!=null && scrollData.scrollType!=0) scrollData.doScroll();
			if(movements!=null && movements.size()>0) doMovement();
			if(fades!=null && fades.size()>0) doFades();
			// 0x18000: the item is fading in or out
			if(effect!=null && ( (state & 0x18000) !=0) ) effect.doEffect();
			if( ( scrollData==null || scrollData.scrollType==0 )
				&& ( movements==null || movements.size()==0 )
				&& ( fades==null || fades.size()==0 ) && 
				(effect==null || ((state & 0x18000) ==0)) ) return;
			motionTimer.setTimer(FRAME_TIMEOUT);		
		}

		/**
		 * Destroys the timer; startTimer creates a new one when needed.
		 */
		protected void stopTimer() {
			if(motionTimer!=null) {
				motionTimer.destroy();
				motionTimer = null;
			}
		}
		
		// parentRectFlags: 1/2/4 = parent left/right/center used horizontally, 0x10/0x20/0x40 = top/bottom/center vertically
		protected int calcLayout(Rect parentRect,int parentRectFlags,ChildItemLayout childItem,int itemIndex, boolean isChangeItem) {
			
			// Computes the child's outer rectangle, margins included, into calcedRect, and with
			// isChangeItem also resizes and moves the child. A coordinate that cannot be resolved
			// in this pass becomes Integer.MIN_VALUE. Margins are per mille of the screen: 20 on a
			// 480-wide screen is 9 pixels.
			int marginl = 0, marginr = 0, margint = 0, marginb = 0;
			if(childItem.margins!=null) {
				marginl = MainControl.screenWidth*childItem.margins.left/1000;
				marginr = MainControl.screenWidth*childItem.margins.right/1000;
				margint = MainControl.screenHeight*childItem.margins.top/1000;
				marginb = MainControl.screenHeight*childItem.margins.bottom/1000;
			}
			
			// Without a rule on an axis, the child's current size plus margins is used.
			int itemWidth = childItem.item.width + marginl + marginr;
			int itemHeight = childItem.item.height + margint + marginb;
			// Every reference defaults to the parent rectangle; a defined sibling's calcedRect
			// replaces it below.
			Rect horizFirstRef = parentRect;
			Rect horizSecRef = parentRect;
			Rect vertFirstRef = parentRect;
			Rect vertSecRef = parentRect;
						
			// horizontal layout
			if(childItem.horizLayout!=null) {
				
				// The width is per mille of the screen width, so 500 on 480 pixels gives 240; the
				// stretch types below overwrite it.
				itemWidth = MainControl.screenWidth*childItem.width/1000;
				
				// REF_PARENT and REF_NOT_FOUND keep the parent. REF_PREVIOUS means the entry
				// before this one, and an index before the first entry throws. A referenced
				// sibling that is not yet defined also leaves the parent as reference.
				if(childItem.horizLayout.firstRef!=-2 && childItem.horizLayout.firstRef!=-1) {
					int refIndex = childItem.horizLayout.firstRef;
					if(refIndex==-3) {
						refIndex = itemIndex-1;
						if(refIndex<0 || refIndex>=items.length) {
							String msg = CommonUtils.format("Referencing invalid index {0} in item {1}",new Object[] {new Integer(refIndex),getItemPath()});
							throw new RuntimeException(msg);
						}
					}
					ChildItemLayout horizFirstRefLayout = items[refIndex];
					if(horizFirstRefLayout.isDefined()) horizFirstRef = horizFirstRefLayout.calcedRect;
				}
				
				if(childItem.horizLayout.secondRef!=-2 && childItem.horizLayout.secondRef!=-1) {
					int refIndex = childItem.horizLayout.secondRef;
					if(refIndex==-3) {
						refIndex = itemIndex-1;
						if(refIndex<0 || refIndex>=items.length) {
							String msg = CommonUtils.format("Referencing invalid index {0} in item {1}",new Object[] {new Integer(refIndex),getItemPath()});
							throw new RuntimeException(msg);
						}
					}
					ChildItemLayout horizSecRefLayout = items[refIndex];
					if(horizSecRefLayout.isDefined()) horizSecRef = horizSecRefLayout.calcedRect;
				}
				
				
				// Stretch types 5 to 8 derive the width from the two references. When a needed
				// parent edge is not usable in this pass the width becomes Integer.MIN_VALUE, and
				// the child is retried in a later pass.
				switch(childItem.horizLayout.layoutType) {
				// Type 5 spans from the first reference's left edge to the second's right edge.
				// When both references are the parent, the parent width is used and both edges are
				// claimed, so a parent 0..480 gives 480.
				case 5:
					if(horizSecRef==null || (horizSecRef==parentRect && (parentRectFlags & 2)==0 && ((parentRectFlags & 7)!=0 || horizSecRef==horizFirstRef)) 
							|| horizFirstRef==null || (horizFirstRef==parentRect && (parentRectFlags & 1)==0)) {
						if(horizSecRef==parentRect && horizFirstRef==parentRect) { itemWidth = parentRect.getWidth(); parentRectFlags |= 3; }
						else itemWidth = Integer.MIN_VALUE;
					}
					else {
						// Two siblings with left 20 and right 300 give width 280. If no horizontal
						// edge has been claimed yet, the parent edge used here becomes claimed.
						itemWidth = horizSecRef.right - horizFirstRef.left;
						if((parentRectFlags & 7)==0) {
							if(horizSecRef==parentRect) parentRectFlags |= 2;
							else if(horizFirstRef==parentRect) parentRectFlags |= 1;
						}
					}
				break;
				
				// Type 6 spans from the first reference's right edge to the second's right edge.
				case 6:
					if(horizSecRef==null || (horizSecRef==parentRect && (parentRectFlags & 2)==0 && ((parentRectFlags & 7)!=0 || horizSecRef==horizFirstRef)) 
							|| horizFirstRef==null || (horizFirstRef==parentRect && (parentRectFlags & 2)==0)) {
						itemWidth = Integer.MIN_VALUE;
					}
					else {
						itemWidth = horizSecRef.right - horizFirstRef.right;
						if((parentRectFlags & 7)==0) {
							if(horizSecRef==parentRect) parentRectFlags |= 2;
							else if(horizFirstRef==parentRect) parentRectFlags |= 2;
						}
					}
				break;
					
				// Type 7 spans from the first reference's left edge to the second's left edge.
				case 7:
					if(horizSecRef==null || (horizSecRef==parentRect && (parentRectFlags & 1)==0 && ((parentRectFlags & 7)!=0 || horizSecRef==horizFirstRef)) 
							|| horizFirstRef==null || (horizFirstRef==parentRect && (parentRectFlags & 1)==0)) {
						itemWidth = Integer.MIN_VALUE;
					}
					else {
						itemWidth = horizSecRef.left - horizFirstRef.left;
						if((parentRectFlags & 7)==0) {
							if(horizSecRef==parentRect) parentRectFlags |= 1;
							else if(horizFirstRef==parentRect) parentRectFlags |= 1;
						}
					}
				break;			
					
				// Type 8 spans from the first reference's right edge to the second's left edge;
				// between siblings ending at 100 and starting at 250 the width is 150.
				case 8:
					if(horizSecRef==null || (horizSecRef==parentRect && (parentRectFlags & 1)==0 && ((parentRectFlags & 7)!=0 || horizSecRef==horizFirstRef)) 
							|| horizFirstRef==null || (horizFirstRef==parentRect && (parentRectFlags & 2)==0)) {
						itemWidth = Integer.MIN_VALUE;
					}
					else {
						itemWidth = horizSecRef.left - horizFirstRef.right;
						if((parentRectFlags & 7)==0) {
							if(horizSecRef==parentRect) parentRectFlags |= 1;
							else if(horizFirstRef==parentRect) parentRectFlags |= 2;
						}
					}
				break;
					
				} //switch(childItem.horizLayout.layoutType) {
			} //if(childItem.horizLayout!=null) {
			
			// vertical layout
			if(childItem.vertLayout!=null) {

				// The height is per mille of the screen height.
				itemHeight = MainControl.screenHeight*childItem.height/1000;
				
				if(childItem.vertLayout.firstRef!=-2 && childItem.vertLayout.firstRef!=-1) {
					int refIndex = childItem.vertLayout.firstRef;
					if(refIndex==-3) {
						refIndex = itemIndex-1;
						if(refIndex<0 || refIndex>=items.length) {
							String msg = CommonUtils.format("Referencing invalid index {0} in item {1}",new Object[] {new Integer(refIndex),getItemPath()});
							throw new RuntimeException(msg);
						}
					}
					ChildItemLayout vertFirstRefLayout = items[refIndex];
					if(vertFirstRefLayout.isDefined()) vertFirstRef = vertFirstRefLayout.calcedRect;
				}
				
				if(childItem.vertLayout.secondRef!=-2 && childItem.vertLayout.secondRef!=-1) {
					int refIndex = childItem.vertLayout.secondRef;
					if(refIndex==-3) {
						refIndex = itemIndex-1;
						if(refIndex<0 || refIndex>=items.length) {
							String msg = CommonUtils.format("Referencing invalid index {0} in item {1}",new Object[] {new Integer(refIndex),getItemPath()});
							throw new RuntimeException(msg);
						}
					}
					ChildItemLayout vertSecRefLayout = items[refIndex];
					if(vertSecRefLayout.isDefined()) vertSecRef = vertSecRefLayout.calcedRect;
				}
			
				// Same rules vertically, using top and bottom and the edge bits 0x10, 0x20 and
				// 0x40.
				switch(childItem.vertLayout.layoutType) {
				case 5:
					if(vertSecRef==null || (vertSecRef==parentRect && (parentRectFlags & 0x20)==0 && ((parentRectFlags & 0x70)!=0 || vertSecRef==vertFirstRef)) 
							|| vertFirstRef==null || (vertFirstRef==parentRect && (parentRectFlags & 0x10)==0)) {
						if(vertSecRef==parentRect && vertFirstRef==parentRect) { itemHeight = parentRect.getHeight(); parentRectFlags |= 0x30; }
						else itemHeight = Integer.MIN_VALUE;
					}
					else {
						itemHeight = vertSecRef.bottom - vertFirstRef.top;
						if((parentRectFlags & 0x70)==0) {
							if(vertSecRef==parentRect) parentRectFlags |= 0x20;
							else if(vertFirstRef==parentRect) parentRectFlags |= 0x10;
						}
					}
				break;
					
				case 6:
					if(vertSecRef==null || (vertSecRef==parentRect && (parentRectFlags & 0x20)==0 && ((parentRectFlags & 0x70)!=0 || vertSecRef==vertFirstRef)) 
							|| vertFirstRef==null || (vertFirstRef==parentRect && (parentRectFlags & 0x20)==0)) {
						itemHeight = Integer.MIN_VALUE;
					}
					else {
						itemHeight = vertSecRef.bottom - vertFirstRef.bottom;
						if((parentRectFlags & 0x70)==0) {
							if(vertSecRef==parentRect) parentRectFlags |= 0x20;
							else if(vertFirstRef==parentRect) parentRectFlags |= 0x20;
						}
					}
				break;
					
				case 7:
					if(vertSecRef==null || (vertSecRef==parentRect && (parentRectFlags & 0x10)==0 && ((parentRectFlags & 0x70)!=0 || vertSecRef==vertFirstRef)) 
							|| vertFirstRef==null || (vertFirstRef==parentRect && (parentRectFlags & 0x10)==0)) {
						itemHeight = Integer.MIN_VALUE;
					}
					else {
						itemHeight = vertSecRef.top - vertFirstRef.top;
						if((parentRectFlags & 0x70)==0) {
							if(vertSecRef==parentRect) parentRectFlags |= 0x10;
							else if(vertFirstRef==parentRect) parentRectFlags |= 0x10;
						}
					}
				break;			
					
				case 8:
					if(vertSecRef==null || (vertSecRef==parentRect && (parentRectFlags & 0x10)==0 && ((parentRectFlags & 0x70)!=0 || vertSecRef==vertFirstRef)) 
							|| vertFirstRef==null || (vertFirstRef==parentRect && (parentRectFlags & 0x20)==0)) {
						itemHeight = Integer.MIN_VALUE;
					}
					else {
						itemHeight = vertSecRef.top - vertFirstRef.bottom;
						if((parentRectFlags & 0x70)==0) {
							if(vertSecRef==parentRect) parentRectFlags |= 0x10;
							else if(vertFirstRef==parentRect) parentRectFlags |= 0x20;
						}
					}
				break;
					
				} //switch(childItem.vertLayout.layoutType) {
			} //if(childItem.vertLayout!=null) {
			
			// The child is resized only when both sizes are known. The outer size is read back
			// afterwards because the child's setSize may choose a different size, as ItemText and
			// ItemImage do. Replicas also let the delegate react through onLayoutReplica.
			if(isChangeItem && (itemWidth!=Integer.MIN_VALUE) && (itemHeight!=Integer.MIN_VALUE)) {
				childItem.item.setSize(itemWidth - marginl - marginr, itemHeight - margint -  marginb);
				if(childItem instanceof ReplicaChildItemLayout && layoutItem!=null) layoutItem.onLayoutReplica(childItem.item);
				itemWidth = childItem.item.getWidth() + marginl + marginr;
				itemHeight = childItem.item.getHeight() + margint +  marginb;
			}
			
			// Without a horizontal rule the current position is kept, expressed as the outer left
			// edge.
			int itemX = childItem.item.x - marginl;
			if(childItem.horizLayout!=null) {
				itemX = Integer.MIN_VALUE;
				// Types 0 to 4 place the outer rectangle against the first reference: 0 starts at
				// its right, 1 ends at its right, 2 starts at its left, 3 ends at its left, 4
				// centres on it. A parent edge is allowed if it is already claimed or if no edge
				// has been claimed yet, in which case it becomes claimed.
				switch(childItem.horizLayout.layoutType) {
				case 0:
					if(horizFirstRef.right != Integer.MIN_VALUE && (horizFirstRef!=parentRect || (parentRectFlags & 2)!=0 || (parentRectFlags & 7)==0)) {
						itemX = horizFirstRef.right;
						if(horizFirstRef==parentRect && (parentRectFlags & 7)==0) parentRectFlags |= 2;
					}
				break;
				
				case 1:
					// Width 100 against a parent ending at 480 gives x = 380.
					if(horizFirstRef.right != Integer.MIN_VALUE && (horizFirstRef!=parentRect || (parentRectFlags & 2)!=0 || (parentRectFlags & 7)==0)) {
						itemX = horizFirstRef.right - itemWidth;
						if(horizFirstRef==parentRect && (parentRectFlags & 7)==0) parentRectFlags |= 2;
					}
				break;
					
				case 2:
					if(horizFirstRef.left != Integer.MIN_VALUE && (horizFirstRef!=parentRect || (parentRectFlags & 1)!=0 || (parentRectFlags & 7)==0)) {
						itemX = horizFirstRef.left;
						if(horizFirstRef==parentRect && (parentRectFlags & 7)==0) parentRectFlags |= 1;
					}
				break;			
					
				case 3:
					if(horizFirstRef.left != Integer.MIN_VALUE && (horizFirstRef!=parentRect || (parentRectFlags & 1)!=0 || (parentRectFlags & 7)==0)) {
						itemX = horizFirstRef.left - itemWidth;
						if(horizFirstRef==parentRect && (parentRectFlags & 7)==0) parentRectFlags |= 1; 
					}
				break;
					
				case 4:
					if(horizFirstRef.left != Integer.MIN_VALUE && horizFirstRef.right != Integer.MIN_VALUE && (horizFirstRef!=parentRect || (parentRectFlags & 4)!=0 || (parentRectFlags & 7)==0)) {
						// Centring: reference 0..480 and width 100 give x = 190.
						itemX = horizFirstRef.getCenterX() - itemWidth / 2;
						if(horizFirstRef==parentRect && (parentRectFlags & 7)==0) parentRectFlags |= 4;
					}
				break;			
					
				// Stretch types start at the matching edge of the first reference and, when the
				// span is larger than the item, centre it: span 300 with width 200 adds 50.
				case 5:
					if(itemWidth!=Integer.MIN_VALUE) {
						itemX = horizFirstRef.left;
						if( (horizSecRef.right - horizFirstRef.left - itemWidth)>0 ) itemX += (horizSecRef.right - horizFirstRef.left - itemWidth)/2; 
					}
				break;
					
				case 6:
					if(itemWidth!=Integer.MIN_VALUE) {
						itemX= horizFirstRef.right;
						if( (horizSecRef.right - horizFirstRef.right - itemWidth)>0 ) itemX += (horizSecRef.right - horizFirstRef.right - itemWidth)/2; 
					}
				break;
					
				case 7:
					if(itemWidth!=Integer.MIN_VALUE) {
						itemX = horizFirstRef.left;
						if( (horizSecRef.left - horizFirstRef.left - itemWidth)>0 ) itemX += (horizSecRef.left - horizFirstRef.left - itemWidth)/2; 
					}
				break;
					
				case 8:
					if(itemWidth!=Integer.MIN_VALUE) {
						itemX = horizFirstRef.right;
						if( (horizSecRef.left - horizFirstRef.right - itemWidth)>0 ) itemX += (horizSecRef.left - horizFirstRef.right - itemWidth)/2; 
					}
				break;
					
				}
			} //if(childItem.horizLayout!=null) {
			
			int itemY = childItem.item.y - margint;
			if(childItem.vertLayout!=null) {
				itemY = Integer.MIN_VALUE;
				// Vertical placement mirrors the horizontal one with top and bottom edges.
				switch(childItem.vertLayout.layoutType) {
				case 0:
					if(vertFirstRef.bottom != Integer.MIN_VALUE && (vertFirstRef!=parentRect || (parentRectFlags & 0x20)!=0 || (parentRectFlags & 0x70)==0)) {
						itemY = vertFirstRef.bottom;
						if(vertFirstRef==parentRect && (parentRectFlags & 0x70)==0) parentRectFlags |= 0x20;
					}
				break;
				
				case 1:
					if(vertFirstRef.bottom != Integer.MIN_VALUE && (vertFirstRef!=parentRect || (parentRectFlags & 0x20)!=0 || (parentRectFlags & 0x70)==0)) {
						itemY = vertFirstRef.bottom - itemHeight;
						if(vertFirstRef==parentRect && (parentRectFlags & 0x70)==0) parentRectFlags |= 0x20;
					}
				break;
					
				case 2:
					if(vertFirstRef.top != Integer.MIN_VALUE && (vertFirstRef!=parentRect || (parentRectFlags & 0x10)!=0 || (parentRectFlags & 0x70)==0)) {
						itemY = vertFirstRef.top;
						if(vertFirstRef==parentRect && (parentRectFlags & 0x70)==0) parentRectFlags |= 0x10;
					}
				break;			
					
				case 3:
					if(vertFirstRef.top != Integer.MIN_VALUE && (vertFirstRef!=parentRect || (parentRectFlags & 0x10)!=0 || (parentRectFlags & 0x70)==0)) {
						itemY = vertFirstRef.top - itemHeight;
						if(vertFirstRef==parentRect && (parentRectFlags & 0x70)==0) parentRectFlags |= 0x10;
					}
				break;
					
				case 4:
					// Centring: reference 0..800 and height 100 give y = 350.
					if(vertFirstRef.top != Integer.MIN_VALUE && vertFirstRef.bottom != Integer.MIN_VALUE && (vertFirstRef!=parentRect || (parentRectFlags & 0x40)!=0 || (parentRectFlags & 0x70)==0)) {
						itemY = vertFirstRef.getCenterY() - itemHeight / 2;
						if(vertFirstRef==parentRect && (parentRectFlags & 0x70)==0) parentRectFlags |= 0x40;
					}
				break;			
					
				case 5:
					if(itemHeight!=Integer.MIN_VALUE) {
						itemY = vertFirstRef.top;
						if( (vertSecRef.bottom - vertFirstRef.top - itemHeight)>0 ) itemY += (vertSecRef.bottom - vertFirstRef.top - itemHeight)/2; 
					}
				break;
					
				case 6:
					if(itemHeight!=Integer.MIN_VALUE) {
						itemY= vertFirstRef.bottom;
						if( (vertSecRef.bottom - vertFirstRef.bottom - itemHeight)>0 ) itemY += (vertSecRef.bottom - vertFirstRef.bottom - itemHeight)/2; 
					}
				break;
					
				case 7:
					if(itemHeight!=Integer.MIN_VALUE) {
						itemY = vertFirstRef.top;
						if( (vertSecRef.top - vertFirstRef.top - itemHeight)>0 ) itemY += (vertSecRef.top - vertFirstRef.top - itemHeight)/2; 
					}
				break;
					
				case 8:
					if(itemHeight!=Integer.MIN_VALUE) {
						itemY = vertFirstRef.bottom;
						if( (vertSecRef.top - vertFirstRef.bottom - itemHeight)>0 ) itemY += (vertSecRef.top - vertFirstRef.bottom - itemHeight)/2; 
					}
				break;
					
				}
			}//if(childItem.vertLayout!=null) {
			
			// The position is applied only when both coordinates are known. Margins move the child
			// inward, so it sits at the outer x plus its left margin.
			if(isChangeItem && (itemX != Integer.MIN_VALUE) && (itemY!=Integer.MIN_VALUE)) {
				childItem.item.setPosition(itemX+marginl, itemY+margint);
			}
			
			// calcedRect always receives the result, including any MIN_VALUE coordinates, so the
			// next pass can see which children are still undefined.
			childItem.calcedRect.setRect(itemX, itemY, itemWidth, itemHeight);
			// Per-mille replica offsets are converted to pixels here; a zero per-mille offset
			// keeps any absolute one.
			if(childItem instanceof ReplicaChildItemLayout) {
				ReplicaChildItemLayout rep = (ReplicaChildItemLayout) childItem; 
				if(rep.offsetHoriz!=0) rep.absOffsetHoriz = MainControl.screenWidth*rep.offsetHoriz/1000;
				if(rep.offsetVert!=0) rep.absOffsetVert = MainControl.screenHeight*rep.offsetVert/1000;
			}
			
			// Returns the edge flags with any edges claimed here, for use with the next child.
			return parentRectFlags;
		}

        //**********************************************************************************************
        protected
        int findItemInDirection
                (
                    Rect
                        prevRect,
                    //0 - left, 1 - right, 2 - up, 3 - down
                    int
                        direction,
                    int
                        repIndices[ ]
                )
            //**********************************************************************************************
        {
            int
                i, horiz, vert,
                itemsCount, countHoriz, countVert,
                spanHoriz, spanVert,
                xPrevPoint, yPrevPoint,
                dist, closestDist, xCheckPos, yCheckPos,
                closestItem;
            Rect
                rect;
            ChildItemLayout
                child;
            Item
                item;

            // Returns the index of the nearest enabled focusable child copy lying beyond prevRect
            // in the given direction, with the copy's indices in repIndices, or -1 when there is
            // none.
            closestItem    = -1;
            repIndices[ 0 ] = -1;
            repIndices[ 1 ] = -1;
            closestDist     = 0;

            // Distance is measured from prevRect's centre to the midpoint of each candidate's near
            // edge.
            xPrevPoint = prevRect.getCenterX();
            yPrevPoint = prevRect.getCenterY();

            // One scratch Rect is reused for every candidate copy.
            rect      = new Rect();
            itemsCount = this.itemsCount;
            for ( i = 0 ; i < itemsCount ; ++i )
            {
                child = this.items[ i ];
                if
                    (
                        ( child.itemFlags & 2 ) == 0 ||
                        !child.item.getEnabled()
                    )
                {
                    continue;
                }

                item       = child.item;
                countHoriz = child.getCountHoriz();
                countVert  = child.getCountVert();

                // Each replica copy is a separate candidate shifted by its offsets; an ordinary
                // child has a single copy at (0, 0).
                for ( horiz = 0 ; horiz < countHoriz ; ++horiz )
                {
                    spanHoriz = horiz * child.getAbsOffsetHoriz();

                    for ( vert = 0 ; vert < countVert ; ++vert )
                    {
                        spanVert = vert * child.getAbsOffsetVert();

                        rect.set
                            (
                                item.left(),
                                item.right(),
                                item.top(),
                                item.bottom()
                            );
                        rect.move( spanHoriz, spanVert );

                        xCheckPos = yCheckPos = 0;
                        switch ( direction )
                        {
                            //left
                            case 0:
                                // Left: the candidate's left edge must lie left of prevRect's left
                                // edge, and distance is taken to the midpoint of its right edge.
                                if ( rect.left >= prevRect.left )
                                {
                                    continue;
                                }
                                xCheckPos = rect.right;
                                yCheckPos = rect.bottom - rect.getHeight() / 2;
                                break;

                                //right
                            case 1:
                                // Right: the candidate's right edge must lie beyond prevRect's
                                // right edge, and distance is taken to the midpoint of its left
                                // edge.
                                if ( rect.right <= prevRect.right )
                                {
                                    continue;
                                }
                                xCheckPos = rect.left;
                                yCheckPos = rect.top + rect.getHeight() / 2;
                                break;

                                //up
                            case 2:
                                // Up: the candidate's top must lie above prevRect's top, and
                                // distance is taken to the midpoint of its bottom edge.
                                if ( rect.top >= prevRect.top )
                                {
                                    continue;
                                }
                                xCheckPos = rect.right - rect.getWidth() / 2;
                                yCheckPos = rect.bottom;
                                break;

                                //down
                            case 3:
                                // Down: the candidate's bottom must lie below prevRect's bottom,
                                // and distance is taken to the midpoint of its top edge.
                                if ( rect.bottom <= prevRect.bottom )
                                {
                                    continue;
                                }
                                xCheckPos = rect.left + rect.getWidth() / 2;
                                yCheckPos = rect.top;
                                break;
                        }

                        // The squared distance avoids a square root; centre (100, 50) and edge
                        // point (160, 50) give 3600. The first candidate or a strictly closer one
                        // wins, so ties go to the earlier child and copy.
                        dist =
                            (
                                ( xCheckPos - xPrevPoint ) * ( xCheckPos - xPrevPoint ) +
                                    ( yCheckPos - yPrevPoint ) * ( yCheckPos - yPrevPoint )
                            );
                        if
                            (
                                closestItem   == -1 ||
                                    closestDist > dist
                            )
                        {
                            closestItem    = i;
                            closestDist     = dist;
                            repIndices[ 0 ] = horiz;
                            repIndices[ 1 ] = vert;
                        }
                    }
                }
            }

            return
                closestItem;
        }

        //**********************************************************************************************
        @Override
        protected
        boolean onFocusedChanged
            (
            )
        {
            ChildItemLayout
                child,
                firstFocusItem;
            int
                i, itemsCount;
            boolean
                wasFocus;

            // The delegate may take over; only when it returns false does the container manage its
            // children's focus itself. The method reports true in every case.
            if ( !super.onFocusedChanged() )
            {
                if ( getFocused() )
                {
                    // On gaining focus, with focusable children, auto-focus allowed and a last
                    // user activity that was not a touch, a child is focused unless one already
                    // is. The pick is the first focusable enabled child, replaced by any later one
                    // flagged ITEMFLAG_FIRST_FOCUS (4), so the last flagged child seen wins.
                    if
                        (
                            ( this.state & 0x20000 ) != 0 &&
                                ( this.flags & 0x40 ) == 0 &&
                                !UtilsOS.isLastUserActivityTouch()
                        )
                    {
                        firstFocusItem = null;

                        wasFocus   = false;
                        itemsCount = this.itemsCount;
                        for ( i = 0 ; i < itemsCount ; ++i )
                        {
                            child = this.items[ i ];

                            if
                                (
                                    ( child.itemFlags & 2 ) == 0 ||
                                        !child.item.getEnabled()
                                )
                            {
                                continue;
                            }

                            if
                                (
                                    firstFocusItem == null ||
                                        ( ( child.itemFlags & 4 ) != 0 )
                                )
                            {
                                firstFocusItem = child;
                            }

                            if ( child.item.getFocused() )
                            {
                                wasFocus = true;
                                break;
                            }
                        }

                        if
                            (
                                !wasFocus &&
                                    firstFocusItem != null
                            )
                        {
                            // A replica child receives focus on its first copy.
                            firstFocusItem.setFocusHoriz( 0 );
                            firstFocusItem.setFocusVert ( 0 );
                            firstFocusItem.item.setFocused( true );
                        }
                    }
                }
                else
                {
                    // Losing focus clears focus on every child, which recurses through nested
                    // containers via their own onFocusedChanged.
                    itemsCount = this.itemsCount;
                    for ( i = 0 ; i < itemsCount ; ++i )
                    {
                        child = this.items[ i ];
                        child.item.setFocused( false );
                    }
                }
            }

            return
                true;
        }

        //**********************************************************************************************
        @Override
        protected
        boolean onKey
            (
                int
                    keyEvent,
                int
                    keyCode
            )
        {
            ChildItemLayout
                child,
                focusChild;
            int
                i,
                nextItem,
                repIndices[ ];
            Rect
                rect,
                focusRect;
            boolean
                isHandled, isChangeFocus,
                focusable;

            // While an entrance or exit effect runs (0x18000), every key is swallowed.
            if ( ( this.state & 0x18000 ) != 0 )
            {
                return
                    true;
            }

            isHandled     = false;
            focusChild    = null;
            focusable     = false;

            {
                //process key presses on the currently focused item only
                if
                    (
                        !isHandled &&
                            ( this.state & 0x20000 ) != 0
                    )
                {
                    // First pass: the focused, enabled, focusable child, searched from the end,
                    // gets the key. focusable records that at least one enabled focusable child
                    // exists.
                    for ( i = this.itemsCount - 1 ; i >= 0 && focusChild == null ; --i )
                    {
                        child = this.items[ i ];

                        if
                            (
                                ( child.itemFlags & 2 ) == 0 ||
                                    !child.item.getEnabled()
                            )
                        {
                            continue;
                        }

                        focusable = true;
                        if ( !child.item.getFocused() )
                        {
                            continue;
                        }

                        focusChild = child;
                        if
                            (
                                focusChild.item.onKey
                                    (
                                        keyEvent,
                                        keyCode
                                    )
                            )
                        {
                            isHandled = true;
                            break;
                        }
                    }
                }
            }

            // Second pass, only when no enabled focusable child exists: every enabled child is
            // offered the key from the end until one takes it.
            if
                (
                    !isHandled &&
                        !focusable
                )
            {
                //give the items that can't be focused the right to handle key presses
                for ( i = this.itemsCount - 1 ; i >= 0 ; --i )
                {
                    child = this.items[ i ];
                    if
                        (
                            child.item.getEnabled() &&
                                child.item.onKey
                                    (
                                        keyEvent,
                                        keyCode
                                    )
                        )
                    {
                        isHandled = true;
                        break;
                    }
                }
            }

            // Third pass: the container's own delegate.
            if
                (
                    !isHandled &&
                        layoutItem != null &&
                        layoutItem.onKey
                            (
                                this,
                                keyEvent,
                                keyCode
                            )
                )
            {
                isHandled = true;
            }

            //from here on: true while no focusable item was found in the key's direction
            focusable = true;
            // Fourth pass, on KEYEVENT_KEY (1) only: arrow keys move focus between focusable
            // children by geometry.
            if
                (
                    !isHandled &&
                        ( this.state & 0x20000 ) != 0 &&
                        keyEvent == 1
                )
            {
                focusRect = null;
                if ( focusChild != null )
                {
                    // Starts from the focused copy's rectangle in children space.
                    focusRect =
                        focusChild.item
                            .rect()
                            .move
                                (
                                    focusChild.getAbsOffsetHoriz() * focusChild.getFocusHoriz(),
                                    focusChild.getAbsOffsetVert () * focusChild.getFocusVert()
                                );
                }
                nextItem   = -1;
                repIndices = new int[ 2 ];
                switch ( keyCode )
                {
                    //handle right/left
                    case -6:
                    // -6 and -7 are KEYCODE_RIGHT and KEYCODE_LEFT. With nothing focused, a
                    // zero-width start line is placed on the side opposite the movement, at x =
                    // itemsRect width for left and x = -1 for right, so children on the far side
                    // qualify.
                    case -7:
                        //without a focused item, start from the opposite edge of the items area
                        if ( focusRect == null )
                        {
                            focusRect = Rect.newRect
                                (
                                    ( keyCode == -7 ) ?
                                        itemsRect.getWidth() :
                                        //keyCode == -6
                                        -1,

                                    0,

                                    0,
                                    itemsRect.getHeight()
                                );
                        }

                        nextItem = findItemInDirection
                            (
                                focusRect,
                                ( keyCode == -7 ) ?
                                    0 /* left  */ :
                                    1,/* right */

                                repIndices
                            );
                        break;

                    //handle up/down
                    case -3:
                    // -3 and -4 are KEYCODE_UP and KEYCODE_DOWN; without a focused child, the
                    // start line lies at y = -1 for down or at the items area's height for up.
                    case -4:
                        if ( focusRect == null )
                        {
                            focusRect = Rect.newRect
                                (
                                    0,

                                    ( keyCode == -4 ) ?
                                        -1 :
                                        itemsRect.getHeight(),

                                    itemsRect.getWidth(),
                                    0
                                );
                        }

                        nextItem = findItemInDirection
                            (
                                focusRect,
                                ( keyCode == -3 ) ?
                                    2 /* up   */ :
                                    3,/* down */

                                repIndices
                            );
                        break;

                    default:
                        break;
                }

                // A candidate was found, so focusable is now false, which suppresses arrow
                // scrolling below when FLAG_FOCUS_TO_NEXT is set.
                if ( nextItem != -1 )
                {
                    focusable    = false;
                    child       = this.items[ nextItem ];

                    // Nothing happens when the candidate is the copy that already has focus.
                    if
                        (
                            child != focusChild ||
                                child.getFocusHoriz() != repIndices[ 0 ] ||
                                child.getFocusVert()  != repIndices[ 1 ]
                        )
                    {
                        isChangeFocus = false;
                        // 0x20 is FLAG_FOCUS_TO_NEXT, under which focus moves even to a copy
                        // outside the window, and focusing then scrolls it into view. Otherwise
                        // focus moves only when the candidate copy lies fully inside the visible
                        // window.
                        if ( ( this.flags & 0x20 ) != 0 )
                        {
                            isChangeFocus = true;
                        }
                        else
                        {
                            rect = child.item.rect().move
                                (
                                    repIndices[ 0 ] * child.getAbsOffsetHoriz(),
                                    repIndices[ 1 ] * child.getAbsOffsetVert()
                                ).intersection
                                (
                                    this.xScrollOffset,
                                    this.xScrollOffset + this.width,
                                    this.yScrollOffset,
                                    this.yScrollOffset + this.height
                                );

                            if
                                (
                                    rect.getWidth()  == child.item.getWidth() &&
                                        rect.getHeight() == child.item.getHeight()
                                )
                            {
                                isChangeFocus = true;
                            }
                        }

                        if ( isChangeFocus )
                        {
                            // Dropping focus first makes a switch between copies of the same
                            // replica visible to setFocused(true).
                            if ( child.item.getFocused() )
                            {
                                child.item.setFocused( false );
                            }
                            child.setFocusHoriz( repIndices[ 0 ] );
                            child.setFocusVert ( repIndices[ 1 ] );
                            child.item.setFocused( true );
                            isHandled = true;
                        }
                    }
                }
            }

            // KEYEVENT_RELEASE (2) always ends key scrolling. Other unhandled events may start it,
            // though with FLAG_FOCUS_TO_NEXT only when no focus candidate was found.
            if ( scrollData != null )
            {
                if ( keyEvent == 2 )
                {
                    scrollData.releaseScroll();
                }
                else
                if
                    (
                        !isHandled &&
                            (
                                ( this.flags & 0x20 ) == 0 ||
                                    focusable
                            )
                    )
                {
                    isHandled = scrollData.handleKey
                        (
                            keyEvent,
                            keyCode
                        );
                }
            }

            // 0x400 is FLAG_DRAIN_KEYS: the key is reported as handled regardless of the outcome.
            if ( ( this.flags & 0x400 ) != 0 )
            {
                isHandled = true;
            }

            return
                isHandled;
        }

        //**********************************************************************************************
        @Override
        protected
        boolean onTouch
            (
                int
                    touchEvent,
                int
                    x,
                int
                    y
            )
        {
            Item
                item;
            ChildItemLayout
                child;
            int
                i,
                spanHoriz, spanVert,
                childrenX, childrenY,
                horiz, vert;
            boolean
                isHandled,
                drawFirst,
                focusable, check;

            // Effects swallow touches as they do keys; after that the delegate gets the event
            // first, in the parent's coordinates.
            if ( ( this.state & 0x18000 ) != 0 )
            {
                return
                    true;
            }

            if ( super.onTouch
                (
                    touchEvent,
                    x,
                    y
                ))
            {
                return
                    true;
            }

            isHandled = false;
            focusable = false;

            // Children are skipped for throw releases (5), whose x and y are speeds, and while
            // this container is drag-scrolling.
            if
                (
                    touchEvent != 5 &&
                        (
                            scrollData == null ||
                                !scrollData.isDragScrolling()
                        )
                )
            {
                //compute the coordinates inside the client area
                childrenX          = this.xScrollOffset + x - this.x;
                childrenY          = this.yScrollOffset + y - this.y;
                drawFirst          = ( this.state & 0x4000 ) != 0;
                check              = false;

                //first the items without the 0x10 flag, then (only if drawFirst was set) the ones with it
                do
                {
                    // The hit test runs from the last child down, so the topmost child is tried
                    // first, and stops at the first child that handles the event.
                    for ( i = this.itemsCount - 1 ; i >= 0 && !isHandled ; --i )
                    {
                        child   = this.items[ i ];
                        item    = child.item;

                        if ( ( ( child.itemFlags & 0x10 ) != 0 ) == check )
                        {
                            if
                                (
                                    !item.getEnabled() ||
                                        !item.getVisible()
                                )
                            {
                                continue;
                            }

                            if ( !( child instanceof ReplicaChildItemLayout ) )
                            {
                                if ( !item.contains( childrenX, childrenY ) )
                                {
                                    continue;
                                }

                                // A press on a focusable child focuses it even if the child then
                                // declines the event; focusable records that a focusable child was
                                // hit.
                                if ( ( child.itemFlags & 2 ) != 0 )
                                {
                                    focusable = true;
                                    switch ( touchEvent )
                                    {
                                        case 0:
                                            child.item.setFocused( true );
                                            break;
                                    }
                                }

                                isHandled = item.onTouch
                                    (
                                        touchEvent,
                                        childrenX,
                                        childrenY
                                    );
                            }
                            else
                            {
                                // For a replica, the copy under the point is found by dividing by
                                // the offset: offset 50 and a point 130 past the base x give copy
                                // 2. The point is moved back into the base item's space and must
                                // fall inside it and inside the copy counts.
                                horiz = 0;
                                if ( child.getAbsOffsetHoriz() > 0 )
                                {
                                    horiz = ( childrenX - item.x ) / child.getAbsOffsetHoriz();
                                }

                                vert = 0;
                                if ( child.getAbsOffsetVert() > 0 )
                                {
                                    vert = ( childrenY - item.y ) / child.getAbsOffsetVert();
                                }

                                spanHoriz = horiz * child.getAbsOffsetHoriz();
                                spanVert  = vert  * child.getAbsOffsetVert();

                                if
                                    (
                                        horiz >= 0 &&
                                            horiz < child.getCountHoriz() &&
                                            vert  >= 0 &&
                                            vert  < child.getCountVert() &&
                                            item.contains
                                                (
                                                    childrenX - spanHoriz,
                                                    childrenY - spanVert
                                                )
                                    )
                                {
                                    if ( ( child.itemFlags & 2 ) != 0 )
                                    {
                                        focusable = true;
                                        switch ( touchEvent )
                                        {
                                            case 0:
                                                // Pressing another copy of the focused replica drops
                                                // and re-applies focus, so the new copy is
                                                // announced.
                                                if
                                                    (
                                                        child.item.getFocused() &&
                                                            (
                                                                child.getFocusHoriz() != horiz ||
                                                                    child.getFocusVert()  != vert
                                                            )
                                                    )
                                                {
                                                    child.item.setFocused( false );
                                                }

                                                child.setFocusHoriz( horiz );
                                                child.setFocusVert ( vert  );
                                                child.item.setFocused( true );
                                                break;
                                        }
                                    }

                                    isHandled = item.onTouch
                                        (
                                            touchEvent,
                                            childrenX - spanHoriz,
                                            childrenY - spanVert
                                        );
                                }
                            }
                        }
                    }

                    drawFirst = !drawFirst;
                    check     = !check;
                }
                while ( !drawFirst );
            }

            // Unhandled events go to the container's own scrolling, which uses the point in the
            // parent's space.
            if
                (
                    !isHandled &&
                        scrollData != null
                )
            {
                isHandled = scrollData.handleTouch
                    (
                        touchEvent,
                        x,
                        y
                    );
            }

            // A touch that hit no focusable child clears focus from this container's focusable
            // children (except in the root) and tells the delegate if a child lost focus.
            if ( !focusable )
            {
                focus( null );
            }

            // 0x200 is FLAG_DRAIN_TOUCH: the event is reported as handled regardless of the
            // outcome.
            if ( ( this.flags & 0x200 ) != 0 )
            {
                isHandled = true;
            }

            return
                isHandled;
        }

        //**********************************************************************************************
        public
        void scroll
            (
                int
                    xOffset,
                int
                    yOffset,
                long
                    timeout
            )
        {
            // A request matching an exact scroll already in progress (same target and non-zero
            // timeout) is ignored, so the animation is not restarted.
            if
                (
                    scrollData != null &&
                        (
                            xOffset != scrollData.xScrollTarget  ||
                                yOffset != scrollData.yScrollTarget  ||
                                timeout == 0                         ||
                                scrollData.scrollType != 1
                        )
                )
            {
                scrollData.scroll
                    (
                        xOffset,
                        yOffset,
                        timeout
                    );
            }
        }

        //**********************************************************************************************
        public
        void stopScroll
            (
            )
        {
            if ( scrollData != null )
            {
                scrollData.stopScroll();
            }
        }

        //**********************************************************************************************
        public
        boolean isScrolling
            (
            )
        {
            return
            scrollData != null &&
            scrollData.scrollType != 0;
        }

        //**********************************************************************************************
        public
        int getXScrollOffset
            (
            )
        {
            return
                this.xScrollOffset;
        }

        //**********************************************************************************************
        public
        int getYScrollOffset
            (
            )
        {
            return
                this.yScrollOffset;
        }

        //**********************************************************************************************
        public
        int parentToChildX
            (
                int
                    x
            )
        {
            // Same conversion as onTouch: from a point in the parent's space to children space.
            return
                this.xScrollOffset + x - this.x;
        }

        //**********************************************************************************************
        public
        int parentToChildY
            (
                int
                    y
            )
        {
            return
                this.yScrollOffset + y - this.y;
        }

        //**********************************************************************************************
        public
        int getChildItemsWidth
            (
            )
        {
            return
                itemsRect.getWidth();
        }

        //**********************************************************************************************
        public
        int getChildItemsHeight
            (
            )
        {
            return
                itemsRect.getHeight();
        }

        //**********************************************************************************************
        public
        int getXMinScrollOffset
            (
            )
        {
            return
                scrollRect.left;
        }

        //**********************************************************************************************
        public
        int getYMinScrollOffset
            (
            )
        {
            return
                scrollRect.top;
        }

        //**********************************************************************************************
        public
        int getXMaxScrollOffset
            (
            )
        {
            // The largest offset that keeps the window inside the scroll area: content 0..800 and
            // width 320 give 480.
            return
                scrollRect.right - this.width;
        }

        //**********************************************************************************************
        public
        int getYMaxScrollOffset
            (
            )
        {
            return
                scrollRect.bottom - this.height;
        }

        //**********************************************************************************************
        public
        int getXMaxPages
            (
            )
        {
            // Without scroll data there is one page and the current page is 0.
            return
                ( scrollData != null ) ?
                    scrollData.getXMaxPages() :
                    1;
        }

        //**********************************************************************************************
        public
        int getYMaxPages
            (
            )
        {
            return
                ( scrollData != null ) ?
                    scrollData.getYMaxPages() :
                    1;
        }

        //**********************************************************************************************
        public
        int getXPage
            (
            )
        {
            return
                ( scrollData != null ) ?
                    scrollData.getXPage() :
                    0;
        }

        //**********************************************************************************************
        public
        int getYPage
            (
            )
        {
            return
                ( scrollData != null ) ?
                    scrollData.getYPage() :
                    0;
        }

        //**********************************************************************************************
        public
        void overrideXScrolling
            (
                int
                    x,
                int
                    span
            )
        {
            // Replaces the scroll area's horizontal extent with x to x + width + span and keeps
            // the vertical one, then recomputes scroll capability. The override lasts until the
            // next setSize or reset; span 0 makes the area exactly as wide as the container.
            this.scrollRect = Rect.newRect
                (
                    x,
                    this.scrollRect.top,
                    this.width + span,
                    this.scrollRect.getHeight()
                );
            initScrolling();
        }

        //**********************************************************************************************
        public
        void overrideYScrolling
            (
                int
                    y,
                int
                    span
            )
        {
            this.scrollRect = Rect.newRect
                (
                    this.scrollRect.left,
                    y,
                    this.scrollRect.getWidth(),
                    this.height + span
                );
            initScrolling();
        }

        //**********************************************************************************************
        public
        void setScrollOffset
            (
                int
                    xOffset,
                int
                    yOffset
            )
        {
            if ( scrollData != null )
            {
                // Jumps without animation; only a container with scroll data moves.
                scrollData.scroll
                    (
                        xOffset,
                        yOffset,
                        0L
                    );
            }
        }

        //**********************************************************************************************
        public
        void setEffect
            (
                int
                    effectType,
                long
                    effectTime
            )
        {
            // Type 0, EFFECT_NONE, removes the effect. A set effect only starts through
            // startEntranceEffect or startExitEffect.
            if ( effectType != 0 )
            {
                this.effect = new EffectData
                    (
                        effectType,
                        effectTime
                    );
            }
            else
            {
                this.effect = null;
            }
        }

        //**********************************************************************************************
        @Override
        public
        long startEntranceEffect
            (
            )
        {
            // Effects run only on platforms reporting CAPFLAG_EFFECTS (bit 1); otherwise the
            // duration is zero and no end callback is made.
            return
                ( ( MainControl.sInstance.getPlatformsCapabilities() & 1 ) != 0 ) ?
                    startEffect( true ) :
                    0L;
        }

        //**********************************************************************************************
        @Override
        public
        long startExitEffect
            (
            )
        {
            return
                ( ( MainControl.sInstance.getPlatformsCapabilities() & 1 ) != 0 ) ?
                    startEffect( false ) :
                    0L;
        }

        //**********************************************************************************************
        @Override
        public
        void entranceEffectEnded
            (
            )
        {
            Item
                item;
            int
                i;

            super.entranceEffectEnded();
            // The end notification cascades to visible children only.
            for ( i = 0 ; i < this.itemsCount ; ++i )
            {
                item = this.items[ i ].item;
                if ( item.getVisible() )
                {
                    item.entranceEffectEnded();
                }
            }
        }

        //**********************************************************************************************
        @Override
        public
        void exitEffectEnded
            (
            )
        {
            Item
                    item;
            int
                    i;

            super.exitEffectEnded();
            for ( i = 0 ; i < this.itemsCount ; ++i )
            {
                item = this.items[ i ].item;
                if ( item.getVisible() )
                {
                    item.exitEffectEnded();
                }
            }
        }

        //**********************************************************************************************
        protected
        long startEffect
            (
                boolean
                    isEntrance
            )
        {
            ItemContainer.ChildItemLayout
                child;
            Item
                item;
            int
                i;
            long
                totalTime, itemTime;

            //start the panel's effect
            totalTime = super.startEntranceEffect();

            for ( i = 0 ; i < this.itemsCount ; ++i )
            {
                child = this.items[ i ];
                item    = child.item;
                if ( !item.getVisible() )
                {
                    //don't start any effect for hidden items
                    continue;
                }

                // Children's effects are started recursively; hidden children are skipped.
                itemTime =
                    isEntrance ?
                        item.startEntranceEffect() :
                        item.startExitEffect();

                if ( itemTime > totalTime )
                {
                    //this item's effect runs for longer, use that time instead
                    totalTime = itemTime;
                }
            }

            // With an effect of its own, the end callbacks come later from EffectData.doEffect;
            // without one, the end is reported at once.
            if ( this.effect != null )
            {
                this.effect.init( isEntrance );
                if ( this.effect.effectTime > totalTime )
                {
                    totalTime = this.effect.effectTime;
                }
            }
            else
            if ( isEntrance )
            {
                entranceEffectEnded();
            }
            else
            {
                //no effect of its own, so report the end right away
                exitEffectEnded();
            }

            return
                totalTime;
        }

        //**********************************************************************************************
        @Override
        protected
        void onRemove
            (
            )
        {
            int
                i;
            ChildItemLayout
                item;

            // Stops the container's timer so that no animation callbacks run after removal, then
            // propagates onRemove to all children.
            super.onRemove();

            stopTimer();

            for ( i = 0 ; i < this.itemsCount ; ++i )
            {
                item = this.items[ i ];
                item.item.onRemove();
            }
        }

        //**********************************************************************************************
        protected
        String getItemPath
            (
                Item
                    item
            )
        {
            int
                index;
            String
                retVal;

            // Children without an id appear by index in the path.
            if ( item.id == null )
            {
                index = itemByRef( item );
                retVal = getItemPath() + '/' + index;
            }
            else
            {
                retVal = getItemPath() + '/' + item.id;
            }

            return
                retVal;
        }

        //*********************************************************************************************************************
        public
        static
        class ChildItemLayout
        {
            /**
             * The outer rectangle, margins included, from the last calcLayout. Its initial
             * all-zero value counts as defined.
             */
            public
            Rect
                calcedRect;

            public
            Item
                item;

            public
            HorizLayout
                horizLayout;

            public
            VertLayout
                vertLayout;

            /**
             * Per-mille sizes, used when a horizontal or vertical rule is set.
             */
            public
            int
                width,
                height;

            /**
             * Margins per mille of the screen, applied on each side.
             */
            public
            Rect
                margins;

            /**
             * ITEMFLAG_* bits.
             */
            public
            int
                itemFlags;

            //*********************************************************************************************************************
            public
            ChildItemLayout
                (
                    Item
                        item,
                    HorizLayout
                        horizLayout,
                    VertLayout
                        vertLayout,
                    int
                        width,
                    int
                        height,
                    Rect
                        margins,
                    int
                        itemFlags
                )
            {
                this.calcedRect = new Rect();

                this.item       = item;
                this.horizLayout    = horizLayout;
                this.vertLayout     = vertLayout;
                this.width          = width;
                this.height         = height;
                this.margins        = margins;
                this.itemFlags  = itemFlags;
            }

            //*********************************************************************************************************************
            @Override
            public
            String toString
                (
                )
            {
                return
                    CommonUtils.format
                        (
                            "({0}, {1}), Horiz({2}) Vert({3}) Margins({4}) Calced({5})",
                            new Object[]
                            {
                                new Integer( width  ),
                                new Integer( height ),
                                horizLayout,
                                vertLayout,
                                margins,
                                calcedRect
                            }
                        );
            }

            //*********************************************************************************************************************
            public
            boolean isDefined
                (
                )
            {
                // Undefined when any edge holds Integer.MIN_VALUE, the marker calcLayout writes
                // for unresolved coordinates.
                return
                (
                    calcedRect.left   != Integer.MIN_VALUE &&
                    calcedRect.right  != Integer.MIN_VALUE &&
                    calcedRect.top    != Integer.MIN_VALUE &&
                    calcedRect.bottom != Integer.MIN_VALUE
                );
            }

            //*********************************************************************************************************************
            public
            int getCountHoriz
                (
                )
            {
                // A non-replica entry is a single copy at zero offset, and its focus setters
                // ignore their arguments.
                return
                    1;
            }

            //*********************************************************************************************************************
            public
            int
                getCountVert
                    (
                    )
            {
                return
                    1;
            }

            //*********************************************************************************************************************
            public
            int
                getOffsetHoriz
                    (
                    )
            {
                return
                    0;
            }

            //*********************************************************************************************************************
            public
            int
                getOffsetVert
                    (
                    )
            {
                return
                    0;
            }

            //*********************************************************************************************************************
            public
            int
                getAbsOffsetHoriz
                    (
                    )
            {
                return
                    0;
            }

            //*********************************************************************************************************************
            public
            int
                getAbsOffsetVert
                    (
                    )
            {
                return
                    0;
            }

            //*********************************************************************************************************************
            public
            int getFocusHoriz
                (
                )
            {
                return
                    0;
            }

            //*********************************************************************************************************************
            public
            int getFocusVert
                (
                )
            {
                return
                    0;
            }

            //*********************************************************************************************************************
            public
            void setFocusHoriz
                (
                    int
                        focusHoriz
                )
            {
            }

            //*********************************************************************************************************************
            public
            void setFocusVert
                (
                    int
                        focusVert
                )
            {
            }
        }

		/**
		 * Adds the repeat counts, the offsets per mille and in pixels, and the copy that currently
		 * has focus.
		 */
		public static class ReplicaChildItemLayout extends ChildItemLayout
		{
			
			public int countHoriz;
			public int countVert;
			public int offsetHoriz;
			public int offsetVert;
			/**
			 * Pixel spacing between copies; calcLayout derives it from the per-mille offset when
			 * that is non-zero.
			 */
			public int absOffsetHoriz;
			public int absOffsetVert;
			/**
			 * Copy indices of the focused copy, set by the focus and touch handling.
			 */
			public int focusHoriz;
			public int focusVert;
						
			@Override
			public String toString() {
				StringBuffer retVal = new StringBuffer(super.toString());
				
				retVal.append(" Count(").append(this.countHoriz).append(", ").append(this.countVert).append(")");
				return retVal.toString();
			}
			
			@Override
			public int getCountHoriz()
			{
				return countHoriz;
			}

			@Override
			public int getCountVert()
			{
				return countVert;
			}

			@Override
			public int getOffsetHoriz()
			{
				return offsetHoriz;
			}

			@Override
			public int getOffsetVert()
			{
				return offsetVert;
			}

			@Override
			public int getAbsOffsetHoriz()
			{
				return absOffsetHoriz;
			}

			@Override
			public int getAbsOffsetVert()
			{
				return absOffsetVert;
			}

			@Override
			public int getFocusHoriz()
			{
				return focusHoriz;
			}

			@Override
			public int getFocusVert()
			{
				return focusVert;
			}

			@Override
			public void setFocusHoriz(int value)
			{
				focusHoriz = value;
			}

			@Override
			public void setFocusVert(int value)
			{
				focusVert = value;
			}

			public ReplicaChildItemLayout(Item item,
					HorizLayout respectHorizSize,
					VertLayout respectVertSize,
					int width,
					int height,
					Rect margins,
					int itemFlags		
					) {
				super(item, respectHorizSize, respectVertSize,
						width, height,
						margins,
						itemFlags
						);
			}
		}

		/**
		 * Inner, non-static class: it reads and writes the enclosing container's position, size,
		 * scroll offsets and state directly.
		 */
		protected class EffectData 
		{
			public long effectEndTime;
			public long effectTime;
			public int effectType;
			public Hashtable effectData;
			
			public EffectData(int effectType, long effectTime)
			{
				this.effectType= effectType;
				this.effectTime = effectTime;
			}
			
			public void init(boolean entrance)
			{
				// effectEndTime is fixed here; doEffect computes the remaining fraction from it.
				effectEndTime = System.currentTimeMillis() + effectTime;
				// set the entrance or exit effect flag and clear the other one
				state = (entrance ? 0x8000 : 0x10000) | (state & ~0x18000);
				// Starting the timer makes scTimerOnTimer call doEffect on each frame while an
				// effect bit is set.
				ItemContainer.this.startTimer();
				effectData = new Hashtable();
				Rect fromRect = null;
				int fromXOffset = xScrollOffset;
				int fromYOffset= yScrollOffset;
				
				// fromRect is the off-screen or collapsed rectangle: FLYLEFT (3) starts at x =
				// -width, and RESIZEBOTTOM (6) starts with zero height at the bottom edge and
				// shifts the starting vertical scroll offset by height. FLYBOTTOM and FLYRIGHT
				// need a parent.
				switch (effectType)
				{
				case 1:
					fromRect = Rect.newRect(x, -height, width, height);
					break;
				case 2:
					fromRect = Rect.newRect(x, parent.getHeight(), width, height);
					break;
				case 3:
					fromRect = Rect.newRect(-width, y, width, height);
					break;
				case 4:
					fromRect = Rect.newRect(parent.getWidth(), y, width, height);
					break;
				case 5:
					fromRect = Rect.newRect(x, y, width, 0);
					break;
				case 6:
					fromRect = Rect.newRect(x, y + height, width, 0);
					fromYOffset += height;
					break;
				case 7:
					fromRect = Rect.newRect(x, y, 0, height);
					break;
				case 8:
					fromRect = Rect.newRect(x + width, y, 0, height);
					fromXOffset += width;
					break;
				default:
					break;
				}
				// An entrance jumps at once to fromRect and animates to the current rectangle; an
				// exit animates from the current rectangle to fromRect.
				if (entrance)
				{
					effectData.put("torect", Rect.newRect(x, y, width, height));
					effectData.put("fromrect", fromRect);
					effectData.put("toxoffset", new Integer(xScrollOffset));
					effectData.put("fromxoffset", new Integer(fromXOffset));
					effectData.put("toyoffset", new Integer(yScrollOffset));
					effectData.put("fromyoffset", new Integer(fromYOffset));
					x = fromRect.left;
					y = fromRect.top;
					width = fromRect.getWidth();
					height = fromRect.getHeight();
					xScrollOffset = fromXOffset;
					yScrollOffset = fromYOffset;
				}
				else
				{
					effectData.put("torect", fromRect);
					effectData.put("fromrect", Rect.newRect(x, y, width, height));
					effectData.put("toxoffset", new Integer(fromXOffset));
					effectData.put("fromxoffset", new Integer(xScrollOffset));
					effectData.put("toyoffset", new Integer(fromYOffset));
					effectData.put("fromyoffset", new Integer(yScrollOffset));
				}
			}
						
			public void doEffect()
			{
		        long time = System.currentTimeMillis();
		        // multoffset is the remaining share of the duration, falling from 1 to 0, and
		        // weights the starting values. A 300 ms effect with 75 ms left gives 0.25, so x
		        // moving from -240 to 0 is at -60.
		        float multoffset = (float)(effectEndTime - time) / effectTime;
		        redraw();
		        Rect toRect = (Rect)effectData.get("torect");
		        Rect fromRect = (Rect)effectData.get("fromrect");
		        int fromXOffset = ((Integer)effectData.get("fromxoffset")).intValue();
		        int toXOffset = ((Integer)effectData.get("toxoffset")).intValue();
		        int fromYOffset= ((Integer)effectData.get("fromyoffset")).intValue();
		        int toYOffset = ((Integer)effectData.get("toyoffset")).intValue();
		        // At the end the target is applied exactly, both effect bits are cleared, and the
		        // matching end callback runs.
		        if(time >= effectEndTime)
		        {
		            x = toRect.left;
		            y = toRect.top;
		            width = toRect.getWidth();
		            height = toRect.getHeight();
		            xScrollOffset = toXOffset;
		            yScrollOffset = toYOffset;
		            int endedState = state & 0x18000;
		            state &= ~0x18000;
		            if((endedState & 0x8000) != 0)
		                entranceEffectEnded();
		            else
		            if((endedState & 0x10000) != 0)
		                exitEffectEnded();
		        } else
		        {
		            // interpolate between the source and the target rectangle
		            Rect currentRect = Rect.newRect(roundFloat(fromRect.left * multoffset + (1.0F - multoffset) * toRect.left), roundFloat(fromRect.top * multoffset + (1.0F - multoffset) * toRect.top), roundFloat(fromRect.getWidth() * multoffset + (1.0F - multoffset) * toRect.getWidth()), roundFloat(fromRect.getHeight() * multoffset + (1.0F - multoffset) * toRect.getHeight()));
		            x = currentRect.left;
		            y = currentRect.top;
		            width = currentRect.getWidth();
		            height = currentRect.getHeight();
		            xScrollOffset = roundFloat(fromXOffset * multoffset + (1.0F - multoffset) * toXOffset);
		            yScrollOffset = roundFloat(fromYOffset * multoffset + (1.0F - multoffset) * toYOffset);
		        }
		        // Clearing STATE_REDRAW (0x10) before the second redraw lets the new area be
		        // requested even though the first redraw has just marked one as pending.
		        state &= ~0x10;
		        redraw();
			}
		}

        // Scrolling data
        public class ScrollData 
        {
	        // Scrolling members
	        public int xOrigin;
	        /**
	         * Paging state: xOrigin is the first page origin, xPageOrigin the current one and
	         * xPageOffset the page size, all computed in init.
	         */
	        public int yOrigin;
	        public int xPageOrigin;
	        public int yPageOrigin;
	        public int xPageOffset;
	        public int yPageOffset;
	        /**
	         * Scroll line set by setScrollLine, with the angle in radians.
	         */
	        int originX, originY;
	        double angle;
	        /**
	         * Arrow-key scrolling speed per second, plus or minus SCROLL_INITIAL_DELTA.
	         */
	        public float xScrollDelta;
	        public float yScrollDelta;
	        /**
	         * Throw speed per second; it decays by 2% per frame.
	         */
	        public int xScrollSpeed;
	        public int yScrollSpeed;
	        /**
	         * Target of exact scrolling; for key scrolling, the offset when the key went down.
	         */
	        public int xScrollTarget;
	        public int yScrollTarget;
	        /**
	         * Touch point and offsets at press or at drag start; a drag moves the offsets by the
	         * finger's travel from here.
	         */
	        public int xDownPos;
	        public int yDownPos;
	        public boolean isDown;
	        public boolean isDrag;
	        /**
	         * End time for exact scrolls, start time for key scrolls and last frame time for
	         * throws.
	         */
	        public long scrollTime;
	        public long scrollTimeout;
	        public int xDownScroll;
	        public int yDownScroll;
	        boolean lineSet;
	        /**
	         * One of SCROLL_NONE to SCROLL_THROW; the timer keeps running while it is non-zero.
	         */
	        public int scrollType = 0;
        	/**
        	 * Set while an arrow key is held after key scrolling started, so repeats do not
        	 * restart it.
        	 */
        	public boolean wasNotYetReleased;

        	protected ScrollData()
        	{
        	    
        	}
        	
        	public void init()
        	{
        	    // Paged mode: the page size is the extent of visible focusable children, copies
        	    // included, that fit within one container width from the start of the scroll area,
        	    // and the first page is centred. Area from 0, width 320 and items ending at 100,
        	    // 200, 300 and 400 give page size 300 and origin -10.
        	    if((flags & 0x10) != 0)
        	    {
        	        // page size is taken from the visible items that fit into the container
        	        int minX = scrollRect.left;
        	        int minY = scrollRect.top;
        	        int maxX = minX;
        	        int maxY = minY;
        	        int itemsSize = itemsCount;
        	        for(int i = 0; i < itemsSize; i++)
        	        {
        	            ChildItemLayout childItem = items[i];
        	            if((childItem.itemFlags & 2) != 0 && childItem.item.getVisible())
        	            {
    	                    Item item = childItem.item;
        	        	    int countHoriz = childItem.getCountHoriz();
        	        	    for (int j = 0; j < countHoriz; j++)
        	        	    {
        	        	    	int tmp = j * childItem.getAbsOffsetHoriz();
	                            int rightItem = item.right() + tmp;
	                            if(rightItem - minX < width && maxX < rightItem)
	                                maxX = rightItem;
        	        	    }
            	        	int countVert = childItem.getCountVert();
            	        	for (int j = 0; j < countVert; j++)
            	        	{
            	        		int tmp = j * childItem.getAbsOffsetVert();
                                int bottomItem = item.bottom() + tmp;
                                if(bottomItem - minY < height && maxY < bottomItem)
                                    maxY = bottomItem;
            	        	}
        	            }
        	        }

        	        xPageOffset = maxX - minX;
                    yPageOffset = maxY - minY;
                    xOrigin = xPageOrigin = minX - (width - xPageOffset) / 2;
                    yOrigin = yPageOrigin = minY - (height - yPageOffset) / 2;
                    // Snaps the current offset to the page grid immediately.
                    scroll(xScrollOffset, yScrollOffset, 0L);
        	    } else
	        	{
	        		// Non-paged: an offset beyond the end of a scrollable axis is pulled back with
	        		// an immediate scroll. On an axis that cannot scroll and leaves content
	        		// outside the window, the offset is reset to the area's start and only the
	        		// delegate and a redraw are notified.
	        		boolean noRedrawButOnScroll = false;
	        		int newX = MainControl.ItemContainer.this.xScrollOffset;
	        		if ((state & 0x1000) != 0 && MainControl.ItemContainer.this.xScrollOffset > MainControl.ItemContainer.this.scrollRect.right - MainControl.ItemContainer.this.width)
	        		{
	        			newX = MainControl.ItemContainer.this.scrollRect.right - MainControl.ItemContainer.this.width;
	        		}
	        		else if ((state & 0x1000) == 0 && 
        	                (MainControl.ItemContainer.this.scrollRect.left < MainControl.ItemContainer.this.xScrollOffset || 
        	                 MainControl.ItemContainer.this.scrollRect.right > MainControl.ItemContainer.this.xScrollOffset + MainControl.ItemContainer.this.width))
        	        {
        	        	noRedrawButOnScroll = true;
        	        	MainControl.ItemContainer.this.xScrollOffset = MainControl.ItemContainer.this.scrollRect.left;
        	        }
	        		int newY = MainControl.ItemContainer.this.yScrollOffset;
	        		if ((state & 0x2000) != 0 && MainControl.ItemContainer.this.yScrollOffset > MainControl.ItemContainer.this.scrollRect.bottom - MainControl.ItemContainer.this.height)
	        		{
	        			newY = MainControl.ItemContainer.this.scrollRect.bottom - MainControl.ItemContainer.this.height;
	        		}
	        		else if (
	        				(state & 0x2000) == 0 &&
        	                (MainControl.ItemContainer.this.scrollRect.top < MainControl.ItemContainer.this.yScrollOffset || 
        	                 MainControl.ItemContainer.this.scrollRect.bottom > MainControl.ItemContainer.this.yScrollOffset + MainControl.ItemContainer.this.height))
        	        {
        	        	noRedrawButOnScroll = true;
        	        	MainControl.ItemContainer.this.yScrollOffset = MainControl.ItemContainer.this.scrollRect.top;
        	        }
        	        if(newX != MainControl.ItemContainer.this.xScrollOffset || newY != MainControl.ItemContainer.this.yScrollOffset)
        	            scroll(newX, newY, 0L);
        	        else
        	        if (noRedrawButOnScroll)
        	        {
        	        	if (MainControl.ItemContainer.this.layoutItem != null)
        	        		MainControl.ItemContainer.this.layoutItem.onScroll(MainControl.ItemContainer.this);
        	        	redraw();
        	        }
	        	}
        	}

        	public boolean isDragScrolling()
			{
				return isDrag;
			}

			// projects the point onto the scroll line through the origin
			private int normalizeX(int xOff, int yOff)
	        {
	            // At angle 0, x is kept and y becomes originY; at angle pi/2, y is kept and x
	            // becomes originX.
	            xOff -= originX;
	            yOff -= originY;
	            return originX + roundFloat((float)((xOff * Math.cos(angle) + yOff * Math.sin(angle)) * Math.cos(angle)));
	        }

	        private int normalizeY(int xOff, int yOff)
	        {
	            xOff -= originX;
	            yOff -= originY;
	            return originY + roundFloat((float)((xOff * Math.cos(angle) + yOff * Math.sin(angle)) * Math.sin(angle)));
	        }
	        
	        private  void setOffset(int toXOff, int toYOff)
	        {
	        	// Applies a new offset: it is projected onto the scroll line when one is set,
	        	// wrapped for cyclic scrolling, stored, and reported to the delegate, with the
	        	// number of wraps when there were any, before a redraw.
	        	int xD = 0;
	        	int yD = 0;
	            if(lineSet)
	            {
	            	int tmpX = toXOff;
	                toXOff = normalizeX(toXOff, toYOff);
	                toYOff = normalizeY(tmpX, toYOff);
	                // wrap the offset around the scroll area when cyclic scrolling is enabled
	                if((flags & 0x1800) != 0 && (toXOff > scrollRect.right - width || toXOff < scrollRect.left || toYOff > scrollRect.bottom - height || toYOff < scrollRect.top))
	                {
	                	// xD counts whole ranges passed, a range being the scroll area's width
	                	// minus the container width.
	                	xD = (toXOff - scrollRect.left) / (scrollRect.getWidth() - width);

	                    // Integer division truncates toward zero, so an offset before the start
	                    // needs one more negative wrap.
	                    if (toXOff < scrollRect.left)
	                        xD--;

	                	yD = (toYOff - scrollRect.top) / (scrollRect.getHeight() - height);

	                    if (toYOff < scrollRect.top)
	                        yD--;

	                    int tmp,
	                    	tmp2;
	                    // On a line, the axis with more wraps decides: shifting it by whole ranges
	                    // shifts the other axis by the matching amount along the line, using the
	                    // tangent of the angle, and both wrap counts are set to the same signed
	                    // value.
	                    if(Math.abs(xD) > Math.abs(yD))
	                    {
                    		tmp = xD * (scrollRect.getWidth() - width);
                    		tmp2 = roundFloat((float)(tmp * Math.sin(angle) / Math.cos(angle)));
                    		if(tmp / Math.cos(angle) > 0.0)
                            {
    	                        xD = Math.abs(xD);
    	                        yD = xD;
                            }
    	                    else
                            {
    	                        xD = -Math.abs(xD);
    	                        yD = xD;
                            }

	                        toYOff -= tmp2;
	                        // The drag anchors and the scroll target shift with the wrap, so a
	                        // drag or animation in progress continues from the wrapped position.
	                        yDownScroll -= tmp2;
	                        yScrollTarget -= tmp2;
	                        toXOff -= tmp;
	                        xDownScroll -= tmp;
	                        xScrollTarget -= tmp;
	                    } else
	                    {
	                    	tmp = yD * (scrollRect.getHeight() - height);
	                    	tmp2 = roundFloat((float)(tmp * Math.cos(angle) / Math.sin(angle)));
                    		if(tmp / Math.sin(angle) > 0.0)
                            {
    	                        xD = Math.abs(yD);
    	                        yD = xD;
                            }
    	                    else
                            {
    	                        xD = -Math.abs(yD);
    	                        yD = xD;
                            }


	                        toXOff -= tmp2;
	                        xDownScroll -= tmp2;
	                        xScrollTarget -= tmp2;
	                        toYOff -= tmp;
	                        yDownScroll -= tmp;
	                        yScrollTarget -= tmp;
	                    }
	                }
	            } else
	            {
	            	int tmp;
	                // 0x800 and 0x1000 here are FLAG_CYCLIC_SCROLLING_X and _Y. Area 0..1000 and
	                // width 200 give a range of 800, so offset 1700 gives xD 2 and wraps to 100.
	                if((flags & 0x800) != 0 && (toXOff > scrollRect.right - width || toXOff < scrollRect.left))
	                {
	                	xD = (toXOff - scrollRect.left) / (scrollRect.getWidth() - width);

	                    // Offset -100 gives 0 by division, then -1, and wraps to 700.
	                    if (toXOff < scrollRect.left)
	                        xD--;

	                    tmp = xD * (scrollRect.getWidth() - width);
                        toXOff -= tmp;
                        xDownScroll -= tmp;
                        xScrollTarget -= tmp;
	                }
	                if((flags & 0x1000) != 0 && (toYOff > scrollRect.bottom - height || toYOff < scrollRect.top))
	                {
	                	yD = (toYOff - scrollRect.top) / (scrollRect.getHeight() - height);
	                    if (toYOff < scrollRect.top)
	                        yD--;

	                    tmp = yD * (scrollRect.getHeight() - height);
                        toYOff -= tmp;
                        yDownScroll -= tmp;
                        yScrollTarget -= tmp;
	                }
	            }
	            internalSetOffset(toXOff, toYOff);
	            if (layoutItem != null)
	            {
		            if (xD != 0 || yD != 0)
	            		layoutItem.onScrollCycled(ItemContainer.this, xD, yD);
		            layoutItem.onScroll(ItemContainer.this);
	            }
	            redraw();
	        }

	        private void internalSetOffset(int toXOff, int toYOff)
	        {
	            // The accumulated redraw area moves by the change in offset, so it stays aligned
	            // with content that is now displayed elsewhere.
	            int xDiff = xScrollOffset - toXOff;
	            int yDiff = yScrollOffset - toYOff;
	            redrawRect.move(xDiff, yDiff);
	            xScrollOffset = toXOff;
	            yScrollOffset = toYOff;
	        }

            /** Updates the current offset of the scrolling. */
            public void doScroll() {
                // One animation frame for the active scroll type.
                switch (scrollType) {
                    case 0:
                        break;
                    case 1:
                        {
                            long now = System.currentTimeMillis();
                            // EXACT: at or past the end time the offset lands on the target and
                            // scrolling stops.
                            if (now >= scrollTime) {
                                scrollType = 0;
                                setOffset(xScrollTarget, yScrollTarget);
                            } else {
                                // progress is the remaining share and weights the current offset,
                                // so each frame covers a fraction of the remaining distance;
                                // offset 0, target 100 and 250 ms left of 500 give 50.
                                float progress = (float) (scrollTime - now) / scrollTimeout;
                                int xNewOffset = roundFloat(xScrollOffset * progress + xScrollTarget * (1 - progress));
                                int yNewOffset = roundFloat(yScrollOffset * progress + yScrollTarget * (1 - progress));
                                // check to see if the line matches the final parameters
                                int trgX = xScrollTarget, trgY = yScrollTarget;
                                if (lineSet) {
                                    trgX = normalizeX(xScrollTarget, yScrollTarget);
                                    trgY = normalizeY(xScrollTarget, yScrollTarget);
                                }
                                // Stops early once the rounded offset equals the target, projected
                                // onto the line when one is set.
                                if (xNewOffset == trgX && yNewOffset == trgY) scrollType = 0;
                                setOffset(xNewOffset, yNewOffset);
                            }
                        }
                        break;
                    // ACCELERATE: offset = start + delta * t * (1 + SCROLL_DELTA_ACCELERATION),
                    // with t in seconds since the key press; delta 15 after 2 s gives 36 pixels.
                    case 2:
                        {
                            int x = xScrollOffset, y = yScrollOffset;
                            float portion = (System.currentTimeMillis() - scrollTime) / 1000.0F;
                            int xNewOffset = xScrollTarget + (int) (xScrollDelta * portion +
                                xScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
                            int yNewOffset = yScrollTarget + (int) (yScrollDelta * portion +
                                yScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
                            // scroll with timeout 0 clamps and applies the offset but resets
                            // scrollType, so the type is restored right after.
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
                            // THROW: when an axis that is bounded and not cyclic is outside its
                            // range, a 500 ms exact scroll replaces the throw and brings it back
                            // inside.
                            if ((state & 0x1000) != 0 && ((flags & 0x80) == 0) && ((flags & 0x800) == 0) && ((xScrollOffset > scrollRect.right - width) || (xScrollOffset < scrollRect.left))) {
                                scroll(xScrollOffset, yScrollOffset, 500);
                            } else if ((state & 0x2000) != 0 && ((flags & 0x100) == 0) && ((flags & 0x1000) == 0) && ((yScrollOffset > scrollRect.bottom - height) || (yScrollOffset < scrollRect.top))) {
                                scroll(xScrollOffset, yScrollOffset, 500);
                            } else {
                                long now = System.currentTimeMillis();
                                // The offset moves against the speed by speed * elapsed / 1000:
                                // speed 1200 over 16 ms moves 19 pixels.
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
                                // Throwing stops once both speeds fall below THROW_STOP_SPEED; the
                                // 0.98 factor applies per frame, not per unit of time.
                                if (Math.abs(xScrollSpeed) < THROW_STOP_SPEED &&
                                    Math.abs(yScrollSpeed) < THROW_STOP_SPEED) scrollType = 0;
                                // Without bounce, the throw is clamped at the edges instead of
                                // overshooting.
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
                // Only clears the scroll type; the offset stays where it is.
                scrollType = 0;
                wasNotYetReleased = false;
            }

            /** Sets up the controls to handle a thrown (flicked) scroll. */
            public void scrollThrow(int xSpeed, int ySpeed) {
                // Non-paged: the speeds are doubled and decay from there in doScroll. A release at
                // -1500 per second starts at -3000, moving the offset forward by about 3 pixels
                // per ms.
                if ((flags & 0x10) == 0) {
                    // set up the "throw" info if we can
                    scrollTime = System.currentTimeMillis();
                    xScrollSpeed = xSpeed * 2;
                    yScrollSpeed = ySpeed * 2;
                    scrollType = 3;
                    wasNotYetReleased = false;
                    startTimer();
                } else {
                    // paged scrolling: duration of the page animation, 0 if the page does not change
                    long timeout = 0;
                    // Paged: only the dominant axis moves, by one page at most; a negative speed
                    // (finger moving left or up) moves forward and any other moves back, and only
                    // when a page exists in that direction.
                    if (Math.abs(xSpeed) > Math.abs(ySpeed)) {
                        // scroll horizontally
                        if ((state & 0x1000) != 0) {
                            if (xSpeed < 0) {
                                // advance to the next page
                                if (xPageOrigin + width < scrollRect.right) {
                                    xPageOrigin += xPageOffset;
                                    // The duration keeps the finger's speed: distance to the new
                                    // page origin divided by speed. Offset 40, new origin 300 and
                                    // speed -1300 give 200 ms.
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
                    // With no page change, or a zero computed duration, the scroll settles on the
                    // current page with the standard 500 ms animation.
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
                // Non-paged: a scrollable axis clamps the target to the scroll area when it is
                // bounded and not cyclic, and an axis that cannot scroll is pinned to the area's
                // start. Clamping is skipped when the scroll line has a non-zero angle.
                if ((flags & 0x10) == 0) {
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
                    // Paged: the target snaps to the nearest page origin and is then pulled back
                    // inside the area. With page 300 from origin -10, a request for 420 rounds 430
                    // / 300 to 1 page, giving origin 290.
                    if ((state & 0x1000) != 0) {
                        if (xPageOffset > 0) {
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
                // A zero timeout applies the target at once and cancels any running animation;
                // otherwise an exact scroll starts and the timer is armed.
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
                // An area 1000 wide with page size 300 gives ceil(3.33) = 4 pages.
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
                // Current page index, counted from the first page origin.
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
                // A drag starts scrolling once its movement along a scrollable axis dominates and
                // exceeds TOUCH_TOLERANCE; with tolerance 8, moving 12 right and 3 down starts a
                // horizontal scroll.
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
                        // A press stores the anchors but does not claim the event.
                        xDownScroll = xScrollOffset;
                        yDownScroll = yScrollOffset;
                        break;
                    case 1:
                        // A drag becomes a scroll once isStartScroll agrees; from then on every
                        // further drag event scrolls.
                        if ((isDown && isStartScroll(x, y)) || isDrag) {
                            if (!isDrag) {
                                // start dragging
                                stopScroll();
                                isDrag = true;
                                // The anchors are taken again at the moment scrolling starts, so
                                // the small movement before the threshold is not applied.
                                xDownPos = x;
                                yDownPos = y;
                                xDownScroll = xScrollOffset;
                                yDownScroll = yScrollOffset;
                                // capture further touch events
                                setTouchCapture(true);
                            }
                            // The new offset is the offset at drag start plus the finger's travel
                            // in the opposite direction: a finger moving 40 left increases the
                            // offset by 40.
                            int xNewScroll = xDownScroll, yNewScroll = yDownScroll;
                            if ((state & 0x1000) != 0) {
                                xNewScroll += (xDownPos - x);
                                // Unbounded, paged or cyclic axes are not clamped here; without
                                // bounce, a paged axis cannot be dragged beyond its first or last
                                // page.
                                if (((flags & 0x80) != 0) || ((flags & 0x10) != 0) || ((flags & 0x800) != 0)) {
                                    if (!ALLOW_SCROLL_BOUNCE && (flags & 0x10) != 0) {
                                        // only allow bounding on the "end" that the scrolling is happening
                                        if ((xNewScroll > xPageOrigin && xPageOrigin + width >= scrollRect.right) || (xNewScroll < xPageOrigin && xPageOrigin <= scrollRect.left))
                                            xNewScroll = xPageOrigin;
                                    }
                                } else {
                                    // On a bounded axis, when bounce is allowed only half of any
                                    // excess is applied, so 60 past the start shows 30; without
                                    // bounce the offset stops at the edge.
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
                            // Drag moves are applied at once and claimed.
                            setOffset(xNewScroll, yNewScroll);
                            isHandled = true;
                        } // slight jitters shouldn't trigger a drag
                        break;
                    case 2: // end drag
                        isDown = false;
                        // A finished drag releases the capture and animates back into range over
                        // 500 ms, since scroll clamps the target. A release without a drag stays
                        // unhandled so it can count as a click.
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
                        // Only a drag turns a throw release into a flick; otherwise the event is
                        // left unhandled.
                        if (isDrag) {
                            isDrag = false;
                            setTouchCapture(false);
                            isHandled = true;
                            // throw: x and y carry the throw speed here
                            scrollThrow(x, y);
                        } // otherwise not a drag, okay to handle as a pointer click
                        break;
                    case -1: // drag cancelled, restore the original offset
                        if (isDrag) {
                            isDrag = false;
                            isDown = false;
                            scrollType = 0;
                            // The offset is restored directly, without wrapping or animation, then
                            // redrawn and reported.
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
                // Keys never interrupt an exact scroll.
                if (scrollType != 1) { // nothing can interrupt animated scrolling
                    // check for key events
                    if (keyEvent == 1 && !wasNotYetReleased) {
                        scrollType = 0;
                        switch (keyCode) {
                            case -7: // left
                                // An arrow key is claimed only when the window can still move that
                                // way or the axis is unbounded; at the edge the key stays
                                // unhandled.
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
                        // The start offset becomes the reference for the formula in doScroll.
                        if (isHandled) {
                            scrollType = 2;
                            scrollTime = System.currentTimeMillis();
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
	}

    /**
     * Image item: holds an image id, scaling and offsets, and its setSize derives the drawn size,
     * scale and centring offsets from the image size and the FLAG_* mode.
     */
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

        /**
         * Region of the image used for drawing; setSize overwrites it on each real resize.
         */
        protected Rect sourceRect = new Rect();

        /**
         * Scale factors, given by setScale in the default mode or computed by setSize in the
         * resize modes.
         */
        protected float scaleX = 1.0f, scaleY = 1.0f;
        protected int   rotation;
        protected int   offsetX, offsetY;
        protected Rect  frame;

        /**
         * -1 leaves the tiled size as requested; values from setTiles fix the number of tiles.
         */
        protected int tilesHoriz = -1, tilesVert = -1;


        public String toString() {
            return super.toString() + " image:" + (imageId != null ? imageId : "null");
        }


        /**
         * Resets the image, scale and offsets and marks the item for relayout; flags, frame and
         * tiles are kept.
         */
        public void clean() {
            imageId = null;
            scaleX = scaleY = 1.0f;
            offsetX = offsetY = 0;
            setItemChanged();
        }

        public void setImage(String imageId) {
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

        /**
         * Only clears the current image; the stream is not read here.
         */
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

        /**
         * Single-page base: pages are not supported, but the callback is still run through
         * UtilsOS.runSerially.
         */
        public void setPage(int index, Runnable finishCallback) {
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

        /**
         * The rotation and offset setters do not mark the item changed, so no relayout follows.
         */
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
            // Unchanged tile counts do not mark the item for relayout.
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
            // Work is done when the size changes, the item is marked changed, or it is a replica
            // (0x20).
            if (width != _width || height != _height || getItemChanged() || (state & 0x20) != 0) {
                state &= ~8;

                width = _width;
                height = _height;
                // The requested size may be replaced below, depending on the mode.
                sourceRect.setRect(0, 0, width, height);

                int imgWidth = getImageWidth(), imgHeight = getImageHeight();

                // Keep-given-size: the box stays as requested and the image is centred in it at
                // natural size; box 100 and image 60 give offset 20.
                if ((flags & FLAG_KEEP_GIVEN_SIZE) != 0) {
                    offsetX = (width - imgWidth) / 2;
                    offsetY = (height - imgHeight) / 2;

                    sourceRect.setRect(0, 0, imgWidth, imgHeight);
                }
                else {
                    // With a non-empty frame, an axis whose two frame values add up to 1000 or
                    // more takes the image's natural size.
                    if (frame != null && !frame.isEmpty()) {
                        if (frame.left + frame.right >= 1000) {
                            width = imgWidth;
                        }

                        if (frame.top + frame.bottom >= 1000) {
                            height = imgHeight;
                        }

                        sourceRect.setRect(0, 0, width, height);
                    }
                    else {
                        // A zero image size leaves the requested size as it is.
                        if (imgWidth != 0 && imgHeight != 0) {
                            sourceRect.setRect(0, 0, imgWidth, imgHeight);

                            // Default mode: the box becomes the image size times the scale, so
                            // 40x30 at 1.5 gives 60x45, and the requested size is ignored.
                            if ((flags & (FLAG_DONT_KEEP_RATIO | FLAG_RESIZE_CUTS_LEFTOVERS | FLAG_FORCE_RESIZE | FLAG_FORCE_RESIZE_CENTER | FLAG_TILE_IMAGE)) == 0) {
                                width = (int)(scaleX * imgWidth);
                                height = (int)(scaleY * imgHeight);
                            }
                            else {
                                if ((flags & FLAG_DONT_KEEP_RATIO) != 0) {
                                    // Stretch to fill without keeping the ratio.
                                    scaleX = ((float)width) / ((float)imgWidth);
                                    scaleY = ((float)height) / ((float)imgHeight);
                                }
                                else if ((flags & FLAG_TILE_IMAGE) != 0){
                                    // Tiling: a non-negative count sets the size to that many
                                    // whole tiles.
                                    if (tilesHoriz >= 0)
                                        width = tilesHoriz * imgWidth;
                                    if (tilesVert >= 0)
                                        height = tilesVert * imgHeight;

                                    sourceRect.setRect(0, 0, width, height);
                                }
                                else if ((flags & (FLAG_RESIZE_CUTS_LEFTOVERS | FLAG_FORCE_RESIZE | FLAG_FORCE_RESIZE_CENTER)) != 0) {
                                    scaleX = ((float)width) / ((float)imgWidth);
                                    scaleY = ((float)height) / ((float)imgHeight);

                                    // Cover: the larger scale is used on both axes and the
                                    // overflow is centred with a negative offset. Box 200x100 and
                                    // image 100x100 give scales 2 and 1, both become 2, and
                                    // offsetY = (100 - 200) / 2 = -50.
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
                                        // Fit: the smaller positive scale is used on both axes.
                                        if (scaleX > 0 && scaleX < scaleY || scaleY <= 0) {
                                            scaleY = scaleX;

                                            if ((flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                                                offsetX = 0;
                                                offsetY = (int)((height - imgHeight * scaleY) / 2F);
                                            }
                                        }
                                        else {
                                            // Box 200x100 and image 100x100 use scale 1; with
                                            // FORCE_RESIZE_CENTER, offsetX = (200 - 100) / 2 = 50
                                            // centres the image in the requested box.
                                            scaleX = scaleY;

                                            if ((flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                                                offsetX = (int)((width - imgWidth * scaleX) / 2F);
                                                offsetY = 0;
                                            }
                                        }

                                        // FORCE_RESIZE shrinks the box to the scaled image,
                                        // 100x100 in the example above.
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

    /**
     * Text item with optional wrapping, resize-to-text, truncation with "..." and a scrolling
     * ticker for text wider than its box; its setSize computes the lines and the size.
     */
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
         * FLAG_EDIT is the union of the four edit flags, 64 + 128 + 256 + 512.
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

        /**
         * Lines to draw. A null slot is truncated lazily by getLine, and a null array means
         * setSize must recompute.
         */
        private String[] splitText;
        /**
         * Width of the whole text on one line, used by the ticker and by truncation.
         */
        protected int maxWidth;
        /**
         * Ticker scroll position in pixels.
         */
        protected int tickerPos;
        /**
         * Set when the ticker has reached the end; the next tick restarts it from 0.
         */
        protected boolean resetTicker = false;
        protected SCTimer tickerTimer;


        public String toString() {
            return super.toString() + " text:" + (text != null ? (text.length() > 10 ? (text.substring(0, 10) + TRUNCATION_MARK) : text) : "null");
        }

        public void setText(String senders) {
            // Reference comparison, so an equal but distinct string object still counts as a
            // change.
            if (text != senders) {
                text = senders;
                splitText = null;

                // Replicas (0x20) are not laid out here. Other items relayout themselves first and
                // are then marked changed, together with their ancestors.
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

        /**
         * Starts or restarts the ticker from position 0 with a 2000 ms pause, the value of
         * TICKER_TIMEOUT.
         */
        protected void startTimer() {
            tickerPos = 0;
            resetTicker = false;

            if (tickerTimer == null) {
                tickerTimer = new SCTimer(this);
            }
            tickerTimer.setTimer(2000L);
        }

        protected void stopTimer() {
            if (tickerTimer != null) {
                tickerTimer.destroy();
                tickerTimer = null;
            }
        }

        /**
         * minWidth is the box width without margins. The text advances 5 pixels every 100 ms until
         * it has moved by the overflow, pauses 2 s, then restarts and pauses 2 s again; text 300
         * wide in a 200 box takes 20 steps.
         */
        public void scTimerOnTimer(Object tag) {
            int minWidth = width - (margins != null ? margins.left + margins.right : 0)*screenWidth/1000;

            if (resetTicker) {
                startTimer();
            }
            else {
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
            // Stops the ticker so the timer does not keep a removed item busy.
            super.onRemove();
            stopTimer();
        }

        /**
         * Greedy wrap: the text is split into words that keep their trailing separator (space,
         * comma, period, tab, semicolon, slash or backslash), a newline forces a break, and each
         * line is filled until the next word would overflow. addLine enforces maxLines.
         */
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

                // "a, b.c" yields the words "a,", " ", "b." and "c".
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
                    // When addLine reports the last allowed line, the lines so far are kept and
                    // the rest of the text is dropped.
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

                    // A word that overflows starts the next line; a word wider than the whole
                    // width still takes a line of its own and is not split.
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

            // The final line is added without truncation.
            if (line.length() > 0) {
                addLine(strs, line.toString(), width, false);
            }

            splitText = new String[strs.size()];
            strs.copyInto(splitText);
        }

        private boolean addLine(Vector strs, String line, int maxWidth, boolean checkLen) {
            boolean no_more_lines = false;

            // maxLines <= 0 means unlimited. The line that reaches maxLines is the last: with
            // checkLen it is shortened one character at a time until it fits with "...", and the
            // mark is appended even when it already fits, because more text follows.
            if (maxLines <= 0 || (strs.size() + 1) < maxLines) {
                // not last line
            }
            else {
                no_more_lines = true;

                // last line
                if (checkLen) {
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
            // Relayout happens on a size change, on missing lines, on a change mark or for
            // replicas; the ticker is stopped and restarted only if it is still needed.
            if (width != _width || height != _height || splitText == null || getItemChanged() || (state & 0x20) != 0) {
                state &= ~8;

                width = _width;
                height = _height;

                stopTimer();

                int textH = 0;
                int textW = width;

                int fontHeight = getFontHeight();
                // A shadow adds one pixel to the line height.
                if ((flags & FLAG_SHADOW) != 0) {
                    fontHeight++;
                }

                // Margins are per mille of the screen: 50 + 50 on 480 pixels removes 48 pixels of
                // text width.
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
                    // Wrap: the height is the number of lines times the line height, and the width
                    // stays as given. A box with no room for text gets no lines.
                    if ((flags & FLAG_WRAP) != 0) {
                        if (textW > 0) {
                            splitString(textW);
                            textH = splitText.length * fontHeight;
                        }
                    }
                    else if ((flags & FLAG_RESIZETOTEXT) != 0) {
                        // Resize-to-text: the width becomes the text's single-line width.
                        textH = fontHeight;
                        textW = getFontWidth(txt);
                        splitText = new String[1];
                        splitText[0] = txt;
                    }
                    else {
                        // Single line: text wider than the box either ticks or is marked for lazy
                        // truncation; the width stays as given.
                        textH = fontHeight;

                        maxWidth = getFontWidth(txt);

                        splitText = new String[1];
                        splitText[0] = txt;

                        tickerPos = 0;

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

                    // Margins are added back, so width and height are outer sizes.
                    textH += extraH;
                    textW += extraW;
                }
                else {
                    // With no text at all, the width collapses to zero.
                    textW = 0;
                }

                width = textW;

                // The height only grows to fit the text; a larger requested height is kept.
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

                    // Starts from a proportional estimate of how many characters fit, then steps
                    // forward while under and back while over, giving the longest prefix that fits
                    // with "..."; 40 characters 400 wide with 180 available start at 18.
                    if (truncationWidth > 0) {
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

                        splitText[startLine] = txt.substring(0, textPos) + TRUNCATION_MARK;
                    } else {
                        // With no room even for the mark, the line is empty.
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

    /**
     * Edges are stored as left, right, top and bottom, with right and bottom exclusive. The
     * four-int constructor takes left, right, top, bottom, while newRect and setRect take x, y,
     * width, height.
     */
    public static class Rect {
        public int left, right, top, bottom;


        public Rect() {
        }

        /**
         * set(null) leaves all edges zero.
         */
        public Rect(Rect rect) {
            set(rect);
        }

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
         * isEmpty means all four edges are zero, not zero area; isSizeZero checks the area.
         */
        public boolean isEmpty() {
            return (left == 0 && right == 0 && top == 0 && bottom == 0);
        }

        public boolean isSizeZero() {
            return (right - left <= 0 || bottom - top <= 0);
        }

        public boolean contains(int x, int y) {
            return x >= left && x < right && y >= top && y < bottom;
        }

        public boolean contains(Rect rect) {
            // A rect with zero width or height is never contained; otherwise both corners must lie
            // inside, with the far edges exclusive.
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
                    // Clips copies of this rect's edges to the argument and tests for a positive
                    // overlap, leaving this rect unchanged.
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
                    ret = true;
                }
            }

            return ret;
        }

        public Rect intersection(Rect rect) {
            return intersection(rect.left, rect.right, rect.top, rect.bottom);
        }

        /**
         * Clips this rect in place and returns it; edges are clamped so that width and height
         * never go negative. A degenerate argument empties this rect.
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

        /**
         * Grows this rect in place to cover both, so 0..10 joined with 20..30 gives 0..30.
         * Degenerate arguments are ignored, and a degenerate rect is replaced by the argument.
         */
        public Rect join(int left, int right, int top, int bottom) {
            if (right - left != 0 && bottom - top != 0) {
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
