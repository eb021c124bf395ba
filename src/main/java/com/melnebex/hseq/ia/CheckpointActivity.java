/*
 * Shows one checkpoint of a list at a time and lets the user set its answer, a cause, a comment
 * and one image, stepping back and forth through the list passed in the intent. onCreate reads the
 * extras and wires the views. initUI then paints the view from current, and saveEditView copies
 * the edits back into current before current is saved or replaced. Images from the camera,
 * gallery, crop or photo editor arrive in onActivityResult and are written as JPEG by
 * saveBitmapForArchive. back() returns the whole list as the activity result.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QuickReportActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.dns.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The Class CheckpointActivity.
 */
public class CheckpointActivity extends BaseHSEQActivity implements View.OnClickListener {
	
	/** The Constant CAPTURE_IMAGE. */
	private final int CAPTURE_IMAGE = 1;
	
	/** The Constant SELECT_IMAGE. */
	private final int SELECT_IMAGE = 2;
	
	/** The Constant PHOTORESOULT. */
	private final int PHOTORESOULT = 5;
	
	/** The Constant EDIT_PHOTO. */
	private final int EDIT_PHOTO = 6;

	/** The checkpoint list. */
	private List<Checkpoint> checkpointList = null;

	/** The checkpoints. */
	private Checkpoints checkpoints = null;

	/** The ai. */
	private IA ai = null;

	/** The current. */
	private Checkpoint current = null;

	/** The total. */
	private int index, total;

	/** The button yes. */
	private ImageButton buttonYes, buttonYesNo, buttonNo, buttonNa,
			buttonPre, buttonNext, imageButton, buttonHelp;

	/** The checkpoint title tv. */
	private TextView titleTV, checkpointTitleTV;
	
	/** The comment et. */
	private EditText commentET;
	
	/** The spinner. */
	private Spinner spinner;
	
	/** The linear layout cause. */
	private LinearLayout linearLayoutCause;
	
	/** The image view. */
	private ImageView imageView;
	
	/** The ai type. */
	private int aiType;
	
	/** The ia date. */
	private String iaDate;
	
	/** The ia title. */
	private String iaTitle;
	
	/** The Constant GET_LARGETEXT1. */
	private final int GET_LARGETEXT1 = 11;

	/**
	 * Constructor.
	 */
	public CheckpointActivity() {
	}

