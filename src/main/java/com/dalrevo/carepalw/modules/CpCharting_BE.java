package com.dalrevo.carepalw.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * <h1>CpCharting_BE</h1>
 * CpCharting_BE<br>
 * 描述：CpCharting_BE<br>
 */
public class CpCharting_BE extends ImageView
{
	 
	private String SysName= "carepalw:";
	private String JavName= "CpCharting_BE.java:";
	

	private int    mWidth           = 0;
	private int    mHeight          = 0;
	public  Bitmap mBitmap          = null;
	
	private int    mColorGrid       = Color.rgb(231, 181, 210);
	private int    mColorBackground = Color.WHITE;
	private int    mColorWaveLine   = Color.BLACK;
	private int    mColorWaveUnit   = Color.argb(96, 00, 00, 00);
	//波長trace的設定
	private int    mDeviceSampleRate= 256;  //該儀器每秒取點的單位
	private boolean isCreateBar      = false;
	private double  mBarZoomRate     = 0.68; //顯示寬度的縮放比例

	/*
	 * 建構子
	 * @param pCtx
	*/
	public CpCharting_BE(Context pCtx)
	{
		super(pCtx);
	}
	/*
	 * 建構子
	 * @param pCtx
	 * @param pAttSeT
	*/
	public CpCharting_BE(Context pCtx, AttributeSet pAttSet)
	{
		super(pCtx, pAttSet);
	}
	/*
	 * 建構子
	 * @param pCtx
	 * @param pAttSet,pDefStyle
	*/
	public CpCharting_BE(Context pCtx, AttributeSet pAttSet, int pDefStyle)
	{
		super(pCtx, pAttSet, pDefStyle);
	}

	/** 
	 * onDraw. <BR>
	 * onDraw(Canvas pCanvas)<br>
	 *  <br>
	 * @param pCanvas
	 * @return void
	 */
   	@Override
	protected void onDraw(Canvas pCanvas)
	{ 
   		super.onDraw(pCanvas);
   		try
   		{
   			// The exception catch covers the draw made before any CreateBar or Export call, when
   			// mBitmap is still null.
   			pCanvas.drawBitmap(mBitmap, 0, 0, null);
   		}
   		catch(Exception vExcp)
   		{
   		}
	}

