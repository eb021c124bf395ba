/*
 * Edits one stored timesheet entry. onCreate loads the item whose id is in
 * TimesheetActivity.entryId, wires up every view and fills the views from that item. The date and
 * time pickers write their results into the fields and call calculateSteppers, which splits the
 * worked minutes into normal, 50% overtime and 100% overtime using per-weekday limits from
 * preferences. The plus/minus steppers change the six hour and minute values on the item directly.
 * The other fields are copied into the item only by saveTimesheetItem, which the Back and Confirm
 * buttons run before finish. Every handler reads and writes the shared timesheetItem field.
 */
package no.melnebex.timesheets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.roscopeco.ormdroid.Query;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.StepTimePickerDialog;

public class TimesheetEntryActivity extends BaseReportActivity {

	/**
	 * The date and both time fields hold display text only; their values are parsed back from this
	 * text when hours are calculated and when the entry is saved.
	 */
	private EditText etDate;
	private EditText etStartingTime;
	private EditText etEndingTime;
	private EditText etCustomer;
	private EditText etProject;
	private EditText etMaterial;
	private EditText etDriving;
	private EditText etComments;
	/**
	 * Only meaningful when the fourth type of work (spinner position 2) is selected; its state
	 * also decides whether the material, driving and comments rows are shown.
	 */
	private CheckBox checkboxInvoiced;
	private Spinner spinnerTypeOfWork;
	private ASImageButton buttonBack;
	private Button buttonDelete;
	private Button buttonConfirm;
	/**
	 * These six labels mirror the hour and minute values on timesheetItem as "<n>h" and "<n>m";
	 * every change to those values rewrites the matching label right away.
	 */
	private TextView tvNormalHours;
	private TextView tvNormalMinutes;
	private TextView tvOvertime50Hours;
	private TextView tvOvertime50Minutes;
	private TextView tvOvertime100Hours;
	private TextView tvOvertime100Minutes;
	/**
	 * Each of the twelve stepper buttons changes one hour or minute value of one category on
	 * timesheetItem, as wired in setupMinusPlusButtons.
	 */
	private Button buttonMinusHoursNormal;
	private Button buttonPlusHoursNormal;
	private Button buttonMinusMinutesNormal;
	private Button buttonPlusMinutesNormal;
	private Button buttonMinusHoursOvertime50;
	private Button buttonPlusHoursOvertime50;
	private Button buttonMinusMinutesOvertime50;
	private Button buttonPlusMinutesOvertime50;
	private Button buttonMinusHoursOvertime100;
	private Button buttonPlusHoursOvertime100;
	private Button buttonMinusMinutesOvertime100;
	private Button buttonPlusMinutesOvertime100;

	/**
	 * The entry being edited, loaded once in onCreate; steppers, pickers and the save, delete and
	 * calculation code all act on this one instance.
	 */
	private TimesheetItem timesheetItem;
	private EditText etOtherDetails;
	
