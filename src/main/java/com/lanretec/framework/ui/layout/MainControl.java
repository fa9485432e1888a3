package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.SCTimer;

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

	static final int IMMEDIATE_SCROLL_TIMEOUT = 500;
	static final int TICKER_TIMEOUT = 2000;
	static final int TICKER_FRAME_TIMEOUT = 100;
	static final int TICKER_STEP = 5;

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

	protected static boolean isDumpItems;

	static {
		//	Bounce отключается параметром конфигурации DISABLE_SCROLL_BOUNCE=1
		String disableScrollBounce = UtilsOS.getConfigParameter("DISABLE_SCROLL_BOUNCE");
		// A missing parameter is null here and leaves bounce enabled.
		if ("1".equals(disableScrollBounce))
			ALLOW_SCROLL_BOUNCE = false;
	}

	protected ItemContainer		  container;
	int				curr;
	protected Item	touchItem;
	int[]			previousX		= new int [TOUCH_HISTORY];
	int[]			previousY		= new int [TOUCH_HISTORY];
	long[]			previousTime	= new long[TOUCH_HISTORY];
	
	/**
	 * Track the digit keys 1, 2 and 3 for the debug chord.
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
		// The case values match the ACTION_* constants.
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
		// The cast truncates toward zero, and the value moves away from zero only past the half.
		// Example: 2.5 gives 2, 2.6 gives 3, -2.5 gives -2, -2.6 gives -3.
		int result = (int)v;
		if (v > 0) {
			if (v - result > 0.5f)
				result++;
		} else if (v < 0) {
			if (v - result < -0.5f)
				result--;
		}
		return result;
	}

	public static MainControl getInstance() {
		return sInstance;
	}

	public static void releaseInstance() {
		// Native input is reset before release(), and the instance is cleared last.
		if (sInstance != null) {
			sInstance.resetNativeInput();
			sInstance.release();
			sInstance = null;
		}
	}

	public void release() {
	}

	public void onSizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// The container is resized only when its size really differs, but the screen size and
		// tolerances are always updated.
		if (container != null && (container.width != width || container.height != height)) {
			FactoryLogger.getLogger().write("setSize: " + width + ", " + height);
			container.setSize(width, height);
		}
		// Tolerances scale with the larger screen side. Example: 800x480 gives 8, 53 and 266.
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
		boolean result = false;
		if (container != null) {
			long currTime = System.currentTimeMillis();
			switch (touchEvent) {
			case TOUCHEVENT_PRESS:
				// Every slot is filled with the press point, so a release with fewer than
				// TOUCH_HISTORY drags is measured from the press itself.
				curr = 0;
				for (int i = 0; i < TOUCH_HISTORY; i++) {
					previousX[i] = x;
					previousY[i] = y;
					previousTime[i] = currTime;
				}
				break;
			case TOUCHEVENT_DRAG:
				previousX[curr] = x;
				previousY[curr] = y;
				previousTime[curr] = currTime; 
				// After writing, curr moves to the next slot, which then holds the oldest sample.
				curr = (curr + 1) % TOUCH_HISTORY;
				break;
			case TOUCHEVENT_RELEASE:
				// Skips the throw check when the release comes in the same millisecond as the
				// oldest sample, so dT is never zero.
				if (currTime > previousTime[curr]) {
					long dT = currTime - previousTime[curr];
					int dX = previousX[curr];
					int dY = previousY[curr];
					// The slot at curr is always the oldest sample, so speed is measured over the
					// last TOUCH_HISTORY drag points rather than the last one. Example: a move of
					// 30 by 40 is 50 units over 100 ms, which gives 500 units per second.
					float vel = (float)Math.sqrt((x - dX) * (x - dX) + (y - dY) * (y - dY)) / dT * 1000;
					if (vel >= THROW_TOLERANCE) {
						touchEvent = TOUCHEVENT_THROW_RELEASE;
						// For a throw the x and y passed on are speed per second on each axis, not
						// coordinates. Example: 30 units in 100 ms gives 300.
						x = (int)((x - dX) * 1000 / dT);
						y = (int)((y - dY) * 1000 / dT);
					}
				}
				break;
			}
			// A captured item gets coordinates relative to its parent's child area. Without a
			// captor, the root container gets the screen coordinates unchanged.
			if (touchItem != null) {
				if (touchItem.parent != null) {
					x -= touchItem.parent.getChildrenAbsoluteX();
					y -= touchItem.parent.getChildrenAbsoluteY();
				}
				result = touchItem.onTouch(touchEvent, x, y);
			} else
				result = container.onTouch(touchEvent, x, y);
		}
		return result;
	}
	
	protected boolean onKey(int keyEvent, int keyCode) {
		boolean result = false;
		
		if (container != null) {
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
				// In debug builds only. Codes 32768, -24480 and 126, or holding 1, 2 and 3
				// together, toggle the dump. Code 96 only turns it on. While all three digits are
				// held, every key event toggles it again, presses and releases alike.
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
						if (isDumpItems)
							dumpItems(container, "");
						// The whole container is redrawn whether dumping was turned on or off.
						redraw(container.rect());
						//	Но и нажатие себе передаем для дальнейшей обработки
				}
			}

			// The key is always forwarded to the container, even after the debug handling above.
			result = container.onKey(keyEvent, keyCode);
		}

		return result;
	}
	
	/**
	 * Requires container to be set.
	 */
	public void dumpItems() {
		isDumpItems = !isDumpItems;
		if (isDumpItems)
			dumpItems(container, "");
		redraw(container.rect());
	}

	/**
	 * Walks the tree recursively, adding two spaces of indent per level.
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
	
	public void touchCapture(Item item, boolean isCaptured) {
		if (isCaptured) {
			// The previous captor gets TOUCHEVENT_CANCEL at 0,0 before it is replaced. A release
			// from an item that is not the captor changes nothing.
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
		// Requires container to be set.
		container.clearItems();
	}
	
	/**
	 * Добавляет в контейнер item с указанными флагами
	 * 
	 * @param item добавляемый item
	 * @param isFocus true - форсировать фокусировку этого item-а
	 */
	public void appendContainer(ItemContainer item, boolean isFocus) {
		container.appendItem(item,
				container.newHorizLayout(5),
				container.newVertLayout(5),
				1000, 1000, null,
				isFocus ? 2 : 0);
		// If the screen size is not known yet, it is read from the platform and the tolerances are
		// derived the same way as in onSizeChanged.
		if (screenWidth == 0 || screenHeight == 0) {
			screenWidth = getScreenWidth();
			screenHeight = getScreenHeight();
			TOUCH_TOLERANCE = Math.max(screenWidth, screenHeight) / 100;
			THROW_STOP_SPEED = Math.max(screenWidth, screenHeight) / 15;
			THROW_TOLERANCE = Math.max(screenWidth, screenHeight) / 3;
		}
		// The item is sized only when at least one dimension is known.
		if (screenWidth != 0 || screenHeight != 0)
			item.setSize(screenWidth, screenHeight);
		if (isFocus)
			item.setFocused(true);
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
		container.appendItem(item,
				container.newHorizLayout(2),
				container.newVertLayout(2),
				0, 0, null,
				isFocus ? 2 : 0);
		// Takes the last child slot as the one just appended.
		ItemContainer.ChildItemLayout childLayout = container.items[container.itemsCount-1];
		//	Выставляем нужный Rect
		childLayout.calcedRect = targetRect;
		childLayout.item.setSize(childLayout.calcedRect.getWidth(), childLayout.calcedRect.getHeight());
		childLayout.item.setPosition(childLayout.calcedRect.left, childLayout.calcedRect.top);
		childLayout.item.redraw();
		if (isFocus)
			item.setFocused(true);
		container.redraw();
	}
	
	public void removeContainer(String id) {
		// An unknown id gives -1, and nothing is removed or redrawn.
		int i = container.itemById(id);
		if (i != -1) {
			container.removeItem(i);
			container.redraw();
		}
	}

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
		protected static final int	STATE_VISIBLE					= 1;
		protected static final int	STATE_FOCUSED					= 2;
		protected static final int	STATE_ENABLED					= 4;
		protected static final int	STATE_CHANGED					= 8;
		protected static final int	STATE_REDRAW					= 16;
		protected static final int	STATE_REPLICA					= 32;
		protected static final int	STATE_ANIMATED_MOVED			= 64;
		protected static final int	STATE_ANIMATED_FADED			= 128;
		/**
		 * Set if either animation bit is present.
		 */
		protected static final int	STATE_ANIMATED					= STATE_ANIMATED_MOVED | STATE_ANIMATED_FADED;
		protected static final int	STATE_DISABLED_WHEN_INVISIBLE	= 256;

		protected String		cachedPath;
		public int				height;
		protected String		id;
		protected ItemContainer	parent;
		protected Object		userData;
		public int				width;
		public int				x;
		public int				y;
		/**
		 * A new item is visible and enabled, but not focused.
		 */
		public int				state		= STATE_VISIBLE | STATE_ENABLED;
		public int				alpha		= 255;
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
			// The item's own layout gets the action first; if it declines, the action bubbles up
			// the parent chain.
			if (layoutItem != null && layoutItem.onAction(this, action, actionEvent))
				return true;
			return parent != null ? parent.postAction(action, actionEvent) : false;
		}

		public void setItemChanged() {
			//	Реплики и уже измененные item-ы не помечаются повторно
			if ((state & (STATE_REPLICA | STATE_CHANGED)) == 0) {
				state |= STATE_CHANGED;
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

		public int getCenterX() {
			// Integer division. Example: width 5 gives x plus 2.
			return x + width / 2;
		}

		public int getCenterY() {
			return y + height / 2;
		}

		public int area() {
			return width * height;
		}

		public void reset() {
			width = 0;
			height = 0;
			// Zeroes the size and marks the item changed without notifying the parent. Clearing
			// STATE_REDRAW lets the next redraw request through.
			state = (state & ~STATE_REDRAW) | STATE_CHANGED;
		}

		public Rect rect() {
			return Rect.newRect(x, y, width, height);
		}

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

		public boolean contains(int xPos, int yPos) {
			// The range is half-open. Example: x 10 with width 20 covers 10 to 29.
			return xPos >= x && xPos < x + width && yPos >= y && yPos < y + height;
		}

		/**
		 * Проверяет попадание точки, заданной относительно другого item-а
		 */
		public boolean containsAbs(Item item, int xPos, int yPos) {
			int xPosAbs = item.getAbsoluteX() + xPos;
			int yPosAbs = item.getAbsoluteY() + yPos;
			return containsAbs(xPosAbs, yPosAbs);
		}

		public boolean containsAbs(int xPosAbs, int yPosAbs) {
			int xAbs = getAbsoluteX();
			int yAbs = getAbsoluteY();
			// The same half-open test in absolute coordinates.
			return xPosAbs >= xAbs && xPosAbs < width + xAbs && yPosAbs >= yAbs && yPosAbs < height + yAbs;
		}

		public boolean isTouchCaptured() {
			return MainControl.sInstance.touchItem == this;
		}

		public boolean getVisible() {
			return (state & STATE_VISIBLE) != 0;
		}

		public void setVisible(boolean visible) {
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
				// The parent is told about the focus before the item's own callback runs.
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
			// With this flag, the item counts as enabled only when it is visible, has its enabled
			// bit and has alpha above zero.
			if ((state & STATE_DISABLED_WHEN_INVISIBLE) != 0)
				return (state & (STATE_VISIBLE | STATE_ENABLED)) == (STATE_VISIBLE | STATE_ENABLED) && alpha != 0;
			return (state & STATE_ENABLED) != 0;
		}

		public void setEnabled(boolean enabled) {
			// The comparison uses getEnabled(), which may include visibility. An invisible item
			// with STATE_DISABLED_WHEN_INVISIBLE already reads as disabled, so setEnabled(false)
			// leaves its enabled bit as it is.
			if (getEnabled() != enabled) {
				state = (enabled ? STATE_ENABLED : 0) | (state & ~STATE_ENABLED);
				onEnabledChanged();
				// Disabling drops focus after the enabled callback.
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
			// A flag with several bits counts as set only when every one of its bits is present.
			if (((state & animatedFlag) == animatedFlag) != isSet) {
				state = (state & ~animatedFlag) | (isSet ? animatedFlag : 0);
				onAnimatedChanged();
			}
		}

		public void setAlpha(int alpha) {
			if (this.alpha != alpha) {
				this.alpha = alpha;
				state &= ~STATE_REDRAW;
				onAlphaChanged();
			}
		}

		public int getAlpha() {
			return alpha;
		}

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
			// Reports whether any animation bit is still set.
			if (layoutItem != null)
				layoutItem.onAnimated(this, (state & STATE_ANIMATED) != 0);
		}

		protected boolean onKey(int keyEvent, int keyCode) {
			return layoutItem != null ? layoutItem.onKey(this, keyEvent, keyCode) : false;
		}

		protected boolean onTouch(int touchEvent, int x, int y) {
			return layoutItem != null ? layoutItem.onTouch(this, touchEvent, x, y) : false;
		}

		protected void onRemove() {
			state &= ~STATE_REDRAW;
			if (layoutItem != null)
				layoutItem.onRemove(this);
			// Capture is dropped directly, without sending TOUCHEVENT_CANCEL.
			if (MainControl.sInstance != null && MainControl.sInstance.touchItem == this)
				MainControl.sInstance.touchItem = null;
		}

		/**
		 * Запрашивает перерисовку item-а у родителя
		 * @param isInvalidate true - перерисовать, даже если перерисовка уже запрошена или item является репликой
		 */
		public void redraw(boolean isInvalidate) {
			// Repeat requests are dropped until STATE_REDRAW is cleared, and replicas are skipped
			// unless isInvalidate is true. Without a parent nothing happens.
			if (parent != null && ((state & (STATE_REDRAW | STATE_REPLICA)) == 0 || isInvalidate)) {
				state |= STATE_REDRAW;
				parent.redraw(this, rect());
			}
		}

		public void redraw() {
			redraw(false);
		}

		protected void resetRedraw() {
			state &= ~STATE_REDRAW;
		}

		public void setTouchCapture(boolean isCaptured) {
			if (parent != null)
				parent.touchCapture(this, isCaptured);
		}

		public int getAbsoluteX() {
			// Adds the child-area offsets of every ancestor.
			return parent != null ? x + parent.getChildrenAbsoluteX() : x;
		}

		public int getAbsoluteY() {
			return parent != null ? y + parent.getChildrenAbsoluteY() : y;
		}

		public boolean removeFromParent() {
			return parent != null ? parent.removeItem(this) : false;
		}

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
			// The root returns its id without caching. For other items the path is built once, and
			// setParent and setId do not clear it.
			if (parent == null)
				return id;
			if (cachedPath == null)
				cachedPath = parent.getItemPath(this);
			return cachedPath;
		}

		public abstract void setSize(int width, int height);
	}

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

		public static final int	EFFECT_NONE				= 0;
		public static final int	EFFECT_FLYTOP			= 1;
		public static final int	EFFECT_FLYBOTTOM		= 2;
		public static final int	EFFECT_FLYLEFT			= 3;
		public static final int	EFFECT_FLYRIGHT			= 4;
		public static final int	EFFECT_RESIZETOP		= 5;
		public static final int	EFFECT_RESIZEBOTTOM		= 6;
		public static final int	EFFECT_RESIZELEFT		= 7;
		public static final int	EFFECT_RESIZERIGHT		= 8;

		protected static final int	DIRECTION_LEFT		= 0;
		protected static final int	DIRECTION_RIGHT		= 1;
		protected static final int	DIRECTION_UP		= 2;
		protected static final int	DIRECTION_DOWN		= 3;
	}
}
