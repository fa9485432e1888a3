package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;

//*********************************************************************************************************************
public
abstract
class MainControl
{
    /**
     * Must be set before any entrance or exit effect starts, since both read platform capabilities
     * from it.
     */
    protected
    static
    MainControl sInstance;

    //**********************************************************************************************
    public
    static
    abstract
    class ItemContainer
        extends
            Item
        implements
            SCTimer.SCTimerListener
    {
        /**
         * Base for panels that lay out child items and route keys, touches, focus, scrolling and
         * effects to them. Only the first itemsCount slots of items are live, and every loop reads
         * just those slots.
         */
        protected
        int
            xScrollOffset,
            yScrollOffset,
            flags;

        /**
         * scrollRect starts out as the same object as itemsRect.
         * overrideXScrolling/overrideYScrolling replace it with a new rectangle, after which the
         * two diverge.
         */
        protected
        Rect
            itemsRect = new Rect(),
            scrollRect = itemsRect;

        protected
        EffectData
            effect;

        /**
         * Initial capacity is 10; itemsCount tells how many slots are used.
         */
        protected
        ChildItemLayout
            items[ ] = new ChildItemLayout[ 10 ];

        protected
        int
            itemsCount = 0;

        protected
        ScrollData
            scrollData;

        //**********************************************************************************************
        public
        static
        class HorizLayout
        {
            int
                layoutType,
                firstRef,
                secondRef;

            //**********************************************************************************************
            HorizLayout
                (
                    int
                        layoutType,
                    int
                        firstRef,
                    int
                        secondRef
                )
            {
                this.layoutType = layoutType;
                this.firstRef   = firstRef;
                this.secondRef  = secondRef;
            }

            //**********************************************************************************************
            @Override
            public
            String toString
                (
                )
            {
                // layoutType indexes the literals table directly, so it must be a valid index
                // there.
                return
                    CommonUtils.format
                        (
                            "{0} {1} {2}",
                            new Object[]
                            {
                                LayoutItem.HORIZ_LAYOUT_LITERALS[ layoutType ],
                                new Integer( firstRef  ),
                                new Integer( secondRef )
                            }
                        );
            }
        }
        /* ----------------------------------------------------------------------------------------- */
        public
        static
        class VertLayout
        {
            int
                layoutType,
                firstRef,
                secondRef;

            //**********************************************************************************************
            VertLayout
                (
                    int
                        layoutType,
                    int
                        firstRef,
                    int
                        secondRef
                )
            {
                this.layoutType = layoutType;
                this.firstRef   = firstRef;
                this.secondRef  = secondRef;
            }

            //**********************************************************************************************
            @Override
            public
            String toString
                (
                )
            {
                return
                    CommonUtils.format
                        (
                            "{0} {1} {2}",
                            new Object[]
                            {
                                LayoutItem.VERT_LAYOUT_LITERALS[ layoutType ],
                                new Integer( firstRef  ),
                                new Integer( secondRef )
                            }
                        );
            }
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
            // Returns the index of the enabled, focusable (flag 2) child whose replica lies
            // nearest to prevRect in the given direction, or -1 when none does. The chosen
            // replica's indices go into repIndices[0] and [1], which stay -1 when nothing is
            // found. repIndices must hold at least two elements.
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

            closestItem    = -1;
            repIndices[ 0 ] = -1;
            repIndices[ 1 ] = -1;
            closestDist     = 0;

            xPrevPoint = prevRect.getCenterX();
            yPrevPoint = prevRect.getCenterY();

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

                for ( horiz = 0 ; horiz < countHoriz ; ++horiz )
                {
                    // The base ChildItemLayout has one copy and zero offsets, so the span is 0 and
                    // the item's own rectangle is tested.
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

                        // For a direction outside 0..3, the check point stays at 0,0 and every
                        // replica becomes a candidate.
                        xCheckPos = yCheckPos = 0;
                        switch ( direction )
                        {
                            //left
                            case 0:
                                // A candidate must start strictly beyond prevRect on the side of
                                // the move. The continue skips only this replica.
                                if ( rect.left >= prevRect.left )
                                {
                                    continue;
                                }
                                // The check point is the middle of the candidate's edge that faces
                                // prevRect.
                                xCheckPos = rect.right;
                                yCheckPos = rect.bottom - rect.getHeight() / 2;
                                break;

                                //right
                            case 1:
                                if ( rect.right <= prevRect.right )
                                {
                                    continue;
                                }
                                xCheckPos = rect.left;
                                yCheckPos = rect.top + rect.getHeight() / 2;
                                break;

                                //up
                            case 2:
                                if ( rect.top >= prevRect.top )
                                {
                                    continue;
                                }
                                xCheckPos = rect.right - rect.getWidth() / 2;
                                yCheckPos = rect.bottom;
                                break;

                                //down
                            case 3:
                                if ( rect.bottom <= prevRect.bottom )
                                {
                                    continue;
                                }
                                xCheckPos = rect.left + rect.getWidth() / 2;
                                yCheckPos = rect.top;
                                break;
                        }

                        // Squared distance from prevRect's center; the square root is never needed
                        // because values are only compared. Example: center 50,50 and check point
                        // 100,50 give 2500. The value stays within int while each coordinate
                        // difference is at most 32767.
                        dist =
                            (
                                ( xCheckPos - xPrevPoint ) * ( xCheckPos - xPrevPoint ) +
                                    ( yCheckPos - yPrevPoint ) * ( yCheckPos - yPrevPoint )
                            );
                        // The comparison is strict, so on a tie the earliest child, then the
                        // lowest horiz and vert, wins.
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

            // Acts only when the base Item did not handle the change. It always returns true.
            if ( !super.onFocusedChanged() )
            {
                if ( getFocused() )
                {
                    // Initial focus is given only for key-driven use: state bit 0x20000 set, flag
                    // 0x40 clear, and the last user action not a touch.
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

                            // The first eligible child is the fallback, but any later eligible
                            // child with flag 4 replaces it.
                            if
                                (
                                    firstFocusItem == null ||
                                        ( ( child.itemFlags & 4 ) != 0 )
                                )
                            {
                                firstFocusItem = child;
                            }

                            // If a child already holds focus, nothing is reassigned.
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
                            // The chosen child starts on its first replica, 0,0.
                            firstFocusItem.setFocusHoriz( 0 );
                            firstFocusItem.setFocusVert ( 0 );
                            firstFocusItem.item.setFocused( true );
                        }
                    }
                }
                else
                {
                    // Losing focus clears it on every child, including disabled and non-focusable
                    // ones.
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
            // Key routing order: the focused child, else children, then layoutItem, then arrow-key
            // focus moves, then scrolling.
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

            // While state bits 0x18000 are set, keys are reported as handled and nobody sees them.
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
                    // Only the focused child found first from the end receives the key, handled or
                    // not, because finding it ends the loop. focusable ends true whenever any
                    // enabled child with flag 2 exists.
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

            // This runs only when state bit 0x20000 is clear or no focusable child exists. Every
            // enabled item, focusable or not, then gets the key from last to first until one
            // handles it.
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
            // Focus moves only for keyEvent 1 that nobody handled. Key codes other than the four
            // arrow codes leave nextItem at -1, so focusable stays true.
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
                    // The search starts from the focused replica's rectangle, offset by its
                    // replica indices.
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
                    case -7:
                        //without a focused item, start from the opposite edge of the items area
                        if ( focusRect == null )
                        {
                            // The start rectangle sits just past the edge the key moves away from:
                            // x = items width for -7 (left) and x = -1 for -6 (right). Every item
                            // therefore passes the direction test in findItemInDirection.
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
                    case -4:
                        if ( focusRect == null )
                        {
                            // Same idea vertically: y = items height for -3 (up) and y = -1 for -4
                            // (down).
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

                if ( nextItem != -1 )
                {
                    focusable    = false;
                    child       = this.items[ nextItem ];

                    // Nothing happens when the nearest target is the replica that already has
                    // focus.
                    if
                        (
                            child != focusChild ||
                                child.getFocusHoriz() != repIndices[ 0 ] ||
                                child.getFocusVert()  != repIndices[ 1 ]
                        )
                    {
                        isChangeFocus = false;
                        // With flag 0x20 set, focus moves even to a replica that is out of view.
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

                            // Focus moves only when the target replica lies fully inside the
                            // visible window, which is the item rectangle clipped to the scroll
                            // offset plus width and height. Example: a 40-wide item at x 90 with
                            // the window at 0..100 clips to width 10, so focus stays and the key
                            // can fall through to scrolling.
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
                            // Clearing first makes the next setFocused(true) a change from false
                            // to true, even when the same item only moves to another replica.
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

            // keyEvent 2 always releases the scroll, even after the key was handled, and leaves
            // isHandled unchanged. Other keys reach scrollData only when unhandled and either flag
            // 0x20 is clear or no target was found in the key's direction.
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

            // Flag 0x400 makes the container report every key as handled.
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
            // Touch routing: the base Item first, then children in passes, then scrolling. The
            // result can be forced true by flag 0x200.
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

            if ( ( this.state & 0x18000 ) != 0 )
            {
                return
                    true;
            }

            // A touch handled by the base Item never reaches the children or scrollData, and focus
            // is left as is.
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

            // Event 5, or a touch during drag scrolling, skips the children entirely.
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
                // Same mapping as parentToChildX/Y. Example: x 130, this.x 100, xScrollOffset 40
                // gives 70.
                childrenY          = this.yScrollOffset + y - this.y;
                drawFirst          = ( this.state & 0x4000 ) != 0;
                check              = false;

                //first the items without the 0x10 flag, then (only if drawFirst was set) the ones with it
                do
                {
                    // Children are tried from last to first, and the first one that reports the
                    // touch as handled ends both passes.
                    for ( i = this.itemsCount - 1 ; i >= 0 && !isHandled ; --i )
                    {
                        child   = this.items[ i ];
                        item    = child.item;

                        // Touch passes: the first pass (check false) visits only children without
                        // the 0x10 flag. A second pass, for the flagged children, runs only when
                        // state bit 0x4000 was set, because the do-while stops once drawFirst
                        // turns true. When that bit is clear, flagged children never receive
                        // touches here.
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
                                horiz = 0;
                                if ( child.getAbsOffsetHoriz() > 0 )
                                {
                                    // Picks the replica under the point. Example: item.x 10,
                                    // offset 50, childrenX 125 gives horiz 2 and spanHoriz 100, so
                                    // the item is tested at 25. Integer division truncates toward
                                    // zero, so points up to one offset before item.x also give 0;
                                    // the contains test below rejects them.
                                    horiz = ( childrenX - item.x ) / child.getAbsOffsetHoriz();
                                }

                                vert = 0;
                                if ( child.getAbsOffsetVert() > 0 )
                                {
                                    vert = ( childrenY - item.y ) / child.getAbsOffsetVert();
                                }

                                spanHoriz = horiz * child.getAbsOffsetHoriz();
                                spanVert  = vert  * child.getAbsOffsetVert();

                                // A replica is hit only when its index lies inside the counts and
                                // the point, shifted back by the span, falls inside the item.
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
                                    // Focus moves on touch event 0 only, before the item sees the
                                    // event. A focused item that gets a different replica is
                                    // unfocused first.
                                    if ( ( child.itemFlags & 2 ) != 0 )
                                    {
                                        focusable = true;
                                        switch ( touchEvent )
                                        {
                                            case 0:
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

            // Any touch that reaches no focusable child clears focus, including move and up
            // events, event 5 and touches during drag scrolling.
            if ( !focusable )
            {
                focus( null );
            }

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
            // A request is skipped only when it repeats the current target with a nonzero timeout
            // while scrollType is 1. A timeout of 0 always goes through. Without scrollData,
            // nothing happens.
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
            // Example: scrollRect 0..500 and width 200 give 300. When the content is narrower than
            // the container, the value is negative.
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
            // Without scrollData there is one page, and the current page is 0.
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
            // With the new width set to this.width + span, the X scroll range runs from x to x +
            // span. The Y range is kept. initScrolling is rerun so the new range applies.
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
            // Y counterpart: the range runs from y to y + span, and the X range is kept.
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
            // Goes through scrollData with a zero timeout. Without scrollData, nothing happens.
            if ( scrollData != null )
            {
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
            // Effect type 0 removes the effect.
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
            // Without capability bit 1, no effect starts, 0 is returned, and entranceEffectEnded
            // is not called from here.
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
            for ( i = 0 ; i < this.itemsCount ; ++i )
            {
                item = this.items[ i ].item;
                // Only visible children are notified, matching startEffect, which skips hidden
                // ones.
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
            // Starts this container's effects and those of its visible children. Returns the
            // longest duration among them.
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

                itemTime =
                    isEntrance ?
                        item.startEntranceEffect() :
                        item.startExitEffect();

                // The container lasts as long as its slowest visible child.
                if ( itemTime > totalTime )
                {
                    //this item's effect runs for longer, use that time instead
                    totalTime = itemTime;
                }
            }

            // With no effect of its own, the container reports the end right away. The children's
            // ended callbacks are forwarded at the same time.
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

            super.onRemove();

            // The timer is stopped before the children are removed.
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

            if ( item.id == null )
            {
                // Without an id, the child is named by its index. Example: parent path "/a" and
                // index 2 give "/a/2".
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
             * Placement and flags of one child. This base version has a single copy: counts are 1,
             * offsets and focus indices are 0, and the focus setters ignore their argument.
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

            public
            int
                width,
                height;

            public
            Rect
                margins;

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
                // Integer.MIN_VALUE marks a side that is not calculated yet. All four sides must
                // be set.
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
    }

}
/* ************************************************************************************************************* */
