/*
 * Shows the license agreement text from a raw resource and closes when either the back image or
 * the agree button is tapped; neither path records acceptance or sets a result.
 */
package com.torvevik.alert.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevik.alert.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseAgreementActivity extends MainActivity {

	private TextView tvAgreementText;
	private ImageView ivBackBtn;
	private Button btnIAgree;

	private void initUI() {
		// requestWindowFeature has to come before setContentView, so the title bar is dropped
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_license_agreement);
		tvAgreementText = (TextView) findViewById(R.id.tvAgreement);
		ivBackBtn = (ImageView) findViewById(R.id.ivBackbtn);
		btnIAgree = (Button) findViewById(R.id.btnAgree);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();

		ivBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btnIAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		tvAgreementText.setText(Html.fromHtml(readAgreementFile()));

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Joins the file's lines with "<br />" so that Html.fromHtml keeps the line breaks; for
	 * example, lines "A" and "B" become "A<br />B<br />". Any failure while opening or reading is
	 * swallowed and returns an empty string, which leaves the text view blank.
	 */
	private String readAgreementFile() {
		String txtAgreement = "";
		try {

			InputStream isAgreement = getResources().openRawResource(R.raw.license_agreement);
			// InputStreamReader here decodes with the platform default charset.
			BufferedReader brForAgreementFile = new BufferedReader(new InputStreamReader(isAgreement));
			try {
				StringBuilder sbAgreementFile = new StringBuilder();
				String stringFromFile = brForAgreementFile.readLine();
				while (stringFromFile != null) {
					sbAgreementFile.append(stringFromFile);
					sbAgreementFile.append("<br />");
					stringFromFile = brForAgreementFile.readLine();
				}
				txtAgreement = sbAgreementFile.toString();
			} finally {
				// Closing the reader also closes the raw resource stream, whether or not reading
				// succeeded.
				brForAgreementFile.close();
			}

		} catch (Exception e) {

		}
		return txtAgreement;
	}
}
