/*
 * Hosts a candlestick chart on a SurfaceView and turns touch and trackball input into chart
 * actions: horizontal scroll, pinch zoom, cursor moves, drawing and dragging chart objects, and
 * opening order action dialogs. The ChartCandleStick and this view are both registered as surface
 * callbacks, so the chart draws on this surface. Cursor price and position go to the hosting
 * ChartActivity, which every cast here requires as the context. Moving-average and Bollinger
 * values go to a price listener on that listener's own handler. A loading dialog shown at
 * construction is dismissed when setMarketData arrives, and the ChartSettings singleton's
 * period-change flag decides whether settings are persisted or reverted.
 */
package com.garvatix.ifx.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garvatix.Log;
import com.garvatix.chart.BollingerBands;
import com.garvatix.chart.ChartCandleStick;
import com.garvatix.chart.ChartSettings;
import com.garvatix.chart.IChartScrollListener;
import com.garvatix.chart.Market;
import com.garvatix.chart.MarketDetail;
import com.garvatix.chart.MovingAverage;
import com.garvatix.chart.objects.ActiveChartObject;
import com.garvatix.chart.objects.ActiveChartObjectInfoDTO;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.chart.objects.ActivePoint;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ChartActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;

import java.util.List;

public class ChartView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Loading dialog that the back key can still close, even though it is made non-cancelable.
     * show() does nothing while canBeShown is false.
     */
    public class CustomProgressDialog extends CheckableProgressDialog {

        public CustomProgressDialog(ChartView chartView) {
            super(chartView.getContext());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            // Back while disconnected closes both the dialog and the hosting activity. Back while
            // a period change is pending rolls the settings back and restarts the price poll timer
            // instead. Any other key or state goes to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!Controller.getInstance().isConnected()) {
                    dismiss();
                    ((ChartActivity)getContext()).finish();
                    return true;
                }
                ChartSettings settings = ChartSettings.getInstance();
                if (settings.isPeriodChanged) {
                    settings.revertSettings(getContext());
                    ((ChartActivity)getContext()).restartHistoricalPricePollTimer();
                    dismiss();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void show() {
            if(canBeShown) {
                super.show();
            }
        }

        private boolean canBeShown = true;

        public void setCanBeShown(boolean canBeShown) {
            this.canBeShown = canBeShown;
        }
    }

	private ChartCandleStick chart = null;
	
	private static final String TAG = "ChartView";
	/**
	 * dx and dy are the reference touch point for scroll deltas. scroll carries one move's delta
	 * to the chart and is reset to 0 after each use.
	 */
	private float dx = 0, dy = 0, scroll = 0;
	/**
	 * -1 means no pointer is being tracked.
	 */
	private int activePointerId = -1;
	private ActivePoint activePoint;
	private enum Mode {normal, zoom}; 
	private Mode mode = Mode.normal;
	/**
	 * Finger spacing at the last accepted zoom step. The next spacing is divided by it to get the
	 * pinch direction.
	 */
	private float oldDist = 0f; 
	private ActiveChartObject activeObject;
	private CursorMovingChangedListener listener;
	private String objectName;

	private int objectType;
	/**
	 * Static, so every constructor that sets it overwrites the value for all instances.
	 */
	private static String CHART_DATA_LOAD_IN_PROGRESS;
	private ChartCandleStick.ICurrentPriceChanged priceChangedListener;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Touches with y below this line, in the cursor controller strip at the bottom, start cursor
	 * moving. For example, a height of 800 and a controller height of 100 give 700, so a touch at
	 * y 750 starts it.
	 */
	private float cursorMoveOffset = 0;
	/**
	 * Minimum change in finger spacing, in pixels, before a pinch is treated as a zoom step.
	 */
	private static final int CHART_ZOOM_TOLERANCE = 4;
	/**
	 * Delay in milliseconds before the trackball-driven cursor is hidden.
	 */
	private static final int CURSOR_CONTROLLER_VISIBILITY_TIMEOUT = 1000;
	
	/**
	 * Posted again on every trackball move, so the cursor is turned off only after a full timeout
	 * with no movement.
	 */
	private final Runnable hideCursorControllerRunable = new Runnable() {
		
		@Override
		public void run() {
			removeCallbacks(hideCursorControllerRunable);
            setCursorMovingMode(false);
		}
	};

    /**
     * Read from the theme by initStyles and applied to chart objects by applyStyle.
     */
    private int triangleColor, rectangleColor, ellipseColor, trendLine1Color, trendLine2Color, strendLine1Color, strendLine2Color;
	
	public ChartView(Context context) {
		super(context);
        initStyles(context);
		CHART_DATA_LOAD_IN_PROGRESS = context.getResources().getString(R.string.chart_loading);
		// This constructor builds the chart without a density argument. The other two pass the
		// display density.
		chart = new ChartCandleStick(context);
		getHolder().addCallback(chart);
		getHolder().addCallback(this);
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setMessage(CHART_DATA_LOAD_IN_PROGRESS);
	    progressDialog.setCancelable(false);
		// The loading dialog appears as soon as the view exists and stays up until setMarketData
		// dismisses it.
		ActivityHelper.showDialogWithUIFlags(progressDialog, (ChartActivity)getContext());
	}
    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyles(context);
        CHART_DATA_LOAD_IN_PROGRESS = context.getResources().getString(R.string.chart_loading);
        chart = new ChartCandleStick(context, context.getResources().getDisplayMetrics().density);
        getHolder().addCallback(chart);
        getHolder().addCallback(this);
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(CHART_DATA_LOAD_IN_PROGRESS);
        progressDialog.setCancelable(false);
        ActivityHelper.showDialogWithUIFlags(progressDialog, (ChartActivity)getContext());
    }
	/**
	 * Unlike the other constructors, this one creates no progress dialog and does not set the
	 * loading text, so progressDialog stays null.
	 */
	public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        initStyles(context);
        chart = new ChartCandleStick(context, context.getResources().getDisplayMetrics().density);
        getHolder().addCallback(chart);
        getHolder().addCallback(this);
	}

    /**
     * Colors are read from the CandleChartAttrs styleable. The defaults are opaque ARGB.
     */
    private void initStyles(Context context){
        // No AttributeSet is passed, so the colors come from the current theme. recycle() must run
        // afterwards to return the TypedArray.
        final TypedArray a = context.obtainStyledAttributes(
                R.styleable.CandleChartAttrs);
        trendLine1Color = a.getColor(R.styleable.CandleChartAttrs_chart_trend_line1_color, 0xffff0000);
        trendLine2Color = a.getColor(R.styleable.CandleChartAttrs_chart_trend_line2_color, 0xff00ff00);
        strendLine1Color = a.getColor(R.styleable.CandleChartAttrs_chart_strend_line1_color, 0xffff0000);
        strendLine2Color = a.getColor(R.styleable.CandleChartAttrs_chart_strend_line2_color, 0xff00ff00);
        rectangleColor = a.getColor(R.styleable.CandleChartAttrs_chart_rectangle_color, 0xffff0000);
        triangleColor = a.getColor(R.styleable.CandleChartAttrs_chart_triangle_color, 0xff0000ff);
        ellipseColor = a.getColor(R.styleable.CandleChartAttrs_chart_ellipse_color, 0xffffff00);
        a.recycle();
    }

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Trackball X is a relative motion. Multiplying it by the precision gives the cursor
			// step, for example 0.5 × 6 = 3 positions. Each move re-arms the hide timer.
			float step = event.getX() * event.getXPrecision();
			setTrackballCursorMovingMode(true);
			setCursorPosition(getCursorPosition() + (int) step);
		}
		return super.onTrackballEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		final float x = event.getX(0);
		final float y = event.getY(0);
		// The first switch masks the action to handle second fingers. The second switch compares
		// the raw action, so pointer down and up values, which carry index bits, never match its
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	// A second finger switches to zoom and records the starting spacing.
	        	mode = Mode.zoom;
	            oldDist = spacing(event);
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
	            // Lifting one finger goes back to normal mode and moves the scroll reference to a
	            // finger still down, so the next move does not jump. If the lifted finger was the
	            // tracked one, the other of indices 0 and 1 is used.
	            mode = Mode.normal;
	            // Extract the index of the pointer that left the touch sensor
	            int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>  MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	            if (activePointerId == event.getPointerId(pointerIndex)) {
	                Log.chart(TAG, "Initial pointer finger is going up");
	                int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	                dx = event.getX(newPointerIndex);
	                dy = event.getY(newPointerIndex);
	            } else {
	                dx = x;
	                dy = y;
	            }
	            break;  
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
            // Touch-down is resolved in priority order: a handle of the active object, then a new
            // object in design mode, then an order object, and finally the cursor or scroll
            // reference.
            if (activeObject != null) {
            	activePoint = activeObject.getActivePoint(x, y);
            	if (activePoint == null) {
            		// A touch away from every handle finishes the active object: its info is saved
            		// and design mode ends, so handling continues below.
            		setDesignMode(false);
            	} else {
            		break;
            	}
            }
            if (chart.isDesignedMode()) {
            	// The new object starts with its begin and end at the touch point, and the
            	// following moves stretch the end point.
            	activeObject = chart.attachObject(objectName, objectType);
            	activeObject.setBeginPointF(new PointF(x, y));
            	activeObject.setEndPointF(new PointF(x, y));
            	activeObject.setDesignMode(true);
                applyStyle(activeObject);
            	break;
            }
            ActiveOrderChartObject activeOrderChartObject = chart.getActiveOrderChartObject(x, y);
            if (activeOrderChartObject != null) {
            	// The order object's action dialog opens while order objects are faded by the
            	// parent order id. Dismissing the dialog unfades them.
            	activeOrderChartObject.showActionDialog(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						chart.unfadeActiveOrderChartObjects();
					}
				});
            	chart.fadeActiveOrderChartObjects(activeOrderChartObject.getParentOrderId());
            	break;
            }
            dx = x;
            dy = y;
            activePointerId = event.getPointerId(0);
            // Touches above the controller strip only record the scroll reference and do not move
            // the cursor.
            if (y > cursorMoveOffset) {
	            setCursorMovingMode(true);
	            chart.moveCursorTo(x, scroll);
	            ((ChartActivity)getContext()).setCursorPrice(chart.getCursorPrice());
	            ((ChartActivity)getContext()).setCursorPosition(chart.getCursorPosition());
	            // The moving average takes precedence, so Bollinger bands are pushed only when
	            // moving averages are off.
	            if (ChartSettings.getInstance().isUseMa()) {
	            	setMovingAverage(chart.getCursorPrice(), chart.getMovingAverage());
                } else if (ChartSettings.getInstance().isUseBollingerBands()) {
	            	setBollingerBands(chart.getBollingerBands());
                }
            }
            break;
		case MotionEvent.ACTION_MOVE:
			// Dragging a handle reshapes the active object and redraws it.
			if (activePoint != null && activeObject != null) {
				activeObject.proceedActivePoint(activePoint, x, y);
				chart.refresh();
				((ChartActivity)getContext()).setCursorPosition(chart.getCursorPosition());
				break;
			}
			// If design mode is on but there is no object, design mode is ended.
			if (chart.isDesignedMode()) {
        		if (activeObject != null) {
        			activeObject.setEndPointF(new PointF(x, y));
        		} else {
        			setDesignMode(false);
        		}
            	chart.refresh();
				break;
			}
			if (mode == Mode.normal) {
				// A move counts only once it passes the chart's X tolerance, and dx advances only
				// then, so small moves add up. With a tolerance of 5 and dx at 100, a move to 103
				// is ignored and a move to 106 scrolls by 6 and sets dx to 106.
				if (chart.getTouchToleranceX() < Math.abs(x - dx)) {
					scroll += x - dx;
					// The same delta either scrolls the chart or, in cursor mode, moves the
					// cursor.
					if (!isCursorMoving()) {
						chart.scrollHorizontal(scroll);
					} else {
						setCursorMovingMode(true);
						chart.moveCursorTo(x, scroll);
					}
					scroll = 0;
					  ((ChartActivity)getContext()).setCursorPrice(chart.getCursorPrice());
					  ((ChartActivity)getContext()).setCursorPosition(chart.getCursorPosition());
				      if (ChartSettings.getInstance().isUseMa()) {
				   	   setMovingAverage(chart.getCursorPrice(), chart.getMovingAverage());
				      } else if (ChartSettings.getInstance().isUseBollingerBands()) {
					  setBollingerBands(chart.getBollingerBands());
                      }
					dx = x;
				}
	         } else {
	        	 float newDist = spacing(event);
	        	 // Spacing changes under 4 px are ignored and do not update oldDist. Going from
	        	 // 200 to 210 gives a ratio of 1.05, so a zoom-in step of 1.06 is used if the
	        	 // chart says a zoom is required. oldDist is updated before that check.
	        	 if (Math.abs(newDist - oldDist) < CHART_ZOOM_TOLERANCE) break;
	        	 float scale = newDist / oldDist;
	        	 oldDist = newDist;
	        	 if (!chart.isZoomRequired(scale)) break;
	        	 // zoom in fixed steps, depending only on the pinch direction
	        	 scale = scale < 1 ? 0.97f : 1.06f;
	        	 Log.chart(TAG, "Start zoom. Scale = " + scale);
	        	 chart.setZoomEffect(scale);
	         }
			break;
		case MotionEvent.ACTION_UP:
			// Releasing after a handle drag applies the final point and keeps the object active.
			if (activePoint != null && activeObject != null) {
				activeObject.proceedActivePoint(activePoint, x, y);
				((ChartActivity)getContext()).setCursorPosition(chart.getCursorPosition());
				break;
			}
			if (chart.isDesignedMode()) {
				if (activeObject != null) {
					activeObject.setEndPointF(new PointF(x, y));
				}
				((ChartActivity)getContext()).setCursorPosition(chart.getCursorPosition());
				chart.refresh();
				break;
			}
            // A plain release clears the gesture state and hides the cursor.
            mode = Mode.normal;
            dx = 0;
            dy = 0;
            activePointerId = -1;
            setCursorMovingMode(false);
            Log.chart(TAG, "ACTION_UP: Start X= " + dx + " Y= " + dy);
			break;
		case MotionEvent.ACTION_CANCEL:
            // Cancel also finishes any object being drawn, saving its info through
            // setDesignMode(false).
            mode = Mode.normal;
			if (chart.isDesignedMode()) {
				setDesignMode(false);
				((ChartActivity)getContext()).setCursorPosition(chart.getCursorPosition());
				break;
			}
            setCursorMovingMode(false);
            activePointerId = -1;
			break;
		}
		return true;
	}

    /**
     * The name match runs first. A type of 3, 4 or 5 then overrides any color set by name.
     */
    private void applyStyle(ActiveChartObject object) {
        String name = object.getName();
        int type = object.getType();
        if("TL1".equals(name)){
            object.setLineColor(trendLine1Color);
        } else if("TL2".equals(name)){
            object.setLineColor(trendLine2Color);
        }else if("STL1".equals(name)){
            object.setLineColor(strendLine1Color);
        } else if("STL2".equals(name)){
            object.setLineColor(strendLine2Color);
        }
        switch (type){
            case 4:
                object.setLineColor(rectangleColor);
                break;
            case 5:
                object.setLineColor(ellipseColor);
                break;
            case 3:
                object.setLineColor(triangleColor);
                break;
        }
    }

    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Recomputed on every surface size change, so the controller strip follows the current
		// height.
		cursorMoveOffset = height - chart.getCursorControllerHeight();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
	
	/**
	 * Updates the chart, notifies the listener with the new state and requests a redraw.
	 */
	public void setCursorMovingMode(boolean mode) {
		chart.setCursorMovingMode(mode);
		if (this.listener != null) {
			listener.cursorMovingChanged(mode);
		}
		invalidate();
	}
	
	public void setTrackballCursorMovingMode(boolean mode) {
		removeCallbacks(hideCursorControllerRunable);
		postDelayed(hideCursorControllerRunable, CURSOR_CONTROLLER_VISIBILITY_TIMEOUT);
		setCursorMovingMode(mode);
	}
	 
	/**
	 * Unregisters both surface callbacks and drops the listeners. The chart field itself is kept,
	 * so the cursor methods still reach it.
	 */
	public void release() {
		getHolder().removeCallback(chart);
		getHolder().removeCallback(this);
		progressDialog = null;
		chart.release();
		listener = null;
		priceChangedListener = null;
	}
	
	public int getCursorPosition() {
		return chart != null ? chart.getCursorPosition() : 0;
	}

	public void setCursorPosition(int position) {
		if (chart != null) {
			chart.setCursorPosition(position);
		}
	}

	public void setMarketInformationDTO(ApiMarketInformationDTO marketInformationDTO) {
		chart.setMarketInformationDTO(marketInformationDTO);
	}

	public boolean isCursorMoving() {
		return chart.isCursorMoving();
	}
	
    /** Determine the space between the first two fingers */
    private int spacing(MotionEvent event) {
    	if (event.getPointerCount() > 1) {
	        float x = event.getX(0) - event.getX(1);
	        float y = event.getY(0) - event.getY(1);
	        return (int) Math.sqrt(x * x + y * y);
    	}
    	return 1;
    }
    
    public void clean() {
        // Closes the loading dialog and rolls back a period change that has not yet been
        // persisted.
        progressDialog.dismiss();
        if (ChartSettings.getInstance().isPeriodChanged) {
        	ChartSettings.getInstance().revertSettings(getContext());
        }
    }
    
    public void applyPeriodChange() {
        Log.chart(TAG, "Applying period change");
        // Shows the loading dialog and has the activity reload the data. The period-change flag is
        // then set, so the next setMarketData persists it or back/clean reverts it. Drawn objects
        // are cleared because they belong to the old data.
        ActivityHelper.showDialogWithUIFlags(progressDialog, (ChartActivity)getContext());
        ChartSettings cs = ChartSettings.getInstance();
        ((ChartActivity)getContext()).refreshChart();
        cs.isPeriodChanged = true; 
        setDesignMode(false);
        chart.clearObjects();
    }
    
    public void applySettingsChange() {
        Log.chart(TAG, "Applying settings changes");
        chart.applySettingsChange();
    }
    
    public void applyPriceTypeChange() {
    	// Does nothing unless ChartSettings reports a price type change.
    	if (ChartSettings.getInstance().isPriceTypeChanged()) {
    		Log.chart(TAG, "Applying price type change");
    		ActivityHelper.showDialogWithUIFlags(progressDialog, (ChartActivity)getContext());
    		((ChartActivity)getContext()).refreshChart();
            setDesignMode(false);
            chart.clearObjects();		        		
    	}
    }
    
	public void setMarketData(Market m, final String chartPeriodText) {		
		// The dismiss is posted through a new Handler on the calling thread's Looper, so this must
		// be called on a thread that has one.
		new Handler().post(new Runnable() {	
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}				
			}
		});
		chart.setMarketData(m);
		chart.setChartPeriodText(chartPeriodText);
        // A pending period change is saved only once its data has arrived.
        if (ChartSettings.getInstance().isPeriodChanged) {
        	ChartSettings.getInstance().persistSettings(getContext());
        }
        ((ChartActivity)getContext()).handleMovingAverage();
        // Both the moving average and the Bollinger values are pushed here, whatever the settings,
        // unlike the touch path.
        setMovingAverage(chart.getCursorPrice(), chart.getMovingAverage());
        setBollingerBands(chart.getBollingerBands());
        ((ChartActivity)getContext()).setCursorPrice(chart.getCursorPrice());
        AppAnalyzer.stop(AppAnalyzer.KEY_CHART_LOAD);
	}
	
	public void updateMarket(Market market) {
		// Applies fresh prices and refreshes the cursor price and moving average in the activity.
		chart.updateMarket(market);
		((ChartActivity)getContext()).setCursorPrice(chart.getCursorPrice());
		((ChartActivity)getContext()).handleMovingAverage();
    }

	public interface CursorMovingChangedListener {
		public void cursorMovingChanged(boolean cursorMove);
	}
	
	public void setCursorMovingChangedListener(CursorMovingChangedListener listener) {
		this.listener = listener;
	}

	public void setTopIndicatorType(String indicatorType){
		chart.setTopIndicatorType(indicatorType);
	}
	
	public void setBottomIndicatorType(String indicatorType) {
		chart.setBottomIndicatorType(indicatorType);
	}
	
	public void setCurrentPriceChangedListener(ChartCandleStick.ICurrentPriceChanged listener) {
		this.priceChangedListener = listener;
		chart.setCurrentPriceChangedListener(listener);
	}

	public void setChartScrollListener(IChartScrollListener chartScrollListener) {
		chart.setChartScrollListener(chartScrollListener);
	}
	
	/**
	 * The one-argument call runs first, because it clears the name and type when turning design
	 * mode off. Setting them afterwards keeps the given values even in that case.
	 */
	public void setDesignMode(boolean designMode, String name, int type) {
		setDesignMode(designMode);
		this.objectName = name;
		this.objectType = type;
	}
	
	public void setDesignMode(boolean designMode) {	
		// Finishing the active object saves its info under the current market id, if one is known,
		// then clears the handle and object.
		if (activeObject != null) {
			activeObject.setDesignMode(false);
			ApiMarketInformationDTO marketInformationDTO = chart.getMarketInformationDTO();
			if (marketInformationDTO != null) {			
				ChartSettings.getInstance().addChartObjectInfo(marketInformationDTO.getMarketId(), activeObject.getObjectInfo());
			}
			activePoint = null;
			activeObject = null;
			chart.refresh();
		}
		if (!designMode) {
			this.objectName = null;				
			this.objectType = 0;
		}
		chart.setDesigneMode(designMode);
	}
	
    public void removeObject(String name) {
    	ActiveChartObject object = findObject(name);
    	ApiMarketInformationDTO marketInformationDTO = chart.getMarketInformationDTO();
    	// Saved info is removed only when both the object and the market info exist. Chart removal
    	// happens either way.
    	if (object != null && marketInformationDTO != null) {
    		ChartSettings.getInstance().removeChartObjectInfo(marketInformationDTO.getMarketId(), object.getObjectInfo());
    	}
    	chart.removeObject(name);
    }
    
    public boolean existObject(String name) {
    	return chart.existObject(name);
    }
    
	public boolean attachObject(ActiveChartObjectInfoDTO objectInfo) {
		// Returns false for null info or for a name already on the chart. Otherwise the new object
		// is styled, initialised from the info, and drawn.
		boolean result = false;
		if (objectInfo != null) {
			if (!chart.existObject(objectInfo.name)) {
				ActiveChartObject object = chart.attachObject(objectInfo.name, objectInfo.type);
                applyStyle(object);
                object.init(objectInfo);
				chart.refresh();
				result = true;				
			}
		}
		return result;
	}
	
	public ActiveChartObject findObject(String name) {
		return chart.findObject(name);
	}

	public List<InfoOverlayData> getInfoOverlayData() {
		return chart.getInfoOverlayData();
	}
	
	public ChartCandleStick getChart() {
		return chart;
	}
	
	public CustomProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Runs the callback on the listener's own handler. With no listener or no handler, nothing is
	 * sent. Exceptions from the callback are logged.
	 */
	private void setMovingAverage(final MarketDetail price, final MovingAverage.MovingAvg ma) {
		if (priceChangedListener != null) {
			// The listener is copied to a local, so the posted runnable still has it after
			// release() clears the field.
			final ChartCandleStick.ICurrentPriceChanged listener = priceChangedListener; 
			final Handler handler = listener.getHandler();
			if (handler != null) {
				handler.post(new Runnable() {					
					@Override
					public void run() {
						try {
							listener.movingAverageChanged(price, ma);
						} catch (Exception e) {
							android.util.Log.e(TAG, "Moving average callback failed", e);
							
						}			
					}
				});
			}
		}
	}
	
	/**
	 * Same pattern as setMovingAverage: the bands are delivered on the listener's handler, and
	 * callback exceptions are logged.
	 */
	private void setBollingerBands(final BollingerBands.Bollingers bb) {
		if (priceChangedListener != null) {
			final ChartCandleStick.ICurrentPriceChanged listener = priceChangedListener;
			final Handler handler = listener.getHandler();
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							listener.bollingerBandsChanged(bb);
						} catch(Exception e){
							android.util.Log.e(TAG, "Bollinger bands callback failed", e);
							
						}			
					}
				});
			}
		}
	}
}
