/*
 * Builds an add/edit dialog for a camera in code, with no layout file. The form has a name field,
 * a spinner of camera models from the session's lookup feed, and a container of fields. That
 * container is rebuilt whenever the model changes, with one field per key that getFieldKeys pulls
 * from the model's imageUrl template. The caller's answers map is shared state: showFields writes
 * typed values back into it before each rebuild, so they survive a model switch. On save, the
 * values are merged into a copy of that map and passed to OnComplete with the unchanged uniqueId.
 */
package com.evrorex.ui.builder.module.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The add/edit dialog of a camera: its name, its model (from the lookup feed "cameraModels") and
 * one field for each value the model's imageUrl template names, plus username and password.
 */
public class CameraEditorBuilder {

	/**
	 * Receives the merged answers (name, vendor, model and every field), together with the
	 * uniqueId given to showEditDialog.
	 */
	public interface OnComplete {
		void complete(BaseActivity baseActivity, Map<String, Object> answers, String uniqueId);
	}

	public interface OnDelete {
		void delete(BaseActivity baseActivity, String uniqueId);
	}

	private static final Pattern TEMPLATE_KEY = Pattern.compile("\\{\\{\\{?\\s*([\\w.]+)\\s*\\}?\\}\\}");

	private CameraEditorBuilder() {

	}

	/**
	 * Camera models of the lookup feed "cameraModels", or none.
	 */
	static List<FeedStoryModel> getCameraModels() {
		List<FeedStoryModel> models = new ArrayList<FeedStoryModel>();
		// With no lookup feeds or no "cameraModels" feed, the list is empty rather than null.
		FeedInfo feed = Session.getInstance().getLookupFeedInfo() != null ? (FeedInfo) Session.getInstance().getLookupFeedInfo().get("cameraModels") : null;
		if (feed != null && feed.getStories() != null) {
			models.addAll(feed.getStories());
		}
		return models;
	}

	/**
	 * Keys named in the model's imageUrl template, after username and password.
	 */
	static Set<String> getFieldKeys(FeedStoryModel model) {
		// The LinkedHashSet keeps the template's order and drops a key named twice.
		Set<String> keys = new LinkedHashSet<String>();
		Object imageUrl = model != null && model.getData() != null ? model.getData().get("imageUrl") : null;
		if (imageUrl != null) {
			Matcher matcher = TEMPLATE_KEY.matcher(imageUrl.toString());
			while (matcher.find()) {
				keys.add(matcher.group(1));
			}
		}
		// The name has its own field, and vendor and model come from the spinner, so none of them
		// gets a free-text field.
		keys.remove("name");
		keys.remove("vendor");
		keys.remove("model");
		// A key that is already present keeps its template position, so username and password come
		// last only when the template did not name them.
		keys.add("username");
		keys.add("password");
		return keys;
	}

	public static void showEditDialog(final BaseActivity baseActivity, final Map<String, Object> answers, final String uniqueId,
			final OnComplete onComplete, final OnDelete onDelete) {
		final List<FeedStoryModel> models = getCameraModels();
		// Maps each key to its field for the model currently shown. showFields refills it, and the
		// Save handler reads it.
		final Map<String, EditText> fields = new CompactMap<String, EditText>();

		LinearLayout form = new LinearLayout(baseActivity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(20, 10, 20, 10);

		final EditText name = createField(baseActivity, "name", answers);
		form.addView(name);

		List<String> labels = new ArrayList<String>();
		// Index 0 is the default. When several models match, the last match wins.
		int selected = 0;
		for (int i = 0; i < models.size(); i++) {
			Map data = models.get(i).getData();
			labels.add(data.get("vendor") + " " + data.get("model"));
			// The match ignores case. String.valueOf turns a missing value into "null", so a
			// vendor missing on both sides still counts as a match.
			if (String.valueOf(data.get("vendor")).equalsIgnoreCase(String.valueOf(answers.get("vendor")))
					&& String.valueOf(data.get("model")).equalsIgnoreCase(String.valueOf(answers.get("model")))) {
				selected = i;
			}
		}
		final Spinner modelSpinner = new Spinner(baseActivity);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modelSpinner.setAdapter(adapter);
		form.addView(modelSpinner);

		final LinearLayout fieldContainer = new LinearLayout(baseActivity);
		fieldContainer.setOrientation(LinearLayout.VERTICAL);
		form.addView(fieldContainer);

		modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection saves the typed values into answers and rebuilds the fields for
				// the newly chosen model.
				showFields(baseActivity, fieldContainer, fields, models.get(position), answers);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		modelSpinner.setSelection(selected);
		// The fields are built right away instead of waiting for the spinner callback. Calling
		// showFields again later is harmless because it keeps typed values. With no models it gets
		// null, which leaves only the username and password fields.
		showFields(baseActivity, fieldContainer, fields, models.isEmpty() ? null : models.get(selected), answers);

		ScrollView scrollView = new ScrollView(baseActivity);
		scrollView.addView(form);

		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		// A null or blank uniqueId means a new camera.
		builder.setTitle(uniqueId == null || uniqueId.trim().length() == 0 ? "Add camera" : "Edit camera");
		builder.setView(scrollView);
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> result = new CompactMap<String, Object>();
				// Starts from answers, so values typed for a previously chosen model are saved as
				// well.
				result.putAll(answers);
				result.put("name", name.getText().toString());
				int position = modelSpinner.getSelectedItemPosition();
				// The range check covers an empty model list, where no position is selected.
				if (position >= 0 && position < models.size()) {
					result.put("vendor", models.get(position).getData().get("vendor"));
					result.put("model", models.get(position).getData().get("model"));
				}
				for (Map.Entry<String, EditText> field : fields.entrySet()) {
					result.put(field.getKey(), field.getValue().getText().toString());
				}
				if (onComplete != null) {
					onComplete.complete(baseActivity, result, uniqueId);
				}
			}
		});
		// A null listener makes Cancel just dismiss the dialog.
		builder.setNegativeButton("Cancel", null);
		// The Delete button appears only when a delete handler is given.
		if (onDelete != null) {
			builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDelete.delete(baseActivity, uniqueId);
				}
			});
		}
		builder.show();
	}

	private static void showFields(BaseActivity baseActivity, LinearLayout fieldContainer, Map<String, EditText> fields,
			FeedStoryModel model, Map<String, Object> answers) {
		// Typed values are kept when the model changes.
		for (Map.Entry<String, EditText> field : fields.entrySet()) {
			// This writes into the caller's answers map itself.
			answers.put(field.getKey(), field.getValue().getText().toString());
		}
		fields.clear();
		fieldContainer.removeAllViews();
		for (String key : getFieldKeys(model)) {
			EditText field = createField(baseActivity, key, answers);
			fields.put(key, field);
			fieldContainer.addView(field);
		}
	}

	private static EditText createField(BaseActivity baseActivity, String key, Map<String, Object> answers) {
		EditText field = new EditText(baseActivity);
		field.setHint(key);
		// The tag holds the key, so a field can be found again by its key.
		field.setTag(key);
		field.setSingleLine(true);
		// Password fields mask their input, and port fields accept digits only.
		if ("password".equals(key)) {
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if ("port".equals(key)) {
			field.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		Object value = answers.get(key);
		field.setText(value != null ? value.toString() : "");
		return field;
	}
}
