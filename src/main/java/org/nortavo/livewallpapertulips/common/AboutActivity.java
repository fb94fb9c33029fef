/*
 * Shows an about screen with a website button and a button that opens the store page of a
 * full-version package, and hides that second button when the subclass reports it is already the
 * full version. When launched with the action "<package>.SHARE_APP" it skips the screen and
 * instead sends a plain-text share intent carrying the app's store link, then finishes.
 */
package org.nortavo.livewallpapertulips.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public abstract class AboutActivity extends Activity implements View.OnClickListener {

	protected abstract Boolean isFullVersion();
	protected abstract String getFullVersionPackageName();
	
	private Button btnWebSite;
	private Button btnFullVersion;

	protected void onCreate(Bundle savedInstanceState) {
		final String action = this.getIntent().getAction();
		// The share branch still calls super.onCreate before finish, as Android requires, and
		// returns before the layout is set, so the button fields stay null on this path.
		if ((action != null) && action.equals(getPackageName() + ".SHARE_APP")) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			Resources res = getResources();
			shareIntent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=" + getPackageName());
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_subject));
			startActivity(shareIntent);
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		btnWebSite = this.findViewById(R.id.btnWebSite);
		btnFullVersion = this.findViewById(R.id.btnFullVersion);

		btnWebSite.setOnClickListener(this);
		btnFullVersion.setOnClickListener(this);
		// Subclass decides visibility; the listener is attached first either way.
		if (isFullVersion()) {
			btnFullVersion.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Both checks run, but each view has one id, so at most one intent starts per click.
		if (v.getId() == R.id.btnWebSite) {
			Resources res = getResources();
			Uri uri = Uri.parse(res.getString(R.string.site_url));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
		}
		if (v.getId() == R.id.btnFullVersion) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getFullVersionPackageName()));
			startActivity(intent);
		}
	}
}
