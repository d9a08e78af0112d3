/*
 * Shows the stored readings of one health factor from a user's XML history files as a chart and a
 * horizontal list, and lets the user delete a chosen reading or share it by e-mail with a PNG of
 * the chart. onCreate runs initial, which reads the intent extras, finds the history folder and
 * lists its day files newest name first; then loadHistory, which fills the chart series and list
 * arrays; then DrawFirstChart. SIndex, the selected position, is shared by the list listeners,
 * delete and share. Chart snapshots are saved by short-lived threads that post to handlers on the
 * main thread, and turning the screen off closes the activity.
 */
package com.dalrevo.mHealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrevo.carepalw.modules.CpCharting;
import com.dalrevo.carepalw.modules.CpCharting_BO;
import com.dalrevo.carepalw.modules.CpHistory;
import com.dalrevo.carepalw.modules.CpXmlDom;
import com.dalrevo.carepalw.modules.HListViewAdapter_history;
import com.dalrevo.carepalw.modules.HorizontalListView;
import com.dalrevo.mHealth.module.CpGetPosition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.achartengine.GraphicalView;
import org.w3c.dom.NodeList;

/**
 * Activity whose fields hold one load of history: loadHistory rebuilds them, and the click, delete
 * and share paths read them at SIndex.
 */
public class History_Trend extends Activity {

	/**
	 * File names in HistoryPath accepted by CpFileFilter for the user, minus any containing "ecg",
	 * in descending sorted order; loadHistory reads them in this order.
	 */
	private String[] mHistoryFilesWithoutRawData = null;
	private Bundle mBundle = null;
	/**
	 * Set by loadHistory: true when at least one record was read. DrawFirstChart draws only when
	 * it is true.
	 */
	private boolean hasHistory = false;

	/**
	 * Chart series built by loadHistory: legends[k] names series k, dates.get(k) and values.get(k)
	 * are its points. For bo and bt, index i of series 0 is list position i.
	 */
	private String[] legends = null;
	private List<Date[]> dates = null;
	private List<double[]> values = null;
	/**
	 * For bg, "bf" or "af" per record in read order, keeping the interleaving that the two
	 * separate series lose.
	 */
	private List<String> mBGorder = new ArrayList<String>();
	private String SysName = "carepalw:";
	private String JavName = "History_Trend.java:";

	private String mPadManufacturer = "";
	private String mPadModel = "";
	private int mPadSdkVersion = 0;

	/**
	 * Both paths are set in initial; the Nexus 7 branch and the general branch build them
	 * differently.
	 */
	private String mExternalStoragePath = "";// path to /mHealth (/mhealth/his
												// is the path to files)
	private String HistoryPath = "";// path to /mhealth/his/
	private String mLoginUsr = "";
    /**
     * Set from the intent extras "isAutoEnterBo" and "isAutoEnterBt"; the matching save handler
     * clears it after a chart PNG is written.
     */
    private boolean mIsAutoEnterBo=false;
    private boolean mIsAutoEnterBt=false;
    /**
     * Intent extra "factor" (bo, bt, bp, bw or bg); chooses the XPath query, attributes, chart and
     * list layout in every later method.
     */
    private String mFactorType="";
    /**
     * Position of the selected list item, starting at 0. Used as an index into dates and values by
     * delete and share, so it must stay below recLength of the last load.
     */
    private int SIndex=0;
	HorizontalListView hlvDevices = null;
	HListViewAdapter_history hlvAdapter = null;
	ImageView btnDelete = null;
	ImageView btnShare = null;
	/**
	 * Full path of the last PNG written by SavePng; attached to the share e-mail.
	 */
	String BOBTImagePath = "";
	/**
	 * Record dates for factors other than bo and bg, one per record in list order; DrawChart gets
	 * the entry as the PNG name.
	 */
	List<String> msDatelistBT = new ArrayList<String>();
	/**
	 * Parallel per-record lists for bo: msDate and the raw space-separated oxy, hr and fetchtime
	 * strings, one entry per record in list order, read by DrawChartBO.
	 */
	List<String> msDatelist = new ArrayList<String>();
	List<String> oxygenlist = new ArrayList<String>();
	List<String> fetchTimelist = new ArrayList<String>();
	List<String> hrlist = new ArrayList<String>();
	/**
	 * Unregisters the receiver registered in onCreate, so it is not left tied to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	BroadcastReceiver mReceiver;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView; the window features are fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.history_trendchart);
		// Listens for screen on, screen off and user present; MyReceiver closes the activity on
		// screen off.
		mReceiver = new MyReceiver ();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver (mReceiver,filter);
		// loadHistory reads mFactorType, HistoryPath and the file list, all of which initial sets.
		initial();
		// initial need use firstly
		loadHistory();
		// Draws record 0, the first list position, once the series exist.
		DrawFirstChart();
	}

	/**
	 * Draws the chart of list position 0. bg draws nothing, bo uses the raw sample strings through
	 * DrawChartBO, and every other factor goes to DrawChart, which draws only for bt. Skipped
	 * entirely when loadHistory found no records.
	 */
	private void DrawFirstChart() {
		if (hasHistory) {
			if (mFactorType.equals("bg")) {

			} else if(mFactorType.equals("bo")){
				DrawChartBO(msDatelist.get(0),0);
			}
			else
			{
				DrawChart(msDatelistBT.get(0),0,0);
			}
		}

	}