	/** 
	 * 建立圖形. <BR>
	 * CreateBar(Integer[] pRawDatas, int pBitmapHeight, boolean pIsEmptyBar)<br>
	 * <br>
	 * @param pRawDatas 要建立的資料
	 * @param pBitmapHeight 圖形高度
	 * @param pIsEmptyBar 是否為空圖
	 * @return void
	 * @throws IllegalArgumentException
	 */
	public void CreateBar(Integer[] pRawDatas, int pBitmapHeight, boolean pIsEmptyBar) throws IllegalArgumentException
	{
		Log.i(SysName, SysName + JavName + "CreateBar()");
		
		//**************檢查輸入的參數是否符合需求***************//
		int vBarHeight = pBitmapHeight-50;
		// The bar height is the bitmap height minus 50, so a bitmap height below 100 is rejected
		// before any layout or bitmap work is done.
		if(vBarHeight < 50)
			throw new IllegalArgumentException("CreateBar.vBarHeight < 50");
		
		//**************計算出Bar的整體高度和寬度***************//
		//這邊會用到device sample rate 來去計算寬度

		//**************如果是空圖，則需要自行製造資料***************//
		//如果是空圖, 則需要自行設置每秒鐘有幾個點,然後自己產生
		int vBarWidth = 0;
		if(pIsEmptyBar)
		{
			// An empty bar is always 15 seconds of mid-scale samples. Only its length feeds the
			// grid and axis, because DrawWave is skipped for empty bars.
			pRawDatas = new Integer[mDeviceSampleRate*15];
			for(int i =0;  i < pRawDatas.length; i++)
				pRawDatas[i] = 2048;
		}
		
		// Each started second of data gets a width equal to the bar height. For example, 1000
		// samples at 256 per second is 3 full seconds plus a remainder, so with a bar height of
		// 350 the width is 4 * 350 = 1400.
		vBarWidth       = vBarHeight * (pRawDatas.length / mDeviceSampleRate);
		if(pRawDatas.length%mDeviceSampleRate > 0)
			vBarWidth = vBarWidth + vBarHeight;	
		int  pBitmapWidth = vBarWidth;
	    int  vUnitGrid;	
		
		// The bar spans 35 grid units vertically. For example, a bar height of 350 gives 10 pixels
		// per unit, and the integer division drops any leftover pixels at the bottom.
		vUnitGrid = vBarHeight / 35;
		mWidth   = pBitmapWidth;
		mHeight  = pBitmapHeight;
		
		//**************設定目前是要繪圖的狀態***************//
		//讓onMeasure知道目前是要繪圖的狀態,所以在這裡會變成true
	    isCreateBar = true;
		
	    
	    //設定view,要被生成的Bar圖
	    //這邊會強制設定
	    Log.i(SysName, SysName + JavName + "CreateBar().setLayoutParams(),H=" + mHeight + ",W=" + mWidth);
	    // The view is laid out narrower than the bitmap by mBarZoomRate, while onDraw draws the
	    // bitmap unscaled at the origin, so the right part of the bitmap falls outside the view.
	    this.setLayoutParams(new FrameLayout.LayoutParams((int)(mWidth * mBarZoomRate), mHeight));
	    
		//**************開始新增Bitmap***************//
		//產生圖片
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		//將圖片放置在畫布上
		Canvas canvas = new Canvas(mBitmap);
		
		//**************設定預設顏色***************//
		Paint vPaint = new Paint();
		vPaint.setStyle(Paint.Style.FILL); 
		vPaint.setAntiAlias(true);         //設定畫筆的鋸齒效果 true是去除 
		vPaint.setStrokeCap(Paint.Cap.BUTT); 
		vPaint.setColor(mColorBackground); 
		canvas.drawPaint(vPaint);
		
		//**************開始繪製背景格線***************//
		float pStartX = 5;
		float pStartY = 0;
		DrawGrid(canvas, pStartX, pStartY, vUnitGrid, pRawDatas.length);
		
		//**************開始繪製資料***************//
		if(!pIsEmptyBar)
			DrawWave(canvas, pStartX, pStartY, vUnitGrid, pRawDatas);
		
		//**************開始繪製左右參考線***************//
		pStartY = 35*vUnitGrid;
		DrawAxial(canvas, pStartX, pStartY, vUnitGrid, 30, pRawDatas.length);
		
		//**************重新繪圖***************//
		try 
		{
			this.invalidate();
		} 
		catch( Exception vExcp){};
	}
	
	/** 
	 * 繪製背景格線. <BR>
	 * DrawGrid()<br>
	 * <br>
	 * @param pCanvas
	 * @param pStartX
	 * @param pStartY
	 * @param pUnitGrid
	 * @param pRawDataLength
	 */
	private void DrawGrid(Canvas pCanvas, float pStartX, float pStartY, int pUnitGrid, int pRawDataLength)
	{
		// This rounds up to whole seconds so a partial last second still gets a full 25-unit grid
		// column.
		int    vSecondLength   = pRawDataLength / mDeviceSampleRate;
		int    vAxialIndex     = 0;
		float  pEndX           = 0f;
		float  pEndY           = 0f;
		if(pRawDataLength%mDeviceSampleRate > 0)
			vSecondLength = vSecondLength + 1;
		pEndX = pStartX + 25*pUnitGrid*vSecondLength;
		pEndY = pStartY + 35*pUnitGrid;
		
		//開始生成貼圖
		Paint vPaint = new Paint();
	    vPaint.setStyle(Paint.Style.FILL); 
	    vPaint.setAntiAlias(true);         //設定畫筆的鋸齒效果 true是去除 
	    vPaint.setStrokeCap(Paint.Cap.BUTT); 
	    vPaint.setColor(mColorGrid);
		
		//Draw Y axial
	    for( int i = 0; i <= 35; i++ )
	    {
	    	// Horizontal lines are 3 pixels thick at the edges and 2 pixels every 5 units, with
	    	// 1-pixel lines between.
	    	if(i == 0 || i >= 35)
				vPaint.setStrokeWidth( 3 );			
	    	else
	    	{
	    		if(i%25 == 0)
	    			vPaint.setStrokeWidth( 3 );
		    	else if(i%5 == 0)
		    		vPaint.setStrokeWidth( 2 );
		    	else
		    		vPaint.setStrokeWidth( 1 );
	    	}
	    	pCanvas.drawLine(pStartX, pStartY + (pUnitGrid * i), pEndX, pStartY + (pUnitGrid * i), vPaint); 
	    }
	    
	    //Draw X axial
	    for( int i = 0; i <= 25*vSecondLength; i++ )
	    {
	    	vAxialIndex = 0;
	    	// Vertical lines at the edges and at each second boundary (every 25 units) are thick
	    	// and run 5 pixels past the grid bottom as tick marks.
	    	if(i == 0 || i >= 25*vSecondLength)
	    	{
				vPaint.setStrokeWidth( 3 );
				vAxialIndex = 5;
	    	}
	    	else
	    	{
	    		if(i%25 == 0)
	    		{
	    			vPaint.setStrokeWidth( 3 );
	    			vAxialIndex = 5;
	    		}
	    		else if(i%5 == 0)
	    			vPaint.setStrokeWidth( 2 );
	    		else
	    			vPaint.setStrokeWidth( 1 );
	    	}
	    	pCanvas.drawLine(pStartX + (pUnitGrid * i), pStartY, pStartX + (pUnitGrid * i), pEndY+vAxialIndex, vPaint); 
	    }
	}
	
