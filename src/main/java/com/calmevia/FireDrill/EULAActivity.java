/*
 * Shows the end-user licence agreement in the inherited web view. When the user taps the done menu
 * item, it saves the agreed version as a user attribute through the account provider, returns
 * RESULT_OK to the caller and closes.
 */
package com.calmevia.FireDrill;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.authenticator.EULA;

public final class EULAActivity extends WebActivity {

  private GemstoneAccountProvider mAccountProvider;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.eula_activity);

    getSupportActionBar().setTitle(getTitle());
    
    LinearLayout eulaContainer = (LinearLayout) findViewById(R.id.eula_html_container);
    // Relies on the inherited mWebView already existing once super.onCreate has run, since it is
    // placed into the layout's container here.
    eulaContainer.addView(mWebView);
    
    mAccountProvider = GemstoneAccountProvider.getAppInstance(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The page is reloaded on every resume, not only when the activity is created.
    mWebView.loadUrl("http://app.example/legal/eula.htm");
  }

  @Override
  public String getAnalyticsScreen() {
    return "Eula";
  }

  private void handleAgree() {
    // Integer.parseInt throws NumberFormatException if the fetched version text is not a plain
    // integer, and that happens before any attribute is saved or any result is set.
    final int version = Integer.parseInt(EULA.fetchVersion(this));
    final Bundle attributes = new Bundle();
    attributes.putInt("key_eula_version", version);
    mAccountProvider.setUserAttributeTask(attributes);
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.menu_eula_done:
      handled = true;
      handleAgree();
      break;
    default:
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.menu_eula, menu);

    createMenuItemViewFor(menu, R.id.menu_eula_done);

    return true;
  }
}