	/**
	 * Charts the sample sequences of one bo record: its oxy, hr and fetchtime attributes each hold
	 * space-separated samples, fetch times as epoch milliseconds. Runs of equal values are
	 * thinned: an inner sample is dropped when it equals both neighbours, while the first and last
	 * are always kept. Example: SpO2 "97 97 97 98" keeps indices 0, 2 and 3, plotted at fetch
	 * times 0, 2 and 3. Each kept point takes its time from the same index in FetchTime, so the
	 * three sequences are read as equally long.
	 */
	private void DrawChartBO(String pFileName,int select){
		String [] legends = {"Oxygen","Heart Rate"};
		String []Spo2 =oxygenlist.get(select).toString().split(" ");
		String []Hr =hrlist.get(select).toString().split(" ");
		String []FetchTime =fetchTimelist.get(select).toString().split(" ");
		List <String>Spo2Point = new ArrayList<String>();
		List <String>HrPoint = new ArrayList<String>();
		List <String>FetchTimeSpo2Point = new ArrayList<String>();
		List <String>FetchTimeHrPoint = new ArrayList<String>();
		int i=0;
		// A string with no space splits into one element, so a record holding a single sample of
		// any of the three is treated as the wrong format.
		if(Spo2.length!=1&&Hr.length!=1&&FetchTime.length!=1)
		{
			for(i=0;i<Spo2.length;i++)
			{
				// Only inner samples have both neighbours; the endpoints are kept so the plotted
				// line spans the whole time range.
				if(i!=0&&i!=Spo2.length-1){
					if(Spo2[i-1].equals(Spo2[i])&&Spo2[i].equals(Spo2[i+1]))
					{}
					else{
						Spo2Point.add(Spo2[i]);
						FetchTimeSpo2Point.add(FetchTime[i]);
					}
				}
				else
				{
					Spo2Point.add(Spo2[i]);
					FetchTimeSpo2Point.add(FetchTime[i]);
				}
			}

			for(i=0;i<Hr.length;i++)
			{
				if(i!=0&&i!=Hr.length-1){
					if(Hr[i-1].equals(Hr[i])&&Hr[i].equals(Hr[i+1]))
					{}
					else{
						HrPoint.add(Hr[i]);
						FetchTimeHrPoint.add(FetchTime[i]);
					}
				}
				else
				{
					HrPoint.add(Hr[i]);
					FetchTimeHrPoint.add(FetchTime[i]);
				}
			}
			// Converts the kept strings to doubles; a non-numeric sample throws
			// NumberFormatException here.
			double []Spo2Value = new double[Spo2Point.size()];
			for(i=0;i<Spo2Point.size() ;i++)
			{
				Spo2Value[i] = Double.parseDouble(Spo2Point.get(i).toString());
			}
			double []HrValue = new double[HrPoint.size()];
			for(i=0;i<HrPoint.size();i++)
			{
				HrValue[i] = Double.parseDouble(HrPoint.get(i).toString());
			}
			// Two series, SpO2 then HR, each with its own time axis because thinning can keep
			// different indices for each.
			List<Date[]> dates = new ArrayList<Date[]>();
			dates.add(new Date[FetchTimeSpo2Point.size()]);
			dates.add(new Date[FetchTimeHrPoint.size()]);
			for(i=0;i<FetchTimeSpo2Point.size();i++)
			{
				dates.get(0)[i] = new Date(Long.parseLong(FetchTimeSpo2Point.get(i).toString()));
			}
			for(i=0;i<FetchTimeHrPoint.size();i++)
			{
				dates.get(1)[i] = new Date(Long.parseLong(FetchTimeHrPoint.get(i).toString()));
			}

			List< double[]> values = new ArrayList<double[]>();
			values.add(Spo2Value);
			values.add(HrValue);

			// One y axis from 0 to 145 holds both SpO2 percent and heart rate.
			int max = 145;
			int min = 0;

			// The x range runs from the first to the last raw fetch time, not from the kept
			// points, though both end with the same samples.
			GraphicalView dataChart = CpCharting_BO.MakeTrendChart(this,"SPO2 and HR", dates,values, legends, max, min, Long.parseLong(FetchTime[0]), Long.valueOf(FetchTime[FetchTime.length-1].toString()), 0);

			((FrameLayout) findViewById(R.id.layoutChart)).removeAllViews();
			((FrameLayout) findViewById(R.id.layoutChart)).addView(dataChart);
			// Saves the chart as a PNG about 100 ms later on the main thread through hdlSavePngBo,
			// after the new view has had time to be laid out.
			new TdSavePngBo(pFileName).start();
		}else
		{
			Toast.makeText(this, "This Data is not in correct format, opened Failed",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views. Writes the PNG for the name in the message, then clears mIsAutoEnterBt when the
	 * factor is bt.
	 */
	Handler hdlSavePngBt =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
		SavePng(msg.getData().getString("FileName"));
		if (mIsAutoEnterBt) {
			if(mFactorType.equals("bt"))
			{
	          mIsAutoEnterBt=false;
			}		
		  }
		}
	};
	/**
	 * Same as hdlSavePngBt for bo charts, clearing mIsAutoEnterBo when the factor is bo.
	 */
	Handler hdlSavePngBo =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
		SavePng(msg.getData().getString("FileName"));
		if (mIsAutoEnterBo) {
			if(mFactorType.equals("bo"))
			{
	          mIsAutoEnterBo=false;
			}		
		  }			
		}
	};
	/**
	 * Worker that waits 100 ms, turns the record date into a file name and posts it to
	 * hdlSavePngBo; the file itself is written on the main thread.
	 */
	class TdSavePngBo extends Thread
	{
		public String fileName;
		public TdSavePngBo(String pFileName){
			this.fileName = pFileName;
		}
		
		@Override
		public void run() {
			super.run();
			try
			{
				this.sleep(100);			
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			// Makes the date usable as a file name: every '/', ' ' and ':' becomes '_', so "a/b
			// c:d" gives "a_b_c_d".
			this.fileName = this.fileName.replace("/", "_").replace(" ", "_").replace(":", "_");
			Message m = new Message();
			Bundle bName = new Bundle();
			bName.putString("FileName", this.fileName);
			m.setData(bName);
			hdlSavePngBo.sendMessage(m);
		}
	}
	/**
	 * Same as TdSavePngBo but posts to hdlSavePngBt.
	 */
	class TdSavePngBt extends Thread
	{
		public String fileName;
		public TdSavePngBt(String pFileName){
			this.fileName = pFileName;
		}
		
		@Override
		public void run() {
			super.run();
			try
			{
				this.sleep(100);			
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			this.fileName = this.fileName.replace("/", "_").replace(" ", "_").replace(":", "_");
			Message m = new Message();
			Bundle bName = new Bundle();
			bName.putString("FileName", this.fileName);
			m.setData(bName);
			hdlSavePngBt.sendMessage(m);
		}
	}


	/**
	 * Draws layoutChart into a bitmap and writes it as FileName + ".PNG" into the folder stored
	 * under the "HistoryPath" preference, or the default shown when that key is absent.
	 * BOBTImagePath is set before writing, so it holds the path even when writing fails; any
	 * exception is only logged.
	 */
	private void SavePng(String FileName)
	{
		FrameLayout myChart = (FrameLayout)findViewById(R.id.layoutChart);
		SharedPreferences settings = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
		String extStorageDirectory = settings.getString("HistoryPath",  "/storage/sdcard0/mhealth/his");
		
		BOBTImagePath=extStorageDirectory+"/"+FileName+".PNG";
		File file1 = new File(extStorageDirectory, FileName+".PNG");
		try {
			OutputStream outStream = new FileOutputStream(file1);
			Bitmap bmap = loadBitmapFromView(myChart);

			// PNG is lossless, so the quality argument 100 has no effect.
			bmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		}
		catch (Exception e) {
			Log.e("carepalw",e.getMessage()+"\r\n"+e.getStackTrace());
		}
	}
	
	/**
	 * Renders the view at its current size into an ARGB_8888 bitmap. A view not yet laid out has
	 * zero width or height, and createBitmap then throws; SavePng catches and logs that.
	 */
	public Bitmap loadBitmapFromView(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}
	
	/**
	 * Draws the series from loadHistory with the point at highlightIndex marked, and sets the
	 * header icons for bo or bt. Only bt saves a PNG. Any other factor, or a TempUnit other than C
	 * or F, adds no chart. The bt ranges, 30–50 for C and 80–120 for F, match the conversion made
	 * in loadHistory.
	 */
	private void DrawChart(String pFileName,int highlightIndex,int highlightIndexForBg ) {
		GraphicalView dataChart = null;

		if (mFactorType.equals("bo")) {
			dataChart = CpCharting.MakeTrendChart(this, "", dates, values, legends, 130, 50, highlightIndex);
			((ImageView) findViewById(R.id.history_icon)).setImageResource(R.drawable.his_spo2);
			((ImageView) findViewById(R.id.history_icon_small1)).setImageResource(R.drawable.icon2);
			((ImageView) findViewById(R.id.history_icon_small2)).setImageResource(R.drawable.icon3);			
			((FrameLayout) findViewById(R.id.layoutChart)).removeAllViews();
			((FrameLayout) findViewById(R.id.layoutChart)).addView(dataChart);	

			
		} else if (mFactorType.equals("bt")) {
			SharedPreferences settings = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
			String unitCheck = settings.getString("TempUnit", "C");
			if (unitCheck.equals("C")) {
				dataChart = CpCharting.MakeTrendChart(this, "", dates, values, legends, 50, 30, highlightIndex);//temperature
			} else if (unitCheck.equals("F")) {
				dataChart = CpCharting.MakeTrendChart(this, "", dates, values, legends, 120, 80, highlightIndex);//temperature
			}
	
			((ImageView) findViewById(R.id.history_icon)).setImageResource(R.drawable.his_temp);
			((ImageView) findViewById(R.id.history_icon_small1)).setImageResource(R.drawable.icon1);
			((ImageView) findViewById(R.id.history_icon_small2)).setImageResource(R.drawable.icon3);			
			((FrameLayout) findViewById(R.id.layoutChart)).removeAllViews();
			((FrameLayout) findViewById(R.id.layoutChart)).addView(dataChart);
				new TdSavePngBt(pFileName).start();		
		} 

	}

	/**
	 * Reads every record of mFactorType from the day files, newest file name first, and within a
	 * file from the last rec element to the first, then builds the chart series and list arrays. A
	 * record that throws, such as one with a missing attribute or a bad number or date, is logged
	 * and skipped; values added before the throw stay in their lists. recLength counts the records
	 * that got through to the end of the loop body.
	 */
	private void loadHistory() {
		legends = new String[] {};
		List<Double> vValue1 = null;
		List<Double> vValue2 = null;
		List<Double> vValue3 = null;
		List<Date> vMsDate = new ArrayList<Date>();
		List<Date> vMsDate_bf = new ArrayList<Date>();
		List<Date> vMsDate_af = new ArrayList<Date>();
		int recLength = 0;
		int recLength_BG_af = 0;
		int recLength_BG_bf = 0 ;
		mBGorder.clear();
		// reloading must not keep records from the previous load
		msDatelist.clear();
		msDatelistBT.clear();
		oxygenlist.clear();
		hrlist.clear();
		fetchTimelist.clear();
		
		String[] vAttributeName = null;
		// Per factor: legend labels, attribute names and one value list per series, e.g. bp has
		// sys, dia and hr as three series. For bg, "glu" is the value and "meal" picks its series.
		if (mFactorType.equals("bo")) {
			legends = new String[] { "Oxygen","Heart Rate" };
			vAttributeName = new String[] { "oxy","hr" };
			vValue1 = new ArrayList<Double>();
			vValue2 = new ArrayList<Double>();
		} else if (mFactorType.equals("bp")) {
			legends = new String[] { "Systolic", "Diastolic", "Heart Rate" };
			vAttributeName = new String[] { "sys", "dia", "hr" };
			vValue1 = new ArrayList<Double>();
			vValue2 = new ArrayList<Double>();
			vValue3 = new ArrayList<Double>();
		} else if (mFactorType.equals("bt")) {
			legends = new String[] { "Body Temperature" };
			vAttributeName = new String[] { "temp" };
			vValue1 = new ArrayList<Double>();
		} else if (mFactorType.equals("bw")) {
			legends = new String[] { "Body Weight"};
			vAttributeName = new String[] { "wei" };
			vValue1 = new ArrayList<Double>();
		} else if (mFactorType.equals("bg")) {
			legends = new String[] { "Before Meal","After Meal" };
			vAttributeName = new String[] { "glu","meal" };
			vValue1 = new ArrayList<Double>();
			vValue2 = new ArrayList<Double>();
		}
		try {
			for (int j = 0; j < mHistoryFilesWithoutRawData.length; j++) {
				CpXmlDom xmlHistory = new CpXmlDom(HistoryPath, "/"+ mHistoryFilesWithoutRawData[j].toString());
				
				// XPath selecting rec elements whose type attribute equals the factor, with the
				// factor placed directly in the expression.
				NodeList nodes = (NodeList) xmlHistory.Query("/history/rec[@type='"+ mFactorType + "']",XPathConstants.NODESET);
				
				// Walks backwards so a file's later records come first in every list.
				for (int i = nodes.getLength() - 1; i >= 0; i--) {
					try {
						// bg: "bf" and "af" records go to separate value, date and count lists; a
						// record with any other meal value adds only to vMsDate and recLength
						// below.
						if (mFactorType.equals("bg")) {
							if (nodes.item(i).getAttributes().getNamedItem(vAttributeName[1]).getNodeValue().equals("bf")) {
								if (vValue1 != null)
									vValue1.add(Double.parseDouble(nodes.item(i)
											.getAttributes()
											.getNamedItem(vAttributeName[0])
											.getNodeValue()));
								recLength_BG_bf++;
								SimpleDateFormat msDate = new SimpleDateFormat(
										"yyyy/MM/dd HH:mm:ss");
								vMsDate_bf.add(msDate.parse(nodes
										.item(i)
										.getAttributes()
										.getNamedItem("msDate")
										.getNodeValue()));
								mBGorder.add("bf");

							}
							else if(nodes.item(i).getAttributes().getNamedItem(vAttributeName[1]).getNodeValue().equals("af")){
								if (vValue2 != null)
									vValue2.add(Double.parseDouble(nodes.item(i)
											.getAttributes()
											.getNamedItem(vAttributeName[0])
											.getNodeValue()));
								recLength_BG_af++;
								SimpleDateFormat msDate = new SimpleDateFormat(
										"yyyy/MM/dd HH:mm:ss");
								vMsDate_af.add(msDate.parse(nodes
										.item(i)
										.getAttributes()
										.getNamedItem("msDate")
										.getNodeValue()));
								mBGorder.add("af");
							}
						}else if(mFactorType.equals("bo")){	
							String strMsDate = nodes.item(i).getAttributes().getNamedItem("msDate").getNodeValue().toString();
							String strOxy = nodes.item(i).getAttributes().getNamedItem("oxy").getNodeValue().toString();
							String strHr = nodes.item(i).getAttributes().getNamedItem("hr").getNodeValue().toString();
							String strFetchTime = nodes.item(i).getAttributes().getNamedItem("fetchtime").getNodeValue().toString();
							String [] aryOxy = strOxy.split(" ");
							String [] aryHr = strHr.split(" ");
							double Oxy = Double.valueOf(aryOxy[aryOxy.length-1]);
							double Hr = Double.valueOf(aryHr[aryHr.length-1]);					
							msDatelist.add(strMsDate);
							oxygenlist.add(strOxy);
							hrlist.add(strHr);
							fetchTimelist.add(strFetchTime);
							if (vValue1 != null)
								vValue1.add(Oxy);
							if (vValue2 != null)
								vValue2.add(Hr);
						}else{

							String strMsDate = nodes.item(i).getAttributes().getNamedItem("msDate").getNodeValue().toString();
							if (vValue1 != null)
								vValue1.add(Double.parseDouble(nodes.item(i).getAttributes().getNamedItem(vAttributeName[0]).getNodeValue()));
							if (vValue2 != null)
								vValue2.add(Double.parseDouble(nodes.item(i).getAttributes().getNamedItem(vAttributeName[1]).getNodeValue()));
							if (vValue3 != null)
								vValue3.add(Double.parseDouble(nodes.item(i).getAttributes().getNamedItem(vAttributeName[2]).getNodeValue()));
							msDatelistBT.add(strMsDate);
						}
						// Shared by all factors: the msDate attribute must match yyyy/MM/dd
						// HH:mm:ss or parse throws and the record is skipped.
						SimpleDateFormat msDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						vMsDate.add(msDate.parse(nodes.item(i).getAttributes().getNamedItem("msDate").getNodeValue()));

						recLength++;
					} catch (Exception e) {
				    Log.e(SysName, SysName + JavName + "loadHistory(),m="+ e.getMessage() + "s="+ e.getStackTrace());
				}
				}
			}
		} catch (XPathExpressionException e) {
			Log.e(SysName, SysName + JavName+ "loadHistory() XPathExpressionException,m="+ e.getMessage() + "s=" + e.getStackTrace());
			
		}
	
		// finish only schedules the close; the rest of this method still runs with recLength 0 and
		// builds empty arrays and an empty list.
		if (recLength <= 0) {
			Toast.makeText(this, getResources().getString(R.string.history_trend_emptyreading), Toast.LENGTH_SHORT).show();
			
			finish();
			hasHistory = false;
		} else {
			hasHistory = true;
		}

		List<HashMap<String, Object>> adapterData = new ArrayList<HashMap<String, Object>>();

		dates = new ArrayList<Date[]>();
		values = new ArrayList<double[]>();

		// bt values are stored in Celsius. For F each is converted and rounded to one decimal by
		// formatting and reparsing, e.g. 36.85 × 1.8 + 32 = 98.33, then "98.3", then 98.3, so the
		// chart and later delete and share see Fahrenheit values.
		if (mFactorType.equals("bt")) {
			SharedPreferences settings = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
			String unitCheck = settings.getString("TempUnit", "C");
			if (unitCheck.equals("C")) {
				if (vValue1 != null) {
					dates.add(new Date[recLength]);
					values.add(new double[recLength]);
				}

				if (vValue2 != null) {
					dates.add(new Date[recLength]);
					values.add(new double[recLength]);
				}

				if (vValue3 != null) {
					dates.add(new Date[recLength]);
					values.add(new double[recLength]);
				}
				for (int i = 0; i < recLength; i++) {

					HashMap<String, Object> hmData = new HashMap<String, Object>();

					if (vValue1 != null) {
						dates.get(0)[i] = new Date(vMsDate.get(i).getTime());
						values.get(0)[i] = vValue1.get(i);

						hmData.put("value1", vValue1.get(i));
					}

					if (vValue2 != null) {
						dates.get(1)[i] = new Date(vMsDate.get(i).getTime());
						values.get(1)[i] = vValue2.get(i);

						hmData.put("value2", vValue2.get(i));
					}

					if (vValue3 != null) {
						dates.get(2)[i] = new Date(vMsDate.get(i).getTime());
						values.get(2)[i] = vValue3.get(i);

						hmData.put("value3", vValue3.get(i));
					}

					adapterData.add(hmData);
				}
				
			}else if (unitCheck.equals("F")) {
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(1);
				
				if (vValue1 != null) {
					dates.add(new Date[recLength]);
					values.add(new double[recLength]);
				}

				if (vValue2 != null) {
					dates.add(new Date[recLength]);
					values.add(new double[recLength]);
				}

				if (vValue3 != null) {
					dates.add(new Date[recLength]);
					values.add(new double[recLength]);
				}
				for (int i = 0; i < recLength; i++) {

					HashMap<String, Object> hmData = new HashMap<String, Object>();

					if (vValue1 != null) {
						dates.get(0)[i] = new Date(vMsDate.get(i).getTime());
						values.get(0)[i] = Double.parseDouble(nf.format(vValue1.get(i)*1.8+32));

						hmData.put("value1", vValue1.get(i));
					}

					if (vValue2 != null) {
						dates.get(1)[i] = new Date(vMsDate.get(i).getTime());
						values.get(1)[i] = vValue2.get(i);

						hmData.put("value2", vValue2.get(i));
					}

					if (vValue3 != null) {
						dates.get(2)[i] = new Date(vMsDate.get(i).getTime());
						values.get(2)[i] = vValue3.get(i);

						hmData.put("value3", vValue3.get(i));
					}

					adapterData.add(hmData);
				}
			}
			
		} else if (mFactorType.equals("bg")) {
			// Before-meal and after-meal records are two series, each over its own dates.
			dates.add(vMsDate_bf.toArray(new Date[recLength_BG_bf]));
			// toArray fills the exactly sized array, so each bg series is as long as its own
			// count, not recLength.
			values.add(new double[recLength_BG_bf]);
			for (int i = 0; i < recLength_BG_bf; i++)
				values.get(0)[i] = vValue1.get(i);
			dates.add(vMsDate_af.toArray(new Date[recLength_BG_af]));
			values.add(new double[recLength_BG_af]);
			for (int i = 0; i < recLength_BG_af; i++)
				values.get(1)[i] = vValue2.get(i);
		} else {
			// bo, bp and bw: every series shares vMsDate, one point per record, so value list k
			// must be as long as recLength.
			if (vValue1 != null) {
				dates.add(new Date[recLength]);
				values.add(new double[recLength]);
			}

			if (vValue2 != null) {
				dates.add(new Date[recLength]);
				values.add(new double[recLength]);
			}

			if (vValue3 != null) {
				dates.add(new Date[recLength]);
				values.add(new double[recLength]);
			}

			for (int i = 0; i < recLength; i++) {
				HashMap<String, Object> hmData = new HashMap<String, Object>();

				if (vValue1 != null) {
					dates.get(0)[i] = new Date(vMsDate.get(i).getTime());
					values.get(0)[i] = vValue1.get(i);
					hmData.put("value1", vValue1.get(i));
				}

				if (vValue2 != null) {
					dates.get(1)[i] = new Date(vMsDate.get(i).getTime());
					values.get(1)[i] = vValue2.get(i);

					hmData.put("value2", vValue2.get(i));
				}

				if (vValue3 != null) {
					dates.get(2)[i] = new Date(vMsDate.get(i).getTime());
					values.get(2)[i] = vValue3.get(i);

					hmData.put("value3", vValue3.get(i));
				}

				adapterData.add(hmData);
			}
		}

		// List texts are sized by recLength and filled only for bo and bt; for other factors they
		// remain null entries.
		String[] historyCount = new String[recLength];
		String[] deviceNames = new String[recLength];
		String[] deviceValues = new String[recLength];
		String[] deviceFieldNames1 = new String[recLength];
		String[] deviceFieldValues1 = new String[recLength];
		String[] deviceFieldNames2 = new String[recLength];
		String[] deviceFieldValues2 = new String[recLength];

		// Twelve-hour time with an AM/PM marker for the list captions.
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd a hh:mm");
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);

		if (mFactorType.equals("bo")) {
			for (int i = 0; i < recLength; i++) {
				// One-based item numbers, e.g. "1." for position 0.
				historyCount[i] = String.valueOf(i + 1) + ".";
				deviceNames[i] = sdFormat.format(vMsDate.get(i)).toString();
				deviceFieldNames1[i] = getResources().getString(R.string.heartrate_title);
				deviceFieldValues1[i] = String.valueOf(vValue2.get(i)) + " bpm";
				deviceFieldNames2[i] = getResources().getString(R.string.history_trend_historylist_spo2);
				deviceFieldValues2[i] = String.valueOf(vValue1.get(i)) + getResources().getString(R.string.history_trend_historylist_spo2_percent);
				// A distinct key per record, e.g. "bo_history0" for position 0.
				deviceValues[i] = "bo_history" + i;
			}
		} else if (mFactorType.equals("bt")){
			nf.setMaximumFractionDigits(1);
			
			SharedPreferences settings = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
			String unitCheck = settings.getString("TempUnit", "C");
			
			if (unitCheck.equals("C")) {
				for (int i = 0; i < recLength; i++) {
					historyCount[i] = String.valueOf(i + 1) + ".";
					deviceNames[i] = sdFormat.format(vMsDate.get(i)).toString();
					deviceFieldNames1[i] = getResources().getString(R.string.history_trend_historylist_temperature);
					deviceFieldValues1[i] = nf.format(vValue1.get(i)) + getResources().getString(R.string.history_trend_historylist_temperature_C);
					deviceFieldNames2[i] = "";
					deviceFieldValues2[i] = "";
					deviceValues[i] = "bt_history" + i;	
				}		
			} else if (unitCheck.equals("F")) {
				for (int i = 0; i < recLength; i++) {
					historyCount[i] = String.valueOf(i + 1) + ".";
					deviceNames[i] = sdFormat.format(vMsDate.get(i)).toString();					
					deviceFieldNames1[i] = getResources().getString(R.string.history_trend_historylist_temperature);
					// Converted from the stored Celsius value, e.g. 37 gives 98.6, followed by the
					// single ℉ character.
					deviceFieldValues1[i] = nf.format(vValue1.get(i)*1.8+32) + "\u2109";
					deviceFieldNames2[i] = "";
					deviceFieldValues2[i] = "";			
					deviceValues[i] = "bt_history" + i;
				}
			}
		} 
		
		// Looked up and given a new adapter on every load, so the reload in StartDelete replaces
		// the list contents.
		hlvDevices = (HorizontalListView) findViewById(R.id.listview);
		hlvAdapter = new HListViewAdapter_history(History_Trend.this,
				historyCount, deviceNames, deviceValues, deviceFieldNames1,
				deviceFieldValues1, deviceFieldNames2, deviceFieldValues2);
		hlvDevices.setAdapter(hlvAdapter);
		hlvDevices.setOnItemSelectedListener(hlvDevices_setOnItemSelectedListener);
		hlvDevices.setOnItemClickListener(hlvDevices_setOnItemClickListener);
	}
	/**
	 * Selection only moves SIndex; it does not redraw the chart.
	 */
	private OnItemSelectedListener hlvDevices_setOnItemSelectedListener= 
			  new OnItemSelectedListener() { 
			  
				@Override 
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) { 
					if (hlvAdapter.getValue(position) != "") {
						SIndex = position;
					}
			}
			  
			@Override 
			public void onNothingSelected(AdapterView<?> parent) {
			} 
			}; 
	/**
	 * Click moves SIndex to the position, scrolls the list by its measured width times the
	 * position, and redraws: bo through DrawChartBO with its raw samples, bt and the others
	 * through DrawChart. bg only updates SIndex.
	 */
	private OnItemClickListener hlvDevices_setOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (hlvAdapter.getValue(position) != "") {
			SIndex = position;
			if (mFactorType.equals("bg")) {

			} else if(mFactorType.equals("bo")){
				hlvDevices.scrollTo(hlvDevices.getMeasuredWidth() * position);
				DrawChartBO(msDatelist.get(position),position);
			}else
			{
				hlvDevices.scrollTo(hlvDevices.getMeasuredWidth() * position);
				DrawChart(msDatelistBT.get(position), position, 0);
			}

			}

		}
	};

	/**
	 * Asks for confirmation before deleting the record at SIndex, showing its date and values; for
	 * bt the temperature is in the displayed unit. Other factors show no dialog.
	 */
	public void btnDeleteOther_OnClick(View view) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		if (mFactorType.equals("bo")) {
		    OpenDialog("Date: "+sdf.format(dates.get(0)[SIndex])+"\r\nSpo2: "+values.get(0)[SIndex]+"\r\nHeart Rate: "+values.get(1)[SIndex]);

		}
		else if(mFactorType.equals("bt"))
		{
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			OpenDialog("Date: "+sdf.format(dates.get(0)[SIndex])+"\r\nTemperature: "+nf.format(values.get(0)[SIndex]));
		}


} 
	public void btnShareOther_OnClick(View view) {
		StartShare(false);

	}
	
	/**
	 * Recipients and always-send flags filled by StartShare and read by the TdCreateEmail thread.
	 */
	String mailAdds1;
	String mailAdds2;
	String mailAdds3;
	Boolean mAlwaysSend1;
	Boolean mAlwaysSend2;
	Boolean mAlwaysSend3;
	ProgressDialog m_pDialog;
	
	/**
	 * Reads the intent extras and builds the history file list. Extras other than "isAuto" or
	 * "notAuto" leave the auto-enter flags unchanged. Build.VERSION.SDK_INT, MANUFACTURER and
	 * MODEL are read by reflection; on failure they keep their defaults and the general path is
	 * used. Called again by StartDelete to pick up files that changed.
	 */
	private void initial() {
		mBundle = getIntent().getExtras();
		
		mLoginUsr = mBundle.getString("usr");
		String strIsAutoEnterBo = mBundle.getString("isAutoEnterBo");
		if (strIsAutoEnterBo.equals("isAuto")) {
			mIsAutoEnterBo = true;
		} else if (strIsAutoEnterBo.equals("notAuto")) {
			mIsAutoEnterBo = false;			
		}	
		String strIsAutoEnterBt = mBundle.getString("isAutoEnterBt");
		if (strIsAutoEnterBt.equals("isAuto")) {
			mIsAutoEnterBt = true;
		} else if (strIsAutoEnterBt.equals("notAuto")) {
			mIsAutoEnterBt = false;			
		}	
		
		btnDelete = (ImageView) findViewById(R.id.btnDeleteOther);
		btnShare = (ImageView) findViewById(R.id.btnShareOther);
		Class<Build.VERSION>  build_version_class  =  Build.VERSION.class;
	     // 正常取得 android builder 類別的實體
	     Build build_class = new Build();
		StringBuilder  externalsavepath  =  new  StringBuilder();
		try {
			  mPadSdkVersion  =  (Integer) build_version_class.getField("SDK_INT" ).get(
		               new  Build.VERSION());
			  mPadManufacturer= (String)build_class.getClass().getField("MANUFACTURER").get(build_class);
			  mPadModel=(String)build_class.getClass().getField("MODEL").get(build_class);
			} catch  (SecurityException e) {
			   e.printStackTrace();
			}  catch  (NoSuchFieldException e) {
			  e.printStackTrace();
			}  catch  (IllegalArgumentException e) {
			   e.printStackTrace();
			}  catch  (IllegalAccessException e) {
			   e.printStackTrace();
			}
		 // On "asus" "Nexus 7" the folder is fixed; elsewhere "mhealth" is appended twice, so an
		 // external directory "/sdcard" gives "/sdcard/mhealth/mhealth/his".
		 if(mPadManufacturer.equals("asus")&&mPadModel.equals("Nexus 7")){

		      mExternalStoragePath="/storage/sdcard0/mhealth";
		      HistoryPath = mExternalStoragePath + "/his";

		}else{
			externalsavepath.append(Environment.getExternalStorageDirectory().getPath()).append(File.separator).append("mhealth");
			mExternalStoragePath=externalsavepath.toString()+"/mhealth";
			HistoryPath = mExternalStoragePath + "/his";
		}
			File fl = new File(HistoryPath);
			// File.list returns null when the folder does not exist; the loop guards that, leaving
			// an empty list.
			String[] mHistoryFiles = fl.list(new CpFileFilter(mLoginUsr));
		    List<String> tempHis = new ArrayList<String>();
			for (int i = 0; (mHistoryFiles != null) && (i < mHistoryFiles.length); i++) {
				if (mHistoryFiles[i].indexOf("ecg") == -1) {
					tempHis.add(mHistoryFiles[i]);
				}
			}

			this.mHistoryFilesWithoutRawData = new String[tempHis.size()];
			
			// Sorted ascending, then copied in reverse: [a, b, c] becomes [c, b, a].
			Collections.sort(tempHis);
			for(int i=this.mHistoryFilesWithoutRawData.length-1;i>=0;i--)
			{
				this.mHistoryFilesWithoutRawData[i] = tempHis.get(this.mHistoryFilesWithoutRawData.length-1-i);
			}

			// Read last; loadHistory, which runs next, depends on it.
			mBundle = getIntent().getExtras();
			mFactorType = mBundle.getString("factor");
		   
		}
		