	/* (non-Javadoc)
	 * @see no.melnebex.BaseHSEQActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ai_checkpoint_activity);

		// Read checkpoint information from intent extra
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("checkpoints") != null) {
			// initUI reads current and ai.title, so the "checkpoints" and "ai" extras must both be
			// present. The stored index must lie in 0..size-1, or get throws.
			checkpoints = (Checkpoints) getIntent().getExtras().get("checkpoints");
			checkpointList = checkpoints.getCheckpoints();
			index = checkpoints.getIndex();
			total = checkpointList.size();
			current = checkpointList.get(index);
		}

		// Read Checklist object from intent extra
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("ai") != null)
			ai = (IA) getIntent().getExtras().get("ai");

		// Read Checklist type from intent extra
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("aiType") != null)
			aiType = (Integer) getIntent().getExtras().get("aiType");
		
		
		// Read QuickReport Date from intent extra
		if (getIntent().getExtras() != null
				&& getIntent().hasExtra("date"))
			iaDate = getIntent().getStringExtra("date");
		
		// Read QuickReport Title from intent extra
		if (getIntent().getExtras() != null
				&& getIntent().hasExtra("title"))
			iaTitle = getIntent().getStringExtra("title");
		
		
		// back() sets the result before finish(), so the caller receives the edited list.
		findViewById(R.id.buttonBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckpointActivity.this.back();
						CheckpointActivity.this.finish();
					}
				});

		titleTV = (TextView) findViewById(R.id.TextViewTitle);
		checkpointTitleTV = (TextView) findViewById(R.id.tvCheckpointTitle);
		linearLayoutCause = (LinearLayout) findViewById(R.id.LinearLayoutCause);
		spinner = (Spinner) findViewById(R.id.spinnerCause);
		// The spinner position is what later goes into cpIndex, so stored cpIndex values are
		// positions in R.array.Cause.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.Cause, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		commentET = (EditText) findViewById(R.id.editTextComments);

		// Tapping the comment opens a larger editor seeded with the current text. The edited text
		// returns in onActivityResult under GET_LARGETEXT1.
		commentET.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CheckpointActivity.this,
						LargeTextActivity.class);
				intent.putExtra(
						"title",
						getResources()
								.getString(R.string.Comments));
				String comment = commentET.getText().toString();
				intent.putExtra("value", comment);
				startActivityForResult(intent, GET_LARGETEXT1);
			}
		});

		buttonYes = (ImageButton) findViewById(R.id.checkpointYes);
		buttonYesNo = (ImageButton) findViewById(R.id.checkpointYesNo);
		buttonNo = (ImageButton) findViewById(R.id.checkpointNo);
		buttonNa = (ImageButton) findViewById(R.id.checkpointNa);
		buttonPre = (ImageButton) findViewById(R.id.ImageButtonPre);
		buttonNext = (ImageButton) findViewById(R.id.ImageButtonNext);
		imageButton = (ImageButton) findViewById(R.id.ImageButton1);
		buttonHelp = (ImageButton) findViewById(R.id.buttonHelp);

		buttonYes.setOnClickListener(this);
		buttonYesNo.setOnClickListener(this);
		buttonNo.setOnClickListener(this);
		buttonNa.setOnClickListener(this);
		buttonPre.setOnClickListener(this);
		buttonNext.setOnClickListener(this);
		imageButton.setOnClickListener(this);
		buttonHelp.setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setOnClickListener(this);

		Button buttonQuickReports = (Button) findViewById(R.id.buttonQuickReports);
		buttonQuickReports.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);
		buttonQuickReports.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuickreportDialog dialog = new QuickreportDialog(v.getContext());
				dialog.setListener(new QuickreportDialog.QuickreportListener() {
					@Override
					public void onQuickreportSelected(int position) {
						// The description joins three parts with newlines: the passed title, the
						// shown checkpoint title and the comment as typed.
						String describe = iaTitle+"\n";
						describe += checkpointTitleTV.getText().toString()+"\n";
						describe += commentET.getText().toString();
						
						Intent intent = new Intent(getApplicationContext(), QuickReportActivity.class);
						intent.putExtra("index", position);
						intent.putExtra("date", iaDate);
						intent.putExtra("describe", describe);						
						startActivity(intent);
					}
				});
				dialog.show();
			}
		});
		// ==== adjust image view size ==== /
		int iw = this.getResources().getDisplayMetrics().widthPixels / 3 - 30;
		// The image view is a square of a third of the screen width minus 30 px; a 1080 px wide
		// screen gives 330 x 330.
		imageView.setLayoutParams(new FrameLayout.LayoutParams(iw, iw));

		// initUI is called only after every view above has been looked up, because it writes to
		// all of them.
		initUI();

		// Hiding the keyboard at first
		hideKeyboard();
	}

	/**
	 * Inits the ui.
	 */
	private void initUI() {
		// Show or hide help button
		if (current.getTooltip() != null && current.getTooltip().length() > 0) {
			// The help button appears only when the checkpoint has a non-empty tooltip; it opens
			// that tooltip in onClick.
			buttonHelp.setVisibility(View.VISIBLE);
		} else {
			buttonHelp.setVisibility(View.GONE);
		}

		checkpointTitleTV.setText(current.getTitle());
		commentET.setText(current.getComment());
		// The saved position is restored directly, so it must be within the adapter's range.
		spinner.setSelection(current.getCpIndex());

		// Answer codes: 1 highlights Yes, 2 highlights No and shows the cause row, 3 highlights
		// N/A, and 4 highlights YesNo. Any other value, such as an unanswered 0, highlights
		// nothing and hides the cause row.
		if (current.getCheckpoint() == 1) {
			buttonYes.setImageResource(R.drawable.yes_selected);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
		} else if (current.getCheckpoint() == 2) {
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no_selected);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.VISIBLE);
		} else if (current.getCheckpoint() == 3) {
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na_selected);
			linearLayoutCause.setVisibility(View.GONE);
		} else if (current.getCheckpoint() == 4) {
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno_selected);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
		} else {
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
		}

		// The title shows the 1-based position; index 2 of 10 checkpoints gives "(3/10)".
		StringBuffer title = new StringBuffer();
		title.append(ai.title).append(" (").append(index + 1).append("/")
				.append(total).append(")");
		titleTV.setText(title.toString());

		// The stored image path is a bare name; the file is that name plus ".jpg" under the files
		// path. If loading fails it is only logged, and the view keeps whatever bitmap it had.
		if (current.getImagePath() != null
				&& current.getImagePath().length() > 0) {
			imageView.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
			String path = CommonUtil.getFilesPath(this)
					+ current.getImagePath() + ".jpg";
			File file = new File(path);
			try (InputStream in = file.toURL().openStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}
		} else {
			imageView.setVisibility(View.GONE);
			imageView.setImageBitmap(null);
			imageButton.setVisibility(View.VISIBLE);
		}

		checkPreNextButtons();

		// Checkpoints with a positive id are marked non-transient each time they are shown.
		if (current.getId() > 0) {
			current.setTransient(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first back press, not on repeats, the edits are saved and the result is set
        // before the base class handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	back();
			return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }	

	/**
	 * Back.
	 */
	private void back() {
		// The comment and cause are copied into current before save(), so the persisted checkpoint
		// includes them.
		if (current.getId() > 0) {
			current.setTransient(false);
		}
		saveEditView();
		current.save();
		Intent intent = new Intent();
		// The result wraps the same list, which holds every entry the user visited, together with
		// 0.
		intent.putExtra("checkpoints", new Checkpoints(checkpointList, 0));
		setResult(RESULT_OK, intent);
	}

	/**
	 * Check pre next buttons.
	 */
	private void checkPreNextButtons() {
		// The first page has no Previous and the last no Next; a single page has neither.
		buttonPre.setEnabled(index > 0);
		// With 5 checkpoints, Next is enabled for index 0 to 3 and Previous for index 1 to 4.
		buttonNext.setEnabled(index < checkpointList.size() - 1);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkpointYes:
			// Choosing any answer except No resets the cause spinner to position 0, so an earlier
			// cause is dropped. Choosing No keeps the current spinner position.
			current.setCheckpoint(1);
			buttonYes.setImageResource(R.drawable.yes_selected);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
			spinner.setSelection(0);
			break;
		case R.id.checkpointNo:
			current.setCheckpoint(2);
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no_selected);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.VISIBLE);
			break;
		case R.id.checkpointNa:
			current.setCheckpoint(3);
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na_selected);
			linearLayoutCause.setVisibility(View.GONE);
			spinner.setSelection(0);
			break;
		case R.id.checkpointYesNo:
			current.setCheckpoint(4);
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno_selected);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
			spinner.setSelection(0);
			break;
		case R.id.ImageButtonNext:
			// The edits must be copied into current and saved before it is replaced, or the
			// comment and cause of the page being left are lost.
			saveEditView();
			current.save();
			// ++index stays in range only because Next is disabled on the last entry by
			// checkPreNextButtons.
			current = checkpointList.get(++index);
			if (current.getId() > 0) {
				current.setTransient(false);
			}
			// Remove and re-add at the same index keeps the entered object in the list that
			// back() returns.
			checkpointList.remove(index);
			checkpointList.add(index, current);
			initUI();
			break;
		case R.id.ImageButtonPre:
			saveEditView();
			current.save();
			// --index relies on Previous being disabled at index 0.
			current = checkpointList.get(--index);
			if (current.getId() > 0) {
				current.setTransient(false);
			}
			checkpointList.remove(index);
			checkpointList.add(index, current);
			initUI();
			break;
		case R.id.ImageButton1:
			addImage();
			break;
		case R.id.imageView1:
			editImage();
			break;
		case R.id.buttonHelp:
			Intent intent = new Intent(CheckpointActivity.this,
					WebActivity.class);
			// The help page receives the tooltip text as HTML.
			intent.putExtra("html", current.tooltip);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Save edit view.
	 */
	private void saveEditView() {
		// Both the cause text and its position are stored. After a non-No answer the spinner sits
		// at 0, so the first cause entry is stored.
		current.setDesc(spinner.getSelectedItem().toString());
		current.setCpIndex(spinner.getSelectedItemPosition());
		current.setComment(commentET.getText().toString());
	}

	/**
	 * Edits the image.
	 */
	private void editImage() {
		// When an image exists, a dialog offers delete, edit and change; otherwise the picker
		// opens at once.
		if (current.getImagePath() != null
				&& current.getImagePath().length() > 0) {
			new AlertDialog.Builder(this)
					.setNegativeButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Delete clears only the path on the entry at index (the same
									// object as current) and empties the preference key PIC_PATH1
									// plus index, for example PIC_PATH1 then 2. The JPEG file
									// stays on disk.
									imageButton.setVisibility(View.VISIBLE);
									imageView.setImageBitmap(null);
									checkpointList.get(index)
											.setImagePath(null);
									imageView.setVisibility(View.GONE);
									sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index,"");
									sph.commit();

								}

							})
					.setNeutralButton(R.string.editImage,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The editor receives the full JPEG path. On return, the
									// EDIT_PHOTO branch looks first for a sibling named with
									// "_edit.jpg".
									String path = CommonUtil.getFilesPath(CheckpointActivity.this) + current.getImagePath()+".jpg";
									Intent intent = new Intent(CheckpointActivity.this,PhotoEditor.class);
									intent.putExtra("filepath", path);
									startActivityForResult(intent, EDIT_PHOTO);
								}
							})
					.setPositiveButton(R.string.change,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									addImage();
								}
							}).show();
		} else {
			addImage();

		}
	}

	/**
	 * Adds the image.
	 */
	private void addImage() {
		// Choosing a picture returns under SELECT_IMAGE and taking one under CAPTURE_IMAGE; both
		// are handled in onActivityResult.
		new AlertDialog.Builder(this)
				.setNegativeButton(R.string.select_picture,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Intent.ACTION_PICK,
										android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(intent, SELECT_IMAGE);
							}
						})
				.setPositiveButton(R.string.take_picture,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The capture target is always Pic.jpg in the FileUtils directory,
								// created empty if missing. The CAPTURE_IMAGE branch reads that
								// same file, so each capture overwrites the last.
								if (getPackageManager().hasSystemFeature(
										PackageManager.FEATURE_CAMERA)) {
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);

									File dir = null;
									File file = null;
									dir = new File(
											FileUtils
													.getFileDir(CheckpointActivity.this));
									file = new File(dir.getPath(), "Pic.jpg");

									if (!dir.exists())
										dir.mkdirs();

									if (!file.exists()) {
										try {
											file.createNewFile();
										} catch (IOException e) {
											Log.d("", e.getMessage());
										}
									}
									FileUtils.startActionCapture(CheckpointActivity.this, file,CAPTURE_IMAGE);
								} else {
									Toast.makeText(getBaseContext(),"Camera is not available", Toast.LENGTH_LONG).show();;
								}
							}
						}).show();
	}

	/**
	 * Crops image.
	 *
	 * @param uri the uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Requests a square crop written to .hseq/Temp.jpg, which the PHOTORESOULT branch reads
		// back. The output side is the screen width minus 20, so 1080 gives 1060.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		File dir = null;
		File file = null;

		dir = new File(CommonUtil.getFilesPath(this) + "/.hseq");
		file = new File(dir.getPath(), "Temp.jpg");
		intent.putExtra("output", Uri.fromFile(file));

		intent.putExtra("crop", "true");
		// aspectX aspectY is the width and height of the aspectX
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX and outputY is the width and height of the output image
		int dw = this.getResources().getDisplayMetrics().widthPixels - 20;
		intent.putExtra("outputX", dw);
		intent.putExtra("outputY", dw);
		intent.putExtra("scale", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	/* (non-Javadoc)
	 * @see no.melnebex.BaseHSEQActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The edited image is taken whatever the result code. For a stored name ai_7_3,
		// ai_7_3_edit.jpg is tried first and ai_7_3.jpg if that fails to decode. RGB_565 uses 2
		// bytes per pixel instead of 4.
		if (requestCode == EDIT_PHOTO) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inInputShareable = true;

			Bitmap bitmap = null;
			try {
				String path = CommonUtil.getFilesPath(this)
						+ current.getImagePath() + ".jpg";
				path = path.replace(".jpg", "_edit.jpg");
				bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap == null) {
					path = CommonUtil.getFilesPath(this)
							+ current.getImagePath() + ".jpg";
					bitmap = BitmapFactory.decodeFile(path, options);
				}

				imageView.setImageBitmap(bitmap);
				// Rewriting under the original name also deletes the "_edit" file, so only one
				// version stays on disk.
				saveBitmapForArchive(bitmap, current.getImagePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		} else if (requestCode == GET_LARGETEXT1) {
			if (resultCode == RESULT_OK) {
				// The returned text only fills the field; it reaches current when saveEditView
				// runs.
				commentET.setText(data.getExtras()
						.get("value").toString());
			}
			return;
		}

		// The camera result is read from the fixed file, not from data, so this branch runs before
		// the null check on data below.
		if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {

			File dir = null;
			File file = null;
			dir = new File(FileUtils.getFileDir(this));
			file = new File(dir.getPath(), "Pic.jpg");

			try {

				Bitmap bitmap = DisplayUtils.getInstance()
						.getBitmapFromCameraFile(file);
				// Image names are "ai_" + ai id + "_" + checkpoint db id; ai id 7 and db id 3 give
				// ai_7_3, stored as ai_7_3.jpg. A new image overwrites any earlier one for the
				// same checkpoint.
				current.setImagePath("ai_" + ai.getId() + "_"
						+ current.getDbId());
				saveBitmapForArchive(bitmap, current.getImagePath());
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.GONE);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
		}

		if (data == null)
			return;

		// Gallery results need data for the picked URI, which is why they come after the null
		// return.
		if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
			Uri uri = data.getData();

			Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromGalleryUri(
					this, uri);
			current.setImagePath("ai_" + ai.getId() + "_" + current.getDbId());
			saveBitmapForArchive(bitmap,current.getImagePath());
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
		} else if (requestCode == PHOTORESOULT) {
			try {
				File dir = null;
				File file = null;
				dir = new File(CommonUtil.getFilesPath(this) + "/.hseq");
				file = new File(dir.getPath(), "Temp.jpg");

				Bitmap bitmap = BitmapFactory
						.decodeStream(new FileInputStream(file));
				current.setImagePath("ai_" + ai.getId() + "_"
						+ current.getDbId());
				saveBitmapForArchive(bitmap,current.getImagePath());
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.GONE);
			} catch (Exception e) {
				Log.d("", e.getMessage());
			}
		}
	}

	/**
	 * Save bitmap for archive.
	 *
	 * @param bitmap the bitmap
	 * @param path the path
	 */
	private void saveBitmapForArchive(Bitmap bitmap, String path) {
		try {
			// The directory is created if needed so that the output stream can open the file.
			File dir = new File(CommonUtil.getFilesPath(this));

			if (!dir.exists())
				dir.mkdirs();

			// For name ai_7_3 this builds <files dir>/ai_7_3.jpg.
			path = dir.getPath() + File.separator + path + ".jpg";
			// Removing the "_edit" sibling stops a later EDIT_PHOTO return from preferring an
			// older edited copy. A false return when no such file exists is ignored.
			File delFile = new File(path.replace(".jpg", "_edit.jpg"));
			delFile.delete();

			File file = new File(path);

			try (FileOutputStream fOut = new FileOutputStream(file)) {
				// Quality 100 keeps the stored JPEG as close to the bitmap as the format allows;
				// a null bitmap throws here and is only logged, the stream closed.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
			}
		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}
}
