/*
 * Turns JSON text into editor model objects with fastjson. Each object is first bound from its
 * whole JSON object. Its nested arrays, under the keys "label", "options", "text" and
 * "checkpoints", are then parsed one by one into lists and set through setters. getHSEQFieldMap
 * reads one entry of a root array and keys its fields by column. getIAEditorMap turns every root
 * entry into an IAEditor with labels and checkpoints. getLanguageLabelByLabels chooses the label
 * for the stored language, with getDBLanguage mapping short codes to the codes the labels use.
 */
package com.melnebex.hseq.editor;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class HSEQEditorUtils {

	/**
	 * id counts from 1, so id 1 reads roots[0]. Null or empty data gives an empty map. Each field
	 * object must carry a "label" array, while "options" may be missing.
	 */
	public static Map<String, HSEQField> getHSEQFieldMap(String data, int id) {

		Map<String, HSEQField> fieldMap = new HashMap<String, HSEQField>();

		if (data != null && data.length() != 0) {

			JSONArray roots = JSON.parseArray(data);
			JSONArray fieldsArray = roots.getJSONObject(id-1).getJSONArray("fields");

			if (fieldsArray.size() > 0) {

				for (int i = 0; i < fieldsArray.size(); i++) {

					/** 直接转换对象 **/
					JSONObject fieldsObject = (JSONObject) fieldsArray.get(i);
					// Binding the whole object fills the plain properties. Labels come from the
					// JSON key "label" and are set just below.
					HSEQField field = JSON.parseObject(fieldsObject.toJSONString(), HSEQField.class);

					/** 转换所有label标签数据 **/
					JSONArray labelsArray = fieldsObject.getJSONArray("label");
					ArrayList<HSEQLabel> labelList = new ArrayList<HSEQLabel>();
					for (int li = 0; li < labelsArray.size(); li++) {
						labelList.add(JSON.parseObject(labelsArray.getString(li), HSEQLabel.class));
					}
					field.setLabels(labelList);

					/** 转换所有options数据 **/
					JSONArray optionArray = (JSONArray) fieldsObject.get("options");
					// A field without "options" keeps whatever options the binding gave it.
					if (optionArray != null) {
						ArrayList<HSEQOption> optionList = new ArrayList<HSEQOption>();
						for (int li = 0; li < optionArray.size(); li++) {
							JSONObject tempObject = optionArray.getJSONObject(li);
							HSEQOption option = JSON.parseObject(tempObject.toJSONString(), HSEQOption.class);
							optionList.add(option);

							// Each option keeps its labels under the key "text", not "label".
							JSONArray optionsLabelsArray = tempObject.getJSONArray("text");
							ArrayList<HSEQLabel> labelList2 = new ArrayList<HSEQLabel>();
							for (int li2 = 0; li2 < optionsLabelsArray.size(); li2++) {
								labelList2.add(JSON.parseObject(optionsLabelsArray.get(li2).toString(),
										HSEQLabel.class));
							}

							option.setLabels(labelList2);
						}
						field.setOptions(optionList);
					}

					// Fields are keyed by column, so if two fields share a column the later one
					// replaces the earlier.
					fieldMap.put(field.getColumn(), field);
				}
			}
		}

		return fieldMap;

	}
	
	
	/**
	 * Keeps the order of the JSON array and returns an empty list for null or empty data. Every
	 * root entry needs a "label" array and a "checkpoints" array, and every checkpoint needs a
	 * "text" array.
	 */
	public static ArrayList<IAEditor> getIAEditorMap(String data) {
			
		ArrayList<IAEditor> list = new ArrayList<IAEditor>();
		
		if (data != null && data.length() != 0) {

			JSONArray roots = JSON.parseArray(data);
			
	
			for (int i = 0; i < roots.size() ; i++) {
				
				/** 直接转换对象 **/
				JSONObject rootObject = (JSONObject) roots.get(i);
				IAEditor editor = JSON.parseObject(rootObject.toJSONString(), IAEditor.class);

				
				/** 转换所有label标签数据 **/
				JSONArray labelsArray = rootObject.getJSONArray("label");
				ArrayList<HSEQLabel> labelsList = new ArrayList<HSEQLabel>();
				for (int li = 0; li < labelsArray.size(); li++) {
					labelsList.add(JSON.parseObject(((JSONObject) labelsArray.get(li)).toJSONString(),HSEQLabel.class));
				}
				editor.setLabels(labelsList);
				
				/** 转换所有checkpoint标签数据 **/
				JSONArray checkpointsArray = rootObject.getJSONArray("checkpoints");
				ArrayList<IACheckpoint> checkpointsList = new ArrayList<IACheckpoint>();
				for(int ci = 0; ci < checkpointsArray.size(); ci++) {
					JSONObject childrenObject = (JSONObject) checkpointsArray.get(ci);
					IACheckpoint checkpoint = JSON.parseObject(childrenObject.toJSONString(),IACheckpoint.class);
					
					/** 转换所有text_input子标签数据 **/
					JSONArray textArray = childrenObject.getJSONArray("text");
					ArrayList<HSEQLabel> textList = new ArrayList<HSEQLabel>();
					for(int ti = 0; ti < textArray.size(); ti++) {
						textList.add(JSON.parseObject(((JSONObject) textArray.get(ti)).toJSONString(),HSEQLabel.class));
					}
					checkpoint.setTexts(textList);
					
					checkpointsList.add(checkpoint);
				}
				editor.setCheckpoints(checkpointsList);
				
				list.add(editor);
			}
		}
	
		return list;
	
	}
	

	/**
	 * 通过labels查找语言属性为当前选择语言的label
	 */
	public static HSEQLabel getLanguageLabelByLabels(Context cxt, List<HSEQLabel> labels) {
		
		// A single label is returned without checking its language. An empty list reaches
		// labels.get(0) at the end and throws, so callers must pass at least one label.
		if (labels.size() == 1) {
			return labels.get(0);
		} else {
			
			SharedPreferencesHelper sPreferencesHelper = new SharedPreferencesHelper(cxt);
			
			// The stored code is turned into the label form, e.g. "no" becomes "nb_NO", before
			// comparing; an empty or missing code means the default language.
			String defLanguage = sPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE);
			defLanguage = getDBLanguage(defLanguage);
			for (int i = 0; i < labels.size(); i++) {
				HSEQLabel tempLabel = labels.get(i);
				if (tempLabel.getLanguage().equals(defLanguage)) {
					return tempLabel;
				}
			}
		}
		
		// If no label matches the language, the first label is used.
		return labels.get(0);
		
	}

	/**
	 * Maps short app codes to locale codes, e.g. "sv" (or "se") to "sv_SE". null or empty falls
	 * back to the default language first; unknown codes are returned unchanged.
	 */
	public static String getDBLanguage(String lan) {
		if (lan == null || lan.length() == 0) {
			lan = AppConfiguration.DEFAULT_LANG;
		}
		
		if (lan.equals("en")) {
			lan = "en_US";
		} else if (lan.equals("no")) {
			lan = "nb_NO";
		} else if (lan.equals("da")) {
			lan = "da_DK";
		} else if (lan.equals("se") || lan.equals("sv")) {
			lan = "sv_SE";
		}

		return lan;
	}

}
