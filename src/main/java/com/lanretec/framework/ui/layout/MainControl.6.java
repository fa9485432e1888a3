package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.util.Hashtable;

public abstract class MainControl {

	public abstract static class ItemContainer extends Item implements SCTimer.SCTimerListener {
		protected int flags;
		protected int xScrollOffset;
		protected int yScrollOffset;
		/**
		 * Holds the same Rect object as itemsRect at construction time. Mutating it affects both,
		 * but a later reassignment of either field does not.
		 */
		protected Rect scrollRect = itemsRect;
		protected Rect redrawRect = new Rect();
	    /**
	     * Starts with 10 slots; only the first itemsCount entries are in use, and loops stop
	     * there.
	     */
	    protected ChildItemLayout items[] = new ChildItemLayout[10];
	    protected int itemsCount = 0;

		public static class HorizLayout
		{
			int layoutType;
			int firstRef;
			int secondRef;
			
			HorizLayout(int type, int first, int second)
			{
				this.layoutType = type;
				this.firstRef = first;
				this.secondRef = second;
			}

			@Override
			public String toString() {
				// layoutType indexes HORIZ_LAYOUT_LITERALS directly, so it must be a valid index
				// into that array.
				return CommonUtils.format("{0} {1} {2}", new Object[]{LayoutItem.HORIZ_LAYOUT_LITERALS[layoutType], new Integer(firstRef), new Integer(secondRef)} );
			}
		}

		public static interface MovementFunction
		{
		    public float getMovement(float elapsed);
		}

		public static interface FadeFunction
		{
		    public float getFade(float elapsed);
		}

		public static class VertLayout
		{
			int layoutType;
			int firstRef;
			int secondRef;
			
			VertLayout(int type, int first, int second)
			{
				this.layoutType = type;
				this.firstRef = first;
				this.secondRef = second;
			}
			
			@Override
			public String toString() {
				return CommonUtils.format("{0} {1} {2}", new Object[]{LayoutItem.VERT_LAYOUT_LITERALS[layoutType], new Integer(firstRef), new Integer(secondRef)} );
			}
		}

		/**
		 * Replica counts, offsets and focus are plain fields here, returned as they were set.
		 */
		public static class ReplicaChildItemLayout extends ChildItemLayout
		{
			
			public int countHoriz;
			public int countVert;
			public int offsetHoriz;
			public int offsetVert;
			public int absOffsetHoriz;
			public int absOffsetVert;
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
				// The end time is fixed when the effect starts; doEffect measures the remaining
				// fraction against it.
				effectEndTime = System.currentTimeMillis() + effectTime;
				// set the entrance or exit effect flag and clear the other one
				state = (entrance ? 0x8000 : 0x10000) | (state & ~0x18000);
				ItemContainer.this.startTimer();
				effectData = new Hashtable();
				Rect fromRect = null;
				int fromXOffset = xScrollOffset;
				int fromYOffset= yScrollOffset;
				
				// Only types 1 to 8 set a start rectangle. Any other type leaves fromRect null,
				// and the entrance branch reads fromRect.left.
				switch (effectType)
				{
				case 1:
					// Types 1 to 4 start just outside an edge: above the top, below the parent's
					// bottom, left of zero, or right of the parent's width.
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
					// Collapsing toward the bottom edge also shifts the vertical scroll offset by
					// height, so the content stays anchored while the item grows upward.
					fromRect = Rect.newRect(x, y + height, width, 0);
					fromYOffset += height;
					break;
				case 7:
					fromRect = Rect.newRect(x, y, 0, height);
					break;
				case 8:
					// Same as type 6, applied horizontally: a zero-width start at the right edge
					// with the horizontal offset shifted by width.
					fromRect = Rect.newRect(x + width, y, 0, height);
					fromXOffset += width;
					break;
				default:
					break;
				}
				// An entrance moves the item to its start geometry at once and animates back to
				// the current one. An exit keeps the current geometry and animates toward
				// fromRect.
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
		        // Fraction of the effect still remaining: 1 at start, falling to 0 at
		        // effectEndTime. For example, effectTime 400 with 100 ms left gives 0.25, so each
		        // value is 25% source and 75% target.
		        float multoffset = (float)(effectEndTime - time) / effectTime;
		        redraw();
		        Rect toRect = (Rect)effectData.get("torect");
		        Rect fromRect = (Rect)effectData.get("fromrect");
		        int fromXOffset = ((Integer)effectData.get("fromxoffset")).intValue();
		        int toXOffset = ((Integer)effectData.get("toxoffset")).intValue();
		        int fromYOffset= ((Integer)effectData.get("fromyoffset")).intValue();
		        int toYOffset = ((Integer)effectData.get("toyoffset")).intValue();
		        // On or after the end time, geometry and offsets snap exactly to the target and
		        // both effect flags are cleared, so rounding never leaves the item short of its
		        // final place.
		        if(time >= effectEndTime)
		        {
		            x = toRect.left;
		            y = toRect.top;
		            width = toRect.getWidth();
		            height = toRect.getHeight();
		            xScrollOffset = toXOffset;
		            yScrollOffset = toYOffset;
		            state &= ~0x18000;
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
		            if((state & 0x8000) != 0)
		                entranceEffectEnded();
		            else
		            if((state & 0x10000) != 0)
		                exitEffectEnded();
		        }
		        state &= ~0x10;
		        redraw();
			}
		}
		