/**
 * Collects the recipients, makes sure a chart PNG exists and starts the e-mail thread behind a
 * spinner. A disabled address becomes "" but keeps its slot. The PNG name comes from Date.toString
 * of the selected date with '/', ' ' and ':' replaced. When that file already exists, SavePng is
 * not called and BOBTImagePath keeps the path from the last SavePng call.
 */
private void StartShare(boolean type)
	{	    
			mAlwaysSend1=(Boolean)Home.getSharePreferences("AlwaysSend1", Home.SharePreferencesTypes.BooleanType);
			mAlwaysSend2=(Boolean)Home.getSharePreferences("AlwaysSend2", Home.SharePreferencesTypes.BooleanType);
			mAlwaysSend3=(Boolean)Home.getSharePreferences("AlwaysSend3", Home.SharePreferencesTypes.BooleanType);
			mailAdds1   =(String)Home.getSharePreferences("EmailAddress1", Home.SharePreferencesTypes.StringType);
			mailAdds2   =(String)Home.getSharePreferences("EmailAddress2", Home.SharePreferencesTypes.StringType);	
			mailAdds3   =(String)Home.getSharePreferences("EmailAddress3", Home.SharePreferencesTypes.StringType);
			if(!mAlwaysSend1)
			{
				mailAdds1="";
			}
			if(!mAlwaysSend2)
			{
				mailAdds2="";
			}
			if(!mAlwaysSend3)
			{
				mailAdds3="";
			}
			SharedPreferences settings = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
			String extStorageDirectory = settings.getString("HistoryPath",  "/storage/sdcard0/mhealth/his");
			
			//save chart
			String FileName = dates.get(0)[SIndex].toString();
			FileName = FileName.replace("/", "_").replace(" ", "_").replace(":", "_");
			File fi = new File (extStorageDirectory+"/"+FileName+".PNG");
			if(!fi.exists())
			{
				SavePng(FileName);			
			}
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_pDialog.setTitle("Preparing to send e-mail...");
			m_pDialog.setMessage("It will take a few second, please wait.");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(false);
			m_pDialog.show();		
			new TdCreateEmail(mFactorType).start();
		} 
		/**
		 * Builds the ACTION_SEND chooser intent for bo or bt. Any other factor only closes the
		 * progress dialog.
		 */
		class TdCreateEmail extends Thread
		{

			public String fileName;
			public String FactorType;

			/**
			 * Stores the factor at start so the thread builds the mail for the factor current at
			 * click time.
			 */
			public TdCreateEmail(String mFactorType) {
				FactorType=mFactorType;
			}

			@Override
			public void run() {
				super.run();
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");				
				if (FactorType.equals(("bo"))) {
					m_pDialog.cancel();
					
					Intent intent = new Intent();
				    intent.setAction(Intent.ACTION_SEND);  
				    intent.setType("text/html");  
				    String [] to = {mailAdds1,mailAdds2,mailAdds3};  
				    intent.putExtra(Intent.EXTRA_EMAIL,to);
					intent.putExtra(Intent.EXTRA_SUBJECT,"[Notice]SPO2 Record");
		        
					intent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml("<!DOCTYPE html> " +
					"<html> " +
					"<head> " +
						"<title><h1>Hello, " +
						"This is SpO2 record.</h1></title> " +
							"<link rel=\"stylesheet\" href=\"style.css\" media=\"screen\" /> " +
							"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> " +
					"</head> " +
					"<body> " +
						"<div align=\"center\"> " +
							"<div align=\"center\"> " +
								"<h4>Measuring Date/Time:</h4> <h1>" +
								sdf.format(dates.get(0)[SIndex]) +
								"</h1>" +
								"<h4>SpO2(%)</h4> <h1>" +
								String.valueOf(values.get(0)[SIndex])  +
								"</h1>" +
								"<h4>HR(bpm):</h4> <h1>" +
								String.valueOf(values.get(1)[SIndex])  +
								"</h1>" +
						"</div> " +
								"<div align=\"center\">"+
								" <br/><p>Notice:</p><p>Please note the information in this e-mail does not substitute for advice or information provided by your physician.</p>" +
								" <p>Please consult your physician for further information on specific medical condtions or symptoms that you may have. </p>" +
								" <p style=\"text-align:right:\">Thanks for using VendorCo My HealthCare App. </p>" +
								" <br/><br/><br/><p>VendorCo</p><a href=\"http://www.vendorco.example\">http://www.vendorco.example</a>"+
					"</div> " +
					"</div> " +
					"</body> " +
					"</html>"));
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+History_Trend.this.BOBTImagePath));
					
					intent.setType("image/png"); 
					
					startActivity(Intent.createChooser(intent,  
				            "please choose the application to perfrom e-mail action")); 			
				}
				else
					if (FactorType.equals(("bt"))) {
					
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(1);
						String TempUnit="";
						// The unit label is inferred from the value: above 50 is labelled °F, 50
						// or less °C, so 98.6 gives °F and 37.0 gives °C, matching the 50 top of
						// the Celsius chart.
						if (Double.valueOf(values.get(0)[SIndex]) > 50) {
							TempUnit="(°F)";
							
						} else if (Double.valueOf(values.get(0)[SIndex]) <= 50) {
							TempUnit="(°C)";
						}
					m_pDialog.cancel();
					Intent intent = new Intent();
				    intent.setAction(Intent.ACTION_SEND);   
				    intent.setType("text/html");  
				    String [] to = {mailAdds1,mailAdds2,mailAdds3};  
				    intent.putExtra(Intent.EXTRA_EMAIL,to);
					intent.putExtra(Intent.EXTRA_SUBJECT,"[Notice]Body Temperature Record");
					intent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml("<!DOCTYPE html> " +
							"<html> " +
							"<head> " +
								"<title><h1>Hello, " +
								"This is Body Temperature record.</h1></title> " +
									"<link rel=\"stylesheet\" href=\"style.css\" media=\"screen\" /> " +
									"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> " +
							"</head> " +
							"<body> " +
								"<div align=\"center\"> " +
									"<div align=\"center\"> " +
										"<h4>Measuring Date/Time:</h4> <h1>" +
										sdf.format(dates.get(0)[SIndex]) +
										"</h1>" +
										"<h4>Temperature"+TempUnit+":</h4> <h1>" +
										nf.format( values.get(0)[SIndex])  +
										"</h1>" +
								"</div> " +
										"<div align=\"center\">"+
										" <br/><p>Notice:</p><p>Please note the information in this e-mail does not substitute for advice or information provided by your physician.</p>" +
										" <p>Please consult your physician for further information on specific medical condtions or symptoms that you may have. </p>" +
										" <p style=\"text-align:right:\">Thanks for using VendorCo My HealthCare App. </p>" +
										" <br/><br/><br/><p>VendorCo</p><a href=\"http://www.vendorco.example\">http://www.vendorco.example</a>"+
							"</div> " +
							"</div> " +
							"</body> " +
							"</html>"));
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+History_Trend.this.BOBTImagePath));
				
				    intent.setType("image/png"); 
				
				    startActivity(Intent.createChooser(intent,  
				            "please choose the application to perfrom e-mail action"));
					}
					else
						m_pDialog.cancel();
			}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			} 		
		}
	
	/**
	 * OK runs StartDelete; Cancel does nothing and both close the dialog.
	 */
	private void OpenDialog(String Text)
	{
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle("The following record will be delete");
		MyAlertDialog.setMessage(Text+"\r\nDo you really want to delete this record?");
		DialogInterface.OnClickListener OkClickYes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				StartDelete();
			}
		};
		DialogInterface.OnClickListener OkClickNo = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};
		MyAlertDialog.setPositiveButton("OK", OkClickYes);
		MyAlertDialog.setNeutralButton("Cancel", OkClickNo);
		MyAlertDialog.show();
	}
	/**
	 * Removes the selected record from the history and reloads as the screen opens: the file list
	 * anew (Remove deletes a day file it leaves empty), the newest record chosen and charted.
	 * loadHistory closes the activity when no record of the factor is left on any day.
	 */
	private void StartDelete()
	{   
		// The rec element text is rebuilt from the series at SIndex and the current
		// CpGetPosition.LA and LO; CpHistory.Remove receives it together with the record date.
		CpHistory cp = new CpHistory("user1");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		if (mFactorType.equals("bo")) {
		    cp.Remove("<rec type=\"bo\" msDate=\"" + sdf.format(dates.get(0)[SIndex])+"\" oxy=\""+values.get(0)[SIndex]+"\" hr=\""+values.get(1)[SIndex]+"\" lat=\""+ CpGetPosition.LA + "\" lot=\"" + CpGetPosition.LO + "\"/>",dates.get(0)[SIndex]);
		}
		else if(mFactorType.equals("bt"))
		{
		    cp.Remove("<rec type=\"bt\" msDate=\"" + sdf.format(dates.get(0)[SIndex])+"\" temp=\""+values.get(0)[SIndex]+"\" lat=\""+ CpGetPosition.LA + "\" lot=\"" + CpGetPosition.LO + "\"/>",dates.get(0)[SIndex]);
		}
		initial();
		loadHistory();
		// Reset after the reload so delete and share point at position 0, the record
		// DrawFirstChart draws.
		SIndex = 0;
		DrawFirstChart();
	}

	/**
	 * Closes the activity when the screen turns off; screen-on and user-present broadcasts do
	 * nothing.
	 */
	public class MyReceiver extends BroadcastReceiver
	{


		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ){
				  History_Trend.this.finish();
				  
			}else if( intent.getAction().equals(Intent.ACTION_SCREEN_ON) ){
				// 开屏
			}else if( intent.getAction().equals(Intent.ACTION_USER_PRESENT) ){
				// 解锁
			}
		}

	}

}
