/*
 * Builds the ordered list of form fields for a report kind given by index. Fields t1 and t2 always
 * come first, and index then decides which of the other fields are included. With index 1: t1, t2,
 * t3, t4, t6, t7, t9. With index 2: t1, t2, t3, t5, t6, t8. With index 3: t1, t2, t12, t7, t9.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.SpinnerTypeEnum;

import java.util.ArrayList;

import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;

public class DynamicReport {

	public static ArrayList<ReportItem> getReportItemListByIndex(Context context, int index){
		ArrayList<ReportItem> itemList=new ArrayList<ReportItem>();
		
		itemList.add(new ReportItem("Date and time",FieldTypeEnum.textfield,ReportItem.TextFieldTypeEnum.datetime,"t1", true));
		itemList.add(new ReportItem("Location",FieldTypeEnum.spinner,ReportItem.TextFieldTypeEnum.normal,"t2",true, R.array.Empty));
		if(index!=3){
			itemList.add(new ReportItem("Department",FieldTypeEnum.textfield,"t3",false));
		}
		String t="t4";
		if(index==2){
			t="t5";
		}else if(index==3){
			t="t12";
		}
		// An untitled spinner whose dbId, chosen above, depends on index: t5 for 2, t12 for 3 and
		// t4 for any other value.
		itemList.add(new ReportItem("",FieldTypeEnum.spinner,ReportItem.TextFieldTypeEnum.normal,t,false, R.array.Empty));	
		// Only indexes below 3 get this field, so 3, 4 and higher leave it out.
		if(index<3){
			itemList.add(new ReportItem("Project/Reference",FieldTypeEnum.textfield,"t6",false));
		}
		if(index!=2){
			itemList.add(new ReportItem("Describe the incident",FieldTypeEnum.largetext,"t7",false));
			itemList.add(new ReportItem("What did you do about it",FieldTypeEnum.largetext,"t9",false));
		}else{
			itemList.add(new ReportItem("Describe the proposal",FieldTypeEnum.largetext,"t8",false));
		}
		// The receiver spinner is appended last and is mandatory, and it is the only field whose
		// title comes from a string resource.
		if(AppConfiguration.AUTOMAIL_ENABLED){
			ReportItem item=new ReportItem(context.getString(R.string.receiver_of_email),FieldTypeEnum.spinner,ReportItem.TextFieldTypeEnum.normal,"receiver",true, R.array.Empty);
			item.setSpinnerType(SpinnerTypeEnum.receiver);
			itemList.add(item);
		}
		
		return itemList;
	}
}
