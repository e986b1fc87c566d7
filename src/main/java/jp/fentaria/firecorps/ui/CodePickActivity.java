/*
 * Shows a list of map codes passed in as JSON and hands the one the user taps back to the caller
 * as result extras. Callers build the launch intent with a newPickIntent overload. The activity
 * decodes the JSON in onCreate, the adapter binds each entry's name into a card, and codeSelected
 * packs the chosen entry into the result and finishes. The static getters read those extras back
 * from the result intent. The list field is filled by the view wiring in CodePickActivity_ before
 * onAfterViews attaches the adapter.
 */
package jp.fentaria.firecorps.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.util.JSON;
import jp.fentaria.firecorps.util.Util;

public class CodePickActivity extends BaseActivity {
	MapCodeModel[] codes;

	ListView list;

	static final String EXTRA_CODELIST_JSON = "EXTRA_CODELIST_JSON";

	static final String RESULT_EXTRA_SELECTED_CODE = "RESULT_EXTRA_SELECTED_CODE";
	static final String RESULT_EXTRA_SELECTED_TITLE = "RESULT_EXTRA_SELECTED_TITLE";
	static final String RESULT_EXTRA_SELECTED_PUSHSUPPORTED = "RESULT_EXTRA_SELECTED_PUSHSUPPORTED";
	static final String RESULT_EXTRA_SELECTED_SUIRISUPPORTED = "RESULT_EXTRA_SELECTED_SUIRISUPPORTED";
	static final String RESULT_EXTRA_SELECTED_PUSHSUPPORTED_URL = "RESULT_EXTRA_SELECTED_PUSHSUPPORTED_URL";
	static final String RESULT_EXTRA_SELECTED_SUIRISUPPORTED_URL = "RESULT_EXTRA_SELECTED_SUIRISUPPORTED_URL";
	static final String RESULT_EXTRA_SELECTED_AUTHSUPPORTED = "RESULT_EXTRA_SELECTED_AUTHSUPPORTED";
	static final String RESULT_EXTRA_SELECTED_SECURITYACTIVE = "RESULT_EXTRA_SELECTED_SECURITYACTIVE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set cancelled first so that closing early or pressing back returns RESULT_CANCELED; only
		// codeSelected replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		getActionBar().hide();

		String codesStr = getIntent().getStringExtra(EXTRA_CODELIST_JSON);
		// Without the JSON extra there is nothing to pick, so the activity closes at once with the
		// cancelled result.
		if (codesStr == null) {
			finish();
			return;
		}

		// codes can stay null here; getCount treats that as an empty list.
		codes = JSON.decodeOrNull(codesStr, MapCodeModel[].class);
	}

	@Override
	public void onAfterViews() {
		super.onAfterViews();

		// list was found by id before this runs.
		list.setAdapter(adapter);
	}

	/**
	 * Copies seven fields of the chosen code into the result intent under the RESULT_EXTRA_ keys,
	 * then closes.
	 */
	void codeSelected(MapCodeModel code) {
		Intent i = new Intent();
		i.putExtra(RESULT_EXTRA_SELECTED_CODE, code.id);
		i.putExtra(RESULT_EXTRA_SELECTED_TITLE, code.name);
		i.putExtra(RESULT_EXTRA_SELECTED_PUSHSUPPORTED, code.pushSupported);
		i.putExtra(RESULT_EXTRA_SELECTED_SUIRISUPPORTED, code.suiriSupported);
		i.putExtra(RESULT_EXTRA_SELECTED_AUTHSUPPORTED, code.authorizedSupported);
		i.putExtra(RESULT_EXTRA_SELECTED_PUSHSUPPORTED_URL, code.pushSupportUrl);
		i.putExtra(RESULT_EXTRA_SELECTED_SUIRISUPPORTED_URL, code.suiriSupportUrl);
		setResult(RESULT_OK, i);
		finish();
	}

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is offered and inflates card_name only when none
			// is.
			if (convertView == null) {
				convertView = View.inflate(getSelf(), R.layout.card_name, null);
			}

			updateCard(codes[position], convertView);

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return codes[position];
		}

		@Override
		public int getCount() {
			// A null array gives zero rows, so getView and getItem are never asked for an index.
			return codes == null ? 0 : codes.length;
		}
	};

	void updateCard(MapCodeModel code, View v) {
		AQuery q = new AQuery(v);
		q.id(R.id.name).text(code.name);
	}

	/**
	 * The code array travels as one JSON string extra, which onCreate decodes back into
	 * MapCodeModel objects.
	 */
	public static Intent newPickIntent(Context c, MapCodeModel[] codes) {
		String codesStr = JSON.encodeOrNull(codes);
		return new Intent(c, Util.annotation(CodePickActivity.class)).putExtra(EXTRA_CODELIST_JSON, codesStr);
	}

	/**
	 * Builds bare entries from plain code strings, using each string as both id and name; for
	 * example ["A1", "B2"] gives two rows labelled A1 and B2 that return A1 or B2 as both code and
	 * title.
	 */
	public static Intent newPickIntent(Context c, List<String> codeOnly) {
		MapCodeModel[] codes = new MapCodeModel[codeOnly.size()];
		for (int i = 0; i < codeOnly.size(); i++) {
			String cd = codeOnly.get(i);
			codes[i] = new MapCodeModel();
			codes[i].id = cd;
			codes[i].name = cd;
		}
		return newPickIntent(c, codes);
	}

	public static String getSelectedCode(Intent result) {
		return result.getStringExtra(RESULT_EXTRA_SELECTED_CODE);
	}

	public static String getSelectedTitle(Intent result) {
		return result.getStringExtra(RESULT_EXTRA_SELECTED_TITLE);
	}

	/**
	 * The boolean getters return false when the extra is absent.
	 */
	public static boolean isPushSupported(Intent result) {
		return result.getBooleanExtra(RESULT_EXTRA_SELECTED_PUSHSUPPORTED, false);
	}

	public static boolean isSuiriSupported(Intent result) {
		return result.getBooleanExtra(RESULT_EXTRA_SELECTED_SUIRISUPPORTED, false);
	}

	public static String getPushSupportedUrl(Intent result) {
		return result.getStringExtra(RESULT_EXTRA_SELECTED_PUSHSUPPORTED_URL);
	}

	public static String getSuiriSupportedUrl(Intent result) {
		return result.getStringExtra(RESULT_EXTRA_SELECTED_SUIRISUPPORTED_URL);

	}

	public static boolean isAuthSupported(Intent result) {
		return result.getBooleanExtra(RESULT_EXTRA_SELECTED_AUTHSUPPORTED, false);
	}

	public static boolean isSecurityActive(Intent result) {
		return result.getBooleanExtra(RESULT_EXTRA_SELECTED_SECURITYACTIVE, false);
	}

}
