package com.lanretec.framework.ui.layout;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.util.Vector;

public abstract class MainControl {
	
	/**
	 * Delay passed to the timer between animation frames while anything is still active.
	 */
	protected static int FRAME_TIMEOUT = 10; 
	protected static int screenWidth;
	protected static int screenHeight;
	
	public abstract static class ItemContainer extends Item implements SCTimer.SCTimerListener { 
		
		protected SCTimer motionTimer;
		protected Vector fades;
		protected Vector movements;
		/**
		 * Fixed ten slots. Layout references index this array directly.
		 */
		protected ChildItemLayout[] items = new ChildItemLayout[10];	
		protected ScrollData scrollData;
		protected EffectData effect;
		
		protected void startTimer() {
			// Reuses an existing timer and arms it with a zero delay.
			if(motionTimer==null) motionTimer = new SCTimer(this);
			motionTimer.setTimer(0L);
		}

		public void scTimerOnTimer(Object data) {
			if(scrollData!=null && scrollData.scrollType!=0) scrollData.doScroll();
			if(movements!=null && movements.size()>0) doMovement();
			if(fades!=null && fades.size()>0) doFades();
			// 0x18000: the item is fading in or out
			if(effect!=null && ( (state & 0x18000) !=0) ) effect.doEffect();
			// Must mirror the checks above. When no scroll, movement, fade or running effect
			// remains, the timer is not rearmed and frames stop until startTimer is called again.
			if( ( scrollData==null || scrollData.scrollType==0 )
				&& ( movements==null || movements.size()==0 )
				&& ( fades==null || fades.size()==0 ) && 
				(effect==null || ((state & 0x18000) ==0)) ) return;
			motionTimer.setTimer(FRAME_TIMEOUT);		
		}

		protected void stopTimer() {
			if(motionTimer!=null) {
				motionTimer.destroy();
				// Cleared so the next startTimer builds a new timer rather than using the
				// destroyed one.
				motionTimer = null;
			}
		}
		
