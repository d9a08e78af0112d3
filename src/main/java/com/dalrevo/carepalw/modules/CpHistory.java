/*
 * Keeps a per-user, per-day measurement history as small XML files on external storage, with raw
 * ECG sample files in the same folder. The constructor fixes the history folder once from the
 * device make and model. Adding and removing name a day file from that folder, the login user and
 * a six-digit yyMMdd stamp of the given date. Add creates the day's file or splices a new record
 * line in before its closing tag, and Remove drops the lines carrying a given timestamp.
 * GetLastReading and GetLastReadingTime scan the newest day files to format the latest value or
 * time for display. Rewrites and reads go through temporary copies made by CopyFile.
 */
package com.dalrevo.carepalw.modules;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CpHistory {
	
	/**
	 * Tag and prefix shared by every log line of this class.
	 */
	private String SysName="carepalw:";
	private String JavName="CpHistory.java:";	
	
	public String CarepalVer = "3.1001.13.1015";
	public String CarepalPrj = "mHealth";
	
	public String path = "";

	private String mPadManufacturer = "";
	private String mPadModel = "";
	private int mPadSdkVersion = 0;
	/**
	 * Both paths are set only in the constructor. HistoryPath is the folder for the day files, the
	 * ECG files and most temp copies.
	 */
	private String mExternalStoragePath = "";
	private String HistoryPath = "";	
	/**
	 * Prefixes every day-file name, so the listings below only pick up this user's files.
	 */
	private String mLoginUsr = "";

	public CpHistory(String pLoginUsr){
		mLoginUsr = pLoginUsr;
		// Reads the device fields through reflection. Any failure is printed and leaves the
		// defaults, which are empty strings and 0.
		Class<Build.VERSION> build_version_class = Build.VERSION.class;
		Class<Build> build_class = Build.class;
		
		StringBuilder externalsavepath = new StringBuilder();
		try {
			mPadSdkVersion = (Integer)build_version_class.getField("SDK_INT").get(new Build.VERSION());
			mPadManufacturer = (String)build_class.getField("MANUFACTURER").get(new Build());
			mPadModel = (String)build_class.getField("MODEL").get(new Build());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// The single manufacturer and model matched here get a fixed card path. Every other device
		// starts from the external storage directory.
		if(mPadManufacturer.equals("asus") && mPadModel.equals("Nexus 7")){
			mExternalStoragePath="/storage/sdcard0/mhealth";
			HistoryPath = mExternalStoragePath + "/his";
		}else{			
			externalsavepath
				.append(Environment.getExternalStorageDirectory().getPath())
				.append(File.separator)
				.append("mhealth"); 
			// The builder already ends in /mhealth and another /mhealth is appended, so the folder
			// becomes <external>/mhealth/mhealth/his.
			mExternalStoragePath= externalsavepath.toString()+"/mhealth";
			HistoryPath = mExternalStoragePath + "/his";

		}

	}
	
	/**
	 * Stores a reading in the day file and writes its ECG samples to pEcgFilename inside the
	 * history folder. It returns true only when both writes succeed.
	 */
	public boolean Add(String pReading, List<Integer> pEcgRaw, String pEcgFilename ,Date pUploadDate){
		
		// The daily XML is written before the ECG file, so the reading is recorded even if the ECG
		// write then fails; a reading the daily XML could not take makes the result false.
		String vStored;
		if(existPatientHistory(pUploadDate))
			vStored = InsertToPatient(pReading, pUploadDate);
		else
			vStored = CreateNewToPatient(pReading, pUploadDate);
				
		try {
			File vFolder = new File(HistoryPath);
			// mkdir creates only the last level. The day-file step above has normally created the
			// whole chain with mkdirs already.
			if (!vFolder.exists())vFolder.mkdir();
			File vFileWt= new File(vFolder, pEcgFilename);
			
			// each ECG sample is stored as three zero-padded hex digits
			String tempHex;
			// Each sample takes three chars, so 300 becomes "12c" and 5 becomes "5" and then
			// "005". Samples are expected in 0 to 0xFFF. A larger or negative value gives a longer
			// hex string, and only its first three characters are kept.
			char vStringRawData[] = new char[pEcgRaw.size()*3];
			for (int i = 0; i < pEcgRaw.size(); i++){
				tempHex = Integer.toHexString(pEcgRaw.get(i));
				while (tempHex.length() < 3){
					tempHex = "0" + tempHex;
				}
				vStringRawData[i*3]= tempHex.charAt(0);
				vStringRawData[i*3+1]= tempHex.charAt(1);
			    vStringRawData[i*3+2]= tempHex.charAt(2);
			}
			
			// The file is replaced whole, in the platform default charset, with no separators
			// between samples.
			OutputStreamWriter vStreamWt= new OutputStreamWriter(new FileOutputStream(vFileWt));
			vStreamWt.write(vStringRawData);
			vStreamWt.flush();
			vStreamWt.close();
		    Log.i(SysName,SysName+JavName+"Add().ECG,success,n="+pEcgFilename);
		    return vStored != null;
		} catch (IOException e) {
			Log.e(SysName,SysName+JavName+"Add().ECG,m="+e.getMessage()+"s="+e.getStackTrace());
			return false;
		} catch (Exception e) {
			Log.e(SysName,SysName+JavName+"Add().ECG,m="+e.getMessage()+"s="+e.getStackTrace());
			return false;
		}
	}
	
	/**
	 * Same day-file step as the ECG overload, without the sample file. It returns true only when
	 * the day file took the reading.
	 */
	public boolean Add(String pReading, Date pUploadDate){
		try {				
			String vStored;
			if(existPatientHistory(pUploadDate))
				vStored = InsertToPatient(pReading, pUploadDate);
			else
				vStored = CreateNewToPatient(pReading, pUploadDate);
			if(vStored == null)
				return false;
			
		    Log.i(SysName,SysName+JavName+"Add(),rd="+pReading);
		    return true;
      } catch (Exception e) {
        Log.e(SysName,SysName+JavName+"CreateNew(),m="+e.getMessage()+"s="+e.getStackTrace());
        return false;
		}
	}
	
	/**
	 * Passes on DeleteToPatient's result. It is true when the day file no longer holds a record of
	 * the removed reading's type, and false otherwise or on error.
	 */
	public boolean Remove(String pReading,Date pUploadDate){
		boolean re = false;
		try {			
			re = DeleteToPatient(pReading,pUploadDate);
		    Log.i(SysName,SysName+JavName+"Add(),rd="+pReading);
		   
      } catch (Exception e) {
        Log.e(SysName,SysName+JavName+"CreateNew(),m="+e.getMessage()+"s="+e.getStackTrace());
       
		}
		return re;
	}
	
	/**
	 * Checks for <HistoryPath>/<user>_his_<yyMMdd>.xml, the same name the insert, create and
	 * delete methods build.
	 */
	public boolean existPatientHistory(Date pTimeNow){
		
		SimpleDateFormat vFileDateName= new SimpleDateFormat("yyMMdd");
		String vFileName="";
		vFileName= HistoryPath+"/"+mLoginUsr +"_his_"+vFileDateName.format(pTimeNow)+".xml";
		File vFile= new File(vFileName);
		return vFile.exists();
	}
	
	public String InsertToPatient(String pReading, Date pTimeNow){
		String vFileName="";
		try {
			SimpleDateFormat vFileDateName= new SimpleDateFormat("yyMMdd");
			vFileName= "/" + mLoginUsr +"_his_"+vFileDateName.format(pTimeNow)+".xml";
			// The original is copied first because the FileWriter below truncates it on open, so
			// all reading comes from the copy. If the copy fails, opening it throws before the
			// original is truncated.
			CopyFile(HistoryPath+ vFileName,HistoryPath+ vFileName+".temp");
			String vBuf="";
			FileReader vFin = new FileReader(new File(HistoryPath+ vFileName+".temp"));
			FileWriter vFout = new FileWriter(new File(HistoryPath+ vFileName));
			// Reads one char at a time into vBuf. As soon as the buffer holds a complete piece,
			// that piece is written out and only what follows it is kept. Text between pieces,
			// such as old line breaks, is dropped, so each element comes out on its own line
			// ending in CRLF.
			while (true){
				int temp = vFin.read();
				if (temp<=-1) break;
				vBuf+=(char) temp;	
				// The closing tag is checked first, so the new reading goes in as the last record
				// and nothing after </history> is copied.
				if (vBuf.contains("</history>")){
					vFout.write("  "+ pReading + "\r\n");
					vFout.write("</history>");
					break;
				}else if (vBuf.contains("<rec") && vBuf.contains("/>")){
					vFout.write("  "+ vBuf.substring(vBuf.indexOf("<rec"), vBuf.indexOf("/>")+2)+ "\r\n");
					vBuf=vBuf.substring(vBuf.indexOf("/>")+2);
				}else if ((vBuf.contains("<?xml") && (vBuf.contains("?>")))){
					vFout.write(vBuf.substring(vBuf.indexOf("<?xml"), vBuf.indexOf("?>")+2)+ "\r\n");
					vBuf=vBuf.substring(vBuf.indexOf("?>")+2);
				}else if ((vBuf.contains("<history ") && (vBuf.contains(">")))){
					vFout.write("  "+vBuf.substring(vBuf.indexOf("<history "), vBuf.indexOf(">")+1)+ "\r\n");
					vBuf=vBuf.substring(vBuf.indexOf(">")+1);
				}
			}
			vFin.close();
			vFout.close();
			new File(HistoryPath+ vFileName+".temp").delete();
			Log.i(SysName,SysName+JavName+"InsertToPatient() Complete.");
		} catch (Exception e) {
			Log.e(SysName,SysName+JavName+"InsertToPatient(),m="+e.getMessage()+"s="+e.getStackTrace());
			return null;
		}
		
		// The result is the file name without its leading "/", or null when the file could not
		// be written.
		return vFileName.substring(1);
	}
	
	/**
	 * Removes every line that contains pTimeNow formatted as yyyy/MM/dd HH:mm:ss. Records are
	 * matched by their timestamp to the second, not by pReading's content, so a record of another
	 * type with the same time is removed as well.
	 */
	public boolean DeleteToPatient(String pReading, Date pTimeNow){
		boolean isempty = false;
		try {
			SimpleDateFormat vFileDateName= new SimpleDateFormat("yyMMdd");
			String vFileName= "/" + mLoginUsr +"_his_"+vFileDateName.format(pTimeNow)+".xml";
			CopyFile(HistoryPath+ vFileName,HistoryPath+ vFileName+".temp");
			String vBuf="";
			FileReader vFin = new FileReader(new File(HistoryPath+ vFileName+".temp"));
			FileWriter vFout = new FileWriter(new File(HistoryPath+ vFileName));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String Da = sdf.format(pTimeNow);
            // Lines are read from the copy because the writer above has already emptied the
            // original. Each kept line is rewritten with a CRLF ending.
            LineNumberReader reader = new LineNumberReader(new FileReader (HistoryPath+ vFileName+".temp"));
            for (;;)
            {
              String line = reader.readLine();
              if ( line == null )
              {
                break;
              }
              if(!line.contains(Da)){
            	  vBuf+=line+"\r\n";
              }
            }
            vFout.write(vBuf);
            reader.close();
			vFin.close();
			vFout.close();
			// A day file left with no record is deleted. existPatientHistory then reports false,
			// and the next Add creates the file afresh.
			if(!vBuf.contains("<rec"))
				new File(HistoryPath+ vFileName).delete();
			new File(HistoryPath+ vFileName+".temp").delete();
			
			// Only bo, bt and be readings are checked, and for any other type the result stays
			// false. For example, removing the day's only bo record while a bt record remains
			// gives true.
			if(pReading.contains("<rec type=\"bo\"")){
				if(!vBuf.contains("<rec type=\"bo\"")){
					isempty = true;
				}else{
					isempty = false;
				}
			}else if(pReading.contains("<rec type=\"bt\"")){
				if(!vBuf.contains("<rec type=\"bt\"")){
					isempty = true;
				}else{
					isempty = false;
				}
			}else if(pReading.contains("<rec type=\"be\"")){
				if(!vBuf.contains("<rec type=\"be\"")){
					isempty = true;
				}else{
					isempty = false;
				}
			}
			Log.i(SysName,SysName+JavName+"InsertToPatient() Complete.");
		} catch (Exception e) {
			Log.e(SysName,SysName+JavName+"InsertToPatient(),m="+e.getMessage()+"s="+e.getStackTrace());
		}
		
		return isempty;
	}
	
	/**
	 * Writes a new day file: the declaration, a history start tag whose crTime and upTime are both
	 * pTimeNow in epoch milliseconds, the indented reading, and the closing tag that
	 * InsertToPatient later looks for. It returns the name without its leading / or null on
	 * failure.
	 */
	private String CreateNewToPatient(String pReading, Date pTimeNow){
		String vFileName="";
		try {
			SimpleDateFormat vFileDateName= new SimpleDateFormat("yyMMdd");
			vFileName= "/" + mLoginUsr +"_his_"+vFileDateName.format(pTimeNow)+".xml";
			String hisContent="";
			hisContent+="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
			hisContent+="<history version=\"1.1001.13.8017\" product=\"mHealth\" crTime=\""+pTimeNow.getTime()+"\" "+"upTime=\""+pTimeNow.getTime()+"\" >\r\n";
			hisContent+="  "+pReading+"\r\n";
			hisContent+="</history>";
			
		    File Folder = new File(HistoryPath);
		    // mkdirs builds the whole chain, including both mhealth levels.
		    if (!Folder.exists())  Folder.mkdirs();
		    
			OutputStreamWriter sw = new OutputStreamWriter(new FileOutputStream(HistoryPath+ vFileName));
			sw.write(hisContent);
			sw.flush();
			sw.close();
			
			Log.i(SysName,SysName+JavName+"CreateNewToPatient() Complete.");
			
		} catch (Exception e) {
			Log.e(SysName,SysName+JavName+"CreateNewToPatient(),m="+e.getMessage()+"s="+e.getStackTrace());
			return null;
		}
		
		return vFileName.substring(1);		
	}
	
	/**
	 * Copies char by char through the default charset. Errors are only logged, so a caller learns
	 * of a failed copy when it opens the destination.
	 */
	private void CopyFile(String pSrcFullName, String pDesFullName){
		 try {
		     FileReader in = new FileReader(new File(pSrcFullName));
		      FileWriter out = new FileWriter(new File(pDesFullName));
		      int c;
		      while ((c = in.read()) != -1)
		         out.write(c);
		      in.close();
		      out.close();
		 } catch (FileNotFoundException e) {
			 Log.e(SysName,SysName+JavName+"CopyFile(),m="+e.getMessage()+"s="+e.getStackTrace());
		 } catch (IOException e) {
			 Log.e(SysName,SysName+JavName+"CopyFile(),m="+e.getMessage()+"s="+e.getStackTrace());
		 }
	}
	
	/**
	 * Returns this user's newest record of type factor, formatted for display. It returns an empty
	 * string when nothing is found or an error occurs.
	 */
	public String GetLastReading(final String factor){
		
		String LastText="";	
		String[] files;
		FilenameFilter filter;
		try{
			
			File fileDir = new File(HistoryPath);
						
			filter = new FilenameFilter() 
			{
			    @Override
			    public boolean accept(File dir, String filename) 
			    {
			    	return filename.startsWith(mLoginUsr +"_his_");
			    }
			};
						
			// list returns null when the folder is missing. The sort then throws, and the catch
			// leaves the result empty.
			files=fileDir.list(filter);
						
			// Files are sorted from oldest to newest, so the loop walks backward from the newest
			// day.
			files = HisBubbleSort.Sort(files);
			
			for(int f=files.length-1;f>=0;f--)
			{
				
				String vFileName = files[f];	
				
				CopyFile(HistoryPath+ "/" + vFileName,HistoryPath+ "/" +"forReading.temp");


				InputStream instream = new FileInputStream(HistoryPath+ "/" +"forReading.temp");
				if (instream != null)
				{
					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					// Keeps the last matching line before </history>, which is the latest record
					// of that type in the file.
					String line = buffreader.readLine();
					while(!line.contains("</history>")){

						if(line.indexOf("type="+"\""+factor+"\"") !=-1){
							LastText=line;
						}
						line = buffreader.readLine();
					}
					buffreader.close();
					inputreader.close();			
				}
				instream.close();
				// The search stops at the first file that yields a match. Older files are read
				// only while LastText is still empty.
				if (LastText.length()>0)
				{
					String systext="";
					String diatext="";
					// The line is split on spaces and the factor's attribute is reshaped. For
					// example, bo with oxy="98" gives 98%, bp with sys="120" and dia="80" gives
					// SYS:120     DIA:80, and bt with temp="36.50"/> gives 36.5 after the Double
					// parse. If no branch sets it, the raw line is returned.
					String[] linesub = LastText.split(" ");
					for (int i=0;i<linesub.length;i++)
					{
						if(factor.contains("bo") && linesub[i].contains("oxy=\""))
						{
							String BOtext=linesub[i].replace("oxy=", "");
							BOtext = BOtext.replace("\"", "");
							LastText=BOtext+"%";
						}else if(factor.contains("bp")){
							if(linesub[i].contains("sys=\"")){
								systext=linesub[i].replace("sys=", "");
								systext = systext.replace("\"", "");
							}else if(linesub[i].contains("dia=\"")){
								diatext=linesub[i].replace("dia=", "");
								diatext = diatext.replace("\"", "");
							}
							
							if(diatext != "" && systext != ""){
								LastText="SYS:"+systext+"     "+"DIA:"+diatext;
							}
						}else if(factor.contains("be") && linesub[i].contains("hr=\"")){
							String BEtext=linesub[i].replace("hr=", "");
							BEtext = BEtext.replace("\"", "");
							LastText="HR:"+BEtext;
						}else if(factor.contains("bt") && linesub[i].contains("temp=\"")){
							String BTtext=linesub[i].replace("temp=", "");
							BTtext = BTtext.replace("\"", "");
							BTtext = BTtext.replace("/>", "");
							double temp=Double.valueOf(BTtext);
							LastText= temp+"";
						}else if(factor.contains("bg") && linesub[i].contains("glu=\"")){
							String BGtext=linesub[i].replace("glu=", "");
							BGtext = BGtext.replace("\"", "");
							String valuetext = BGtext.replace("/>", "");
							for (int k=0;k<linesub.length;k++)
							{
								if(linesub[k].contains("meal=\"")){
									String mealtext=linesub[k].replace("meal=", "");
									mealtext = mealtext.replace("\"", "");
									mealtext = mealtext.replace("/>", "");
									if(mealtext.equals("bf"))
										LastText=mealtext+" "+valuetext;
									else
										LastText=mealtext+" "+valuetext;
								}
							}
						}else if(factor.contains("bw") && linesub[i].contains("wei=\"")){
							String BWtext=linesub[i].replace("wei=", "");
							BWtext = BWtext.replace("\"", "");
							BWtext = BWtext.replace("/>", "");
							double weight=Double.valueOf(BWtext);
							LastText=weight+"";
						}else if(factor.contains("pf")){

							LastText="";
						}
					}
					// The temp copy is deleted only here. For files without a match it is
					// overwritten by the next CopyFile.
					new File(HistoryPath+ "/" +"forReading"+".temp").delete();
					break;
				}			
			}
			Log.i(SysName,SysName+JavName+"GetLastReading() Complete.");
		}catch(Exception e){
			Log.e(SysName,SysName+JavName+"GetLastReading(),m="+e.getMessage()+"s="+e.getStackTrace());
		}
		return LastText;
	}
	
	/**
	 * Finds the time of the latest record in this user's newest day file, falling back once to the
	 * second-newest day if the newest holds no record. The result is "Last Measurement: " plus the
	 * formatted time, or the prefix alone when nothing is found.
	 */
	public String GetLastReadingTime(){
		String LastText="";	
		boolean chkSecMax=false;
		try{
			
			File fileDir = new File(HistoryPath);
			
			String[] files = fileDir.list();
			int Max=0;
			int secMax=0;
			int intda=0;
			for (int i=0;i<files.length;i++){
				if (files[i].startsWith(mLoginUsr + "_his_")){
					String[] filesub = files[i].split("_");
					
					// The six digits after the last underscore are parsed as yyMMdd, so an
					// underscore in the user name does not shift the parse. Max and secMax track
					// the two largest stamps in a single pass.
					intda=Integer.valueOf(filesub[filesub.length-1].substring(0, 6));
					if(intda>Max)
					{
						secMax=Max;
						Max=intda;
					}else if(intda>secMax){
						secMax=intda;
					}	
				}
			}			
			
			// Stamps are padded to at least four digits before being turned back into file names.
			String strMax=String.valueOf(Max);
			while(strMax.length()<4)
				strMax="0"+strMax;
			String strSecMax=String.valueOf(secMax);
			while(strSecMax.length()<4)
				strSecMax="0"+strSecMax;
			
			while(Max !=0)
			{
				String vFileName = "/" + mLoginUsr + "_his_" + strMax + ".xml";	
				// There is no separator after HistoryPath, so the copy lands in the parent folder
				// as hisforReadingTime.temp.
				CopyFile(HistoryPath+ vFileName,HistoryPath+ "forReadingTime"+".temp");

				InputStream instream = new FileInputStream(HistoryPath+ "forReadingTime"+".temp");
				if (instream != null)
				{
					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line = buffreader.readLine();
					// LastText ends as the line just before </history>. If that line is the start
					// tag, the day has no record.
					while(!line.contains("</history>")){
						LastText=line;
						line = buffreader.readLine();
					}
					buffreader.close();
					inputreader.close();			
				}
				instream.close();
				if (!LastText.contains("<history")){
					String[] linesub = LastText.split(" ");
					for (int i=0;i<linesub.length;i++){
						// msDate holds yyyy/MM/dd and the next token holds HH:mm:ss, the same
						// layout DeleteToPatient matches. The two parts are joined with a space.
						if(linesub[i].contains("msDate=\""))
						{
							String Lastdate1=linesub[i].replace("msDate=", "");
							Lastdate1=Lastdate1.replace("\"", "");
							String Lastdate2=linesub[i+1].replace("\"", "");
							LastText=Lastdate1+" "+Lastdate2;
						}
					}			
				}else{
					LastText="";
				}
				new File(HistoryPath+ "forReadingTime"+".temp").delete();
				// At most two files are read. The first pass breaks unless it found nothing, in
				// which case the second-newest stamp is tried and the loop breaks after it, or the
				// loop ends at once if that stamp is 0.
				if(!chkSecMax && LastText.length()==0){
					chkSecMax=true;
					Max=secMax;
					strMax=strSecMax;
				}else if(chkSecMax){
					break;
				}
				if(!chkSecMax){
					break;
				}
				
			}
			Log.i(SysName,SysName+JavName+"GetLastReadingTime() Complete.");
		}catch(Exception e){
			Log.e(SysName,SysName+JavName+"GetLastReadingTime(),m="+e.getMessage()+"s="+e.getStackTrace());
		}
		SimpleDateFormat sdFormat = new SimpleDateFormat("dd/MMM/yyyy    hh:mm:ss a");
		if(LastText.length()==0){
			LastText="";
			LastText="Last Measurement: "+ LastText;
		}else{
			// The joined text is parsed by the Date(String) constructor. It is shown as
			// dd/MMM/yyyy, four spaces, then the 12-hour time with AM or PM.
			Date lastMeasrueDate = new Date(LastText);
			LastText="Last Measurement: "+sdFormat.format(lastMeasrueDate).toString();
		}
		return LastText;
	}
	
	/**
	 * Sorts history file names in place, ascending by the six digits after the last underscore,
	 * and returns the same array. Each name's last segment must be at least six characters long
	 * with six leading digits, or the parse throws.
	 */
	public static class HisBubbleSort 
	{

		public static String[] Sort(String[] array) 
		{

		  // Each outer pass moves the largest remaining stamp up to index i. Equal stamps are not
		  // swapped, so they keep their order.
		  for (int i = (array.length-1); i > 0;  i--) 
		  {
			  for (int j = 0; j < i; j++ ) 
			  {
				String[] temp = array[j].split("_");
				
				int jNum=Integer.parseInt(temp[temp.length-1].substring(0, 6));
				
				temp = array[j+1].split("_");
				
				int jpNum=Integer.parseInt(temp[temp.length-1].substring(0, 6));
				
				if ( jNum > jpNum ) 
				{
					Swap(array,j,j+1);
				}
			  }
		  }

		  return array;
		}

		private static void Swap(String[] array, int indexA, int indexB) 
		{
		  String tmp = array[indexA];
		  
		  array[indexA] = array[indexB];
		  
		  array[indexB] = tmp;
		}
	}
	
}
