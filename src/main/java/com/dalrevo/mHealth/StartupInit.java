/*
 * Runs a four-step setup screen: choose paired Bluetooth devices in three spinners, enter up to
 * three mail recipients with always-send flags, and turn on positioning, saving everything in one
 * private SharedPreferences file. Each step's check image keeps in its tag the drawable id it
 * shows. The listeners update those tags and then call checkStepDots, which reads them back to
 * light the dot of the first unfinished step. freshSpinners rebuilds the device lists when the
 * screen is created and again when the system Bluetooth settings screen returns. The finish
 * handler writes the fields and sets a first-run flag, and the first time through it opens Home
 * before closing.
 */
package com.dalrevo.mHealth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StartupInit extends Activity {
	
	/**
	 * Picks which typed getter getSettingSharedPref(String, SharePreferencesTypes) uses, and so
	 * which default value comes back for a missing key.
	 */
	public static enum SharePreferencesTypes {
	     IntegerType, FloatType, StringType, BooleanType, LongType 
	}

	/**
	 * Joined with JavName into the log tag and message in the error path of
	 * getSettingSharedPref(String, SharePreferencesTypes).
	 */
	private String SysName = "mHealth:";
	private String JavName = "StartupInit:";
	
	/**
	 * Step check marks. The tag of each holds the drawable id it shows, img_nike_on or
	 * img_nike_off, because checkStepDots has to compare state and the displayed image cannot be
	 * read back as an id.
	 */
	private ImageView imgStep1_check;
	private ImageView imgStep2_check;
	private ImageView imgStep3_check;
	private ImageView imgStep4_check;

	/**
	 * Step dots. checkStepDots switches on exactly one of them, the first step whose check is off,
	 * or none once all four checks are on.
	 */
	private ImageView imgStep1_dot;
	private ImageView imgStep2_dot;
	private ImageView imgStep3_dot;
	private ImageView imgStep4_dot;

	private EditText etxEmailAddress1;
	private EditText etxEmailAddress2;
	private EditText etxEmailAddress3;

	private CheckBox cbxEmailAlwaysSend1;
	private CheckBox cbxEmailAlwaysSend2;
	private CheckBox cbxEmailAlwaysSend3;
	
	private CheckBox cbxPositionEnable;
	
	/**
	 * Request code for the Bluetooth settings screen, matched in onActivityResult.
	 */
	private final int ON_ACTICITY_RETURN = 100;

	/**
	 * Parallel lists per device kind: index i of a name list and index i of its address list
	 * describe the same device, and index 0 is an empty placeholder meaning no device.
	 * freshSpinners replaces them, and the spinner listeners read whichever lists the fields hold
	 * at that moment.
	 */
	private List<String> vNamesBO = new ArrayList<String>();
	private List<String> vMacAddressBO = new ArrayList<String>();
	private List<String> vNamesBE = new ArrayList<String>();
	private List<String> vMacAddressBE = new ArrayList<String>(); 
	private List<String> vNamesBT = new ArrayList<String>();
	private List<String> vMacAddressBT = new ArrayList<String>(); 
	
	
    @Override
    protected void onStart() {
    	super.onStart();

    	// Runs after onCreate, so the tags set in setViewComponent already exist. The dots are
    	// refreshed each time the screen becomes visible, including after returning from the
    	// Bluetooth settings screen.
    	checkStepDots();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);        
        // requestWindowFeature has to come before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置为纵向显示
		setContentView(R.layout.startupinit);
		
		// Must follow setContentView, because setViewComponent looks up views in the inflated
		// layout.
		setViewComponent();
	}

	
	/**
	 * 初始化画面元件
	 */
	public void setViewComponent(){
		imgStep1_check = (ImageView) findViewById(R.id.imgStep1_check);
		imgStep2_check = (ImageView) findViewById(R.id.imgStep2_check);
		imgStep3_check = (ImageView) findViewById(R.id.imgStep3_check);
		imgStep4_check = (ImageView) findViewById(R.id.imgStep4_check);
	
		imgStep1_dot = (ImageView) findViewById(R.id.imgStep1_dot);
		imgStep2_dot = (ImageView) findViewById(R.id.imgStep2_dot);
		imgStep3_dot = (ImageView) findViewById(R.id.imgStep3_dot);
		imgStep4_dot = (ImageView) findViewById(R.id.imgStep4_dot);
		
		etxEmailAddress1 = (EditText) findViewById(R.id.etxEmailAddress1);
		etxEmailAddress2 = (EditText) findViewById(R.id.etxEmailAddress2);
		etxEmailAddress3 = (EditText) findViewById(R.id.etxEmailAddress3);
		
		cbxEmailAlwaysSend1 = (CheckBox) findViewById(R.id.cbxEmailAlwaysSend1);
		cbxEmailAlwaysSend2 = (CheckBox) findViewById(R.id.cbxEmailAlwaysSend2);
		cbxEmailAlwaysSend3 = (CheckBox) findViewById(R.id.cbxEmailAlwaysSend3);

		cbxPositionEnable = (CheckBox) findViewById(R.id.cbxAutoLocate);

		// The tags must be set before any listener or checkStepDots reads them, because
		// checkStepDots unboxes each tag for its comparison and a missing tag would be null. Step
		// 1 stays off until btnGoSetting_OnClick.
		imgStep1_check.setTag(R.drawable.img_nike_off);
		imgStep2_check.setTag(R.drawable.img_nike_off);
		imgStep3_check.setTag(R.drawable.img_nike_off);
		imgStep4_check.setTag(R.drawable.img_nike_off);
		
		// 收件者1
		etxEmailAddress1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// The step 3 mark stays on while any recipient field holds text.
				if (etxEmailAddress1.length()+etxEmailAddress2.length()+etxEmailAddress3.length()>0) {
					imgStep3_check.setImageResource(R.drawable.img_nike_on);
					imgStep3_check.setTag(R.drawable.img_nike_on);
				} else{
					imgStep3_check.setImageResource(R.drawable.img_nike_off);
					imgStep3_check.setTag(R.drawable.img_nike_off);
				}
				checkStepDots();
			}
		});

		// 收件者2
		etxEmailAddress2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				if (etxEmailAddress1.length()+etxEmailAddress2.length()+etxEmailAddress3.length()>0) {
					imgStep3_check.setImageResource(R.drawable.img_nike_on);
					imgStep3_check.setTag(R.drawable.img_nike_on);
				} else{
					imgStep3_check.setImageResource(R.drawable.img_nike_off);
					imgStep3_check.setTag(R.drawable.img_nike_off);
				}
				checkStepDots();
			}
		});

		// 收件者3
		etxEmailAddress3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				if (etxEmailAddress1.length()+etxEmailAddress2.length()+etxEmailAddress3.length()>0) {
					imgStep3_check.setImageResource(R.drawable.img_nike_on);
					imgStep3_check.setTag(R.drawable.img_nike_on);
				} else{
					imgStep3_check.setImageResource(R.drawable.img_nike_off);
					imgStep3_check.setTag(R.drawable.img_nike_off);
				}
				checkStepDots();
			}
		});
		
		
		// Builds the device spinners and sets the step 2 check before the saved recipients are
		// restored below.
		freshSpinners();
		
		// 収件者歴史資料
		String vEmailAddress1 = getSettingSharedPref("EmailAddress1");
		String vEmailAddress2 = getSettingSharedPref("EmailAddress2");
		String vEmailAddress3 = getSettingSharedPref("EmailAddress3");

		if ((vEmailAddress1.length()>0) || (vEmailAddress2.length()>0) || (vEmailAddress3.length()>0)){
			// setText fires the TextWatchers above; the explicit assignment that follows sets the
			// final state.
			etxEmailAddress1.setText(vEmailAddress1);
			etxEmailAddress2.setText(vEmailAddress2);
			etxEmailAddress3.setText(vEmailAddress3);
			
			imgStep3_check.setImageResource(R.drawable.img_nike_on);
			imgStep3_check.setTag(R.drawable.img_nike_on);
		}else{
			imgStep3_check.setImageResource(R.drawable.img_nike_off);
			imgStep3_check.setTag(R.drawable.img_nike_off);
		}

		// A missing boolean key reads as false, so on the first run every box starts unchecked.
		cbxEmailAlwaysSend1.setChecked((Boolean) getSettingSharedPref("AlwaysSend1", SharePreferencesTypes.BooleanType));
		cbxEmailAlwaysSend2.setChecked((Boolean) getSettingSharedPref("AlwaysSend2", SharePreferencesTypes.BooleanType));
		cbxEmailAlwaysSend3.setChecked((Boolean) getSettingSharedPref("AlwaysSend3", SharePreferencesTypes.BooleanType));

		cbxPositionEnable.setChecked((Boolean) getSettingSharedPref("PositionEnable", SharePreferencesTypes.BooleanType));
		// The change listener is attached only further down, so setChecked above does not update
		// step 4. This branch sets it directly, and the off state comes from the initial tag.
		if ((Boolean) getSettingSharedPref("PositionEnable", SharePreferencesTypes.BooleanType)){
			imgStep4_check.setTag(R.drawable.img_nike_on);
			imgStep4_check.setImageResource(R.drawable.img_nike_on);
		}

		cbxPositionEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked==true){
					imgStep4_check.setTag(R.drawable.img_nike_on);
					imgStep4_check.setImageResource(R.drawable.img_nike_on);
				}else{
					imgStep4_check.setTag(R.drawable.img_nike_off);
					imgStep4_check.setImageResource(R.drawable.img_nike_off);
				}
				checkStepDots();
			}
		});
	}
	
	
	/**
	 * 完了ボタンをクリックした時の処理
	 * @param v
	 */
	public void btnFinish_OnClick(View v){
		// Device addresses are not saved here: the spinner listeners write them as soon as a
		// device is picked.
		setSettingSharedPref("EmailAddress1", etxEmailAddress1.getText().toString());
		setSettingSharedPref("EmailAddress2", etxEmailAddress2.getText().toString());
		setSettingSharedPref("EmailAddress3", etxEmailAddress3.getText().toString());
		setSettingSharedPref("AlwaysSend1", cbxEmailAlwaysSend1.isChecked());
		setSettingSharedPref("AlwaysSend2", cbxEmailAlwaysSend2.isChecked());
		setSettingSharedPref("AlwaysSend3", cbxEmailAlwaysSend3.isChecked());
		
		setSettingSharedPref("PositionEnable", ((CheckBox) findViewById(R.id.cbxAutoLocate)).isChecked());
		// When positioning is off, the stored last coordinates are reset to 0.0 through the float
		// overload.
		if (((CheckBox) findViewById(R.id.cbxAutoLocate)).isChecked()==false){
			setSettingSharedPref("LastLatitude", 0.0F);
			setSettingSharedPref("LastLongitudePosition", 0.0F);
		}
		
		// A missing flag reads as false, so the first completion opens Home. Later completions
		// only close this screen and return to the one that opened it.
		Boolean havebeenStartup = (Boolean) getSettingSharedPref("havebeenStartup", SharePreferencesTypes.BooleanType);
		if (havebeenStartup){
			StartupInit.this.finish();
		}else{
			setSettingSharedPref("havebeenStartup", true);
			startActivity(new Intent().setClass(StartupInit.this, Home.class));				
			StartupInit.this.finish();
		}

	}
	
	
	/**
	 * 設定ボタンをクリックした時の処理
	 * @param v
	 */
	public void btnGoSetting_OnClick(View v){
		// Step 1 counts as done once the user opens the Bluetooth settings, whatever they do
		// there.
		imgStep1_check.setImageResource(R.drawable.img_nike_on);
		imgStep1_check.setTag(R.drawable.img_nike_on);
		
		// When the user comes back, onActivityResult receives ON_ACTICITY_RETURN and rebuilds the
		// spinners.
		startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), ON_ACTICITY_RETURN);
	}
	
	
	/**
	 * キャンセルボタンをクリックした時の処理
	 * @param v
	 */
	public void btnCancel_OnClick(View v){
		// Recipient and checkbox edits are dropped, but any device address chosen in a spinner has
		// already been written.
		StartupInit.this.finish();
	}
	
	
	/**
	 * 依步驟狀態设定step dot
	 */
	private void checkStepDots(){
		// Tags are Integer drawable ids. Each comparison with the int resource id unboxes them.
		Integer iSetp1 = (Integer) imgStep1_check.getTag();
		Integer iSetp2 = (Integer) imgStep2_check.getTag();
		Integer iSetp3 = (Integer) imgStep3_check.getTag();
		Integer iStep4 = (Integer) imgStep4_check.getTag();
		Boolean step1chk = false;
		Boolean step2chk = false;
		Boolean step3chk = false;
		Boolean step4chk = false;
		
		if (iSetp1==R.drawable.img_nike_on){
			step1chk = true;
		}
		if (iSetp2==R.drawable.img_nike_on){
			step2chk = true;
		}
		if (iSetp3==R.drawable.img_nike_on){
			step3chk = true;
		}
		if (iStep4==R.drawable.img_nike_on){
			step4chk = true;
		}
		
		// The branches test prefixes of the steps in order. Example: steps 1 and 2 on, step 3 off
		// and step 4 on fall to the third branch, so dot 3 lights and step 4's state is ignored
		// until step 3 is done.
		if ((step1chk==true) && (step2chk==true) && (step3chk==true) && (step4chk==true)){
			imgStep1_dot.setImageResource(R.drawable.img_icon_off);
			imgStep2_dot.setImageResource(R.drawable.img_icon_off);
			imgStep3_dot.setImageResource(R.drawable.img_icon_off);
			imgStep4_dot.setImageResource(R.drawable.img_icon_off);
		}else if ((step1chk==true) && (step2chk==true) && (step3chk==true)){
			imgStep1_dot.setImageResource(R.drawable.img_icon_off);
			imgStep2_dot.setImageResource(R.drawable.img_icon_off);
			imgStep3_dot.setImageResource(R.drawable.img_icon_off);
			imgStep4_dot.setImageResource(R.drawable.img_icon_on);
		}else if ((step1chk==true) && (step2chk==true)){
			imgStep1_dot.setImageResource(R.drawable.img_icon_off);
			imgStep2_dot.setImageResource(R.drawable.img_icon_off);
			imgStep3_dot.setImageResource(R.drawable.img_icon_on);
			imgStep4_dot.setImageResource(R.drawable.img_icon_off);
		}else if ((step1chk==true)){
			imgStep1_dot.setImageResource(R.drawable.img_icon_off);
			imgStep2_dot.setImageResource(R.drawable.img_icon_on);
			imgStep3_dot.setImageResource(R.drawable.img_icon_off);
			imgStep4_dot.setImageResource(R.drawable.img_icon_off);
		}else{
			imgStep1_dot.setImageResource(R.drawable.img_icon_on);
			imgStep2_dot.setImageResource(R.drawable.img_icon_off);
			imgStep3_dot.setImageResource(R.drawable.img_icon_off);
			imgStep4_dot.setImageResource(R.drawable.img_icon_off);
		}
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       
    	// 從藍牙設定畫面返回後重新設定spinner
        if(requestCode == ON_ACTICITY_RETURN) {
        	// resultCode is not checked, because the lists must be rebuilt whatever the user did
        	// there, so newly paired or removed devices show up.
        	freshSpinners();
        }
    }

    
    /**
     * ペアリング済みデバイスのスピナーを再度設定する。
     */
	private void freshSpinners(){
		try {
			Set<BluetoothDevice> pairedDevices;
			// If Bluetooth is off, the system enable request is started, but the code goes on at
			// once without waiting for the answer.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter.isEnabled() == false)
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));

			// New lists replace the old ones. The listeners registered below read the fields, so
			// they see these new lists.
			vNamesBO = new ArrayList<String>();
			vMacAddressBO = new ArrayList<String>();
			vNamesBE = new ArrayList<String>();
			vMacAddressBE = new ArrayList<String>();
			vNamesBT = new ArrayList<String>();
			vMacAddressBT = new ArrayList<String>();

			// Index 0 of every list is the empty "no device" entry, so selecting position 0 means
			// clearing the choice.
			vNamesBO.add("");
			vMacAddressBO.add("");
			vNamesBE.add("");
			vMacAddressBE.add("");
			vNamesBT.add("");
			vMacAddressBT.add("");

			String vMac;
			// A selection stays 0, the placeholder, when the saved address matches none of the
			// bonded devices.
			int vSelectedBo = 0;
			int vSelectedBe = 0;
			int vSelectedBt = 0;

			pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice vDev : pairedDevices) {
					// Each bonded device goes to the first list whose substring its name contains,
					// tested in this order. A name with none of the three substrings is left out.
					if (vDev.getName().indexOf("SPO2") >= 0) {
						vNamesBO.add(vDev.getName());
						vMacAddressBO.add(vDev.getAddress());
						vMac = getSettingSharedPref("BoMacAddress");
						if (vDev.getAddress().equals(vMac)) {
							// Example: the placeholder plus two devices, where the saved address
							// belongs to the second one added, gives size 3 and index 2.
							vSelectedBo = vMacAddressBO.size() - 1;
						}
					} else if (vDev.getName().indexOf("dECG") >= 0) {
						vNamesBE.add(vDev.getName());
						vMacAddressBE.add(vDev.getAddress());
						vMac = getSettingSharedPref("BeMacAddress");
						if (vDev.getAddress().equals(vMac)) {
							vSelectedBe = vMacAddressBE.size() - 1;
						}
					} else if (vDev.getName().indexOf("dEAR") >= 0) {
						vNamesBT.add(vDev.getName());
						vMacAddressBT.add(vDev.getAddress());
						vMac = getSettingSharedPref("BtMacAddress");
						if (vDev.getAddress().equals(vMac)) {
							vSelectedBt = vMacAddressBT.size() - 1;
						}
					}
				}
			}

			Spinner vSpnBO = (Spinner) findViewById(R.id.spnBO);
			String[] vNamesBoArray = new String[vNamesBO.size()];
			for (int i = 0; i < vNamesBO.size(); i++) {
				// The label is name plus the address in parentheses. For example, a device named
				// "A" at address "X" shows as "A(X)". The placeholder stays "".
				vNamesBoArray[i] = vNamesBO.get(i).length() > 0 ? vNamesBO.get(i) + "(" 	+ vMacAddressBO.get(i) + ")" : "";
			}

			ArrayAdapter<String> vAdpBo = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, vNamesBoArray);
			vAdpBo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			vSpnBO.setAdapter(vAdpBo);
			vSpnBO.setSelection(vSelectedBo);
			vSpnBO.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					String vSelectedItemName = (String) arg0.getSelectedItem();
					if (vSelectedItemName.length() > 0) {
						// Reverses the label format by taking the text between the last "(" and
						// the final ")". Using lastIndexOf keeps this working when the device name
						// itself contains "(".
						vSelectedItemName = vSelectedItemName.substring(vSelectedItemName.lastIndexOf("(") + 1, vSelectedItemName.length() - 1);
						// The saved address is written and step 2 turned on only when the parsed
						// text matches a listed address.
						for (int i = 0; i < vMacAddressBO.size(); i++) {
							if (vSelectedItemName.equals(vMacAddressBO.get(i))) {
								setSettingSharedPref("BoMacAddress", vMacAddressBO.get(i));
								imgStep2_check.setImageResource(R.drawable.img_nike_on);
								imgStep2_check.setTag(R.drawable.img_nike_on);
							}
						}
					} else {
						// Only a listed device is cleared; a saved one that is not listed now
						// (Bluetooth off, or not paired) stays saved.
						if (vMacAddressBO.contains(getSettingSharedPref("BoMacAddress")))
							setSettingSharedPref("BoMacAddress", "");
						// Step 2 goes off only when all three spinners sit on the placeholder. A
						// device chosen in either of the other spinners keeps it on. The spinners
						// are looked up again because their references are locals of
						// freshSpinners.
						if (((Spinner) findViewById(R.id.spnBT)).getSelectedItemPosition() == 0
								&& ((Spinner) findViewById(R.id.spnBE)).getSelectedItemPosition() == 0) {
							imgStep2_check.setImageResource(R.drawable.img_nike_off);
							imgStep2_check.setTag(R.drawable.img_nike_off);
						}
					}
					// Runs on both branches, so the dots follow every change in step 2.
					checkStepDots();
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Same steps as the first spinner, but using the second list pair, the key
			// BeMacAddress, and the other two spinners in the step 2 check.
			Spinner vSpnBE = (Spinner) findViewById(R.id.spnBE);
			String[] vNamesBeArray = new String[vNamesBE.size()];
			for (int i = 0; i < vNamesBE.size(); i++) {
				vNamesBeArray[i] = vNamesBE.get(i).length() > 0 ? vNamesBE.get(i) + "(" + vMacAddressBE.get(i) + ")" : "";
			}

			ArrayAdapter<String> vAdpBe = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, vNamesBeArray);
			vAdpBe.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			vSpnBE.setAdapter(vAdpBe);
			vSpnBE.setSelection(vSelectedBe);
			vSpnBE.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					String vSelectedItemName = (String) arg0.getSelectedItem();
					if (vSelectedItemName.length() > 0) {
						vSelectedItemName = vSelectedItemName.substring(vSelectedItemName.lastIndexOf("(") + 1, vSelectedItemName.length() - 1);
						for (int i = 0; i < vMacAddressBE.size(); i++) {
							if (vSelectedItemName.equals(vMacAddressBE.get(i))) {
								setSettingSharedPref("BeMacAddress", vMacAddressBE.get(i));
								imgStep2_check.setImageResource(R.drawable.img_nike_on);
								imgStep2_check.setTag(R.drawable.img_nike_on);
							}
						}
					} else {
						if (vMacAddressBE.contains(getSettingSharedPref("BeMacAddress")))
							setSettingSharedPref("BeMacAddress", "");
						if (((Spinner) findViewById(R.id.spnBT)).getSelectedItemPosition() == 0
								&& ((Spinner) findViewById(R.id.spnBO)).getSelectedItemPosition() == 0) {
							imgStep2_check.setImageResource(R.drawable.img_nike_off);
							imgStep2_check.setTag(R.drawable.img_nike_off);
						}
					}
					checkStepDots();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			// Same steps again, using the third list pair and the key BtMacAddress.
			Spinner vSpnBT = (Spinner) findViewById(R.id.spnBT);
			String[] vNamesBtArray = new String[vNamesBT.size()];
			for (int i = 0; i < vNamesBT.size(); i++) {
				vNamesBtArray[i] = vNamesBT.get(i).length() > 0 ? vNamesBT.get(i) + "(" + vMacAddressBT.get(i) + ")" : "";
			}

			ArrayAdapter<String> vAdpBt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, vNamesBtArray);
			vAdpBt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			vSpnBT.setAdapter(vAdpBt);
			vSpnBT.setSelection(vSelectedBt);
			vSpnBT.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					String vSelectedItemName = (String) arg0.getSelectedItem();
					if (vSelectedItemName.length() > 0) {
						vSelectedItemName = vSelectedItemName.substring(vSelectedItemName.lastIndexOf("(") + 1, vSelectedItemName.length() - 1);
						for (int i = 0; i < vMacAddressBT.size(); i++) {
							if (vSelectedItemName.equals(vMacAddressBT.get(i))) {
								setSettingSharedPref("BtMacAddress", vMacAddressBT.get(i));
								imgStep2_check.setImageResource(R.drawable.img_nike_on);
								imgStep2_check.setTag(R.drawable.img_nike_on);
							}
						}
					} else {
						if (vMacAddressBT.contains(getSettingSharedPref("BtMacAddress")))
							setSettingSharedPref("BtMacAddress", "");
						if (((Spinner) findViewById(R.id.spnBE)).getSelectedItemPosition() == 0
								&& ((Spinner) findViewById(R.id.spnBO)).getSelectedItemPosition() == 0) {
							imgStep2_check.setImageResource(R.drawable.img_nike_off);
							imgStep2_check.setTag(R.drawable.img_nike_off);
						}
					}
					checkStepDots();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			// Sets the starting step 2 state from the restored selections. A saved address whose
			// device is not bonded now gives index 0, so step 2 starts off.
			if ((vSelectedBo > 0) || (vSelectedBe > 0) || (vSelectedBt > 0)) {
				imgStep2_check.setImageResource(R.drawable.img_nike_on);
				imgStep2_check.setTag(R.drawable.img_nike_on);
			} else {
				imgStep2_check.setImageResource(R.drawable.img_nike_off);
				imgStep2_check.setTag(R.drawable.img_nike_off);
			}

		} catch (Exception ex) {
			ex.getMessage();
		}
	}
    
    
	/**
	 * 系統のアプリケーションデータを操作クラス
	 * @param pKey
	 * @param pValue
	 */
	private void setSettingSharedPref(String pKey, String pValue) {
		try {
			// All settings for the app share the private preference file "dalrevo_mHealth". Other
			// screens that read these keys must use the same name.
			SharedPreferences vSharedPref = getSharedPreferences("dalrevo_mHealth",Context.MODE_PRIVATE);
			SharedPreferences.Editor vSharedPrefEdt = vSharedPref.edit();
			vSharedPrefEdt.putString(pKey, pValue);
			vSharedPrefEdt.commit();

		} catch (Exception ex) {
		}
	}
	
	
	/**
	 * 系統のアプリケーションデータを操作クラス
	 * @param pKey
	 * @param pValue
	 */
	private void setSettingSharedPref(String pKey, boolean pValue) {
		// Boolean overload. It writes to the same file and commits the same way as the String one.
		try {
			SharedPreferences vSharedPref = getSharedPreferences("dalrevo_mHealth",Context.MODE_PRIVATE);
			SharedPreferences.Editor vSharedPrefEdt = vSharedPref.edit();
			vSharedPrefEdt.putBoolean(pKey, pValue);
			vSharedPrefEdt.commit();

		} catch (Exception ex) {
		}
	}

	
	/**
	 * 系統のアプリケーションデータを操作クラス
	 * @param pKey
	 * @return
	 */
	private String getSettingSharedPref(String pKey) {

		// "" is returned both for a missing key and when the read throws, so callers cannot tell
		// those two cases apart.
		String vResult = "";

		try {
			SharedPreferences vSharedPref = getSharedPreferences("dalrevo_mHealth",Context.MODE_PRIVATE);
			vResult = vSharedPref.getString(pKey, "");
		} catch (Exception ex) {
		}
		return vResult;
	}
	

	/**
	 * 系統のアプリケーションデータを操作クラス
	 * @param pKey
	 * @param pValue
	 */
	private void setSettingSharedPref(String pKey, float pValue) {
		// Float overload, used to reset the stored coordinates.
		try {
			SharedPreferences vSharedPref = getSharedPreferences("dalrevo_mHealth",Context.MODE_PRIVATE);
			SharedPreferences.Editor vSharedPrefEdt = vSharedPref.edit();
			vSharedPrefEdt.putFloat(pKey, pValue);
			vSharedPrefEdt.commit();

		} catch (Exception ex) {
		}
	}
	
	
	/**
	 * アプリケーションデータロードメイン関数
	 * @param pKey
	 * @param pType
	 * @return
	 */
	public Object getSettingSharedPref(String pKey, SharePreferencesTypes pType) {
		// Defaults for a missing key are -1 for int and long, 0 for float, null for String and
		// false for boolean, so a stored -1 looks the same as an absent int. obj stays null only
		// when the read throws. Callers that cast to Boolean and unbox rely on the result not
		// being null.
		Object obj = null;
		try {
			SharedPreferences pref = getSharedPreferences("dalrevo_mHealth",	Context.MODE_PRIVATE);
			if (pType == SharePreferencesTypes.IntegerType) {
				obj = pref.getInt(pKey, -1);
			} else if (pType == SharePreferencesTypes.FloatType) {
				obj = pref.getFloat(pKey, 0);
			} else if (pType == SharePreferencesTypes.StringType) {
				obj = pref.getString(pKey, null);
			} else if (pType == SharePreferencesTypes.LongType) {
				obj = pref.getLong(pKey, -1);
			} else if (pType == SharePreferencesTypes.BooleanType) {
				obj = pref.getBoolean(pKey, false);
			}
		} catch (Exception ex) {
			// Logs under the SysName tag, with the message prefixed by SysName and JavName.
			Log.e(SysName, SysName+ JavName+ "getSharePreferences()"+",m="+ ex.getMessage()+"s="+ ex.getStackTrace());
		}
		return obj;
	}

}