	/** 
	 * 繪製當前資料. <BR>
	 * DrawWave(Canvas pCanvas, float pStartX, float pStartY, int pUnitGrid, Integer[] pWavePoints)<br>
	 *  <br>
	 * @param pCanvas
	 * @param pStartX
	 * @param pStartY
	 * @param pUnitGrid
	 * @param pWavePoints
	 */
	private void DrawWave(Canvas pCanvas, float pStartX, float pStartY, int pUnitGrid, Integer[] pWavePoints)
	{	
		
		//開始生成貼圖
		Paint vPaint = new Paint();
	    vPaint.setStyle(Paint.Style.FILL); 
	    vPaint.setAntiAlias(true);         //設定畫筆的鋸齒效果 true是去除 
	    vPaint.setStrokeCap(Paint.Cap.BUTT); 
	    vPaint.setColor(mColorWaveLine); 
	    vPaint.setStrokeWidth(2); 

	    //將資料限制在0~4096之間//
	    for(int i = 0; i < pWavePoints.length; i++)
	    {
	    	// This clamps the caller's array in place, so the values it holds are changed after
	    	// the call.
	    	if(pWavePoints[i] > 4096)
	    		pWavePoints[i] = 4096;
	    	else if(pWavePoints[i] < 0)
	    		pWavePoints[i] = 0;
	    }
	    
	    // Each sample index i fills one segment from sample i-1 to sample i. Slots 0 to 3 stay
	    // zero, which draws a zero-length segment at the canvas origin. For example, a value of
	    // 2048 maps to the vertical middle of the 35-unit band, and one second of samples spans 25
	    // units.
	    float[] pFWavePoints = new float[pWavePoints.length*4];
	    for(int i = 1; i < pWavePoints.length; i++)
		{
	    	//X蓋開始
			pFWavePoints[i*4    ] = pStartX + ((float)(i-1)/mDeviceSampleRate)*(pUnitGrid*25);
			//Y蓋開始
			pFWavePoints[i*4 + 1] = pStartY + ((float)pWavePoints[i-1]/4096)*(pUnitGrid*35);
			
			//X蓋結束
			pFWavePoints[i*4 + 2] = pStartX + ((float)i/mDeviceSampleRate)*(pUnitGrid*25);
			//Y蓋結束
			pFWavePoints[i*4 + 3] = pStartY + (((float)pWavePoints[i])/4096)*(pUnitGrid*35);
		}
		
		pCanvas.drawLines(pFWavePoints, vPaint); 
	}
	
	
	/** 
	 * 繪製左右的座標軸線. <BR>
	 * DrawAxial(Canvas pCanvas, float pStartX, float pStartY, int pUnitGrid, float pTextSize, int pRawDataLength)<br>
	 *  <br>
	 * @param pCanvas
	 * @param pStartX
	 * @param pStartY
	 * @param pUnitGrid
	 * @param pTextSize
	 * @param pRawDataLength
	 */
	private void DrawAxial(Canvas pCanvas, float pStartX, float pStartY, int pUnitGrid, float pTextSize, int pRawDataLength)
	{
		int    vSecondLength = pRawDataLength / mDeviceSampleRate;
		if(pRawDataLength%mDeviceSampleRate > 0)
			vSecondLength = vSecondLength + 1;
		
		//開始生成貼圖
		Paint vPaint = new Paint();
	    vPaint.setStyle(Paint.Style.FILL); 
	    vPaint.setAntiAlias(true);         //設定畫筆的鋸齒效果 true是去除 
	    vPaint.setStrokeCap(Paint.Cap.BUTT); 
	    vPaint.setColor(mColorWaveLine); 	
		vPaint.setStrokeWidth( 2 );
		vPaint.setTextSize(pTextSize);

	    for( int i = 0; i <= vSecondLength; i++ )
	    {
	    	// One label is drawn per second boundary, 25 units apart, starting at 0. The baseline
	    	// sits one text size plus 5 pixels below pStartY.
	    	pCanvas.drawText(Integer.toString(i), pStartX + (i * pUnitGrid * 25), (pStartY+pTextSize+5), vPaint);
	    }
	}
	
