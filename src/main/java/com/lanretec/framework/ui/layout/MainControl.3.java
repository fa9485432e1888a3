package com.lanretec.framework.ui.layout;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.util.Vector;

public abstract class MainControl {

    protected static MainControl sInstance;

    public static abstract class ItemContainer extends Item
        implements SCTimer.SCTimerListener {

        public interface MovementFunction {
            float getMovement(float progress);
        }

        public interface FadeFunction {
            float getFade(float progress);
        }

        /**
         * Layout rule for one axis. layoutType must be a valid index into
         * LayoutItem.HORIZ_LAYOUT_LITERALS for toString to work.
         */
        public static class HorizLayout {

            HorizLayout(int layoutType, int firstRef, int secondRef) {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;

            }

            public String toString() {
                return CommonUtils.format("{0} {1} {2}",
                                    new Object[]{LayoutItem.HORIZ_LAYOUT_LITERALS[layoutType],
                                                new Integer(firstRef), new Integer(secondRef)});
            }

            int layoutType;
            /** Index of the first referenced item in the parent's item list. */
            int firstRef;
            /** Index of the second referenced item in the parent's item list. */
            int secondRef;
        }

        /**
         * Layout rule for the vertical axis. layoutType must be a valid index into
         * LayoutItem.VERT_LAYOUT_LITERALS.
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
         * One running move animation. itemIndex is a position in the container's items array, not
         * a reference to the item. targetTime is the absolute end time in milliseconds, and
         * timeout is the full duration.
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
         * One running alpha animation. It keeps itemIndex, targetTime and timeout with the same
         * meaning as Movement.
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


        /**
         * Starts with room for ten entries. Only the first itemsCount entries are valid.
         */
        protected ChildItemLayout items[] = new ChildItemLayout[10];
        protected int itemsCount;

        protected int flags;

        public void clearItems() {
            // Animations are stopped first, while their item indices still match the items array.
            // Each item's animated bits 64 (move) and 128 (fade) are cleared.
            if (movements != null) {
                for (int i = 0, size = movements.size(); i < size; ++i) {
                    Movement mr = (Movement)movements.elementAt(i);
                    items[mr.itemIndex].item.setAnimated(64, false);
                }
                movements.removeAllElements();
            }
            if (fades != null) {
                for (int i = 0, size = fades.size(); i < size; ++i) {
                    Fade mr = (Fade)fades.elementAt(i);
                    items[mr.itemIndex].item.setAnimated(128, false);
                }
                fades.removeAllElements();
            }
            // Items are removed from last to first. Both summary bits are cleared at the end
            // because no items remain.
            for (int i = itemsCount -1; i >= 0; --i) {
                ChildItemLayout cr = items[i];
                removeItemsElementAt(i);
                cr.item.setFocused(false);
                cr.item.onRemove();
            }
            setItemChanged();

            state &= ~0x24000;
        }

        /** Recalculates the layout of the items and redraws the container. */
        public void layoutItems() {
            layoutItems(true);
        }

        /** Marks the items as changed (or only sets state flag 8 when false is passed), then resizes and redraws. */
        public void layoutItems(boolean isChangeParent) {
            if (isChangeParent)
                setItemChanged();
            else
                state |= 8;

            setSize(width, height);
            redraw();
        }

        /** Removes the item by reference. Returns true if it was found. */
        public boolean removeItem(Item item) {
            int pos = itemByRef(item);

            if (pos >= 0) {
                removeItem(pos);
                return true;
            }
            return false;
        }

        /** Removes the item by string identifier. Returns true if it was found. */
        public boolean removeItem(String id) {
            int pos = itemById(id);
            if (pos >= 0) {
                removeItem(pos);
                return true;
            }
            return false;
        }

        /** Removes an item by index position*/
        public void removeItem(int pos) {

            // Native input is reset even when pos is out of range and nothing is removed.
            sInstance.resetNativeInput();

            if (pos < 0 || pos >= itemsCount)
                return;

            // Pending animations for this position are dropped before the array is compacted.
            stopMoveItem(pos);
            stopFadeItem(pos);

            ChildItemLayout cr = items[pos];

            cr.item.setParent(null);

            removeItemsElementAt(pos);

            // Layout references to items after the removed one shift down by one
            for (int i = pos; i < itemsCount; ++i) {
                ChildItemLayout r = items[i];
                // References at or above the removed position shift down by one, so a reference
                // that pointed at the removed item now points at the item just before it. The "no
                // reference" value -2 and the negative result of a failed lookup are below any
                // valid position and are left untouched.
                if (r.horizLayout != null) {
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

                // The previous focusable enabled item takes focus only when some item has flag 2
                // (state 0x20000) and the container's own flag 0x40 is clear. If none is found
                // before pos, nothing takes focus.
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


            // onRemove runs after the indices are fixed and focus has moved, so it sees the
            // container without this item.
            cr.item.onRemove();

            // The container keeps two summary bits: 0x4000 means some item has flag 0x10, and
            // 0x20000 means some item has flag 2. They are rebuilt only when the removed item
            // could have been the one that set them.
            if ((((state & 0x4000) != 0) && ((cr.itemFlags & 0x10) != 0)) ||
                (((state & 0x20000) != 0) && ((cr.itemFlags & 2) != 0))               ) {
                state &= ~0x24000;

                // Rebuild the state flags from the remaining items
                for (int i = 0; i < itemsCount; ++i) {

                    // Both summary bits are already known, so the rest of the scan cannot change
                    // anything.
                    if ((state & 0x24000) == 0x24000) {
                        break;
                    }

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

            // -2 marks "no reference". An id that is not found stores itemById's negative result
            // instead. References are array positions resolved now, so the referenced item must
            // already be appended.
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
            int firstRef = -2, secondRef = -2;

            if (first != null && first.length() > 0)
                firstRef = itemById(first);

            if (second != null && second.length() > 0)
                secondRef = itemById(second);

            return new VertLayout(layoutType, firstRef, secondRef);
        }

        public void appendItem(Item item, HorizLayout hLayout, VertLayout vLayout,
                               int width, int height, Rect margins, int itemFlags) {
            appendItem(new ChildItemLayout(item, hLayout, vLayout, width, height, margins, itemFlags));
        }

        /**
         * The replica mark propagates to every child currently in the container.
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

            ReplicaChildItemLayout cr = new ReplicaChildItemLayout(item, hLayout, vLayout,
                                                                   width, height, margins, itemFlags);
            item.setReplica();

            cr.countHoriz = countHoriz;
            cr.countVert = countVert;

            // Only the chosen offset pair is set; the other pair keeps its default.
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
            for (int i = 0; i < itemsCount; ++i) {

                ChildItemLayout cr = items[i];

                // Only the first replica with a matching id is updated. The layout is recalculated
                // only when a count or offset actually changed.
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

                        // An absolute offset clears the relative offsets, but a relative offset
                        // leaves any earlier absolute offsets in place.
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
                        calcLayout(Rect.newRect(0, 0, width, height), 119, cr, i, true);
                    }
                    break;
                }
            }
        }


        protected void appendItem(ChildItemLayout cr) {

            sInstance.resetNativeInput();

            // Items flagged 0x80 are skipped on touch devices, items flagged 0x100 on non-touch devices
            if ((cr.itemFlags & 0x180) == 0                      ||
                (((cr.itemFlags & 0x80) == 0 || !UtilsOS.isTouch()) &&
                 ((cr.itemFlags & 0x100) == 0 || UtilsOS.isTouch()))   ) {

                // The item is reset before it gets a parent and before the flag-driven visibility
                // and enabled settings are applied.
                cr.item.reset();

                addItemsElement(cr);
                // The parent is set after the item is in the array.
                cr.item.setParent(this);

                setItemChanged();

                if ((cr.itemFlags & 0x10) != 0)
                    state |= 0x4000;

                if ((cr.itemFlags & 2) != 0)
                    state |= 0x20000;

                // Flag 8 starts the item hidden, 0x20 starts it disabled, and 0x40 makes it
                // disabled whenever it is invisible.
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
            int index = itemById(id);
            if (index >= 0) {
                ChildItemLayout cr = items[index];
                cr.horizLayout = hLayout;
                cr.vertLayout = vLayout;
                cr.width = width;
                cr.height = height;
                cr.margins = margins;
                calcLayout(rect(), 119, cr, index, false);
                // Zero duration moves the item at once. It redraws before and after, so both the
                // old area and the new area are repainted.
                if (milliSeconds == 0) {
                    stopMoveItem(index);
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
            int index = itemById(id);
            if (index >= 0) {
                if (milliSeconds == 0) {
                    stopMoveItem(index);
                    ChildItemLayout cr = items[index];
                    // An invisible item is made visible instead of redrawn, because there is
                    // nothing visible in the old area to clear.
                    if (cr.item.getVisible()) {
                        cr.item.redraw();
                    }
                    else {
                        cr.item.setVisible(true);
                    }
                    // The caller's rect object itself becomes calcedRect.
                    cr.calcedRect = targetRect;

                    cr.item.setSize(cr.calcedRect.getWidth(), cr.calcedRect.getHeight());
                    cr.item.setPosition(cr.calcedRect.left, cr.calcedRect.top);
                    cr.item.redraw();
                }
                else {
                    ChildItemLayout cr = items[index];
                    // A hidden item is shown before it starts moving, so the animation is visible
                    // from its first frame.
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
         * addMovement keeps at most one movement per item, so it is enough to stop at the first
         * match. Returns whether one was found.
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

                if (mr.itemIndex == index) {
                    // A request for the same target rect that would finish no later is ignored, so
                    // the running animation keeps its timing. Any other request replaces it, and
                    // the new movement starts from the item's current rect, which may be partway
                    // through the old one.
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
            // Bit 64 marks the item as moving until the movement ends or is stopped.
            items[index].item.setAnimated(64, true);
            movements.addElement(new Movement(index,
                                              items[index].item.rect(),
                                              targetRect,
                                              System.currentTimeMillis() + milliSeconds,
                                              milliSeconds,
                                              func));
            startTimer();
        }

        protected void doMovement() {
            final long currentTime = System.currentTimeMillis();
            int i,
                size;
            Movement mr;
            ChildItemLayout cr;
            for (i = 0, size = movements.size(); i < size; ++i) {
                mr = (Movement)movements.elementAt(i);
                cr = items[mr.itemIndex];

                cr.item.redraw();
                // A finished movement is settled here. With a function, the end point is func(1),
                // which may differ from 1, so the item can stop short of or beyond targetRect.
                // Without one, it snaps exactly to targetRect. A zero timeout always lands here
                // once the clock reaches targetTime, so the division below does not see it.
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
                    // After a removal the next entry has shifted into slot i, so the loop shrinks
                    // its bound and revisits the same slot.
                    size--;
                    // The next movement has moved into slot i
                    --i;
                }
                else {
                    // Progress is the elapsed share of the timeout. Example: timeout 400 with 100
                    // ms left gives 300 / 400 = 0.75; the default cubic easing turns that into
                    // 0.421875, so an edge moving from x=0 to x=100 is drawn at about 42.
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
            if (fades != null) {
                Fade f;
                for (int size = fades.size(), i = 0; i < size; ++i) {
                    f = (Fade)fades.elementAt(i);
                    if (f.itemIndex == index) {
                        // A request for the same target alpha that would finish no later keeps the
                        // running fade. Otherwise the old fade is cancelled, and the new one
                        // starts from the current alpha.
                        if (f.targetAlpha == dst && f.timeout <= milliSeconds)
                            return;

                        items[f.itemIndex].item.setAnimated(128, false);
                        fades.removeElementAt(i);
                        break;
                    }
                }
            }

            // Zero duration applies the alpha at once and queues nothing. Any earlier fade of a
            // different target for this item has already been cancelled above.
            if (milliSeconds == 0) {
                ChildItemLayout cr = items[index];
                cr.item.setAlpha(dst);
            }
            else {
                if (fades == null) {
                    fades = new Vector();
                }
                // Bit 128 marks the item as fading until the fade ends or is stopped.
                items[index].item.setAnimated(128, true);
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
                    // Same progress formula as doMovement. Example: fading 255 to 0 over 200 ms
                    // with 100 ms left gives p = 0.5, cubic 0.125, alpha = 255 * 0.875 = 223.125,
                    // rounded to about 223.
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

        protected Vector fades;
        protected Vector movements;

    }

}
