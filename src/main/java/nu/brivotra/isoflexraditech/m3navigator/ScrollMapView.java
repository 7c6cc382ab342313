/*
 * Shows a window of a map bitmap scaled by a zoom ratio, and turns touches into pans, zooms and
 * listener events. The window's top-left (imgSrcX, imgSrcY) and zoomRatio are shared by two
 * methods: onDraw draws from them, and onTouchEvent changes them while dragging and uses them to
 * turn release points into bitmap pixels. A drag's kind is fixed when it first moves more than 10
 * px and depends on where it started: the left strip zooms, the bottom strip flicks, and anywhere
 * else pans.
 */
package nu.brivotra.isoflexraditech.m3navigator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ScrollMapView extends View {
	/**
	 * Receives gesture results. Click points are in bitmap pixels, while flick points are the raw
	 * view coordinates where the touch began.
	 */
	public interface OnSMVEventListener{
		public static final int FLICK_DIRECTION_NONE=0;
		public static final int FLICK_DIRECTION_LEFT=1;
		public static final int FLICK_DIRECTION_RIGHT=2;
		public static final int FLICK_DIRECTION_UP=3;
		public static final int FLICK_DIRECTION_DOWN=4;
		public void onShortClick(float xpos,float ypos);
		public void onLongClick(float xpos,float ypos);
		public void onFlick(float xpos,float ypos,int direction);
		public void onZoomRatioChange(float ratio);
	};
	
	private OnSMVEventListener m_evlistener;

	
	/**
	 * Top-left of the visible window in bitmap pixels. zoomRatio is bitmap pixels per view pixel,
	 * so 2.0 shows twice the area at half size.
	 */
	private int imgSrcX=0;
	private int imgSrcY=0;
	private float zoomRatio=1.0f;
	
	private Bitmap targetimg=null;
	
	private Bitmap bm_flickbar = null;
	private Bitmap bm_zoombar = null;
	
	enum TouchHandleState{
		NONE,SHORTCLICK,LONGCLICK,MOVING,FLICK_MOVING,ZOOM_MOVING
	}
	
	private TouchHandleState touchstate = TouchHandleState.NONE;
	
	private float firstCursorX;
	private float firstCursorY;
	private float firstZoomR;
	private float lastCursorX;
	private float lastCursorY;
	
	private final int zoombar_eventarea_width=100;
	private final int flickbar_eventarea_height=100;
	
	public ScrollMapView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		Log.d("M3Navi","MapView:construct");
	}
	
	public ScrollMapView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		setBackgroundColor(Color.BLACK);
		// The bar images are decoded only in this constructor; onDraw draws them during zoom and
		// flick drags.
		bm_flickbar = BitmapFactory.decodeResource(context.getResources(), R.drawable.flickbar);
		bm_zoombar = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoombar);
		Log.d("M3Navi","MapView:constructWithAttrs");
	}

	public ScrollMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.BLACK);
		Log.d("M3Navi","MapView:constructWithAttrsDefstyle");
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setBitmapImg(Bitmap bm)
	{
		targetimg = bm;
	}
	
	
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Paint paint = new Paint();

		if(targetimg != null){
			
			
			int bmp_w = targetimg.getWidth();
			int bmp_h = targetimg.getHeight();
			
			// The window spans the view's size times the zoom. Near the right or bottom edge it is
			// cut to what is left of the bitmap and the destination shrinks to match: a 1000 px
			// wide bitmap at imgSrcX 400, with a 480 px view and zoom 2, copies 600 source pixels
			// into 300 view pixels.
			int dsrc_w = (int)(getWidth() * zoomRatio);
			int dsrc_h = (int)(getHeight() * zoomRatio);
			
			int cpysrc_w,cpysrc_h;
			
			if(bmp_w < imgSrcX){
				cpysrc_w = 0;
			}
			else{
				if( (bmp_w - imgSrcX) < dsrc_w){
					cpysrc_w = bmp_w - imgSrcX;
				}
				else{
					cpysrc_w = dsrc_w;
				}
			}
			
			if(bmp_h < imgSrcY){
				cpysrc_h = 0;
			}
			else{
				if( (bmp_h - imgSrcY) < dsrc_h){
					cpysrc_h = bmp_h - imgSrcY;
				}
				else{
					cpysrc_h = dsrc_h;
				}
			}
			
			
			int cpydst_w;
			int cpydst_h;
			cpydst_w = (int)(cpysrc_w==dsrc_w ? getWidth() : (cpysrc_w/zoomRatio));
			cpydst_h = (int)(cpysrc_h==dsrc_h ? getHeight() : (cpysrc_h/zoomRatio));
			
			Rect srcRect = new Rect(imgSrcX,imgSrcY,imgSrcX+cpysrc_w,imgSrcY+cpysrc_h);
			Rect dstRect = new Rect(0,0,cpydst_w,cpydst_h);
			
			canvas.drawBitmap(targetimg, srcRect, dstRect, paint);
			
			if(touchstate == TouchHandleState.FLICK_MOVING){
				Rect RectFlickBar = new Rect(0,getHeight()-60,getWidth(),getHeight());
				Rect RectSrcFlickBar = new Rect(0,0,bm_flickbar.getWidth(),bm_flickbar.getHeight());
				paint.setAlpha(128);
				canvas.drawBitmap(bm_flickbar, RectSrcFlickBar, RectFlickBar, paint);
			}
			else if(touchstate == TouchHandleState.ZOOM_MOVING){
				Rect RectZoomBar = new Rect(0,0,60,getHeight());
				Rect RectSrcZoomBar = new Rect(0,0,bm_zoombar.getWidth(),bm_zoombar.getHeight());
				paint.setAlpha(128);
				canvas.drawBitmap(bm_zoombar, RectSrcZoomBar, RectZoomBar, paint);
			}
			
		}
		else{
			paint.setColor(Color.WHITE);
			paint.setTextSize(paint.getTextSize()*2);
			canvas.drawText("No Map Information Available", 10, 30, paint);
		}
	}
	
	/**
	 * Clamps the window origin into the bitmap: negatives become 0, and values past the width or
	 * height become that size minus one. Does nothing before a bitmap is set.
	 */
	public void setHoleTopLeft(int xpos,int ypos)
	{
		if(targetimg != null){
			imgSrcX = xpos;
			imgSrcY = ypos;
			int imgWidth = targetimg.getWidth();
			int imgHeight = targetimg.getHeight();
			if(imgSrcX< 0){
				imgSrcX = 0;
			}
			if(imgSrcY < 0){
				imgSrcY = 0;
			}
			if(imgSrcX > imgWidth){
				imgSrcX = imgWidth - 1;
			}
			if(imgSrcY > imgHeight){
				imgSrcY = imgHeight - 1;
			}
		}
	}
	
	public int getHoleLeft()
	{
		return imgSrcX;
	}
	
	public int getHoleTop()
	{
		return imgSrcY;
	}
	
	/**
	 * Non-positive ratios are ignored, and the ratio in effect is returned.
	 */
	public float setZoomRatio(float ratio)
	{
		if(ratio > 0.0f){
			zoomRatio = ratio;
		}
		return zoomRatio;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		
		int eventcode=event.getAction();
		float xpos;
		float ypos;
		
		xpos = event.getX();
		ypos = event.getY();
		
		if(eventcode == MotionEvent.ACTION_DOWN){
			touchstate = TouchHandleState.SHORTCLICK;
			firstCursorX = xpos;
			firstCursorY = ypos;
			firstZoomR = zoomRatio;
			lastCursorX = xpos;
			lastCursorY = ypos;
		}
		else if(eventcode == MotionEvent.ACTION_UP){
			// A press held past the long-press timeout without moving is a long click.
			if(touchstate == TouchHandleState.SHORTCLICK && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()){
				touchstate = TouchHandleState.LONGCLICK;
			}
			if(touchstate == TouchHandleState.SHORTCLICK){
				Log.d("M3Navi","MapView:TouchEv:Issue ShortClick");
				if(m_evlistener != null){
					// Converts the view point into bitmap pixels: a tap at x 100 with zoom 2 and
					// imgSrcX 300 reports 500.
					m_evlistener.onShortClick(xpos*zoomRatio+imgSrcX,ypos*zoomRatio+imgSrcY);
				}
			}
			else if(touchstate == TouchHandleState.LONGCLICK){
				Log.d("M3Navi","MapView:TouchEv:Issue LongClick");
				if(m_evlistener != null){
					m_evlistener.onLongClick(xpos*zoomRatio+imgSrcX,ypos*zoomRatio+imgSrcY);
				}
			}
			else if(touchstate == TouchHandleState.FLICK_MOVING){
				Log.d("M3Navi","MapView:TouchEv:Issue Flick");
				// Only horizontal travel of more than 100 px between press and release counts; a
				// shorter release reports nothing.
				if(firstCursorX - xpos > 100){
					if(m_evlistener != null){
						m_evlistener.onFlick(firstCursorX,firstCursorY, OnSMVEventListener.FLICK_DIRECTION_LEFT);
					}
				}
				else if(xpos - firstCursorX > 100){
					if(m_evlistener != null){
						m_evlistener.onFlick(firstCursorX,firstCursorY, OnSMVEventListener.FLICK_DIRECTION_RIGHT);
					}
				}
			}
			else if(touchstate == TouchHandleState.ZOOM_MOVING){
				Log.d("M3Navi","MapView:TouchEv:Issue Zoom");
				
				if(m_evlistener != null){
					m_evlistener.onZoomRatioChange(zoomRatio);
				}
			}
			// Resetting the state and redrawing removes the bar overlay.
			touchstate = TouchHandleState.NONE;
			invalidate();
		}
		else if(eventcode == MotionEvent.ACTION_MOVE){
			if( (touchstate != TouchHandleState.MOVING)&&
				(touchstate != TouchHandleState.ZOOM_MOVING)&&
				(touchstate != TouchHandleState.FLICK_MOVING)){
				// Moving more than 10 px on either axis ends the click and fixes the drag kind
				// from where the touch started, using the 100 px strips.
				if( (Math.abs(firstCursorX-xpos)>10)||
					(Math.abs(firstCursorY-ypos)>10)){
					
					if(firstCursorX < zoombar_eventarea_width){
						touchstate = TouchHandleState.ZOOM_MOVING;
					}
					else if(firstCursorY > getHeight()-flickbar_eventarea_height){
						touchstate = TouchHandleState.FLICK_MOVING;
					}
					else{
						touchstate = TouchHandleState.MOVING;
					}
				}
			}
			
			if(touchstate == TouchHandleState.ZOOM_MOVING){
				// Each 200 px of vertical drag changes the zoom by 1.0 from its value at press,
				// kept within 0.1 to 10: starting at 1.0, dragging down 100 px gives 1.5.
				float diff = (ypos - firstCursorY)/200.0f;
				zoomRatio = firstZoomR + diff;
				if(zoomRatio < 0.1){
					zoomRatio = 0.1f;
				}
				else if(zoomRatio > 10.0){
					zoomRatio = 10.0f;
				}
			}
			else if(touchstate == TouchHandleState.FLICK_MOVING){
				// flick direction is evaluated on release
			}
			else if(touchstate == TouchHandleState.MOVING){
				int tmpX;
				int tmpY;

				// Pans by the movement since the last event, scaled to bitmap pixels and
				// subtracted so the map follows the finger. Updating lastCursor afterwards makes
				// each step incremental.
				tmpX = (int)(imgSrcX - (int)(xpos-lastCursorX)*zoomRatio);
				tmpY = (int)(imgSrcY - (int)(ypos-lastCursorY)*zoomRatio);
				setHoleTopLeft(tmpX, tmpY);
				lastCursorX = xpos;
				lastCursorY = ypos;
			}
			invalidate();
		}
		// Returning true keeps the gesture's move and release events coming to this view.
		return true;
	}
	
	public void setOnSMVEventListener(OnSMVEventListener evlistener)
	{
		m_evlistener = evlistener;
	}
}