	/** 
	 * 繪製上方的Unit標示. <BR>
	 * DrawUnit(Canvas pCanvas, float pStartX, float pStartY, int pUnitGrid, float pTextSize)<br>
	 *  <br>
	 * @param pCanvas
	 * @param pStartX
	 * @param pStartY
	 * @param pUnitGrid
	 * @param pTextSize
	 */
	private void DrawUnit(Canvas pCanvas, float pStartX, float pStartY, int pUnitGrid, float pTextSize)
	{
		//開始生成貼圖
	    Paint vPaint = new Paint();
	    vPaint.setStyle(Paint.Style.FILL); 
	    vPaint.setAntiAlias(true);         //設定畫筆的鋸齒效果 true是去除 
	    vPaint.setStrokeCap(Paint.Cap.BUTT); 
	    vPaint.setColor(mColorWaveUnit); 	
		vPaint.setStrokeWidth( 2 );

		// The point pairs draw the calibration pulse: a rise of 10 units, a top 5 units wide, a
		// fall, and short base ticks 1 unit wide on each side.
		float[] vLinePoint ={
			pStartX,pStartY,
			pStartX, pStartY+(pUnitGrid*10),
			pStartX,pStartY,
			pStartX+(pUnitGrid*5),pStartY,
			pStartX+(pUnitGrid*5),pStartY,
			pStartX+(pUnitGrid*5),pStartY+(pUnitGrid*10),
			pStartX-(pUnitGrid*1), pStartY+(pUnitGrid*10), 
			pStartX, pStartY+(pUnitGrid*10),
			pStartX+(pUnitGrid*5), pStartY+(pUnitGrid*10), 
			pStartX+(pUnitGrid*6), pStartY+(pUnitGrid*10)
		};
		
	    pCanvas.drawLines(vLinePoint, vPaint);
		
	    //畫出字方框
		vPaint.setStrokeWidth( 2 );
		vPaint.setTextSize(pTextSize);
		pCanvas.drawText("25 mm/sec", pStartX+(pUnitGrid*6), pStartY+(pUnitGrid*5), vPaint);
		pCanvas.drawText("1 cm/mv", pStartX+(pUnitGrid*6), pStartY+(pUnitGrid*7)+pTextSize, vPaint);
	}
	