	/**
	 * Rows that handleAdditionalFields and handleInvoice show or hide together with their
	 * separator views.
	 */
	private LinearLayout llCustomer;
	private LinearLayout llProject;
	private LinearLayout llInvoiced;
	private LinearLayout llComments;
	private LinearLayout llDriving;
	private LinearLayout llMaterial;
	
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell which text
	 * field the returned text belongs to.
	 */
	public static final int LARGE_ET_1 = 1;
	public static final int LARGE_ET_2 = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.timesheet_entry);

		// The id is taken from a static field of TimesheetActivity rather than from the intent, so
		// that field must be set before this activity starts.
		long entryId = TimesheetActivity.entryId;
		
		timesheetItem = TimesheetItem.query(TimesheetItem.class)
				.where(Query.eql("id", entryId))
				.execute();
		
		tvNormalHours = (TextView)findViewById(R.id.normalHours);
		tvNormalMinutes = (TextView)findViewById(R.id.normalMinutes);
		tvOvertime50Hours = (TextView)findViewById(R.id.overtime50Hours);
		tvOvertime50Minutes = (TextView)findViewById(R.id.overtime50Minutes);
		tvOvertime100Hours = (TextView)findViewById(R.id.overtime100Hours);
		tvOvertime100Minutes = (TextView)findViewById(R.id.overtime100Minutes);

		checkboxInvoiced = (CheckBox)findViewById(R.id.checkboxInvoiced);
		spinnerTypeOfWork = (Spinner)findViewById(R.id.spinnerTypeOfWork);
		
		etDate = (EditText)findViewById(R.id.editTextDate);
		etStartingTime = (EditText)findViewById(R.id.editTextStartingTime);
		etCustomer = (EditText)findViewById(R.id.editTextCustomer);
		etProject = (EditText)findViewById(R.id.editTextProject);
		etMaterial = (EditText)findViewById(R.id.editTextMaterial);
		etDriving = (EditText)findViewById(R.id.editTextDriving);
		etComments = (EditText)findViewById(R.id.editTextComments);
		etEndingTime = (EditText)findViewById(R.id.editTextEndingTime);
		etOtherDetails = (EditText)findViewById(R.id.editTextOtherDetails);
		buttonBack = (ASImageButton)findViewById(R.id.buttonBack);
		buttonDelete = (Button)findViewById(R.id.buttonDelete);
		buttonConfirm = (Button)findViewById(R.id.buttonConfirm);
		buttonMinusHoursNormal = (Button)findViewById(R.id.normalHoursMinus);
		buttonPlusHoursNormal = (Button)findViewById(R.id.normalHoursPlus);
		buttonMinusMinutesNormal = (Button)findViewById(R.id.normalMinutesMinus);
		buttonPlusMinutesNormal = (Button)findViewById(R.id.normalMinutesPlus);
		buttonMinusHoursOvertime50 = (Button)findViewById(R.id.overtime50HoursMinus);
		buttonPlusHoursOvertime50 = (Button)findViewById(R.id.overtime50HoursPlus);
		buttonMinusMinutesOvertime50 = (Button)findViewById(R.id.overtime50MinutesMinus);
		buttonPlusMinutesOvertime50 = (Button)findViewById(R.id.overtime50MinutesPlus);
		buttonMinusHoursOvertime100 = (Button)findViewById(R.id.overtime100HoursMinus);
		buttonPlusHoursOvertime100 = (Button)findViewById(R.id.overtime100HoursPlus);
		buttonMinusMinutesOvertime100 = (Button)findViewById(R.id.overtime100MinutesMinus);
		buttonPlusMinutesOvertime100 = (Button)findViewById(R.id.overtime100MinutesPlus);
		
		llCustomer = (LinearLayout)findViewById(R.id.LinearLayoutCustomer);
		llProject = (LinearLayout)findViewById(R.id.LinearLayoutProject);
		llInvoiced = (LinearLayout)findViewById(R.id.LinearLayoutInvoiced);
		llComments = (LinearLayout)findViewById(R.id.LinearLayoutComments);
		llDriving = (LinearLayout)findViewById(R.id.LinearLayoutDriving);
		llMaterial = (LinearLayout)findViewById(R.id.LinearLayoutMaterial);

		// With no input type, no keyboard opens for these fields; taps reach the click listeners
		// below, which open the pickers instead.
		etDate.setInputType(InputType.TYPE_NULL);
		etStartingTime.setInputType(InputType.TYPE_NULL);
		etEndingTime.setInputType(InputType.TYPE_NULL);
				
		etDate.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {      
                showDateDialog(etDate);
            }
		});
		etStartingTime.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {      
                showTimeDialog(etStartingTime);
            }
		});
		etEndingTime.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {      
                showTimeDialog(etEndingTime);
            }
		});	
		
		// Leaving with Back saves the same way Confirm does, so edits are kept either way.
		buttonBack.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {      
                saveTimesheetItem();
                finish();
            }
		});	
		buttonDelete.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {      
            	// Deleting needs an explicit yes, and the dialog cannot be dismissed by tapping
            	// outside it. The yes branch deletes and finishes without calling
            	// saveTimesheetItem.
            	AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(getString(R.string.delete_alert_title));
				builder.setMessage(getString(R.string.delete_alert_message));
				builder.setNegativeButton(getString(R.string.delete_no_message), null);
				builder.setPositiveButton(getString(R.string.delete_yes_message), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						timesheetItem.delete();
	            		finish();
					}
				});
				builder.setCancelable(false);
				builder.show();
            }
		});	
		buttonConfirm.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {  
            	saveTimesheetItem();
            	finish();
            }
		});
		// Toggling the checkbox only changes which rows are visible; the flag itself is written to
		// the item in saveTimesheetItem.
		checkboxInvoiced.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				handleInvoice();
			}
		});
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timesheet_type_of_work, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTypeOfWork.setAdapter(adapter);
        // Selecting position 2 shows the customer, project, invoicing and related rows; any other
        // position hides them. The listener is registered before the stored type is restored
        // further down.
        spinnerTypeOfWork.setOnItemSelectedListener(new OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	handleAdditionalFields(position == 2);
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
        });
        // While a finger is down on the comments field, the cursor moves to the end and the parent
        // is asked not to intercept the touch. The request is released on ACTION_UP. Returning
        // false lets the click listener still fire.
        etComments.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.getId() ==R.id.editTextComments) {
                    Selection.setSelection(etComments.getText(), etComments.getText().length());  
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                    	view.getParent().requestDisallowInterceptTouchEvent(false);
                     break;
                    }
                }
                return false;
            }
	 	});
        // Tapping comments opens a full-screen editor seeded with the current text; the edited
        // text comes back in onActivityResult under request code LARGE_ET_1.
        etComments.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {      
            	Intent i = new Intent(TimesheetEntryActivity.this, LargeTextActivity.class);
            	i.putExtra("title", getString(R.string.timesheet_entry_comments));
            	i.putExtra("value", etComments.getText().toString());
            	startActivityForResult(i, LARGE_ET_1);
            }
        });
        // Same touch handling as for comments: cursor to the end, and the parent is kept from
        // intercepting the touch until the finger lifts.
        etOtherDetails.setOnTouchListener(new OnTouchListener() {
	                @Override
	                public boolean onTouch(View view, MotionEvent motionEvent) {
	                    if (view.getId() ==R.id.editTextOtherDetails) {
	                        Selection.setSelection(etOtherDetails.getText(), etOtherDetails.getText().length());  
	                        view.getParent().requestDisallowInterceptTouchEvent(true);
	                        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK){
	                        case MotionEvent.ACTION_UP:
	                        	view.getParent().requestDisallowInterceptTouchEvent(false);
	                         break;
	                        }
	                    }
	                    return false;
	                }
		 	});
        // Opens the large editor for the other details field, using request code LARGE_ET_2.
        etOtherDetails.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {      
            	Intent i = new Intent(TimesheetEntryActivity.this, LargeTextActivity.class);
            	i.putExtra("title", getString(R.string.timesheet_entry_otherdetails));
            	i.putExtra("value", etOtherDetails.getText().toString());
            	startActivityForResult(i, LARGE_ET_2);
            }
        });	
	    
	    // The steppers must be wired before the values below are loaded. This wiring does not
	    // depend on the item's values, which the listeners read at click time.
	    setupMinusPlusButtons();
	    hideKeyboard();
        // The date is stored as epoch milliseconds in string form, as written by showDateDialog.
        // It is shown only when present (a new entry is stamped with the time it was added).
        if(timesheetItem.getDate() != null) etDate.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(timesheetItem.getDate()))));
        // Stored start and end times are minutes since midnight; the clock text built here is what
        // calculateSteppers and saveTimesheetItem later parse back.
        etStartingTime.setText(Utils.getHoursAndMinutesStringClock(timesheetItem.getStartingTime()));
        spinnerTypeOfWork.setSelection(timesheetItem.getTypeOfWork());
        etCustomer.setText(timesheetItem.getCustomer());
        etProject.setText(timesheetItem.getProject());
        checkboxInvoiced.setChecked(timesheetItem.getShouldBeInvoiced() != 0);
        etEndingTime.setText(Utils.getHoursAndMinutesStringClock(timesheetItem.getEndingTime()));
        etMaterial.setText(Float.toString(timesheetItem.getMaterialCosts()));
        etDriving.setText(Integer.toString(timesheetItem.getDriving()));
        etComments.setText(timesheetItem.getComments());
        etOtherDetails.setText(timesheetItem.getOtherDetails());

        // The stored category values are shown as they are; they are recalculated only on first
        // open or after a date or time change.
        tvNormalHours.setText(timesheetItem.getNormalWorkingHours()+"h");
        tvNormalMinutes.setText(timesheetItem.getNormalWorkingMinutes()+"m");
        tvOvertime50Hours.setText(timesheetItem.getOvertime50WorkingHours()+"h");
        tvOvertime50Minutes.setText(timesheetItem.getOvertime50lWorkingMinutes()+"m");
        tvOvertime100Hours.setText(timesheetItem.getOvertime100WorkingHours()+"h");
        tvOvertime100Minutes.setText(timesheetItem.getOvertime100WorkingMinutes()+"m");
        
        // A zero hours-set flag marks an entry whose hours have never been filled in. It is set to
        // 1 and the split is computed once, so later openings keep any values adjusted with the
        // steppers. The flag is persisted only if the entry is saved.
        if(timesheetItem.getHoursSet() == 0){
	        timesheetItem.setHoursSet(1);
	        calculateSteppers();
        }
	}
	
	/**
	 * Derives the three hour categories from the start and end fields, the lunch break and the
	 * limits for the entry's weekday. It writes the results into the item and refreshes the six
	 * labels, overwriting any earlier stepper changes.
	 */
	private void calculateSteppers(){
		// The weekday picks one of three settings groups: Calendar.SUNDAY uses the Sunday values,
		// any value below Calendar.SATURDAY uses the Monday–Friday values, and Saturday uses the
		// Saturday values. The same choice is made for all three settings.
		int normalLimit = timesheetItem.getDateDayOfWeek() == Calendar.SUNDAY ? sph.getInt(SharedPreferencesHelper.SETTING_REGULAR_SUN) : (timesheetItem.getDateDayOfWeek() < Calendar.SATURDAY ? sph.getInt(SharedPreferencesHelper.SETTING_REGULAR_MONFRI) : sph.getInt(SharedPreferencesHelper.SETTING_REGULAR_SAT));
		int overtime50Limit = timesheetItem.getDateDayOfWeek() == Calendar.SUNDAY ? sph.getInt(SharedPreferencesHelper.SETTING_OVERTIME50_SUN) : (timesheetItem.getDateDayOfWeek() < Calendar.SATURDAY ? sph.getInt(SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI) : sph.getInt(SharedPreferencesHelper.SETTING_OVERTIME50_SAT));
		int lunchBreak = timesheetItem.getDateDayOfWeek() == Calendar.SUNDAY ? sph.getInt(SharedPreferencesHelper.SETTING_LUNCH_SUN) : (timesheetItem.getDateDayOfWeek() < Calendar.SATURDAY ? sph.getInt(SharedPreferencesHelper.SETTING_LUNCH_MONFRI) : sph.getInt(SharedPreferencesHelper.SETTING_LUNCH_SAT));
		// Both times are converted to minutes since midnight; for example 07:00 gives 420 and
		// 17:30 gives 1050.
		int start = Utils.reverseHoursAndMinutesStringClock(etStartingTime.getText().toString());
		int end = Utils.reverseHoursAndMinutesStringClock(etEndingTime.getText().toString());
		// An end time before the start time means the shift ends on the next day
		if(end < start)end += 24 * 60;
		// Worked minutes after lunch, clamped at 0 so a very short shift cannot produce negative
		// totals. Example: a night shift from 22:00 (1320) to 06:00 (360) becomes 1800 − 1320 =
		// 480, minus a 30-minute lunch gives 450.
		int total = Math.max(0, end - start - lunchBreak);

		// Minutes fill the categories in order: normal up to its limit, then 50% overtime up to
		// its limit, and the rest is 100% overtime. Example: total 600, normal limit 450 and 50%
		// limit 120 give normal 450 (7h30m), 50% min(120, 150) = 120 (2h0m) and 100% 600 − 450 −
		// 120 = 30 (0h30m).
		int normal = Math.min(normalLimit, total);
		int o50 = Math.min(overtime50Limit, Math.max(0, total - normalLimit));
		int o100 = Math.max(0, total - normalLimit - overtime50Limit);
		// Each category is stored as whole hours plus the remaining minutes, so 450 minutes
		// becomes 7 and 30.
		timesheetItem.setNormalWorkingHours(normal / 60);
		timesheetItem.setNormalWorkingMinutes(normal % 60);
		timesheetItem.setOvertime50WorkingHours(o50 / 60);
		timesheetItem.setOvertime50lWorkingMinutes(o50 % 60);
		timesheetItem.setOvertime100WorkingHours(o100 / 60);
		timesheetItem.setOvertime100WorkingMinutes(o100 % 60);
		
		tvNormalHours.setText(timesheetItem.getNormalWorkingHours()+"h");
		tvNormalMinutes.setText(timesheetItem.getNormalWorkingMinutes()+"m");
		tvOvertime50Hours.setText(timesheetItem.getOvertime50WorkingHours()+"h");
		tvOvertime50Minutes.setText(timesheetItem.getOvertime50lWorkingMinutes()+"m");
		tvOvertime100Hours.setText(timesheetItem.getOvertime100WorkingHours()+"h");
		tvOvertime100Minutes.setText(timesheetItem.getOvertime100WorkingMinutes()+"m");
	}
	
	
	
	/**
	 * Shows or hides all six extra rows with their separators. When showing, it then applies the
	 * invoiced state, so material, driving and comments stay hidden unless the checkbox is
	 * checked.
	 */
	private void handleAdditionalFields(boolean set){
			findViewById(R.id.separatorCustomer).setVisibility(set ? View.VISIBLE : View.GONE);
			
			findViewById(R.id.separatorProject).setVisibility(set ? View.VISIBLE : View.GONE);
			
			findViewById(R.id.separatorInvoiced).setVisibility(set ? View.VISIBLE : View.GONE);
			
			findViewById(R.id.separatorMaterial).setVisibility(set ? View.VISIBLE : View.GONE);
			
			findViewById(R.id.separatorDriving).setVisibility(set ? View.VISIBLE : View.GONE);
			
			findViewById(R.id.separatorComments).setVisibility(set ? View.VISIBLE : View.GONE);
			
			llCustomer.setVisibility(set ? View.VISIBLE : View.GONE);
			
			llProject.setVisibility(set ? View.VISIBLE : View.GONE);
			
			llInvoiced.setVisibility(set ? View.VISIBLE : View.GONE);
			
			llMaterial.setVisibility(set ? View.VISIBLE : View.GONE);
			
			llDriving.setVisibility(set ? View.VISIBLE : View.GONE);
			
			llComments.setVisibility(set ? View.VISIBLE : View.GONE);
			// Without this call, showing the rows would reveal material, driving and comments even
			// when the entry is not invoiced.
			if(set)handleInvoice();

	}
	/**
	 * Shows the material, driving and comments rows only while the invoiced checkbox is checked.
	 * It does not check the type of work itself; handleAdditionalFields covers hiding the rows for
	 * other types.
	 */
	private void handleInvoice(){
			findViewById(R.id.separatorMaterial).setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
			
			findViewById(R.id.separatorDriving).setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
			
			findViewById(R.id.separatorComments).setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
			
			llMaterial.setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
			
			llDriving.setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
			
			llComments.setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);

	}
	
	/**
	 * Only RESULT_OK answers to the two large-text requests replace the field text. A cancelled
	 * editor leaves the field unchanged, and other request codes go to the base class.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == LARGE_ET_1 && resultCode == RESULT_OK)etComments.setText(data.getExtras().get("value").toString());
		else if(requestCode == LARGE_ET_2 && resultCode == RESULT_OK)etOtherDetails.setText(data.getExtras().get("value").toString());
		else super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showTimeDialog(final EditText editText) {
		// The picker opens at the field's current time; for example a value of 495 minutes opens
		// it at 8 h 15 min.
		int savedTime = Utils.reverseHoursAndMinutesStringClock(editText.getText().toString());
		int hour = savedTime / 60;
		int minute = savedTime % 60;
		StepTimePickerDialog dialog = new StepTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Writing the chosen time back triggers a recalculation, so changing start
                        // or end always resets the hour split.
                        editText.setText(Utils.getHoursAndMinutesStringClock(hour * 60 + minute));
                        calculateSteppers();
                    }
                }, hour, minute, true);
        dialog.show();
    }
	
	private void showDateDialog(final EditText editText) {
		// The picker always opens on today's date, not on the entry's stored date.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		  int month = cal.get(Calendar.MONTH);
		  int year= cal.get(Calendar.YEAR);
		  int date = cal.get(Calendar.DATE);
		  
		  DatePickerDialog dpd = new DatePickerDialog(this,
				  new DatePickerDialog.OnDateSetListener() {
			  			public void onDateSet(DatePicker view, int year,
			  					int monthOfYear, int dayOfMonth) {
			  				String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			  			// An empty or missing language setting falls back to "en" for formatting
			  			// the date.
			  			if(lang == null || lang.length() < 1)lang = "en";
			  				String m = Utils.months[monthOfYear];
			  				m = m.substring(0, m.length() - 1);
			  				
			  				// Only year, month and day are set, so the instance keeps the current
			  				// time of day, and the stored milliseconds include that time.
			  				Calendar chosenCal = Calendar.getInstance();
			  				chosenCal.set(Calendar.YEAR, year);
			  				chosenCal.set(Calendar.MONTH, monthOfYear);
			  				chosenCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			  				
			  				Date date = chosenCal.getTime();
			  				
			  				editText.setText(Utils.formatDate(lang, date));
				  			// The weekday must be stored before calculateSteppers runs, because
				  			// the limits it uses depend on it.
				  			timesheetItem.setDateDayOfWeek(chosenCal.get(Calendar.DAY_OF_WEEK));
			  				// The date is stored as epoch milliseconds in string form, the form
			  				// that onCreate parses with Long.parseLong.
			  				timesheetItem.setDate(Long.toString(date.getTime()));
			  				calculateSteppers();
			  			}
			  		}, year, month, date);
			  	dpd.show();
		
	}
	
	/**
	 * Copies every field into the item and persists it. The six hour and minute values are not
	 * read here because the steppers and calculateSteppers already write them into the item.
	 */
	private void saveTimesheetItem(){
			// Start and end times are parsed from the displayed clock text back into minutes since
			// midnight.
			timesheetItem.setStartingTime(Utils.reverseHoursAndMinutesStringClock(etStartingTime.getText().toString()));
	        timesheetItem.setTypeOfWork(spinnerTypeOfWork.getSelectedItemPosition());
	        // Free-text fields are trimmed before storing, so leading and trailing spaces are not
	        // persisted.
	        timesheetItem.setCustomer(etCustomer.getText().toString().trim());
	        timesheetItem.setProject(etProject.getText().toString().trim());
	        timesheetItem.setShouldBeInvoiced((checkboxInvoiced.isChecked() ? 1 : 0));
	        // The material and driving fields are filled from the stored numbers in onCreate; a
	        // cleared field counts as 0 and a decimal comma as a point.
	        timesheetItem.setMaterialCosts(etMaterial.length() == 0 ? 0 : Float.parseFloat(etMaterial.getText().toString().replace(',', '.')));
	        timesheetItem.setDriving(etDriving.length() == 0 ? 0 : Integer.parseInt(etDriving.getText().toString()));
	        timesheetItem.setComments(etComments.getText().toString().trim());
	        timesheetItem.setEndingTime(Utils.reverseHoursAndMinutesStringClock(etEndingTime.getText().toString()));
	        timesheetItem.setOtherDetails(etOtherDetails.getText().toString().trim());

	        timesheetItem.save();
	}
	
	/**
	 * Hour steppers move by 1 and never go below 0, with no upper limit. Minute steppers move by 5
	 * and wrap within one hour without carrying into the hours. Changes stay in memory until
	 * saveTimesheetItem runs.
	 */
	private void setupMinusPlusButtons(){
		buttonMinusHoursNormal.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {     
            	int hours = Math.max(timesheetItem.getNormalWorkingHours().intValue() - 1, 0); 
            	timesheetItem.setNormalWorkingHours(hours);
            	tvNormalHours.setText(timesheetItem.getNormalWorkingHours()+"h");
            }
		});	
		buttonPlusHoursNormal.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {     
            	int hours = timesheetItem.getNormalWorkingHours().intValue() + 1; 
            	timesheetItem.setNormalWorkingHours(hours);
            	tvNormalHours.setText(timesheetItem.getNormalWorkingHours()+"h");
            }
		});	
		buttonMinusMinutesNormal.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {    
            	int currentMinutes = timesheetItem.getNormalWorkingMinutes().intValue();
            	
            	// Adding 60 before subtracting keeps the result non-negative: from 0 this gives
            	// (60 − 5) % 60 = 55, and from 32 it gives 27.
            	int minutes = (((currentMinutes + 60) - 5) % 60); 
            	timesheetItem.setNormalWorkingMinutes(minutes);
            	tvNormalMinutes.setText(timesheetItem.getNormalWorkingMinutes()+"m");
            }
		});	
		buttonPlusMinutesNormal.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) { 
            	int currentMinutes = timesheetItem.getNormalWorkingMinutes().intValue();
            	
            	// Wraps back to 0 after 55: (55 + 5) % 60 = 0. A value that is not a multiple of
            	// 5, such as 32 from calculateSteppers, stays off the 5-step grid (37).
            	int minutes = ((currentMinutes + 5) % 60); 
            	timesheetItem.setNormalWorkingMinutes(minutes);
            	tvNormalMinutes.setText(timesheetItem.getNormalWorkingMinutes()+"m");
            }
		});	
		
		buttonMinusHoursOvertime50.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {     
            	// Same clamped decrement as the normal hours, applied to the 50% overtime hours.
            	int hours = Math.max(timesheetItem.getOvertime50WorkingHours().intValue() - 1, 0); 
            	timesheetItem.setOvertime50WorkingHours(hours);
            	tvOvertime50Hours.setText(timesheetItem.getOvertime50WorkingHours()+"h");
            }
		});	
		buttonPlusHoursOvertime50.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {     
            	int hours = timesheetItem.getOvertime50WorkingHours().intValue() + 1; 
            	timesheetItem.setOvertime50WorkingHours(hours);
            	tvOvertime50Hours.setText(timesheetItem.getOvertime50WorkingHours()+"h");
            }
		});	
		buttonMinusMinutesOvertime50.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {    
            	int currentMinutes = timesheetItem.getOvertime50lWorkingMinutes().intValue();
            	
            	// Same wrap-around 5-minute decrement as for normal minutes; for example 0 becomes
            	// 55.
            	int minutes = (((currentMinutes + 60) - 5) % 60); 
            	timesheetItem.setOvertime50lWorkingMinutes(minutes);
            	tvOvertime50Minutes.setText(timesheetItem.getOvertime50lWorkingMinutes()+"m");
            }
		});	
		buttonPlusMinutesOvertime50.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) { 
            	int currentMinutes = timesheetItem.getOvertime50lWorkingMinutes().intValue();
            	
            	// Same wrap-around 5-minute increment; for example 55 becomes 0, with no change to
            	// the 50% overtime hours.
            	int minutes = ((currentMinutes + 5) % 60); 
            	timesheetItem.setOvertime50lWorkingMinutes(minutes);
            	tvOvertime50Minutes.setText(timesheetItem.getOvertime50lWorkingMinutes()+"m");
            }
		});	
		
		buttonMinusHoursOvertime100.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {     
            	// Same clamped decrement, applied to the 100% overtime hours.
            	int hours = Math.max(timesheetItem.getOvertime100WorkingHours().intValue() - 1, 0); 
            	timesheetItem.setOvertime100WorkingHours(hours);
            	tvOvertime100Hours.setText(timesheetItem.getOvertime100WorkingHours()+"h");
            }
		});	
		buttonPlusHoursOvertime100.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {     
            	int hours = timesheetItem.getOvertime100WorkingHours().intValue() + 1; 
            	timesheetItem.setOvertime100WorkingHours(hours);
            	tvOvertime100Hours.setText(timesheetItem.getOvertime100WorkingHours()+"h");
            }
		});	
		buttonMinusMinutesOvertime100.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) {    
            	int currentMinutes = timesheetItem.getOvertime100WorkingMinutes().intValue();
            	
            	// Same wrap-around decrement, applied to the 100% overtime minutes.
            	int minutes = (((currentMinutes + 60) - 5) % 60); 
            	timesheetItem.setOvertime100WorkingMinutes(minutes);
            	tvOvertime100Minutes.setText(timesheetItem.getOvertime100WorkingMinutes()+"m");
            }
		});	
		buttonPlusMinutesOvertime100.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(View v) { 
            	int currentMinutes = timesheetItem.getOvertime100WorkingMinutes().intValue();
            	
            	// Same wrap-around increment, applied to the 100% overtime minutes.
            	int minutes = ((currentMinutes + 5) % 60); 
            	timesheetItem.setOvertime100WorkingMinutes(minutes);
            	tvOvertime100Minutes.setText(timesheetItem.getOvertime100WorkingMinutes()+"m");
            }
		});	
	}

}