		protected static class Movement
		{
			public int itemIndex;
		    public MovementFunction func;
		    public Rect sourceRect;
		    public Rect targetRect;
		    public long targetTime;
		    public long timeout;
		    public Movement(int itemIndex, Rect sourceRect, Rect targetRect, long targetTime, long timeout, MovementFunction func)
			{
				this.itemIndex = itemIndex;
				this.sourceRect = sourceRect;
				this.targetRect = targetRect;
				this.targetTime = targetTime;
				this.timeout = timeout;
				this.func = func;
			}
		}
		
		protected static class Fade
		{
			public int itemIndex;
		    public FadeFunction func;
		    public int sourceAlpha;
		    public int targetAlpha;
		    public long targetTime;
		    public long timeout;
		    public Fade(int itemIndex, int sourceAlpha, int targetAlpha, long targetTime, long timeout, FadeFunction func)
			{
				this.itemIndex = itemIndex;
				this.sourceAlpha = sourceAlpha;
				this.targetAlpha = targetAlpha;
				this.targetTime = targetTime;
				this.timeout = timeout;
				this.func = func;
			}
		}

        // Scrolling data
        public class ScrollData 
        {
	        // Scrolling members
	        public int xOrigin;
	        public int yOrigin;
	        public int xPageOrigin;
	        public int yPageOrigin;
	        public int xPageOffset;
	        public int yPageOffset;
	        int originX, originY;
	        double angle;
	        public float xScrollDelta;
	        public float yScrollDelta;
	        public int xScrollSpeed;
	        public int yScrollSpeed;
	        public int xScrollTarget;
	        public int yScrollTarget;
	        public int xDownPos;
	        public int yDownPos;
	        public boolean isDown;
	        public boolean isDrag;
	        public long scrollTime;
	        public long scrollTimeout;
	        public int xDownScroll;
	        public int yDownScroll;
	        boolean lineSet;
	        public int scrollType = 0;
        	public boolean wasNotYetReleased;

        	protected ScrollData()
        	{
        	    
        	}
        	
        	public void init()
        	{
        	    // In paged mode the page size is the extent of the items flagged with 2 that fit
        	    // inside the container, counting each replica shifted by j times its absolute
        	    // offset.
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
                    // The page is centred in the container. For example, width 240, items spanning
                    // 200 from minX 0 gives an origin of 0 - (240 - 200) / 2 = -20.
                    xOrigin = xPageOrigin = minX - (width - xPageOffset) / 2;
                    yOrigin = yPageOrigin = minY - (height - yPageOffset) / 2;
                    scroll(xScrollOffset, yScrollOffset, 0L);
        	    } else
	        	{
	        		boolean noRedrawButOnScroll = false;
	        		int newX = MainControl.ItemContainer.this.xScrollOffset;
	        		// With state bit 0x1000 set, an offset past the right limit is clamped to
	        		// scrollRect.right - width. Without it, the offset is reset to scrollRect.left
	        		// whenever the area extends beyond the view.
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
        	        // scroll() runs whenever the chosen target differs from the current offset.
        	        // The direct notify-and-redraw path runs only when they match and a reset was
        	        // flagged.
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
	            xOff -= originX;
	            yOff -= originY;
	            // With angle 0 this returns xOff unchanged, and normalizeY returns originY, which
	            // pins movement to the horizontal line.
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
	                	// Number of whole wrap periods past the left edge; the period is
	                	// scrollRect width minus container width. For example, with a 1000-wide
	                	// area and a 200-wide container the period is 800, so toXOff 900 gives 1
	                	// and wraps to 100.
	                	xD = (toXOff - scrollRect.left) / (scrollRect.getWidth() - width);

	                    // Integer division truncates toward zero, so a negative overshoot needs
	                    // one more step. For example, -50 / 800 is 0, becomes -1, and -50 wraps to
	                    // 750.
	                    if (toXOff < scrollRect.left)
	                        xD--;

	                	yD = (toYOff - scrollRect.top) / (scrollRect.getHeight() - height);

	                    if (toYOff < scrollRect.top)
	                        yD--;

	                    int tmp,
	                    	tmp2;
	                    // Wraps along the axis with more periods crossed and shifts the other axis
	                    // by the matching amount along the scroll line, so the point stays on the
	                    // line.
	                    if(Math.abs(xD) > Math.abs(yD))
	                    {
                    		tmp = xD * (scrollRect.getWidth() - width);
                    		tmp2 = roundFloat((float)(tmp * Math.sin(angle) / Math.cos(angle)));
                    		// Both counts are given the same sign, chosen by the direction of
                    		// travel along the line, so listeners get one cycle count for both
                    		// axes.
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
	                        // The drag start and scroll target move by the same amount as the
	                        // offset, so an ongoing drag or animation continues from the wrapped
	                        // position without a jump.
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
	                if((flags & 0x800) != 0 && (toXOff > scrollRect.right - width || toXOff < scrollRect.left))
	                {
	                	xD = (toXOff - scrollRect.left) / (scrollRect.getWidth() - width);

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
	            // The new offset is stored before the listeners run, so onScrollCycled and
	            // onScroll see it. onScrollCycled runs only when a wrap happened.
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
	            // The pending redraw area moves by old minus new offset, following the content as
	            // it shifts in the view.
	            int xDiff = xScrollOffset - toXOff;
	            int yDiff = yScrollOffset - toYOff;
	            redrawRect.move(xDiff, yDiff);
	            xScrollOffset = toXOff;
	            yScrollOffset = toYOff;
	        }

        }
	}
}