	/** 
	 * 匯出圖. <BR>
	 * Export(Integer[] pWavePoint, String pFullName)<br>
	 * <br>
	 * @param pWavePoint
	 * @param pFullName
	 * @return void
	 */
	public void Export(Integer[] pWavePoint, String pFullName)
	{
		Log.i(SysName, SysName + JavName + "CreateBar()");
		
		//**************設定匯出圖的尺寸***************//
		int pStartX        = 10;
		int pStartY        = 5;
		int vRowSecond     = 6;
		int vBarHeight     = 400;
		int vWaveTimeLength= pWavePoint.length/mDeviceSampleRate;
		// A trailing partial second counts as a whole one, for the bitmap height as for the rows.
		if(pWavePoint.length%mDeviceSampleRate > 0)
			vWaveTimeLength = vWaveTimeLength + 1;
		// Each row holds 6 seconds and takes 400 pixels. For example, 3000 samples is 12 seconds
		// once the partial one is counted, which gives 2 full rows, so the height is 2 * 400 + 20
		// = 820.
		int pBitmapHeight  = ((vWaveTimeLength/vRowSecond)*vBarHeight) + 20;  //20為buffer
		// With 400 / 35 = 11 pixels per unit, a 6-second grid spans 6 * 25 * 11 = 1650 pixels,
		// which fits in 1670 after the 10-pixel left offset.
		int pBitmapWidth   = (vRowSecond*275) + 20;                           //20為buffer
		
		if(vWaveTimeLength%vRowSecond > 0)
			pBitmapHeight = pBitmapHeight + vBarHeight;	
			
	    int  vUnitGrid;	
		
		vUnitGrid = vBarHeight / 35;
		
		//**************開始新增Bitmap***************//
		//產生圖片
		mBitmap = Bitmap.createBitmap(pBitmapWidth, pBitmapHeight, Bitmap.Config.RGB_565);
		//將圖片放置在畫布上
		Canvas canvas = new Canvas(mBitmap);
		
		//**************設定預設顏色***************//
		Paint vPaint = new Paint();
		vPaint.setStyle(Paint.Style.FILL); 
		vPaint.setAntiAlias(true);         //設定畫筆的鋸齒效果 true是去除 
		vPaint.setStrokeCap(Paint.Cap.BUTT); 
		vPaint.setColor(mColorBackground); 
		canvas.drawPaint(vPaint);
		
		//**************開始繪製時間參考線***************//
		DrawAxial(canvas, pStartX, pStartY, vUnitGrid, 30, 5*mDeviceSampleRate);
		
		//**************開始繪製背景格線、繪圖***************//
		for(int i = 0; i <= vWaveTimeLength/vRowSecond; i++)
		{
			//**************開始繪製背景格線***************//
			DrawGrid(canvas, pStartX, 389*i+10+30, vUnitGrid, mDeviceSampleRate*vRowSecond);
			
			//**************開始繪製資料***************//
			Integer[] vRawDatas = new Integer[mDeviceSampleRate*vRowSecond];
			
			//剩餘點數不足一列時，只取剩下的點
			int vRemain = pWavePoint.length - mDeviceSampleRate*i*vRowSecond;
			// The last row's array is cut to the remaining sample count, so DrawWave never sees
			// null entries. A negative remainder becomes an empty array.
			if(vRemain < vRawDatas.length)
				vRawDatas = new Integer[Math.max(vRemain, 0)];
			
			//將資料丟到pRawDatas
			for(int j = 0; j < (mDeviceSampleRate*vRowSecond); j++)
			{
				if((mDeviceSampleRate*i*vRowSecond+j) < pWavePoint.length)  //如果超過點數，則break;
					vRawDatas[j] = pWavePoint[mDeviceSampleRate*i*vRowSecond+j];	
				else
					break;
			}
			
			DrawWave(canvas, pStartX, 389*i+10+30, vUnitGrid, vRawDatas);
		}
		
		//**************開始繪製單位***************//
		DrawUnit(canvas, pStartX+55, 10+30, vUnitGrid, 20);
		
		//**************開始匯出圖片***************//
		SavePng(mBitmap, pFullName);
	}
	
