/*
 * Turns one health measurement, passed in as Intent extras, into an HTML email report and sends it
 * from a background worker. onHandleIntent reads the "Type" extra and copies the reading and its
 * warning thresholds into the mutable values of the matching nested enum. It then splits that
 * type's "~"-separated text template and walks the pieces with a running index, concatenating
 * table markup into the message field; two pieces near the end of each template become the
 * subject. Types that carry a chart image go to the inline-image SendMail overload and the rest go
 * to the plain one. Both overloads first fetch text from a configured URL to build the mail
 * password, and report results as toasts posted back to the main thread.
 */
package com.dalrevo.carepalw.modules;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CpMailSender extends IntentService
{
	/**
	 * Log tag. SysName and JavName are prefixed to every log message this service writes.
	 */
	private String SysName = "CpMailSender:";
	private String JavName = "CpMailSender.java:";
	
	/**
	 * Address that both SendMail overloads fetch with a plain GET. The response body, read to end
	 * of stream, is wrapped in fixed text to form the mail password.
	 */
	private String mPingUrl = "https://mail-config.example/mailip.txt";
	/**
	 * Mail password handed to the senders. It starts with this fixed value and is overwritten only
	 * when a fetch from mPingUrl reads to the end. A failed fetch keeps whatever value was last
	 * stored, and that value lasts for the life of this service instance.
	 */
	private String password = "YOUR_MAIL_PASSWORD";
	
	/**
	 * Per-intent state shared between onHandleIntent and the send step. Type picks the template
	 * branch, MailAdd is the recipient string (it may hold several addresses separated by commas),
	 * and Title becomes the subject. Because these are fields, they keep the previous intent's
	 * values until a branch overwrites them.
	 */
	String Type = "", MailAdd = "", Title = "";
	/**
	 * Holder for one SpO2 report. Each enum constant is a single shared instance, so value works
	 * as a static slot; the outer class writes the private field directly because the enum is
	 * nested inside it. The BO branch assigns every constant from the extras before reading any of
	 * them. Bundle.getString returns null for a missing key, so a missing numeric key makes the
	 * later Double.parseDouble calls throw.
	 */
	public enum ParameterBO { SpO2(""), HR(""), 
							MeasuringDate(""),
							WarningSpO2Min(""), WarningHRMax(""), WarningHRMin(""),
							ImagePath("");
		private String value;
		ParameterBO(String value) { this.value = value; }
		public String value() { return value; }
	}
	/**
	 * Same holder pattern for the BP report: SYS, DIA and HR readings, each with its own min/max
	 * pair that the BP branch compares against.
	 */
	public enum ParameterBP { SYS(""), DIA(""), HR(""), 
		MeasuringDate(""),
		WarningSYSMax(""),WarningSYSMin(""),WarningDIAMax(""),WarningDIAMin(""), WarningHRMax(""), WarningHRMin("");
		private String value;
		ParameterBP(String value) { this.value = value; }
		public String value() { return value; }
	}
	/**
	 * Holder for a temperature reading, its warning range, and the image path that the BT branch
	 * hands to the inline-image send.
	 */
	public enum ParameterBT { Temp(""), ImagePath(""), MeasuringDate(""), WarningTempMax(""), WarningTempMin("");
		private String value;
		ParameterBT(String value) { this.value = value; }
		public String value() { return value; }
	}
	/**
	 * Holder for a weight reading and its warning range. It has no image path, so the BW report
	 * goes through the plain send.
	 */
	public enum ParameterBW { Weight(""), MeasuringDate(""), WarningWeightMax(""), WarningWeightMin("");
		private String value;
		ParameterBW(String value) { this.value = value; }
		public String value() { return value; }
	}
	/**
	 * Holder for the BE heart-rate report, including the image path that is passed to the
	 * inline-image send.
	 */
	public enum ParameterBE { HR(""), VersionInfo(""), MeasuringDate(""), WarningHRMax(""), WarningHRMin(""), ImagePath("");
		private String value;
		ParameterBE(String value) { this.value = value; }
		public String value() { return value; }
	}
	/**
	 * Holder for the BG report. Meal is text spliced into the intro sentence rather than shown in
	 * a table cell.
	 */
	public enum ParameterBG { BG(""), Meal(""), MeasuringDate(""), WarningBGMax(""), WarningBGMin("");
		private String value;
		ParameterBG(String value) { this.value = value; }
		public String value() { return value; }
	}
	/**
	 * Holder for the PEF and FEV1 readings. The three thresholds split PEF into the green, yellow
	 * and red bands chosen in the PF branch.
	 */
	public enum ParameterPF { PEF(""), FEV1(""), MeasuringDate(""), WarningPFMax(""), WarningPFMed(""), WarningPFMin("");
		private String value;
		ParameterPF(String value) { this.value = value; }
		public String value() { return value; }
	}
	/**
	 * Coordinates filled only by the BO, BE and BT branches. When both are non-empty they are
	 * logged and an empty div is added to the report.
	 */
	public enum ParameterPosition { Latitude(""), Longitude("");
		private String value;
		ParameterPosition(String value) { this.value = value; }
		public String value() { return value; }
	}
	/**
	 * HTML body built by onHandleIntent. The BO, BE and BT branches assign it fresh with an outer
	 * wrapper table, and the other branches reset it to empty first, so a matched type never
	 * inherits content from an earlier intent.
	 */
	String message = "";
	String UserName = "";
	
    /**
     * Created while the service is constructed, which Android does on the main thread, so this
     * Handler posts to the main looper. Toasts go through it because onHandleIntent and SendMail
     * run on the IntentService worker thread.
     */
    Handler mHandler = new Handler();
    
  //BO
  		String BOText ="Hello,~This is ~SpO2 record.~Measuring Date / Time~SPO2~SPO2(%)~HR(bpm)~"+
								" ~Notice:~Please note the information in this e-mail does not substitute for advice or "+
								"information provided by your physician.~Please consult your physician for further information on "+
								"specific medical condtions or symptoms that you may have.~"+
  								"Thanks for using Vantara My HealthCare App.~Vantara~http://www.vantara.example~"+
								"http://www.vantara.example~"+
								"Copyright c Vantara Labs Inc. All rights reserved.~"+
								"[Notice]~SPO2 Record~" +
								"[EndElement]";
    //BP
  		String BPText ="Hello,~This is ~Blood Pressure Record.~Measuring Date / Time~Blood Pressure~SYS(mmHg)~DIA(mmHg)~HR(bpm)~ ~ "+
								"~Notice:~Please note the information in this e-mail does not substitute for advice or "+
								"information provided by your physician.~Please consult your physician for further information on "+
								"specific medical condtions or symptoms that you may have.~"+
  								"Thanks for using Vantara My HealthCare App.~Vantara~http://www.vantara.example~"+
								"http://www.vantara.example~"+
								"Copyright c Vantara Labs Inc. All rights reserved.~"+
								"[Notice]~Blood Pressure measurement Record~" +
								"[EndElement]";
    //BT
		String BTText ="Hello,~This is ~Body Temperature record.~Measuring Date / Time~Body Temperature~"+
								"Temperature(&deg;C)|Temperature(Fahrenheit)~ ~Notice:~Please note the information in this e-mail does not substitute for advice or "+
								"information provided by your physician.~Please consult your physician for further information on "+
								"specific medical condtions or symptoms that you may have.~"+
								"Thanks for using Vantara My HealthCare App.~Vantara~http://www.vantara.example~"+
								"http://www.vantara.example~"+
								"Copyright c Vantara Labs Inc. All rights reserved.~"+
								"[Notice]~Body Temperature Record~" +
								"[EndElement]";
    //BW
		String BWText ="Hello,~This is ~Weight Record.~Measuring Date / Time~Body Weight~"+
								"Weight(kg)|Weight(lb)~ "+
								"~Notice:~Please note the information in this e-mail does not substitute for advice or "+
								"information provided by your physician.~Please consult your physician for further information on "+
								"specific medical condtions or symptoms that you may have.~Thanks for using Vantara My HealthCare App.~Vantara~http://www.vantara.example~"+
								"http://www.vantara.example~"+
								"Copyright c Vantara Labs Inc. All rights reserved.~"+
								"[Notice]~Weight measurement Record~" +
								"[EndElement]";
		
		//BE
		String BEText ="Hello,~This is ~ECG record.~Measuring Date / Time~Heart Rate(bpm)~"+
								"Notice:~Please note the information in this e-mail does not substitute for advice or "+
								"information provided by your physician. <br />Please consult your physician for further information on "+
								"specific medical condtions or symptoms that you may have.~"+
  								"Thanks for using Vantara My HealthCare App.~Vantara~http://www.vantara.example~"+
								"http://www.vantara.example~"+
								"Copyright c Vantara Labs Inc. All rights reserved.~"+
								"[Notice]~ECG Record~" +
								"[EndElement]";
		
		//BG
		String BGText ="Hello,~This is ~Blood Glucose Record(~)~Measuring Date / Time~"+
								"Blood Glucose~ "+
								"~Notice:~Please note the information in this e-mail does not substitute for advice or "+
								"information provided by your physician.~Please consult your physician for further information on "+
								"specific medical condtions or symptoms that you may have.~"+
  								"Thanks for using Vantara My HealthCare App.~Vantara~http://www.vantara.example~"+
								"http://www.vantara.example~"+
								"Copyright c Vantara Labs Inc. All rights reserved.~"+
								"[Notice]~Blood Glucose measurement Record~" +
								"[EndElement]";
		
		//PF
	  	String PFText ="Hello,~This is ~Peak Flow Record.~Measuring Date / Time~Peak Flow~PEF (L/Min)~FEV1 (L)~"+ 
								" ~Notice:~Please note the information in this e-mail does not substitute for advice or "+
								"information provided by your physician.~Please consult your physician for further information on "+
								"specific medical condtions or symptoms that you may have.~"+
  								"Thanks for using Vantara My HealthCare App.~Vantara~http://www.vantara.example~"+
								"http://www.vantara.example~"+
								"Copyright c Vantara Labs Inc. All rights reserved.~"+
								"[Notice]~Peak Flow measurement Record~"+
								"[EndElement]";
	
	
	/**
	 * Returning null means the service can only be started, never bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The name passed to super becomes the name of the worker thread that runs onHandleIntent.
	 */
	public CpMailSender() 
	{
		super("CpMailSender");
	}
	
	/**
	 * Delegates unchanged; the IntentService base queues the intent here for the worker thread.
	 */
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// The super call is what hands the intent to the worker queue. Its own return value is
		// discarded in favour of the fixed one below.
		super.onStartCommand(intent, flags, startId);
		
		return START_NOT_STICKY;//的结果是onStartCommand被调用之后被杀死，系统不会重启服务。
	}

	/**
	 * Runs on the worker thread, one intent at a time. It needs the extras "Type", "UserName" and
	 * "MailAdd" plus the type-specific keys read in each branch. Type values other than BO, BP,
	 * BE, BT, BW, BG and PF match no branch, so message and Title keep their earlier values and
	 * the plain send runs. A thrown NumberFormatException or NullPointerException while building
	 * the report ends the method before any toast is posted or mail is sent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// getExtras returns null for an intent without extras, and the next line would then throw.
		Bundle bundle = intent.getExtras();
		
		Type = bundle.getString("Type");
		UserName = bundle.getString("UserName");
		MailAdd = bundle.getString("MailAdd");
		
		if(Type.equals("BO")) { 
			ParameterBO.HR.value = bundle.getString("HR");
			ParameterBO.SpO2.value = bundle.getString("SpO2");
			ParameterBO.MeasuringDate.value = bundle.getString("MeasuringDate");
			
			ParameterBO.WarningSpO2Min.value = bundle.getString("WarningSpO2Min");
			ParameterBO.WarningHRMax.value = bundle.getString("WarningHRMax");
			ParameterBO.WarningHRMin.value = bundle.getString("WarningHRMin");
			
			ParameterBO.ImagePath.value = bundle.getString("ImagePath");
			
			ParameterPosition.Latitude.value = bundle.getString("Latitude");
			ParameterPosition.Longitude.value = bundle.getString("Longitude");
			
			// Splitting BOText on "~" gives 19 pieces, consumed strictly in order through
			// index_Cpl. Piece 0 is the greeting, 1-2 the intro, 3 the date header, 4 the group
			// header, 5-6 the sub-headers and 7 a single-space spacer. Pieces 8-15 form the
			// footer, 16-17 the subject, and piece 18 is left over. Adding or removing a "~"
			// shifts every later piece.
			String[] listCpl = BOText.split("~");
			// Order must match the sub-header order in the template: date first, then SpO2, then
			// HR.
			String[] listDatas = { ParameterBO.MeasuringDate.value,
					ParameterBO.SpO2.value,
					ParameterBO.HR.value};
			
			// index_Cpl walks the template pieces and index_Datas walks listDatas. Java evaluates
			// operands left to right, so two post-increment reads in one expression take
			// consecutive pieces.
			int index_Cpl = 0, index_Datas=0;
			
			// Outer table that centres an 800px-wide column. Its closing tags are appended after
			// the footer.
			message = "<table width=\"100%\" cellpadding=\"0px\" cellspacing=\"0px\" style=\"text-align:center;\">" +
					"    <tr>" +
					"    <td>" +
					"    <table width=\"800px\" style=\"text-align:left\">" +
					"    <tr>" +
					"    <td>";
			
			message += "    <div style=\" text-align:center;\">"+
					"<div style=\"text-align:center; width:800px;\">"+
					"<div style=\"text-align:left;\">";
			message += "        " + listCpl[index_Cpl++] + "<br />";
			message += "        <br />";
			// Pieces 1 and 2 are joined with no separator to form the intro sentence.
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <div style=\"text-align:center;\"><table style=\"width:500px; color:#666666\">";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			message += "                <td align=\"center\" rowspan=\"2\" style=\"border-color:Silver; border-width:1px; border-style:double\">";
			message += "                    " + listCpl[index_Cpl++] ;
			// colspan is listDatas.length - 1, so with three items the group header spans the two
			// measurement columns, while the date header uses rowspan 2 to sit beside both header
			// rows.
			message += "                </td><td align=\"center\" colspan=\"" + String.valueOf(listDatas.length - 1) + "\" style=\"border-color:Silver; border-width:1px; border-style:double\">" ;
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td>";
			message += "            </tr>";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			// One grey sub-header per measurement column, with the date excluded; here it consumes
			// pieces 5 and 6.
			for(int item=0; item<listDatas.length-1; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#C0C0C0\">" ;
				message += "                    <font color=\"#666666\">" + listCpl[index_Cpl++] + "</font>" ;
				message += "                </td>";
			}
			message += "            </tr>";
			
			message += "            <tr style=\"background-color:#FFFFFF; vertical-align:middle; height:20px; font-weight:bold\">" ;
			// One cell per listDatas item. index_Datas advances once per cell, so it always equals
			// item.
			for(int item=0; item<listDatas.length; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\">" ;
				// The condition short-circuits, so the date in item 0 is never parsed. Item 1
				// passes only when SpO2 > WarningSpO2Min, and item 2 only when WarningHRMin < HR <
				// WarningHRMax, all strict. For example, SpO2 "97" with a minimum of "90" passes
				// because 97 > 90. Non-numeric or null text makes parseDouble throw.
				if(item!=0&&(item!=1
						||(Double.parseDouble(listDatas[item]) > Double.parseDouble(ParameterBO.WarningSpO2Min.value))) && (item!=2
								||((Double.parseDouble(listDatas[item]) > Double.parseDouble(ParameterBO.WarningHRMin.value))
								&&(Double.parseDouble(listDatas[item]) < Double.parseDouble(ParameterBO.WarningHRMax.value))))) { 
					message += "                    <font color=\"#666666\">" + listDatas[index_Datas++] + "</font>" ;
				} else {
					message += "                    <font color=\"#666666\">" + listDatas[index_Datas++] + "</font>" ;
				}
				message += "                </td>";
			}
			message += "            </tr>";
			message += "        </table></div>";
			// Piece 7 is a single space and fills a spacer row under the table.
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <br /> <br />";
			// Both coordinates must be non-null before length is checked; otherwise length() would
			// throw on a missing extra.
			if(ParameterPosition.Latitude.value!= null && ParameterPosition.Longitude.value != null) { 
				if(ParameterPosition.Latitude.value.length()> 0 && ParameterPosition.Longitude.value.length()> 0) { 
					Log.e(SysName, SysName + JavName + "onHandleIntent(), msg= Latitude= '" + ParameterPosition.Latitude.value + "' Longitude='" + ParameterPosition.Longitude.value +"'");
					message += "        <div>";
					message += "        </div>";
				}
			}
			message += "        <div>";
			// Footer: piece 8 is the notice heading and 9-10 are the two notice sentences in an
			// indented cell.
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <table><tr><td style=\"width:20px;\"></td><td>" ;
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <br />";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            </td></tr></table>";
			message += "            <div style=\"text-align: right;\">";
			message += "                " + listCpl[index_Cpl++] + "<br />";
			// The link takes piece 13 as its href and piece 14 as its visible text.
			message += "                <a href=\"" + listCpl[index_Cpl++] + "\">" + listCpl[index_Cpl++] + "</a>"+"</div>";
			message += "            <br />";
			message += "            <div style=\"text-align:center; color:#888888; font-size: 12px;\">";
			message += "            " + listCpl[index_Cpl++] ;
			message += "            </div>";
			message += "        </div>";
			message += "    </div></div></div>";
			
			message += "</td>"+
					"    </tr>"+
					"    </table>"+
					"    </td>"+
					"    </tr>"+
					"    </table>";
			
			// Pieces 16 and 17 joined with no separator. The result does not contain "ECG", so
			// SendMail uses the BO inline-image key.
			Title = listCpl[index_Cpl++] + listCpl[index_Cpl++] ;
		}
		else if(Type.equals("BP")) { 
			ParameterBP.DIA.value = bundle.getString("DIA");
			ParameterBP.SYS.value = bundle.getString("SYS");
			ParameterBP.HR.value = bundle.getString("HR");
			ParameterBP.MeasuringDate.value = bundle.getString("MeasuringDate");
			
			ParameterBP.WarningDIAMax.value = bundle.getString("WarningDIAMax");
			ParameterBP.WarningDIAMin.value = bundle.getString("WarningDIAMin");
			ParameterBP.WarningHRMax.value = bundle.getString("WarningHRMax");
			ParameterBP.WarningHRMin.value = bundle.getString("WarningHRMin");
			ParameterBP.WarningSYSMax.value = bundle.getString("WarningSYSMax");
			ParameterBP.WarningSYSMin.value = bundle.getString("WarningSYSMin");
			
			// Splitting BPText gives 21 pieces. Pieces 8 and 9 are two single-space spacers that
			// each get their own row, 10-17 form the footer and 18-19 the subject.
			String[] listCpl = BPText.split("~");
			// Four items (date, SYS, DIA, HR) give a colspan of 3 and three sub-headers, pieces
			// 5-7. value() returns the same field that .value reads.
			String[] listDatas = { ParameterBP.MeasuringDate.value, 
					                ParameterBP.SYS.value,
					                ParameterBP.DIA.value(),
					                ParameterBP.HR.value};
			
			int index_Cpl = 0, index_Datas=0;
			
			message = "";

			message += "    <div style=\" text-align:center;\">"+
					 "<div style=\"text-align:center; width:600px;\">"+
					 "<div style=\"text-align:left;\">";
			message += "        " + listCpl[index_Cpl++] + "<br />";
			message += "        <br />";
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <div style=\"text-align:center;\"><table style=\"width:500px; color:#666666\">";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			message += "                <td align=\"center\" rowspan=\"2\" style=\"border-color:Silver; border-width:1px; border-style:double\">";
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td><td align=\"center\" colspan=\"" + String.valueOf(listDatas.length - 1) + "\" style=\"border-color:Silver; border-width:1px; border-style:double\">" ;
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td>";
			message += "            </tr>";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			for(int item=0; item<listDatas.length-1; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#C0C0C0\">" ;
				message += "                    <font color=\"#666666\">" + listCpl[index_Cpl++] + "</font>" ;
				message += "                </td>";
			}
			message += "            </tr>";
			
			message += "            <tr style=\"background-color:#FFFFFF; vertical-align:middle; height:20px; font-weight:bold\">" ;
			for(int item=0; item<listDatas.length; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\">" ;
				
				// isAbnormal starts true and is cleared only for the date or for a value strictly
				// inside its range. For example, SYS 120 with limits 90/140 clears it, while SYS
				// 140 leaves it true because the upper bound is exclusive.
				Boolean isAbnormal = true;
				if(item == 0) { 
					isAbnormal = false;
				} else if(item == 1) { // SYS
					if((Double.parseDouble(listDatas[item]) > Double.parseDouble(ParameterBP.WarningSYSMin.value))
							&&(Double.parseDouble(listDatas[item]) < Double.parseDouble(ParameterBP.WarningSYSMax.value))) { // Check Normal
						isAbnormal = false;
					}
				} else if(item == 2) { // DIA
					if((Double.parseDouble(listDatas[item]) > Double.parseDouble(ParameterBP.WarningDIAMin.value))
							&&(Double.parseDouble(listDatas[item]) < Double.parseDouble(ParameterBP.WarningDIAMax.value))) { // Check Normal
						isAbnormal = false;
					}
				} else if(item == 3) { // HR
					if((Double.parseDouble(listDatas[item]) > Double.parseDouble(ParameterBP.WarningHRMin.value))
							&&(Double.parseDouble(listDatas[item]) < Double.parseDouble(ParameterBP.WarningHRMax.value))) { // Check Normal
						isAbnormal = false;
					}
				}
				if(isAbnormal == false) { 
					message += "                    <font color=\"#666666\">"+listDatas[index_Datas++]+"</font>" ;
				} else {
					message += "                    <font color=\"#666666\">"+listDatas[index_Datas++]+"</font>" ;
				}
				message += "                </td>";
			}
			message += "            </tr>";
			message += "        </table></div>";
			
			// Pieces 8 and 9 are the two spacer rows before the footer.
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <br />";
			
			message += "        <div>";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <table><tr><td style=\"width:20px;\"></td><td>" ;
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            </td></tr></table>";
			message += "            <br />";
			
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <div style=\"text-align: right;\">";
			message += "                " + listCpl[index_Cpl++] + "<br />";
			message += "                <a href=\"" + listCpl[index_Cpl++] + "\">" + listCpl[index_Cpl++] + "</a>"+"</div>";
			message += "            <br />";
			
			message += "            <div style=\"text-align:center; color:#888888; font-size: 12px;\">";
			message += "            " + listCpl[index_Cpl++] ;
			message += "            </div>";
			message += "        </div>";
			message += "    </div></div></div>";
			
			// index_Cpl is 18 here, so the subject is pieces 18 and 19.
			Title = listCpl[index_Cpl++] + listCpl[index_Cpl++] ;
		}
		else if(Type.equals("BE")) { 
			ParameterBE.HR.value = bundle.getString("HR");
			ParameterBE.MeasuringDate.value = bundle.getString("MeasuringDate");
			ParameterBE.VersionInfo.value = bundle.getString("VersionInfo");
			
			ParameterBE.WarningHRMax.value = bundle.getString("WarningHRMax");
			ParameterBE.WarningHRMin.value = bundle.getString("WarningHRMin");			
			
			ParameterBE.ImagePath.value = bundle.getString("ImagePath");
			
			ParameterPosition.Latitude.value = bundle.getString("Latitude");
			ParameterPosition.Longitude.value = bundle.getString("Longitude");
			
			String[] listCpl = BEText.split("~");
			
			// This branch has no listDatas; the table is fixed at two columns, date and HR,
			// written straight from the enum values.
			int index_Cpl = 0;
			
			message = "<table width=\"100%\" cellpadding=\"0px\" cellspacing=\"0px\" style=\"text-align:center;\">" +
					"    <tr>" +
					"    <td>" +
					"    <table width=\"800px\" style=\"text-align:left\">" +
					"    <tr>" +
					"    <td>";
			
			// The \r\n sequences only break lines in the raw HTML text and do not change the
			// rendered layout.
			message += "    <div style=\" text-align:center;\">"+
					"<div style=\"text-align:center; width:800px;\">"+
					"<div style=\"text-align:left;\">\r\n";
			message += "        " + listCpl[index_Cpl++] + "<br />\r\n";
			message += "        <br />\r\n";
			message += "        <table><tr><td style=\"width:20px;\"></td><td>\r\n" ;
			message += "            " + listCpl[index_Cpl++] + listCpl[index_Cpl++];
			message += "        </td></tr></table>\r\n";
			message += "        <div style=\"text-align:center;\"><table style=\"width:500px; color:#666666\">\r\n";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">\r\n" ;
			message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; width:50%;\">\r\n";
			message += "                    " + listCpl[index_Cpl++];
			message += "                </td><td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double\">\r\n" ;
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td>\r\n";
			message += "            </tr>\r\n";
			message += "            <tr style=\"background-color:#FFFFFF; vertical-align:middle; height:20px; font-weight:bold\">\r\n" ;
			message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\"><font color=\"#666666\">\r\n" ;
			message += "                    " + ParameterBE.MeasuringDate.value ;
			message += "                </font></td>\r\n";
			
			message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\"><font color=\"#666666\">\r\n" ;
			// HR must lie strictly between WarningHRMin and WarningHRMax, compared on the raw
			// value before any text replacement.
			if((Double.parseDouble(ParameterBE.HR.value) > Double.parseDouble(ParameterBE.WarningHRMin.value))
					&&(Double.parseDouble(ParameterBE.HR.value) < Double.parseDouble(ParameterBE.WarningHRMax.value)) ) { // Normal
				// replace swaps every occurrence of the substring "255" in the printed text for
				// dashes, so "255" prints as "-----". The comparison above still uses the original
				// number.
				message += "                    " + ParameterBE.HR.value.replace("255", "-----");
			} else { 
				message += "                    " + ParameterBE.HR.value.replace("255", "-----");
			}
			message += "                </font></td>\r\n";
			message += "            </tr>\r\n";
			message += "        </table></div>\r\n";
			
			if(ParameterPosition.Latitude.value!= null && ParameterPosition.Longitude.value != null) { 
				if(ParameterPosition.Latitude.value.length()> 0 && ParameterPosition.Longitude.value.length()> 0) { 
					Log.e(SysName, SysName + JavName + "onHandleIntent(), msg= Latitude= '" + ParameterPosition.Latitude.value + "' Longitude='" + ParameterPosition.Longitude.value +"'");
					message += "        <div>";
					message += "        </div>";
				}
			}
			
			message += "        <div>\r\n";
			message += "            " + listCpl[index_Cpl++] + "<br />\r\n";
			message += "        <table><tr><td style=\"width:20px;\"></td><td>\r\n" ;
			message += "            " + listCpl[index_Cpl++] + "<br />\r\n";
			message += "        <br />\r\n";
			message += "            " + listCpl[index_Cpl++] + "<br />\r\n";
			message += "        </td></tr></table>\r\n";
			message += "        <div style=\"text-align: right;\">\r\n";
			message += "            " + listCpl[index_Cpl++] + "<br />\r\n";
			message += "        <a href=\"" + listCpl[index_Cpl++] + "\">" + listCpl[index_Cpl++] + "</a></div>\r\n";
			message += "        <br />\r\n";
			message += "        <div style=\"text-align:center; color:#888888; font-size: 12px;\">\r\n";
			message += "        " + listCpl[index_Cpl++] ;
			message += "        </div>\r\n";
			message += "        </div>\r\n";
			message += "    </div></div></div>";
			
			message += "</td>"+
					"    </tr>"+
					"    </table>"+
					"    </td>"+
					"    </tr>"+
					"    </table>";
			
			// index_Cpl is 12 here, so this reads pieces 12 and 13. The title contains "ECG",
			// which selects the ECG inline-image key in SendMail.
			Title = listCpl[index_Cpl++] + listCpl[13] ;
		}	
		else if(Type.equals("BT")) { 
			ParameterBT.Temp.value = bundle.getString("Temp");
			ParameterBT.MeasuringDate.value = bundle.getString("MeasuringDate");
			
			ParameterBT.WarningTempMax.value = bundle.getString("WarningTempMax");
			ParameterBT.WarningTempMin.value = bundle.getString("WarningTempMin");
			
			ParameterBT.ImagePath.value = bundle.getString("ImagePath");
			
			ParameterPosition.Latitude.value = bundle.getString("Latitude");
			ParameterPosition.Longitude.value = bundle.getString("Longitude");
			
			// Splitting BTText gives 18 pieces. Piece 5 holds two unit headers joined by "|" and
			// is not printed.
			String[] listCpl = BTText.split("~");
			// Two items give a colspan of 1 and one sub-header column.
			String[] listDatas = { ParameterBT.MeasuringDate.value,
					ParameterBT.Temp.value};
			
			int index_Cpl = 0, index_Datas=0;
			
			message = "<table width=\"100%\" cellpadding=\"0px\" cellspacing=\"0px\" style=\"text-align:center;\">" +
					"    <tr>" +
					"    <td>" +
					"    <table width=\"800px\" style=\"text-align:left\">" +
					"    <tr>" +
					"    <td>";
			
			message += "    <div style=\" text-align:center;\">"+
					"<div style=\"text-align:center; width:800px;\">"+
					"<div style=\"text-align:left;\">";
			message += "        " + listCpl[index_Cpl++] + "<br />";
			message += "        <br />";
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <div style=\"text-align:center;\"><table style=\"width:500px; color:#666666\">";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			message += "                <td align=\"center\" rowspan=\"2\" style=\"border-color:Silver; border-width:1px; border-style:double\">";
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td><td align=\"center\" colspan=\"" + String.valueOf(listDatas.length - 1) + "\" style=\"border-color:Silver; border-width:1px; border-style:double\">" ;
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td>";
			message += "            </tr>";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			// Runs once. It writes a fixed Celsius header in place of piece 5.
			for(int item=0; item<listDatas.length-1; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#C0C0C0\">" ;
				message += "                    <font color=\"#666666\">Temperature(&deg;C)</font>" ;
				// Skipping piece 5 here keeps every later index aligned with the footer and
				// subject pieces.
				index_Cpl++;
				message += "                </td>";
			}
			message += "            </tr>";
			
			message += "            <tr style=\"background-color:#FFFFFF; vertical-align:middle; height:20px; font-weight:bold\">" ;
			for(int item=0; item<listDatas.length; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\">" ;
				// The date is skipped, and the temperature passes only when strictly inside
				// WarningTempMin..WarningTempMax. index_Datas still equals item when this is
				// evaluated.
				if(item!=0&&(item!=1
						||((Double.parseDouble(listDatas[index_Datas]) > Double.parseDouble(ParameterBT.WarningTempMin.value))
								&&(Double.parseDouble(listDatas[index_Datas]) < Double.parseDouble(ParameterBT.WarningTempMax.value))))) { 
					message += "                    <font color=\"#666666\">"+listDatas[index_Datas++]+"</font>" ;
				} else { 
					message += "                    <font color=\"#666666\">"+listDatas[index_Datas++]+"</font>" ;
				}
				message += "                </td>";
			}
			message += "            </tr>";
			message += "        </table></div>";
			// Piece 6 is the single-space spacer row.
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <br /><br />";
			
			if(ParameterPosition.Latitude.value!= null && ParameterPosition.Longitude.value != null) { 
				if(ParameterPosition.Latitude.value.length()> 0 && ParameterPosition.Longitude.value.length()> 0) { 
					Log.e(SysName, SysName + JavName + "onHandleIntent(), msg= Latitude= '" + ParameterPosition.Latitude.value + "' Longitude='" + ParameterPosition.Longitude.value +"'");
					message += "        <div>";
					message += "        </div>";
				}
			}
			
			message += "        <div>";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <table><tr><td style=\"width:20px;\"></td><td>" ;
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <br />";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            </td></tr></table>";
			message += "            <div style=\"text-align: right;\">";
			message += "                " + listCpl[index_Cpl++] + "<br />";
			message += "                <a href=\"" + listCpl[index_Cpl++] + "\">" + listCpl[index_Cpl++] + "</a>"+"</div>";
			message += "            <br />";
			message += "            <div style=\"text-align:center; color:#888888; font-size: 12px;\">";
			message += "            " + listCpl[index_Cpl++] ;
			message += "            </div>";
			message += "        </div>";
			message += "    </div></div></div>";
			
			message += "</td>"+
					"    </tr>"+
					"    </table>"+
					"    </td>"+
					"    </tr>"+
					"    </table>";
			
			// Pieces 15 and 16 form the subject.
			Title = listCpl[index_Cpl++] +listCpl[index_Cpl++] ;
		}
		else if(Type.equals("BW")) { 
			ParameterBW.Weight.value = bundle.getString("Weight");
			ParameterBW.MeasuringDate.value = bundle.getString("MeasuringDate");
			
			ParameterBW.WarningWeightMax.value = bundle.getString("WarningWeightMax");
			ParameterBW.WarningWeightMin.value = bundle.getString("WarningWeightMin");
			
			// Splitting BWText gives 18 pieces, laid out like BT: piece 5 holds the "|"-joined
			// unit headers, 6 is a spacer, 7-14 the footer and 15-16 the subject.
			String[] listCpl = BWText.split("~");
			String[] listDatas = { ParameterBW.MeasuringDate.value,
					ParameterBW.Weight.value};
			
			int index_Cpl = 0, index_Datas=0;
			
			// Reset so that this branch, which has no outer wrapper table, does not append to the
			// previous report.
			message = "";
			message += "    <div style=\" text-align:center;\">"+
					 "<div style=\"text-align:center; width:600px;\">"+
					 "<div style=\"text-align:left;\">";
			message += "        " + listCpl[index_Cpl++] + "<br />";
			message += "        <br />";
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <div style=\"text-align:center;\"><table style=\"width:500px; color:#666666\">";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			message += "                <td align=\"center\" rowspan=\"2\" style=\"border-color:Silver; border-width:1px; border-style:double\">";
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td><td align=\"center\" colspan=\"" + String.valueOf(listDatas.length - 1) + "\" style=\"border-color:Silver; border-width:1px; border-style:double\">" ;
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td>";
			message += "            </tr>";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			// Runs once. It prints a fixed kg header and skips piece 5 so the later indices line
			// up.
			for(int item=0; item<listDatas.length-1; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#C0C0C0\">" ;
				message += "                    <font color=\"#666666\">Weight(kg)</font>" ;
				index_Cpl++;
				message += "                </td>";
			}
			message += "            </tr>";
			
			message += "            <tr style=\"background-color:#FFFFFF; vertical-align:middle; height:20px; font-weight:bold\">" ;
			for(int item=0; item<listDatas.length; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\">" ;
				// The weight passes only when strictly between WarningWeightMin and
				// WarningWeightMax; the date is never parsed.
				if(item!=0&&(item!=1
						||((Double.parseDouble(listDatas[index_Datas]) > Double.parseDouble(ParameterBW.WarningWeightMin.value))
								&&(Double.parseDouble(listDatas[index_Datas]) < Double.parseDouble(ParameterBW.WarningWeightMax.value))))) { 
					message += "                    <font color=\"#666666\">"+listDatas[index_Datas++]+"</font>" ;
				} else { 
					message += "                    <font color=\"#666666\">"+listDatas[index_Datas++]+"</font>" ;
				}
				message += "                </td>";
			}
			message += "            </tr>";
			message += "        </table></div>";
			
			// Piece 6 is the spacer; the footer then uses pieces 7-14.
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <br />";
			
			message += "        <div>";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <table><tr><td style=\"width:20px;\"></td><td>" ;
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            </td></tr></table>";
			message += "            <br />";
			
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <div style=\"text-align: right;\">";
			message += "                " + listCpl[index_Cpl++] + "<br />";
			message += "                <a href=\"" + listCpl[index_Cpl++] + "\">" + listCpl[index_Cpl++] + "</a>"+"</div>";
			message += "            <br />";
			
			message += "            <div style=\"text-align:center; color:#888888; font-size: 12px;\">";
			message += "            " + listCpl[index_Cpl++] ;
			message += "            </div>";
			message += "        </div>";
			message += "    </div></div></div>";
			
			// Pieces 15 and 16 form the subject.
			Title = listCpl[index_Cpl++] +listCpl[index_Cpl++] ;
		}
		else if(Type.equals("BG")) { 
			ParameterBG.BG.value = bundle.getString("BG");
			ParameterBG.Meal.value = bundle.getString("Meal");
			ParameterBG.MeasuringDate.value = bundle.getString("MeasuringDate");
			
			ParameterBG.WarningBGMax.value = bundle.getString("WarningBGMax");
			ParameterBG.WarningBGMin.value = bundle.getString("WarningBGMin");
			
			int index_Cpl = 0;
			int index_Datas=0;
			
			// Splitting BGText gives 18 pieces. The "(~)" in the template cuts the intro so that
			// piece 2 ends with "(" and piece 3 is ")", leaving a gap for the meal text.
			String[] listCpl = BGText.split("~");
			String[] listDatas = { ParameterBG.MeasuringDate.value,
					ParameterBG.BG.value};
			String meal = ParameterBG.Meal.value;
			
			message = "";

			
			message += "    <div style=\" text-align:center;\">"+
					 "<div style=\"text-align:center; width:600px;\">"+
					 "<div style=\"text-align:left;\">";
			message += "        " + listCpl[index_Cpl++] + "<br />";
			message += "        <br />";
			// The meal text is inserted between pieces 2 and 3, so a Meal of "After" yields "This
			// is Blood Glucose Record(After)". A missing Meal extra prints as "null".
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + listCpl[index_Cpl++] + meal + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <div style=\"text-align:center;\"><table style=\"width:500px; color:#666666\">";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			// The header row has no rowspan and no sub-header row: the date header and "Blood
			// Glucose" (colspan 1) sit directly above the data row.
			message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double\">";
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td><td align=\"center\" colspan=\"" + String.valueOf(listDatas.length - 1) + "\" style=\"border-color:Silver; border-width:1px; border-style:double\">" ;
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td>";
			message += "            </tr>";
			message += "            <tr style=\"background-color:#FFFFFF; vertical-align:middle; height:20px; font-weight:bold\">" ;
			for(int item=0; item<listDatas.length; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\">" ;
				// BG passes only when strictly between WarningBGMin and WarningBGMax; the date is
				// skipped by the short-circuit.
				if(item!=0&&(item!=1
						||((Double.parseDouble(listDatas[index_Datas]) > Double.parseDouble(ParameterBG.WarningBGMin.value))
								&&(Double.parseDouble(listDatas[index_Datas]) < Double.parseDouble(ParameterBG.WarningBGMax.value))))) { 
					message += "                    <font color=\"#666666\">"+listDatas[index_Datas++]+"</font>" ;
				} else { 
					message += "                    <font color=\"#666666\">"+listDatas[index_Datas++]+"</font>" ;
				}
				message += "                </td>";
			}
			message += "            </tr>";
			message += "        </table></div>";
			
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <br />";
			
			message += "        <div>";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <table><tr><td style=\"width:20px;\"></td><td>" ;
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            </td></tr></table>";
			message += "            <br />";
			
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <div style=\"text-align: right;\">";
			message += "                " + listCpl[index_Cpl++] + "<br />";
			// The link text is read by the fixed index 13 rather than the counter, so index_Cpl
			// still points at 13 after this line.
			message += "                <a href=\"" + listCpl[index_Cpl++] + "\">" + listCpl[13] + "</a>"+"</div>";
			index_Cpl++;
			message += "            <br />";
			
			message += "            <div style=\"text-align:center; color:#888888; font-size: 12px;\">";
			message += "            " + listCpl[index_Cpl++] ;
			message += "            </div>";
			message += "        </div>";
			message += "    </div></div></div>";
			
			// index_Cpl is 15 here; piece 16 is read by a fixed index, giving the same subject as
			// a second increment would.
			Title = listCpl[index_Cpl++] + listCpl[16];
		}
		else if(Type.equals("PF")) { 
			ParameterPF.FEV1.value = bundle.getString("FEV1");
			ParameterPF.MeasuringDate.value = bundle.getString("MeasuringDate");
			ParameterPF.PEF.value = bundle.getString("PEF");
			
			ParameterPF.WarningPFMax.value = bundle.getString("WarningPFMax");
			ParameterPF.WarningPFMed.value = bundle.getString("WarningPFMed");
			ParameterPF.WarningPFMin.value = bundle.getString("WarningPFMin");
			
			int index_Cpl = 0;
			
			
			// Splitting PFText gives 19 pieces, in the same positions as BO: sub-headers 5-6,
			// spacer 7, footer 8-15 and subject 16-17.
			String[] listCpl = PFText.split("~");
			// Only the length of listDatas is used: 3 items give a colspan of 2 and two
			// sub-headers. The data row below reads the enum values directly.
			String[] listDatas = { ParameterPF.MeasuringDate.value,"",""};
			
			message = "";

			
			message += "    <div style=\" text-align:center;\">"+
					 "<div style=\"text-align:center; width:600px;\">"+
					 "<div style=\"text-align:left;\">";
			message += "        " + listCpl[index_Cpl++] + "<br />";
			message += "        <br />";
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <div style=\"text-align:center;\"><table style=\"width:500px; color:#666666\">";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			message += "                <td align=\"center\" rowspan=\"2\" style=\"border-color:Silver; border-width:1px; border-style:double\">";
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td><td align=\"center\" colspan=\"" + String.valueOf(listDatas.length - 1) + "\" style=\"border-color:Silver; border-width:1px; border-style:double\">" ;
			message += "                    " + listCpl[index_Cpl++] ;
			message += "                </td>";
			message += "            </tr>";
			message += "            <tr style=\"background-color:#B8CBD4 ; vertical-align:middle; height:20px; font-weight:bold\">" ;
			for(int item=0; item<listDatas.length-1; item++) { 
				message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#C0C0C0\">" ;
				message += "                    <font color=\"#666666\">" + listCpl[index_Cpl++] + "</font>" ;
				message += "                </td>";
			}
			message += "            </tr>";
			// A missing FEV1 or PEF is shown as "1", and that PEF of 1 is then banded against the
			// thresholds. The thresholds get no default, so a missing one makes parseDouble throw.
			if(ParameterPF.FEV1.value == null) { ParameterPF.FEV1.value = "1"; }
			if(ParameterPF.PEF.value == null) { ParameterPF.PEF.value = "1"; }
			
			// Bands: above WarningPFMed is green, above WarningPFMin up to and including
			// WarningPFMed is yellow, and anything else is red. With Min 200 and Med 400, a PEF of
			// 450 is green, 400 is yellow and 200 is red.
			String str_PefColor;
			if(Double.parseDouble(ParameterPF.PEF.value) > Double.parseDouble(ParameterPF.WarningPFMed.value())) { 
				// green
				str_PefColor = "#339900";
			} else if((Double.parseDouble(ParameterPF.PEF.value) > Double.parseDouble(ParameterPF.WarningPFMin.value()))
					&&(Double.parseDouble(ParameterPF.PEF.value) <= Double.parseDouble(ParameterPF.WarningPFMed.value))) { 
				// yellow
				str_PefColor = "#FFD700";
			} else { 
				// red
				str_PefColor = "#FF0000";
			}
			message += "            <tr style=\"background-color:#FFFFFF; vertical-align:middle; height:20px; font-weight:bold\">" ;
			message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\">" ;
			message += "                    <font color=\"#666666\">" + ParameterPF.MeasuringDate.value + "</font>" ;
			message += "                </td>";
			message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\">" ;
			// Only the PEF cell takes the band colour; the date and FEV1 stay grey.
			message += "                    <font color=\"" + str_PefColor + "\">" + ParameterPF.PEF.value + "</font>" ;
			message += "                </td>";
			message += "                <td align=\"center\" style=\"border-color:Silver; border-width:1px; border-style:double; background-color:#FFFFFF\">" ;
			message += "                    <font color=\"#666666\">" + ParameterPF.FEV1.value + "</font>" ;
			message += "                </td>";
			message += "            </tr>";
			message += "        </table></div>";
			
			message += "        <table><tr><td style=\"width:20px;\"></td><td>" + listCpl[index_Cpl++] + "</td></tr></table>";
			message += "        <br />";
			
			message += "        <div>";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <table><tr><td style=\"width:20px;\"></td><td>" ;
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            </td></tr></table>";
			message += "            <br />";
			
			message += "            " + listCpl[index_Cpl++] + "<br />";
			message += "            <div style=\"text-align: right;\">";
			message += "                " + listCpl[index_Cpl++] + "<br />";
			message += "                <a href=\"" + listCpl[index_Cpl++] + "\">" + listCpl[index_Cpl++] + "</a>"+"</div>";
			message += "            <br />";
			
			message += "            <div style=\"text-align:center; color:#888888; font-size: 12px;\">";
			message += "            " + listCpl[index_Cpl++] ;
			message += "            </div>";
			message += "        </div>";
			message += "    </div></div></div>";
			
			// Pieces 16 and 17 form the subject.
			Title = listCpl[index_Cpl++] + listCpl[index_Cpl++];
		}
		
		// Posted to the main thread before the send starts; the send itself stays on the worker
		// thread.
		mHandler.post(new DisplayToast("Sending Email"));
		// BE, BO and BT pass their own ImagePath to the inline-image overload. BP, BW, BG, PF and
		// any unmatched Type use the plain overload with the current MailAdd, Title and message.
		if(Type.equals("BE")) {
			SendMail(MailAdd, Title, message, ParameterBE.ImagePath.value);
		} else if(Type.equals("BO")) {
			SendMail(MailAdd, Title, message, ParameterBO.ImagePath.value);
		}  else if(Type.equals("BT")) {
			SendMail(MailAdd, Title, message, ParameterBT.ImagePath.value);
		} else { 
			SendMail(MailAdd, Title, message);
		}
	}

 
	/**
	 * Returns an empty string whatever coordinates are passed.
	 */
	private String genLocationHTML(String pLatitude , String pLongitude) 
	{
		return "";
	}
	
	
	/**
	 * Delegates to IntentService, which stops its worker looper.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Plain send. It first tries to refresh password from mPingUrl, then sends pContent through
	 * GMailSender, and always ends by posting either a success or a failure toast.
	 */
	public void SendMail(String pReceiverMail, String pTitle, String pContent) 
	{	
		URL vUrl = null;
		// A malformed URL leaves vUrl null. openConnection then throws NullPointerException inside
		// the next try, which is caught, so password is left unchanged.
		try { vUrl = new URL(mPingUrl);
		} catch (MalformedURLException e) { vUrl = null; }
		try { 
			Log.i(SysName, SysName + JavName + "TdCHeckBackend.connecting()");
			HttpURLConnection vHttpConnect = (HttpURLConnection)vUrl.openConnection();
			vHttpConnect.setRequestMethod("GET");
			vHttpConnect.connect();
			
			InputStream vHttpStreamIn = vHttpConnect.getInputStream();
			String vPacket = "";
			// Reads one byte per call until read returns -1. Each byte is cast to one char, so
			// bytes "ab" give vPacket "ab", but a multi-byte character is not decoded as a single
			// char.
			while (true) {
				int vBuffer = vHttpStreamIn.read();
				// The stream is closed, the connection released and password replaced only on this
				// end-of-stream path, so a partial read never changes the password.
				if (vBuffer < 0) {
					vHttpStreamIn.close();
					vHttpConnect.disconnect();
					password = "PASSWORD_PREFIX" + vPacket + "PASSWORD_SUFFIX";
					break;
				}
				vPacket += (char)vBuffer;
			}
		} catch (Exception e) { 
		}
		
		try {
			// Unlike the image overload, the recipient string is passed whole, without splitting
			// on commas.
			GMailSender sender = new GMailSender("mailer@vantara.example", password);
			sender.sendMail(pTitle, pContent, "sender@gmail.com", pReceiverMail);
			
            // Reached only when sendMail returns without throwing.
            mHandler.post(new DisplayToast("Successfully sent."));
            Log.i(SysName, SysName + JavName + "onCreate(), msg=Send mail Success");
		} 
		catch (Exception e) 
		{ 
			// Any exception from building or sending the mail ends up here as a single failure
			// toast plus an error log entry.
			mHandler.post(new DisplayToast("Send Fail"));
            Log.e(SysName, SysName + JavName + "onCreate(), msg=" + e.getMessage());
		}
	}

	/**
	 * Inline-image send used for BE, BO and BT. Path is the chart image file from the extras and
	 * may be null when that extra was missing.
	 */
	public void SendMail(String pReceiverMail, String pTitle, String pContent, String Path) 
	{	
		URL vUrl = null;
		// Same password refresh as the plain overload; failures here are likewise swallowed.
		try { vUrl = new URL(mPingUrl);
		} catch (MalformedURLException e) { vUrl = null; }
		try { 
			Log.i(SysName, SysName + JavName + "TdCHeckBackend.connecting()");
			HttpURLConnection vHttpConnect = (HttpURLConnection)vUrl.openConnection();
			vHttpConnect.setRequestMethod("GET");
			vHttpConnect.connect();
			
			InputStream vHttpStreamIn = vHttpConnect.getInputStream();
			String vPacket = "";
			while (true) {
				int vBuffer = vHttpStreamIn.read();
				if (vBuffer < 0) {
					vHttpStreamIn.close();
					vHttpConnect.disconnect();
					password = "PASSWORD_PREFIX" + vPacket + "PASSWORD_SUFFIX";
					break;
				}
				vPacket += (char)vBuffer;
			}
		} catch (Exception e) { 
		}
		
		try {
			// SMTP host and port 587, with mailFrom as the login user and the fetched password as
			// its credential.
			String host = "smtp.gmail.com";
			String port = "587";
			String mailFrom = "mailer@vantara.example";
			String mailTo = pReceiverMail;
			String subject = pTitle;

			// message contains HTML markups
			StringBuffer body = new StringBuffer(pContent);	
			// inline images
			Map<String, String> inlineImages = new HashMap<String, String>();
			
			// The image key depends on the subject text. BE titles contain "ECG" and get the ECG
			// key; BO and BT titles do not, so both use the BO key, including for the temperature
			// chart.
			if(pTitle.contains("ECG")) {
				inlineImages.put("ChartOfEcgUnknowUser", Path);
			} else { 
				inlineImages.put("ChartOfBOUnknowUser", Path);
			}
			
			// A comma in the recipient string triggers one separate send per non-empty entry.
			// "a@x,,b@y," splits into "a@x", "" and "b@y" because split drops the trailing empty
			// string, so two sends are made. Entries are not trimmed, so a space after a comma
			// stays in the address.
			if(pReceiverMail.indexOf(",") != -1) { 
				String [] maillist=pReceiverMail.split(",");  
				for(int i =0;i<maillist.length;i++)  
				{  
					if(!maillist[i].equals("")) 
					{ 
						// An exception for one recipient skips all later ones and jumps to the
						// single failure toast.
						EmbeddedImageEmailUtil.send(host, port, mailFrom, password, maillist[i], 
								subject, body.toString(), inlineImages);    
					}
				} 
			} else { 
				// Single-recipient path: the whole MailAdd string is the address.
				EmbeddedImageEmailUtil.send(host, port, mailFrom, password, mailTo, 
										subject, body.toString(), inlineImages);    
			}
			
            mHandler.post(new DisplayToast("Successfully sent"));
            Log.i(SysName, SysName + JavName + "onCreate(), msg=" + "Send mail Success");
		} 
		catch (Exception e) 
		{ 
			mHandler.post(new DisplayToast("Send Fail"));
            Log.e(SysName, SysName + JavName + "onCreate(), msg=" + e.getMessage());
		}
	}	
	
    /**
     * Runnable posted to mHandler so that a toast can be shown from the worker thread. It holds
     * just the text to display.
     */
    private class DisplayToast implements Runnable 
    {
    	String mText;

    	public DisplayToast(String text) {
    		mText = text;
    	}

    	/**
    	 * Runs on the main thread and shows a short toast using the service as context.
    	 */
    	public void run() {
    		Toast.makeText(CpMailSender.this, mText, Toast.LENGTH_SHORT).show();
    	}
    }
}
