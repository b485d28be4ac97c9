/*
 * Form for a camera entry's name, URL, user and password, prefilled from the launching Intent and
 * optionally from a scanned result. onActivityResult handles the text returned under request code
 * 5. It puts a bare web address into the URL field, or fills every field from a JSON object.
 * Saving, pasting and deleting are left to the three click listeners, which each receive this
 * activity.
 */
package com.gallalio.android.WebCam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends AppCompatActivity {
	EditText nameEdit, urlEdit, userEdit, passwordEdit;

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 5 is handled; other codes and cancelled
		// results leave the fields untouched.
		if (resultCode==RESULT_OK  && requestCode==5) {
			String scanned = data.getStringExtra("android.intent.extra.TEXT");
			if(scanned.startsWith("http://") || scanned.startsWith("https://"))
				urlEdit.setText(data.getStringExtra("android.intent.extra.TEXT"));
			else
			{
				try {
					JSONObject json = new JSONObject(scanned);
					// All four keys must be present. A JSON object missing any of them, or text
					// that does not parse, falls through to the failure toast without changing any
					// field.
					if(json.has("title") && json.has("url") && json.has("user") && json.has("password"))
					{	
						nameEdit.setText(json.getString("title"));
						urlEdit.setText(json.getString("url"));
						userEdit.setText(json.getString("user"));
						passwordEdit.setText(json.getString("password"));	
						return;
					}
				} 
				catch (JSONException e) {

				}
				
				Toast.makeText(EditorActivity.this, R.string.qr_decode_failed, Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_edit);
		nameEdit = (EditText)this.findViewById(R.id.name_edit);
		urlEdit = (EditText)this.findViewById(R.id.url_edit);
		userEdit = (EditText)this.findViewById(R.id.user_edit);
		passwordEdit = (EditText)this.findViewById(R.id.password_edit);
		Button saveButton = (Button)this.findViewById(R.id.save_button);
		Button pasteButton = (Button)this.findViewById(R.id.paste_button);
		Button deleteButton = (Button)this.findViewById(R.id.delete_button);
		
		Intent intent = this.getIntent();
		if(intent!=null)
		{
			// A given title fills the name, locks it and hides the delete button; a "title_enable"
			// extra, checked next, can enable the name again.
			if(intent.hasExtra("title"))
			{
				nameEdit.setText(intent.getStringExtra("title"));
				nameEdit.setEnabled(false);
				deleteButton.setVisibility(View.GONE);
			}
			
			if(intent.hasExtra("title_enable"))
				nameEdit.setEnabled(intent.getBooleanExtra("title_enable", true));
			
			if(intent.hasExtra("url"))
				urlEdit.setText(intent.getStringExtra("url"));
			
			if(intent.hasExtra("user"))
				userEdit.setText(intent.getStringExtra("user"));
			
			// The password arrives under the key "passwd", not "password" as in scanned JSON.
			if(intent.hasExtra("passwd"))
				passwordEdit.setText(intent.getStringExtra("passwd"));			
		}		
		
		saveButton.setOnClickListener(new SaveClickListener(this));

		pasteButton.setOnClickListener(new PasteClickListener(this));

		deleteButton.setOnClickListener(new DeleteClickListener(this));
	}
}