	/** 
	 * 匯出反相圖. <BR>
	 * ExportInvert(Integer[] pWavePoint, String pFullName)<br>
	 * <br>
	 * @param pWavePoint
	 * @param pFullName
	 * @return void
	 */
	public void ExportInvert(Integer[] pWavePoint, String pFullName)
	{
		// This inverts the caller's array in place, so it stays inverted after the export. Values
		// above 4095 become negative and are then clamped to 0 in DrawWave.
		for(int i = 0; i < pWavePoint.length; i++)
			pWavePoint[i] = 4095 - pWavePoint[i];
		
		Log.i(SysName, SysName + JavName + "CreateBar()");
		
		//**************設定匯出圖的尺寸***************//
		int pStartX        = 10;
		int pStartY        = 5;
		int vRowSecond     = 6;
		int vBarHeight     = 400;
		int vWaveTimeLength= pWavePoint.length/mDeviceSampleRate;
		if(pWavePoint.length%mDeviceSampleRate > 0)
			vWaveTimeLength = vWaveTimeLength + 1;
		int pBitmapHeight  = ((vWaveTimeLength/vRowSecond)*vBarHeight) + 20;  //20為buffer
		int pBitmapWidth   = (vRowSecond*275) + 20;                           //20為buffer
		
		if(vWaveTimeLength%vRowSecond > 0)
			pBitmapHeight = pBitmapHeight + vBarHeight;	
			
	    int  vUnitGrid;	
		
		vUnitGrid = vBarHeight / 35;
		
		//**************開始新增Bitmap***************//
		//產生圖片
		mBitmap = Bitmap.createBitmap(pBitmapWidth, pBitmapHeight, Bitmap.Config.RGB_565);
		//將圖片放置在畫布上
		Canvas canvas = new Canvas(mBitmap);
		
		//**************設定預設顏色***************//
		Paint vPaint = new Paint();
		vPaint.setStyle(Paint.Style.FILL); 
		vPaint.setAntiAlias(true);         //設定畫筆的鋸齒效果 true是去除 
		vPaint.setStrokeCap(Paint.Cap.BUTT); 
		vPaint.setColor(mColorBackground); 
		canvas.drawPaint(vPaint);
		
		//**************開始繪製時間參考線***************//
		DrawAxial(canvas, pStartX, pStartY, vUnitGrid, 30, 5*mDeviceSampleRate);
		
		//**************開始繪製背景格線、繪圖***************//
		for(int i = 0; i <= vWaveTimeLength/vRowSecond; i++)
		{
			//**************開始繪製背景格線***************//
			DrawGrid(canvas, pStartX, 389*i+10+30, vUnitGrid, mDeviceSampleRate*vRowSecond);
			
			//**************開始繪製資料***************//
			Integer[] vRawDatas = new Integer[mDeviceSampleRate*vRowSecond];
			
			//剩餘點數不足一列時，只取剩下的點
			int vRemain = pWavePoint.length - mDeviceSampleRate*i*vRowSecond;
			if(vRemain < vRawDatas.length)
				vRawDatas = new Integer[Math.max(vRemain, 0)];
			
			//將資料丟到pRawDatas
			for(int j = 0; j < (mDeviceSampleRate*vRowSecond); j++)
			{
				if((mDeviceSampleRate*i*vRowSecond+j) < pWavePoint.length)  //如果超過點數，則break;
					vRawDatas[j] = pWavePoint[mDeviceSampleRate*i*vRowSecond+j];	
				else
					break;
			}
			
			DrawWave(canvas, pStartX, 389*i+10+30, vUnitGrid, vRawDatas);
		}
		
		//**************開始繪製單位***************//
		DrawUnit(canvas, pStartX+55, 10+30, vUnitGrid, 20);
		
		//**************開始匯出圖片***************//
		SavePng(mBitmap, pFullName);
	}
	
		/** 
		 * 存檔成為png檔. <BR>
		 * SavePng(Bitmap pBitmap, String pPath)
		 * @param pBitmap
		 * @param pPath
		 */
		private void SavePng(Bitmap pBitmap, String pPath)
		{
	        try 
	        {
	            OutputStream outStream = null;
	            outStream = new FileOutputStream(pPath);
	            //PNG為無損格式，品質參數會被忽略
	            pBitmap.compress(Bitmap.CompressFormat.PNG, 80, outStream);
	            outStream.close();
	        } 
	        catch(Exception vExcp) 
	        {
	            Log.e(SysName, SysName + JavName + "SavePng(),e=" + vExcp.getMessage());
	        }
		}

   	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	if(isCreateBar)
    	{
    		Log.i(SysName, SysName + JavName + "onMeasure(),H=" + mHeight + ",W=" + mWidth);
    		//這邊會強制設定
    		isCreateBar = false;
    		setMeasuredDimension((int)(mWidth * mBarZoomRate),mHeight);
		}
    	else
    	{
    		Log.i(SysName, SysName + JavName + "onMeasure(),H=" + heightMeasureSpec + ",W=" + widthMeasureSpec);
        	//這邊會強制設定
    		setMeasuredDimension(resolveSize((int)(mWidth * mBarZoomRate), widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
    	}
    }
}
