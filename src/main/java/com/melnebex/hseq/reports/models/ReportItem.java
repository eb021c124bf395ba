/*
 * Holds one serializable form field: its kind, storage key, title, entered value, selected index
 * and spinner or checkbox options. Every constructor chains into the five-argument one. That
 * constructor sets the defaults (spinner type normal, shown in the form) and derives the starting
 * index from the field type. FieldTypeEnum.getFieldType turns a type name into a constant and
 * falls back to textfield.
 */
package com.melnebex.hseq.reports.models;

import java.io.Serializable;

public class ReportItem implements Serializable{
	/**
	 * Must stay unchanged for previously serialized items to keep deserializing.
	 */
	private static final long serialVersionUID = 1L;
	
	private String dbId;
	private String title;
	private String value;
	private int index;
	private FieldTypeEnum fieldType;
	private TextFieldTypeEnum textfieldType;
	
	private boolean mandatory;
	private String checkboxStrings;
	
	private int spinnerArrayId;
	private int largeEditFieldId;
	/**
	 * A nested item, serialized together with this one when it is set.
	 */
	private ReportItem radiobutton_largetext;
	private SpinnerTypeEnum spinnerType;
	private boolean showInForm;
	private String xmlTitle;
	/**
	 * The defaults are set here, so every chained constructor inherits them.
	 */
	public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType, String dbId,
			boolean mandatory) {
		super();
		this.spinnerType=SpinnerTypeEnum.normal;
		this.showInForm=true;
		this.title = title;
		this.fieldType = fieldType;
		this.textfieldType=textfieldType;
		this.dbId=dbId;
		this.mandatory=mandatory;
		// This must run after fieldType is assigned; a radiobutton starts at index 1 and every
		// other type starts at 0.
		this.getDefaultIndex();
	}
	public ReportItem(String title, FieldTypeEnum fieldType, String dbId,
			boolean mandatory, boolean showInForm) {
		this(title, fieldType,TextFieldTypeEnum.normal, dbId,  mandatory);
		// This is applied after chaining because the chained constructor always sets showInForm to
		// true.
		this.showInForm=showInForm;
	}
	
	public ReportItem(String title, FieldTypeEnum fieldType, String dbId,
			boolean mandatory) {
		this(title,fieldType,TextFieldTypeEnum.normal,dbId,mandatory);
	}
	
	//------Spinner field-------
	public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType, String dbId, boolean mandatory, int spinnerArrayId) {
		this(title,fieldType,TextFieldTypeEnum.normal,dbId,mandatory);
		// This is stored after chaining; the other constructors leave spinnerArrayId at 0.
		this.spinnerArrayId=spinnerArrayId;	
	}
	
	
	/**
	 * This overwrites index as a side effect, so calling it later resets a selection, for example
	 * from 3 back to 1 for a radiobutton.
	 */
	public int getDefaultIndex(){
		if(fieldType==FieldTypeEnum.radiobutton){
			index = 1;
		}else{
			index=0;
		}
		return index;
	}
	
	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isMandatory() {
		return mandatory;
	}
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public FieldTypeEnum getFieldType() {
		return fieldType;
	}
	public void setFieldType(FieldTypeEnum fieldType) {
		this.fieldType = fieldType;
	}
	public TextFieldTypeEnum getTextfieldType() {
		return textfieldType;
	}
	public void setTextfieldType(TextFieldTypeEnum textfieldType) {
		this.textfieldType = textfieldType;
	}
	public int getSpinnerArrayId() {
		return spinnerArrayId;
	}
	public void setSpinnerArrayId(int spinnerArrayId) {
		this.spinnerArrayId = spinnerArrayId;
	}
	public int getLargeEditFieldId() {
		return largeEditFieldId;
	}
	public void setLargeEditFieldId(int largeEditFieldId) {
		this.largeEditFieldId = largeEditFieldId;
	}
	public ReportItem getRadiobutton_largetext() {
		return radiobutton_largetext;
	}
	public void setRadiobutton_largetext(ReportItem radiobutton_largetext) {
		this.radiobutton_largetext = radiobutton_largetext;
	}
	
	public SpinnerTypeEnum getSpinnerType() {
		return spinnerType;
	}
	public void setSpinnerType(SpinnerTypeEnum spinnerType) {
		this.spinnerType = spinnerType;
	}
	
	public boolean isShowInForm() {
		return showInForm;
	}
	public void setShowInForm(boolean showInForm) {
		this.showInForm = showInForm;
	}
	
	public String getXmlTitle() {
		return xmlTitle;
	}
	public void setXmlTitle(String xmlTitle) {
		this.xmlTitle = xmlTitle;
	}
	public String getCheckboxStrings() {
		return checkboxStrings;
	}
	public void setCheckboxStrings(String checkboxStrings) {
		this.checkboxStrings = checkboxStrings;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	

	public static enum TextFieldTypeEnum{
		date,datetime,number,normal,phone
	}
	public static enum SpinnerTypeEnum{
		normal,receiver
	}
	/**
	 * Each name string in getFieldType equals its constant's name, so getFieldType(x.name())
	 * returns x.
	 */
	public static enum FieldTypeEnum{
		textfield,largetext,spinner,radiobutton,label,radiobutton_largetext,checkbox;
		
		/**
		 * Matching is case-sensitive and called on the literals, so null, "Spinner" or "date" all
		 * return textfield without throwing.
		 */
		public static FieldTypeEnum getFieldType(String type){
			if("textfield".equals(type)){
				return FieldTypeEnum.textfield;
			}else if("largetext".equals(type)){
				return FieldTypeEnum.largetext;
			}else if("spinner".equals(type)){
				return FieldTypeEnum.spinner;
			}else if("radiobutton".equals(type)){
				return FieldTypeEnum.radiobutton;
			}else if("checkbox".equals(type)){
				return FieldTypeEnum.checkbox;
			}else if("label".equals(type)){
				return FieldTypeEnum.label;
			}else if("radiobutton_largetext".equals(type)){
				return FieldTypeEnum.radiobutton_largetext;
			}
			return FieldTypeEnum.textfield;
		}
	}
}