		// parentRectFlags: 1/2/4 = parent left/right/center used horizontally, 0x10/0x20/0x40 = top/bottom/center vertically
		protected int calcLayout(Rect parentRect,int parentRectFlags,ChildItemLayout childItem,int itemIndex, boolean isChangeItem) {
			
			// Computes one child's box, margins included, from parentRect or from sibling boxes.
			// It returns parentRectFlags with any parent edge this child claimed. Once a
			// horizontal (or vertical) parent edge is flagged, only flagged edges of the parent
			// may be used on that axis. A refused or unresolved reference gives Integer.MIN_VALUE
			// for that size or coordinate. Margins are thousandths of the screen size: a left
			// margin of 50 on a 240 wide screen gives 240*50/1000 = 12.
			int marginl = 0, marginr = 0, margint = 0, marginb = 0;
			if(childItem.margins!=null) {
				marginl = MainControl.screenWidth*childItem.margins.left/1000;
				marginr = MainControl.screenWidth*childItem.margins.right/1000;
				margint = MainControl.screenHeight*childItem.margins.top/1000;
				marginb = MainControl.screenHeight*childItem.margins.bottom/1000;
			}
			
			int itemWidth = childItem.item.width + marginl + marginr;
			int itemHeight = childItem.item.height + margint + marginb;
			Rect horizFirstRef = parentRect;
			Rect horizSecRef = parentRect;
			Rect vertFirstRef = parentRect;
			Rect vertSecRef = parentRect;
						
			// horizontal layout
			if(childItem.horizLayout!=null) {
				
				// With a horizontal layout the width is thousandths of the screen width and
				// includes the margins, which setSize below takes off again. Span types 5 to 8
				// replace this width.
				itemWidth = MainControl.screenWidth*childItem.width/1000;
				
				if(childItem.horizLayout.firstRef!=-2 && childItem.horizLayout.firstRef!=-1) {
					int refIndex = childItem.horizLayout.firstRef;
					if(refIndex==-3) {
						// -3 means the previous child. The first child has none, so it throws. -1
						// and -2 keep the parent rect.
						refIndex = itemIndex-1;
						if(refIndex<0 || refIndex>=items.length) {
							String msg = CommonUtils.format("Referencing invalid index {0} in item {1}",new Object[] {new Integer(refIndex),getItemPath()});
							throw new RuntimeException(msg);
						}
					}
					ChildItemLayout horizFirstRefLayout = items[refIndex];
					// A sibling that is not yet defined is replaced by the parent rect, so the
					// parent's edge flags then decide the result.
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
				
				
				switch(childItem.horizLayout.layoutType) {
				case 5:
					// The span is unresolved when a reference is missing or uses a parent edge the
					// flags do not allow. With no flags yet, the parent's right edge is accepted
					// as second reference only when the first reference is a sibling.
					if(horizSecRef==null || (horizSecRef==parentRect && (parentRectFlags & 2)==0 && ((parentRectFlags & 7)!=0 || horizSecRef==horizFirstRef)) 
							|| horizFirstRef==null || (horizFirstRef==parentRect && (parentRectFlags & 1)==0)) {
						// With both references on the parent, the child takes the full parent
						// width and claims both sides.
						if(horizSecRef==parentRect && horizFirstRef==parentRect) { itemWidth = parentRect.getWidth(); parentRectFlags |= 3; }
						else itemWidth = Integer.MIN_VALUE;
					}
					else {
						itemWidth = horizSecRef.right - horizFirstRef.left;
						if((parentRectFlags & 7)==0) {
							if(horizSecRef==parentRect) parentRectFlags |= 2;
							else if(horizFirstRef==parentRect) parentRectFlags |= 1;
						}
					}
				break;
				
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

				// Vertical rules mirror the horizontal ones, with 0x10 top, 0x20 bottom, 0x40
				// center and 0x70 as the axis mask. The height is thousandths of the screen
				// height.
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
			
			// Resizes only when both sizes resolved. The size is then read back so positioning
			// uses the size the item actually took.
			if(isChangeItem && (itemWidth!=Integer.MIN_VALUE) && (itemHeight!=Integer.MIN_VALUE)) {
				childItem.item.setSize(itemWidth - marginl - marginr, itemHeight - margint -  marginb);
				if(childItem instanceof ReplicaChildItemLayout && layoutItem!=null) layoutItem.onLayoutReplica(childItem.item);
				itemWidth = childItem.item.getWidth() + marginl + marginr;
				itemHeight = childItem.item.getHeight() + margint +  marginb;
			}
			
			// Without a horizontal layout the item keeps its current x, shifted by the margin so
			// the box covers it.
			int itemX = childItem.item.x - marginl;
			if(childItem.horizLayout!=null) {
				// Starts unresolved, so an unknown layout type or a refused reference leaves x
				// undefined.
				itemX = Integer.MIN_VALUE;
				switch(childItem.horizLayout.layoutType) {
				case 0:
					if(horizFirstRef.right != Integer.MIN_VALUE && (horizFirstRef!=parentRect || (parentRectFlags & 2)!=0 || (parentRectFlags & 7)==0)) {
						itemX = horizFirstRef.right;
						if(horizFirstRef==parentRect && (parentRectFlags & 7)==0) parentRectFlags |= 2;
					}
				break;
				
				case 1:
					if(horizFirstRef.right != Integer.MIN_VALUE && (horizFirstRef!=parentRect || (parentRectFlags & 2)!=0 || (parentRectFlags & 7)==0)) {
						// Right edge on the reference's right edge: right 240, width 40 gives x =
						// 200.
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
						// Reference center 120 and width 50 give x = 95.
						itemX = horizFirstRef.getCenterX() - itemWidth / 2;
						if(horizFirstRef==parentRect && (parentRectFlags & 7)==0) parentRectFlags |= 4;
					}
				break;			
					
				case 5:
					if(itemWidth!=Integer.MIN_VALUE) {
						itemX = horizFirstRef.left;
						// A span wider than the item centres it: a span from 0 to 100 with width
						// 60 gives x = 20. A wider item starts at the first edge and runs past the
						// second.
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
			
			// The item is moved only when both coordinates resolved.
			if(isChangeItem && (itemX != Integer.MIN_VALUE) && (itemY!=Integer.MIN_VALUE)) {
				childItem.item.setPosition(itemX+marginl, itemY+margint);
			}
			
			// Stored even when parts are still Integer.MIN_VALUE, so dependent children can see
			// that this box is unresolved.
			childItem.calcedRect.setRect(itemX, itemY, itemWidth, itemHeight);
			if(childItem instanceof ReplicaChildItemLayout) {
				ReplicaChildItemLayout rep = (ReplicaChildItemLayout) childItem; 
				// Offsets are thousandths of the screen size. A zero offset leaves the previous
				// absolute value unchanged.
				if(rep.offsetHoriz!=0) rep.absOffsetHoriz = MainControl.screenWidth*rep.offsetHoriz/1000;
				if(rep.offsetVert!=0) rep.absOffsetVert = MainControl.screenHeight*rep.offsetVert/1000;
			}
			
			// parentRectFlags is a local copy, so edges claimed here reach later children only
			// through this return value.
			return parentRectFlags;
		}
		
	}// public abstract static class ItemContainer extends Item implements SCTimer.SCTimerListener { 
	
	
}
