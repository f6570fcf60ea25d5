/*
 * Shows a full-screen tabbed list: setupViewPager links a ViewPager and TabLayout through a
 * ViewPagerAdapter, then onCreate restores the tab index saved under "tabSeleccionada" in
 * "Preferencias" and colours tabs as they are selected or unselected. The system bars are hidden
 * before the layout is set, and hidden again by hideUiRunnable, which the shared handler runs when
 * focus returns or a volume key is pressed. Going back reports a cancelled result, and
 * refrescarFragmentos asks the attached FragmentoMidis tabs to reload.
 */
package brirora.bongos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import brirora.piano.solo.hd.R;

import com.google.android.material.tabs.TabLayout;

public class ListadoPlayParaFragmentos extends AppCompatActivity {

	private ViewPagerAdapter viewPagerAdapter;
	private TabLayout tabLayout;

	DrawerLayout drawerLayout;

	private ViewPager viewPager;

	private Handler handler = new Handler();

	Boolean flagShown=false;
	Boolean flagHidden=false;
	int tabIndex=1;

	final int requestCode=1305;
	final int resultCode=1306;

	/** Create a Runnable to hideUI when needed **/
	private Runnable hideUiRunnable = new Runnable() {
		public void run() {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	};

	private void setupViewPager() {
		viewPager = findViewById(R.id.pager);
		viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
		viewPager.setAdapter(viewPagerAdapter);
		tabLayout = findViewById(R.id.tab);
		// setupWithViewPager builds the tabs from the adapter, so tabLayout must be set here
		// before onCreate calls getTabAt.
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("codigo", 11);//Not selected any item
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED with extra "codigo" 11.
		setResult(Activity.RESULT_CANCELED, resultIntent);
		super.onBackPressed();
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView; scheduleHideUi then queues the sticky
		// variant to run after onCreate returns.
		hideSystemUi();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_drawerlayout_sin_navigation);
		scheduleHideUi();
		
		setupViewPager();
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		SharedPreferences pref = getSharedPreferences("Preferencias", MODE_PRIVATE);
		// Falls back to the first tab, index 0, when nothing was saved; this class only reads the
		// key.
		int tabSeleccionada = pref.getInt("tabSeleccionada", 0);
		tabLayout.getTabAt(tabSeleccionada).select();
		int highlightColor = ContextCompat.getColor(this, R.color.color_fondo_medio_listado);
		// The listener is added after the initial select(), so onTabSelected never fires for the
		// restored tab and its highlight has to be set here by hand.
		tabLayout.getTabAt(tabSeleccionada).view.setBackgroundColor(highlightColor);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int highlightColor = ContextCompat.getColor(ListadoPlayParaFragmentos.this, R.color.color_fondo_medio_listado);
				tab.view.setBackgroundColor(highlightColor);
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				int normalColor = ContextCompat.getColor(ListadoPlayParaFragmentos.this, R.color.color_fondo_oscuro_listado);
				tab.view.setBackgroundColor(normalColor);
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// The key is still passed to super below, so the volume changes and the bars are then
			// hidden again.
			handler.postDelayed(hideUiRunnable, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(getApplicationContext(),
					R.string.now_you_can_export, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-hides the bars each time the window regains focus, for example after a dialog closes.
		if (hasFocus) {
			scheduleHideUi();
		}
	}

	void hideSystemUi() {
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE;
		flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

		getWindow().getDecorView().setSystemUiVisibility(flags);

	}

	/** Tras importar un MIDI, recarga la lista de importados de las pestañas que hay ahora. */
	void refrescarFragmentos() {
		// Visits only fragments currently attached to the support fragment manager; fragments of
		// other types are skipped, and with none attached nothing happens.
		for (androidx.fragment.app.Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentoMidis) ((FragmentoMidis) f).recargarLista();
		}
	}

	/* Schedules an immediate call to hide the system UI. */
	void scheduleHideUi() {
		// A zero delay still queues the runnable on the main-thread handler, so it runs after the
		// current callback returns.
		handler.postDelayed(hideUiRunnable, 0);
	}

}
