/*
 * Static helpers for the report screens: form-field checks, text and toast formatting, file
 * reading, and hand-built JSON for SJA/QRA and IA reports. The two JSON builders turn newlines
 * into "<Br/>" and pass most text through HSEQUtils.string2Json. getSJAJson loads risks from the
 * ORM, while getIAJson takes its checkpoints from the caller. The receiver helpers each parse the
 * EMAILS_JSON preference into a list whose entry 0 is a blank placeholder, so positions agree
 * across getReceiverList, getReceiverFullNameList and getReceiverIndexBySettingId.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.roscopeco.ormdroid.Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;

public class HSEQReportsUtils {

	/**
	 * Returns true for an EditText holding only whitespace or a Spinner still at position 0. The
	 * check compares exact classes, so a subclass of either widget is logged and counted as filled
	 * (false). objField must not be null.
	 */
	public static boolean badReportField(Object objField) {
		if (objField.getClass() == EditText.class) {
			String strInput = ((EditText) objField).getText().toString().trim();
			if (strInput.length() == 0) {
				return true;
			}
		} else if (objField.getClass() == Spinner.class) {
			int intIndex = ((Spinner) objField).getSelectedItemPosition();
			if (intIndex == 0) {
				return true;
			}
		} else {
			Log.w(HSEQReportsUtils.class.getName(),
					"Unable to validate field");
		}
		return false;
	}

	/**
	 * Capitalises each word and joins the words without spaces. For example, "hse  REPORT" splits
	 * into "hse", "" and "REPORT" and gives "HseReport". The empty piece is skipped, which keeps
	 * toProperCase from getting an empty string. Tabs are not separators.
	 */
	public static String toCamelCase(String init) {
	    final StringBuilder ret = new StringBuilder();
	    for (final String word : init.split(" ")) {
	        if (!word.isEmpty()) {
	            ret.append(toProperCase(word));
	        }
	    }
	    return ret.toString();
	}


	 static String toProperCase(String s) {
		return s.substring(0, 1).toUpperCase() +
	                   s.substring(1).toLowerCase();
	}

	/**
	 * MEDIA_MOUNTED.endsWith(status) is true when the state equals MEDIA_MOUNTED, so a read-only
	 * mount counts as no card.
	 */
	public static boolean hasSDCard() {
		String status = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.endsWith(status)) {
			return false;
		}
		return true;
	}

	public static void showToast(Context cont, String text) {
		Toast toast = Toast.makeText(cont, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
        // The toast's default view is a LinearLayout whose first child is the TextView. Text toasts
        // have no view from API 30 on; they keep the system's text size.
        LinearLayout linearLayout = (LinearLayout) toast.getView();
        if (linearLayout != null)
            ((TextView) linearLayout.getChildAt(0)).setTextSize(23);

        toast.show();
	}

	/**
	 * The label is wrapped in HTML and reparsed, so markup characters already in it are parsed
	 * too. Calling this twice adds a second asterisk.
	 */
	public static void setMandatory(TextView tv) {
		String str = "<html>" + tv.getText() + "<font color=red>&nbsp;*</font>" + "</html>";
		tv.setText(Html.fromHtml(str));
	}

	/**
	 * Reads text in the default charset and ends every line, the last included, with the system
	 * separator, so "a\nb" returns "a\nb\n" on Android. On an IOException the stack trace is
	 * printed and whatever was read is returned, which is "" if opening failed.
	 */
	public static String getContents(File aFile) {
	    StringBuilder contents = new StringBuilder();

	    try {
	      //use buffering, reading one line at a time
	      //FileReader always assumes default encoding is OK!
	      BufferedReader input =  new BufferedReader(new FileReader(aFile));
	      try {
	        String line = null; //not declared within while loop
	        /*
	        * readLine is a bit quirky :
	        * it returns the content of a line MINUS the newline.
	        * it returns null only for the END of the stream.
	        * it returns an empty String if two newlines appear in a row.
	        */
	        while (( line = input.readLine()) != null){
	          contents.append(line);
	          contents.append(System.getProperty("line.separator"));
	        }
	      }
	      finally {
	        input.close();
	      }
	    }
	    catch (IOException ex){
	      ex.printStackTrace();
	    }

	    return contents.toString();
	  }

	/**
	 * The QRA form of an SJA uses the same shape with four renamed keys: main_task becomes
	 * comments, sja_date becomes qra_date, title becomes process_step and potential_hazards
	 * becomes potential_risks.
	 */
	public static String getSJAJson(SJA mSJA, Context cont) {
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("{");
		sbBuffer.append("\"uid\":\""+AppConfiguration.UID+"\",");
		sbBuffer.append("\"project_name\":\""+HSEQUtils.string2Json(mSJA.getProjectName())+"\",");
		String strMainTaskName = "main_task";
		if(mSJA.isQRA())
		{
			strMainTaskName = "comments";
		}
		sbBuffer.append("\""+strMainTaskName+"\":\""+HSEQUtils.string2Json(mSJA.getMainTask())+"\",");
		sbBuffer.append("\"location\":\""+HSEQUtils.string2Json(mSJA.getLocation())+"\",");
		sbBuffer.append("\"performed_by\":\""+HSEQUtils.string2Json(mSJA.getName())+"\",");
		// Null text becomes "" and each newline becomes "<Br/>" before escaping, so "a\nb" is sent
		// as "a<Br/>b".
		String strParticipants = (mSJA.getParti() != null) ? mSJA.getParti().replaceAll("\n", "<Br/>") : "";
		sbBuffer.append("\"participants\":\""+HSEQUtils.string2Json(strParticipants)+"\",");
		String strConclusion = (mSJA.getConclusion() != null) ? mSJA.getConclusion().replaceAll("\n", "<Br/>") : "";
		sbBuffer.append("\"conclusion\":\"" + HSEQUtils.string2Json(strConclusion) + "\",");
		// Only getIsTotal() == 1 gives "Yes"; any other value, 0 included, gives "No".
		sbBuffer.append("\"risk_acceptable\":\"" + (((mSJA.getIsTotal() == 1) ? "Yes" : "No")) + "\",");
		String strDateName = "sja_date";
		if(mSJA.isQRA())
		{
			strDateName = "qra_date";
		}
		sbBuffer.append("\"" + strDateName + "\":\"" + mSJA.getDate() + "\",");
		// status carries no trailing comma, so the subtasks array adds its own leading comma and
		// appears only when there are risks.
		sbBuffer.append("\"status\":\"" + "Completed" + "\"");
		// Risks are looked up by this SJA's id, and each one's list position becomes its
		// task_order, starting at 0.
		List<Risk> lstRisk = Entity.query(Risk.class).executeOrderBySort(mSJA.getId());
		if (lstRisk.size() > 0) {
			sbBuffer.append(",");
			sbBuffer.append("\"subtasks\"" + ": [");
			for (int i = 0; i < lstRisk.size(); i++) {
				Risk mRisk = lstRisk.get(i);
				if (i == 0) {
					sbBuffer.append("{");
				} else {
					sbBuffer.append(",{");
				}
				sbBuffer.append("\"uid\":\""+AppConfiguration.UID+"\",");
				String strTitleName = "title";
				
				if(mSJA.isQRA())
				{
					strTitleName = "process_step";
				}
				sbBuffer.append("\""+strTitleName+"\":\"" + HSEQUtils.string2Json(mRisk.getSubtask()) + "\",");
				String strHazardsName = "potential_hazards";
				String strActionsName = "action_need";
				if(mSJA.isQRA())
				{
					strHazardsName = "potential_risks";
				}
				String strDescription = (mRisk.getDesc() != null) ? mRisk.getDesc().replaceAll("\n", "<Br/>") : "";
				sbBuffer.append("\"" + strHazardsName + "\":\"" + HSEQUtils.string2Json(strDescription) + "\",");
				String strWhichActions = (mRisk.getWhichActions() != null) ? mRisk.getWhichActions().replaceAll("\n", "<Br/>") : "";
				sbBuffer.append("\"" + strActionsName + "\":\"" + HSEQUtils.string2Json(strWhichActions) + "\",");
				// 0 means unanswered and gives ""; 1 gives "Yes" and any other value gives "No".
				if (mRisk.getActionPerformed() != 0) {
					sbBuffer.append("\"action_performed\":\"" + ((mRisk.getActionPerformed() == 1) ? "Yes" : "No") + "\",");
				} else {
					sbBuffer.append("\"action_performed\":\"" + "" + "\",");
				}
				// Levels 1, 2 and 3 map to green, yellow and red, and any other value such as 0
				// gives "". The same mapping is reused for new_risk_value.
				String strActionsColor = mRisk.getRiskValue() == 1 ? "green" : (mRisk.getRiskValue() == 2 ? "yellow" : (mRisk.getRiskValue() == 3 ? "red" : ""));
				sbBuffer.append("\"risk_value\":\"" + strActionsColor + "\",");
				strActionsColor = mRisk.getNewRiskValue() == 1 ? "green" : (mRisk.getNewRiskValue() == 2 ? "yellow" : (mRisk.getNewRiskValue()  == 3 ? "red" : ""));
				sbBuffer.append("\"new_risk_value\":\"" + strActionsColor + "\",");
				String strComments = (mRisk.getAttr1() != null) ? mRisk.getAttr1().replaceAll("\n", "<Br/>") : "";
				sbBuffer.append("\"comments\":\"" + HSEQUtils.string2Json(strComments) + "\",");
				sbBuffer.append("\"task_order\":\""+i+"\"");
				sbBuffer.append("}");
			}
			sbBuffer.append("]");
		}
		sbBuffer.append("}");
		return sbBuffer.toString();
	}

	/**
	 * Builds the inspection report with the same hand-built JSON as getSJAJson. getParti() and
	 * getConclusion() are used directly, so both must be non-null here.
	 */
	public static String getIAJson(IA mIA, List<Checkpoint> checkpoints, Context cont) {
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append("{");
		sbBuffer.append("\"uid\":\""+AppConfiguration.UID+"\",");
		if(AppConfiguration.AUTOMAIL_ENABLED)
		{
			sbBuffer.append("\"receiver_mail\":\"" + ((mIA.getEmailAddressReceiver() != null) ? mIA.getEmailAddressReceiver() : "") + "\",");
			sbBuffer.append("\"setting_id\":\"" + ((mIA.getSettingIdReceiver() != null) ? mIA.getSettingIdReceiver() : "") + "\",");
		}
		
		sbBuffer.append("\"company\":\"" + HSEQUtils.string2Json(mIA.getCompany()) + "\",");
		sbBuffer.append("\"location\":\"" + HSEQUtils.string2Json(mIA.getLocation()) + "\",");
		sbBuffer.append("\"performed_by\":\"" + HSEQUtils.string2Json(mIA.getName()) + "\",");
		sbBuffer.append("\"participants\":\""+HSEQUtils.string2Json(mIA.getParti().replaceAll("\n", "<Br/>"))+"\",");
		sbBuffer.append("\"conclusion\":\"" + HSEQUtils.string2Json(mIA.getConclusion().replaceAll("\n", "<Br/>")) + "\",");
		sbBuffer.append("\"inspection\":\"" + mIA.getDbId()+"\",");
		sbBuffer.append("\"ia_date\":\"" + mIA.getDate() + "\",");
		// A single checkpoint with value 2 makes the report "In Progress". For example, values [1,
		// 1, 2] stop the loop at the third checkpoint and give "In Progress", while [1, 1] give
		// "Completed".
		boolean isAllComplete = true;
		for(int i=0; i<checkpoints.size(); i++)
		{
			int result = checkpoints.get(i).getCheckpoint().intValue();
			if(result == 2)
			{
				isAllComplete = false;
				break;
			}
		}
		sbBuffer.append("\"status\":\"" + ((isAllComplete) ? "Completed" : "In Progress") + "\",");
		if (checkpoints.size() > 0) {
			sbBuffer.append("\"checkpoints\": [");
			for (int i = 0; i < checkpoints.size(); i++) {
				Checkpoint mCheckpoint = checkpoints.get(i);
				if (i == 0) {
					sbBuffer.append("{");
				} else {
					sbBuffer.append(",{");
				}
				sbBuffer.append("\"uid\":\"" + AppConfiguration.UID
						+ "\",");
				sbBuffer.append("\"cp_id\":\""+mCheckpoint.getDbId()+"\",");
				sbBuffer.append("\"cp_value\":\"" + mCheckpoint.getCheckpointDBValue() + "\",");
				
				// Only "no" answers get a cause, named by the checkpoint index as in the online
				// send, e.g. cpIndex 4 gives "cause4".
				sbBuffer.append("\"cause\":\"" + ((mCheckpoint.getCheckpoint().intValue() == 2) ? "cause"+mCheckpoint.getCpIndex() : "")  + "\",");
				String comment = (mCheckpoint.getComment() != null) ? HSEQUtils.string2Json(mCheckpoint.getComment().replaceAll("\n", "<Br/>")) : "";				
				sbBuffer.append("\"comments\":\"" + comment  + "\"");				
				sbBuffer.append("}");				
			}
			sbBuffer.append("]");
		}
		sbBuffer.append("}");
		return sbBuffer.toString();
	}
	
	/**
	 * Returns a blank Mails (email, setting id and full name all "") followed by one Mails per
	 * element of the stored JSON array, parsed by Gson. With no stored value, only the blank entry
	 * is returned. A stored value that is not a JSON array throws from the parse.
	 */
	public static List getReceiverList(SharedPreferencesHelper sharedPreferencesHelper) {
		String strJSONEmails = sharedPreferencesHelper
		.getValue(SharedPreferencesHelper.EMAILS_JSON);

		JsonParser parser = null;
		JsonArray array = null;
		Gson gson = null;

		Mails[] arrReceiverMail = null;
		String[] arrReceiverMailFullName = null;
		
		List lstResult = new ArrayList();
		
		Mails item = new Mails();
		item.setEmail("");
		item.setSetting_id("");
		item.setFull_name("");
		
		lstResult.add(item);

		if (strJSONEmails != null && strJSONEmails.length() > 0) {
			gson = new Gson();
			parser = new JsonParser();
			array = parser.parse(strJSONEmails).getAsJsonArray();

			arrReceiverMail = new Mails[array.size() + 1];
			arrReceiverMailFullName = new String[array.size() + 1];

			if (array.size() > 0) {
				arrReceiverMailFullName[0] = "";
				for (int i = 0; i < array.size(); i++) {
					item = gson.fromJson(
							array.get(i), Mails.class);
					lstResult.add(item);
				}
			}
		}
		
		return lstResult;
	}	

	/**
	 * Returns the same list shape as getReceiverList but with only full names, "" first. Position
	 * i in both lists refers to the same receiver for the same stored JSON.
	 */
	public static List getReceiverFullNameList(SharedPreferencesHelper sharedPreferencesHelper) {
		String strJSONEmails = sharedPreferencesHelper
		.getValue(SharedPreferencesHelper.EMAILS_JSON);

		JsonParser parser = null;
		JsonArray array = null;
		Gson gson = null;

		Mails[] arrReceiverMail = null;
		String[] arrReceiverMailFullName = null;
		
		List lstResult = new ArrayList();
		lstResult.add("");

		if (strJSONEmails != null && strJSONEmails.length() > 0) {
			gson = new Gson();
			parser = new JsonParser();
			array = parser.parse(strJSONEmails).getAsJsonArray();

			arrReceiverMail = new Mails[array.size() + 1];
			arrReceiverMailFullName = new String[array.size() + 1];

			if (array.size() > 0) {
				arrReceiverMailFullName[0] = "";
				for (int i = 0; i < array.size(); i++) {
					Mails item = gson.fromJson(
							array.get(i), Mails.class);
					lstResult.add(item.getFull_name());
				}
			}
		}

		return lstResult;
	}


	/**
	 * Re-parses the preference on every call and returns the first matching receiver's full name.
	 * It returns "" when either argument is null or nothing matches; an empty settingId matches
	 * the blank entry and also gives "".
	 */
	public static String getFullNameBySettingId(String settingId, SharedPreferencesHelper sharedPreferencesHelper) {
		if(settingId != null && sharedPreferencesHelper != null) {
			List lstMails = getReceiverList(sharedPreferencesHelper);
			for(int i=0; i<lstMails.size(); i++) {
				if(settingId.equals(((Mails) lstMails.get(i)).getSetting_id())) {
					return ((Mails) lstMails.get(i)).getFull_name();
				}
			}
		}
		return "";
	}

	/**
	 * The position returned also indexes getReceiverFullNameList. For example, the first stored
	 * receiver's settingId gives 1, not 0, because of the blank entry. Null input or no match
	 * gives -1.
	 */
	public static int getReceiverIndexBySettingId(String settingId,
			SharedPreferencesHelper sharedPreferencesHelper) {
		if(settingId != null && sharedPreferencesHelper != null) {
			List lstMails = getReceiverList(sharedPreferencesHelper);
			for(int i=0; i<lstMails.size(); i++) {
				if(settingId.equals(((Mails) lstMails.get(i)).getSetting_id())) {
					return i;
				}
			}
		}
		return -1;
	}
}
