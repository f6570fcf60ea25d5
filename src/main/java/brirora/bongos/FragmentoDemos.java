/*
 * Shows the app's bundled lessons as a tabbed, searchable list and hands the user's choice back to
 * the calling activity as a result. The lessons come from the "music" asset folder (free) and the
 * "musicpremium" folder (premium). Both listings are joined into one array, so a position below
 * freeCount is a free demo and any higher position, minus freeCount, indexes premiumFiles and
 * unlocked. onActivityCreated builds the level tabs, loads the unlock flags and calls
 * rebuildDemos, which fills allDemos and shownDemos and then calls buildList to draw rows. Tapping
 * a row opens the mode dialog and, for two-handed scores, the hand dialog; openDemo then finishes
 * the activity. Locked premium rows run the rewarded-ad flow instead, and its reward callback
 * persists the unlock and rebuilds the list.
 */
package brirora.bongos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.piano.solo.hd.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utilidades.ConstantesYBancos;

/**
 * Each play and ad button made by buildList uses this fragment as its click listener, so onClick
 * has to find the pressed view by identity.
 */
public class FragmentoDemos extends Fragment implements View.OnClickListener{
	LinearLayout listContainer;
	/**
	 * Free asset names come first, then premium ones; DemoEntry.index is a position in this array.
	 */
	String[] allFiles;
	int freeCount=0;
	int premiumCount;
	String[] premiumFiles, extraFiles;
	Boolean premium;
	/**
	 * Holds one flag per premiumFiles entry, in the same order. The array is sized in
	 * onActivityCreated, and rebuildDemos refills it in place.
	 */
	Boolean[] unlocked;
	/**
	 * Position in allFiles of the demo whose ad button was pressed last. It is also stored as
	 * quienPideAnuncioPlay so the reward callback can read it back later.
	 */
	int lastAdDemo=0;
	Boolean defaultFlag=false;
	TextView titleView;
	/**
	 * Both arrays run parallel to shownDemos: slot i holds the two buttons built for
	 * shownDemos.get(i), but only one of them is ever added to the row.
	 */
	ImageView[] playButtons,adButtons;
	ListaQueRecuerda scrollBar;
	private EditText searchBox;
	/**
	 * allDemos holds every asset in allFiles order; shownDemos is the subset for the current tab
	 * or search query, and buildList draws from it.
	 */
	private List<DemoEntry> allDemos, shownDemos;
	private LinearLayout levelTabs;
	/**
	 * Each tab view carries its key from tabKeys as its tag; selectLevel compares that tag to pick
	 * the highlighted tab.
	 */
	private View[] tabViews;
	/**
	 * Holds one of the tab keys, or null before the first selectLevel; rebuildDemos treats null as
	 * Beginner.
	 */
	private String currentLevel;


	/**
	 * index >= freeCount marks a premium entry. level stays empty when no naming rule matches,
	 * which keeps the entry out of every level tab but leaves it visible under All and Search.
	 */
	private class DemoEntry {
		String fileName;
		String title;
		String level;
		int index;

		DemoEntry(String fileName, String title, String level, int index) {
			this.fileName = fileName;
			this.title = title;
			this.level = level;
			this.index = index;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		return inflater.inflate(R.layout.listado, container, false);
	}

	public void PonTiempoUltimoAnuncio()
	{
		GestorAnuncios.get().reloj().PonTiempoUltimoAnuncio();
	}

	public void cargaAnuncioAdMob()
	{
		// Called from onActivityCreated when a non-premium user still has locked demos, and again
		// from muestraSiProcedRewardedAdmob when no ad could be shown.
		GestorAnuncios.get().rewarded().precargaSiNecesario();
	}

	public void muestraSiProcedRewardedAdmob()
	{
		// This branch runs only when claveDialogoPersonalizado is non-empty. If the consent check
		// reports no fill, the user is asked to leave with that key set in the result, and no ad
		// is requested.
		if (ConstantesYBancos.claveDialogoPersonalizado.compareTo("")!=0)
		{
			if (GestorAnuncios.get().consentimiento().sinFillPorConsentimiento(getActivity()))
			{
				ConstantesYBancos.Logg("NO puede con personalizados");
				AlertDialog.Builder alertDialogBuilder =
						new AlertDialog.Builder(getActivity());

				// set the message to display
				alertDialogBuilder.setMessage(getResources().getString(R.string.lib_selectorinstrumento_consentimiento_necesario));

				// add a positive button to the alert box and assign a click listener
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.lib_selectorinstrumento_yes), new DialogInterface.OnClickListener() {
					// click listener on the alert box
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the button was clicked

						Intent returnIntent = new Intent();
						// Yes returns RESULT_OK with the key stored as a boolean extra, then
						// finishes the activity with no transition animation.
						returnIntent.putExtra(ConstantesYBancos.claveDialogoPersonalizado,true);
						getActivity().setResult(Activity.RESULT_OK, returnIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, 0);
					}
				});
				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.lib_selectorinstrumento_no), new DialogInterface.OnClickListener() {
					// click listener on the alert box
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the button was clicked
                        dialog.cancel();
					}
				});

				// show the alert box
				DialogoGlass.muestraDialogoGlass(alertDialogBuilder);
				// Returning here means the rewarded ad is never requested while consent blocks it.
				return;
			}
			else
			{
				ConstantesYBancos.Logg("Sí que puede con personalizados");
			}
		}

		// The application context is captured outside the callback, so the reward can still reach
		// preferences after the fragment is detached.
		Context app = requireContext().getApplicationContext();
		boolean enviado = GestorAnuncios.get().rewarded().muestra(getActivity(), (rewardItem) -> {
            SharedPreferences settingsJuego = app.getSharedPreferences("Preferencias", 0);
            // The demo comes from the persisted global index, not from lastAdDemo, and subtracting
            // freeCount gives the premium slot. Example: with 10 free and 5 premium demos, a
            // stored 12 gives slot 2 and unlocks premiumFiles[2]. The default value freeCount maps
            // to slot 0. A stored free index gives a negative slot, which the range check ignores.
            int demoAdVideo = settingsJuego.getInt("quienPideAnuncioPlay",freeCount);
            demoAdVideo-=freeCount;

            if (demoAdVideo>=0 && demoAdVideo<premiumCount)
            {
                unlocked[demoAdVideo]=true;
                Bundle p = AnaliticaLecciones.crearParametros(app, premiumFiles[demoAdVideo], null, false);
                p.putString("via", "video");
                AnaliticaLecciones.registrarEvento(app, "leccion_desbloquea", p);
                // The unlock is saved under the premium file name itself, the same key
                // onActivityCreated and rebuildDemos read back. commit writes it synchronously
                // before the rebuild.
                settingsJuego.edit()
                        .putBoolean(premiumFiles[demoAdVideo], true)
                        .putBoolean("haGanadoPremio", true)
                        .commit();
                // The rebuild needs getActivity and the list views, so it runs only while the
                // fragment is attached.
                if (isAdded()) { rebuildDemos(); }
            }
		}, null);
		// false means no ad was shown; the user gets a toast and a new preload is requested.
		if (!enviado)
		{
			Toast toast = Toast.makeText(getActivity(), R.string.aun_no_hay_anuncio, Toast.LENGTH_SHORT);
			// msg
			toast.show();
			// carga nuevamente
			GestorAnuncios.get().rewarded().precargaSiNecesario();
		}

	}

	/**
	 * Counts both asset folders, keeps the joined names in allFiles and saves the two counts;
	 * rebuildDemos later repeats the same listing on every rebuild.
	 */
	public void creaListaFicheros()
	{
		String[] baseDemos, premium;
		AssetManager assetManager = this.getResources().getAssets();
		baseDemos = null;
		premium = null;
		try {
			baseDemos = assetManager.list("music");
			premium = assetManager.list("musicpremium");
		}catch (Exception e)
		{
		}

		freeCount=baseDemos.length;
		premiumCount = premium.length;
		// Free names go first so that array positions match DemoEntry.index and the freeCount
		// split.
		allFiles = combineString(baseDemos,premium);
		// With no assets at all, only a toast appears and neither count is saved.
		if (allFiles.length == 0) {
			Toast toast = Toast.makeText(getActivity(), R.string.no_files, Toast.LENGTH_SHORT);
			// msg
			toast.show();
		} else {
			SharedPreferences setting = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			editor = setting.edit();
			editor.putInt("numeroDemosGratis",freeCount);
			editor.putInt("numeroDemosPremium",premiumCount);
			editor.apply();
		}
	}

	/**
	 * The order matters: tabs and the saved tab are set before the list exists, creaListaFicheros
	 * and the unlock flags come before rebuildDemos, and the saved scroll is applied only after
	 * rebuildDemos has filled the rows.
	 */
	@Override
	public void onActivityCreated(Bundle savedState) {

		// Fila de pestanas de Nivel
		levelTabs = new LinearLayout(getActivity());
		levelTabs.setOrientation(LinearLayout.HORIZONTAL);
		levelTabs.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, VistasGlass.dpToPx(getActivity(),36));
		tabsParams.gravity = Gravity.CENTER_HORIZONTAL;
		tabsParams.topMargin = VistasGlass.dpToPx(getActivity(),6);
		tabsParams.bottomMargin = VistasGlass.dpToPx(getActivity(),8);
		levelTabs.setLayoutParams(tabsParams);

		// Labels and keys are parallel arrays. The null label marks the last tab, which gets a
		// magnifier icon instead of text.
		String[] tabLabels = {
				getString(R.string.beginner),
				getString(R.string.intermediate),
				getString(R.string.advanced),
				getString(R.string.expert),
				getString(R.string.extended),
				getString(R.string.all),
				null
		};
		String[] tabKeys = { "Beginner", "Intermediate", "Advanced", "Expert", "Extended", "All", "Search" };
		tabViews = new View[tabKeys.length];
		for (int i = 0; i < tabKeys.length; i++) {
			final String key = tabKeys[i];
			View tab;
			if (tabLabels[i] != null) {
				TextView tv = new TextView(getActivity());
				tab = tv;
				tv.setText(tabLabels[i].toUpperCase(Locale.getDefault()));
				tv.setTextSize(13);
				tv.setLetterSpacing(0.04f);
				tv.setTypeface(VistasGlass.loadFont(getActivity(), false));
				tv.setGravity(Gravity.CENTER);
				tv.setSingleLine(true);
				int ph = VistasGlass.dpToPx(getActivity(),14), pv = 0;
				tv.setPadding(ph, pv, ph, pv);
			} else {
				ImageView lupa = new ImageView(getActivity());
				tab = lupa;
				lupa.setImageResource(R.drawable.ui_pshd_topbar_zoom);
				lupa.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				int pad = VistasGlass.dpToPx(getActivity(),8);
				tab.setPadding(pad, pad, pad, pad);
			}
			// Text tabs wrap their label; the icon tab has a fixed 44dp width.
			int w = (tabLabels[i] != null)
					? LinearLayout.LayoutParams.WRAP_CONTENT
					: VistasGlass.dpToPx(getActivity(),44);
			LinearLayout.LayoutParams tp =
					new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
			tp.leftMargin = tp.rightMargin = VistasGlass.dpToPx(getActivity(),2);
			tab.setLayoutParams(tp);
			tab.setTag(key);
			// Tapping the tab that is already selected does nothing. Otherwise the selection and
			// list are rebuilt and scrollBar.alPrincipio is called.
			tab.setOnClickListener(v -> {
				if (key.equals(currentLevel)) { return; }
				selectLevel(key);
				rebuildDemos();
				scrollBar.alPrincipio();
			});
			tabViews[i] = tab;
			levelTabs.addView(tab);
		}
		String guardado = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
				.getString("listado_nivel", "Beginner");
		// A saved Search key would bring back an empty query, so it falls back to Beginner;
		// selectLevel never stores Search in the first place.
		if ("Search".equals(guardado)) { guardado = "Beginner"; } // la busqueda no se persiste
		// Runs after the loop, so tabViews already exists and the saved tab is highlighted right
		// away.
		selectLevel(guardado);

		listContainer = getView().findViewById(brirora.lib.social.R.id.listado);
			LinearLayout contenedorPestanas = getView().findViewById(R.id.tabContainer);
		contenedorPestanas.addView(levelTabs);

		creaListaFicheros();

		SharedPreferences settings = getActivity().getSharedPreferences("Preferencias", 0);
		premium = settings.getBoolean("premium",false);

		premiumFiles=null;
		extraFiles=null;

		AssetManager assetManager = getActivity().getResources().getAssets();

		try {
			premiumFiles = assetManager.list("musicpremium");
		} catch (Exception e) {
		}
		premiumCount=premiumFiles.length;
		// Must be sized before rebuildDemos, which writes unlocked[0..premiumCount) without
		// allocating it.
		unlocked = new Boolean[premiumCount];

		// Counted only in the non-premium branch. With 5 premium demos of which 2 are unlocked it
		// ends at 2, which differs from 5, so the hint and preload checks below run.
		int nDesbloqueadas=0;
		if (premium) {
			for (int i = 0; i < premiumCount; i++) {
				unlocked[i]=true;
			}
		}
		else // if premium else
		{
			for (int i = 0; i < premiumCount; i++) {
				unlocked[i]= settings.getBoolean(premiumFiles[i], false);
				if (unlocked[i]){nDesbloqueadas++;}
			}
		}//if premium else

		if (nDesbloqueadas != premiumCount) {
			// The unlock hint is shown only while the ejecuciones counter is below 4, and never to
			// premium users.
			if ((settings.getInt("ejecuciones",0)<4 && !premium))
			{
				Toast toast = Toast.makeText(getActivity(), R.string.unlockElementosWatchingAds, Toast.LENGTH_SHORT);
				// msg
				toast.show();
			}
			if (!premium) {
				cargaAnuncioAdMob();
			}
		}

		titleView = getView().findViewById(brirora.lib.social.R.id.titleListado);
		titleView.setText(getText(R.string.titulo_listado_demo));
		listContainer = getView().findViewById(brirora.lib.social.R.id.listado);
		scrollBar = getView().findViewById(R.id.scrollBarra);

		// Recupero la posición de scroll guardada
		int posicionEntrada = settings.getInt("scrollPantallaDemos", 0);
		rebuildDemos();
		// Applied after rebuildDemos so the rows exist when scrollBar.vuelveA runs.
		scrollBar.vuelveA(posicionEntrada);

		// Runs last, so a requested lesson's dialog opens over a fully built list.
		openRequestedLesson();
		super.onActivityCreated(savedState);
	}

	@Override
	public void onClick(View v) {

		SharedPreferences settingsJuego;
		// scrollBar.fija runs for every click, before the pressed view is looked up.
		scrollBar.fija();
		for (int i=0;i<playButtons.length;i++)
		{
			if (v==playButtons[i])
			{
				onDemoClicked(shownDemos.get(i));
			}
			else if (v==adButtons[i])
			{
				// The global index is stored rather than i, because i is only a position in the
				// filtered list.
				lastAdDemo=shownDemos.get(i).index;
				// Acabo de pulsar sobre el botón de AdMob. Guardo la demo de la cual veré el desbloqueo.
				settingsJuego = getActivity().getSharedPreferences("Preferencias", 0);
				SharedPreferences.Editor editor = settingsJuego.edit();
				editor.putInt("quienPideAnuncioPlay",lastAdDemo);
				// commit writes synchronously, so the value is stored before the ad flow starts
				// and its reward callback reads it.
				editor.commit();

				// Pido el anuncio
				muestraSiProcedRewardedAdmob();
			}
		}
	}

	private static final String TAG_CYAN = "cian";
	private static final String TAG_FIJA = "fija";

	@Override
	public void onPause() {
		// Both null checks cover a pause that happens before onActivityCreated has set scrollBar.
		if (scrollBar != null && getActivity() != null) {
			getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
					.putInt("scrollPantallaDemos", getScrollPosition()).apply();
		}
		super.onPause();
	}

	// Pulsar una leccion: abre el chooser para elegir Escuchar/Aprender/Jugar.
	private void onDemoClicked(DemoEntry item) {
		// Whether the demo is premium comes from its index, and MidiScore.loadScore receives that
		// flag along with the file name.
		boolean premium = item.index >= freeCount;
		boolean twoHands = false;
		// If loading the score fails, the exception goes to Crashlytics and the lesson is treated
		// as one-handed.
		try {
			twoHands = MidiScore.loadScore(requireContext(), item.fileName, premium).twoHands;
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		boolean twoHandsFinal = twoHands;
		// Listening always opens with hand 0; learn and play ask for a hand only when the score is
		// two-handed.
		showLessonDialog(requireActivity(), item.title, item.fileName, modo -> {
			if (modo.equals("escuchar")) { openDemo(item, "escuchar", 0); return; }
			if (twoHandsFinal) { chooseHand(item, modo); } else { openDemo(item, modo, 0); }
		});
	}

	private void chooseHand(DemoEntry item, String modo) {
		if (getActivity() == null) { return; }
		showHandDialog(requireActivity(), mano -> openDemo(item, modo, mano));
	}

	/**
	 * Saves the scroll position, then returns the choice as RESULT_OK extras and finishes the
	 * activity, which removes this fragment.
	 */
	private void openDemo(DemoEntry item, String modo, int mano) {
		if (getActivity() == null) { return; }
		SharedPreferences.Editor edit = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
		edit.putInt("scrollPantallaDemos", getScrollPosition());
		edit.putInt("tabSeleccionada", 0);
		edit.apply();

		Intent returnIntent = new Intent();
		returnIntent.putExtra("nombre_archivo", item.fileName);
		returnIntent.putExtra("codigo", 2313);
		returnIntent.putExtra("demo_premium", item.index >= freeCount);
		returnIntent.putExtra("modo_leccion", modo);
		// The value is 1, 2 or 0, taken in the row order of showHandDialog, or 0 when no hand was
		// asked for.
		returnIntent.putExtra("mano", mano);
		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
	}

	/**
	 * Reads the abre_leccion extra and removes it once read, so it acts once per intent. Imported
	 * paths are skipped, and so is a name with no matching entry. A still-locked premium demo is
	 * ignored without any message.
	 */
	private void openRequestedLesson() {
		if (getActivity() == null || getActivity().getIntent() == null) { return; }
		String requested = getActivity().getIntent().getStringExtra("abre_leccion");
		if (requested == null || ImportaMidi.esRutaImportada(requested)) { return; }
		getActivity().getIntent().removeExtra("abre_leccion");
		if (allDemos == null) { return; }
		for (DemoEntry item : allDemos) {
			if (!requested.equals(item.fileName)) { continue; }
		boolean premium = item.index >= freeCount;
		if (premium && !unlocked[item.index - freeCount]) { return; }
		// Posted to scrollBar so the dialog opens after the current layout pass; isAdded checks
		// that the fragment is still attached when it runs.
		scrollBar.post(() -> { if (isAdded()) { onDemoClicked(item); } });
		return;
		}
	}

	/**
	 * Called at start, after every tab change and after an ad reward. It rebuilds everything from
	 * the asset listings and preferences instead of patching the existing rows.
	 */
	void rebuildDemos() {
		getActivity().getWindowManager().getDefaultDisplay().getRealSize(new Point());

		// Primero reseteo todo y borro los views
		playButtons = null;
		adButtons = null;
		// Clearing the container also removes any old search box. The Search branch below makes a
		// new one.
		listContainer.removeAllViews();
		if (searchBox != null) {
			searchBox = null;
		}

		// Obtengo la lista de ficheros
		String[] baseDemos = null;
		String[] premium = null;
		AssetManager assetManager = getActivity().getResources().getAssets();
		try {
			baseDemos = assetManager.list("music");
			premium = assetManager.list("musicpremium");
		} catch (Exception e) {
		}

		freeCount = baseDemos.length;
		premiumCount = premium.length;

		SharedPreferences settings = getActivity().getSharedPreferences("Preferencias", 0);

		// Marco las desbloqueadas
		if (this.premium) {
			for (int i = 0; i < premiumCount; i++) {
				unlocked[i]=true;
			}
		}
		else
		{
			for (int i = 0; i < premiumCount; i++) {
				unlocked[i]= settings.getBoolean(premiumFiles[i], false);
			}
		}

		String[] allFiles = combineString(baseDemos, premium);

		// Entries are built from this clone, so the same name array serves both the DemoEntry
		// indexes and this.allFiles.
		final String[] copyFiles = allFiles.clone();
		this.allFiles = allFiles;
		if (allFiles.length == 0) {
			Toast toast = Toast.makeText(getActivity(), R.string.no_files, Toast.LENGTH_SHORT);
			// msg
			toast.show();
			return;
		} else {
			SharedPreferences setting = settings;
			SharedPreferences.Editor editor;
			editor = setting.edit();
			editor.putInt("numeroDemosGratis", freeCount);
			editor.putInt("numeroDemosPremium", premiumCount);
			editor.commit();
		}

		// Crear entries para todas las demos con nivel
		allDemos = new ArrayList<>();
		for (int i = 0; i < copyFiles.length; i++) {
			String fileName = copyFiles[i];
			String level = "";
			// Level words are checked in this order and the first match wins. A name with none of
			// them becomes Extended only if it starts with a lowercase e; otherwise it stays
			// empty.
			if (fileName.contains("Beginner")) level = "Beginner";
			else if (fileName.contains("Intermediate")) level = "Intermediate";
			else if (fileName.contains("Advanced")) level = "Advanced";
			else if (fileName.contains("Expert")) level = "Expert";
			else if (fileName.startsWith("e")) level = "Extended";

			// Strips one leading letter and its following spaces, each level word with its
			// trailing space, and the .mid suffix. Example: "b Beginner 03 - Scale.mid" becomes
			// "03 - Scale".
			String sinLetraInicial = fileName.replaceAll("^[a-zA-Z]\\s*", "");
			String title = sinLetraInicial.replace("Beginner ", "")
					.replace("Intermediate ", "")
					.replace("Advanced ", "")
					.replace("Expert ", "")
					.replace(".mid", "")
					.trim();
			allDemos.add(new DemoEntry(fileName, title, level, i));
		}

		String effectiveLevel = (currentLevel != null) ? currentLevel : "Beginner";

		// Search starts from every demo and puts the search box at child 0 of listContainer;
		// filterDemos later keeps that first child when it redraws.
		if (effectiveLevel.equals("Search")) {
			// Busqueda: partir de todas las demos.
			createSearchBox();
			shownDemos = new ArrayList<>(allDemos);
		} else if (effectiveLevel.equals("All")) {
			shownDemos = new ArrayList<>(allDemos);
		} else {
			shownDemos = new ArrayList<>();
			for (DemoEntry item : allDemos) {
				if (item.level.equals(effectiveLevel)) {
					shownDemos.add(item);
				}
			}
		}

		buildList();
	}

	// Selecciona visualmente una pestaña del nivel (pastilla luminosa).
	private void selectLevel(String level) {
		currentLevel = level;
		if (getActivity() != null && !"Search".equals(level)) {
			getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
					.putString("listado_nivel", level).apply();
		}
		if (tabViews == null) { return; }
		int accent = ResourcesCompat.getColor(getResources(), R.color.color_accent, null);
		for (View tab : tabViews) {
			boolean sel = level.equals(tab.getTag());
			// Resource 0 clears the pill background from the tabs that are not selected.
			tab.setBackgroundResource(sel ? R.drawable.indicador_pastilla : 0);
			if (tab instanceof TextView) {
				((TextView) tab).setTextColor(sel ? accent : 0xB3FFFFFF);
			} else if (tab instanceof ImageView) {
				((ImageView) tab).setAlpha(sel ? 1.0f : 0.75f);
			}
		}
	}


	/**
	 * Converts dp to pixels with rounding; 16 at density 2.75 gives 44.
	 */
	private int dp(int v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	/**
	 * Appends one row per shownDemos entry and fills the button arrays at the same positions. It
	 * never clears the container, so callers must remove the old rows first.
	 */
	private void buildList() {
		getResources().getColor(R.color.blanco);
		int textPad=dp(16), savesW=dp(12);
		playButtons = new ImageView[shownDemos.size()];
		adButtons = new ImageView[shownDemos.size()];

		VistasGlass.ViewBatch lote = new VistasGlass.ViewBatch(listContainer);
		for (int i = 0; i < shownDemos.size(); i++) {
			DemoEntry item = shownDemos.get(i);
			String title = item.title, number = "";
			// A title shaped like number, dash, text is split so the number goes into the badge:
			// "03 - Scale" gives badge 03 and title Scale. Any other title gets a note badge.
			java.util.regex.Matcher numero = java.util.regex.Pattern
					.compile("^(\\d+)\\s*-\\s*(.+)$").matcher(item.title);
			if (numero.matches()) {
				number = numero.group(1);
				title = numero.group(2);
			}
			boolean demoPremium = item.index >= freeCount;
			// Only a premium entry can be locked, and only when its slot, index minus freeCount,
			// is false.
			boolean locked = demoPremium && !unlocked[item.index - freeCount];

			LinearLayout row = VistasGlass.createRow(getActivity());

			String badgeText = number.isEmpty() ? "♪" : number;
			row.addView(VistasGlass.createBadge(getActivity(), badgeText));

			// Bloque con titulo y estrellas
			int stars = LessonProgress.getBestStars(getActivity(), item.fileName);
			// A locked row shows no star text; rows with at least one star get a different color.
			View titulo = VistasGlass.createTitleBlock(getActivity(), title,
					locked ? null : LessonProgress.starsText(stars),
					stars > 0 ? 0xFF4DD0E1 : 0x40FFFFFF);
			row.addView(titulo);

			// Icono de una/dos manos.
			boolean dosManos = MidiScore.isTwoHandLesson(getActivity(), item.fileName);
			ImageView iconoManos = new ImageView(getActivity());
			int sizeManos = VistasGlass.dpToPx(getActivity(), 22);
			LinearLayout.LayoutParams pManos = new LinearLayout.LayoutParams(sizeManos, sizeManos);
			pManos.leftMargin = VistasGlass.dpToPx(getActivity(), 8);
			iconoManos.setLayoutParams(pManos);
			iconoManos.setImageResource(dosManos ? R.drawable.ic_leccion_dos_manos : R.drawable.ic_lista_una_mano);
			iconoManos.setColorFilter(0x8CFFFFFF);
			iconoManos.setContentDescription(getString(
					dosManos ? R.string.leccion_dos_manos : R.string.leccion_mano_derecha));
			if (locked) iconoManos.setAlpha(0.55f);
			row.addView(iconoManos);

			ImageView playButton = VistasGlass.createIconView(getActivity(), R.drawable.ui_pshd_topbar_play, 0xFF4DD0E1);
			ImageView adButton = VistasGlass.createIconView(getActivity(), R.drawable.ui_pshd_listado_anuncio, 0xFFFFC107);

			playButtons[i] = playButton;
			adButtons[i] = adButton;

			// A locked row dims its title and badge and shows only the ad button; an unlocked row
			// shows only play.
			if (locked) {
				titulo.setAlpha(0.55f);
				row.getChildAt(0).setAlpha(0.55f);
				row.addView(adButton); // bloqueada: solo el anuncio
			} else {
				row.addView(playButton); // desbloqueada: solo el play
			}

			ImageView botonVisible = locked ? adButton : playButton;
			// Tapping anywhere on the row sends the visible button to onClick, so it follows the
			// same path as tapping that button.
			row.setOnClickListener(view -> onClick(botonVisible));
			playButton.setOnClickListener(this);
			adButton.setOnClickListener(this);

			lote.addCell(row);
		}
		lote.fillRow();
	}

	/**
	 * Lets dialog content scroll when it is taller than the dialog; fillViewport stretches short
	 * content to fill the space.
	 */
	private static View wrapInScroll(LinearLayout content) {
		ScrollView scroll = new ScrollView(content.getContext());
		scroll.setFillViewport(true);
		scroll.setVerticalScrollBarEnabled(true);
		scroll.addView(content);
		return scroll;
	}

	private static LinearLayout createDialogLayout(Context ctx) {
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		int p = VistasGlass.dpToPx(ctx, 20);
		root.setPadding(p, VistasGlass.dpToPx(ctx, 6), p, 0);
		return root;
	}

	private static TextView createDialogTitle(Context ctx, String text) {
		TextView tv = new TextView(ctx);
		tv.setText(text);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tv.setTextColor(0xFFFFFFFF);
		// The TAG_FIJA tag makes scaleTextRecursive skip this title.
		tv.setTag(TAG_FIJA); // no se escala con la accesibilidad
		int p = VistasGlass.dpToPx(ctx, 20);
		tv.setPadding(p, VistasGlass.dpToPx(ctx, 18), p, VistasGlass.dpToPx(ctx, 4));
		return tv;
	}

	// Recorre la jerarquía reajustando el tamaño de los TextView, salvo los marcados como fijos.
	private static void scaleTextRecursive(View v, DisplayMetrics metrics) {
		if (v instanceof TextView && !TAG_FIJA.equals(v.getTag())) {
			TextView tv = (TextView) v;
			float px;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				// API 34+: deriva el valor en sp a partir de los px actuales
				px = TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, tv.getTextSize(), metrics);
			} else {
				float fontScale = tv.getResources().getConfiguration().fontScale;
				px = tv.getTextSize() / (metrics.density * fontScale);
			}
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, px);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				scaleTextRecursive(vg.getChildAt(i), metrics);
			}
		}
	}

	// Escala un diálogo recién mostrado si la escala de fuente es mayor que 1.
	static void applyFontScale(AlertDialog dialog) {
		if (dialog == null || dialog.getWindow() == null) return;
		DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
		if (dialog.getContext().getResources().getConfiguration().fontScale <= 1.0f) return;
		scaleTextRecursive(dialog.getWindow().getDecorView(), metrics);
	}

	/**
	 * onAction receives escuchar, aprender or jugar. The one-element array lets row callbacks,
	 * which are created before the dialog exists, dismiss it once dialog[0] has been assigned.
	 */
	static AlertDialog showLessonDialog(Activity activity, String title, String fileName, Consumer<String> onAction) {
		final AlertDialog[] dialog = new AlertDialog[1];
		LinearLayout root = createDialogLayout(activity);

		root.addView(createModeSwitch(activity));

		root.addView(createMenuRow(activity, R.drawable.ic_leccion_escuchar,
				activity.getString(R.string.leccion_escuchar), null, null, () -> {
					if (dialog[0] != null) dialog[0].dismiss();
					onAction.accept("escuchar");
				}));

		for (String modo : new String[]{"aprender", "jugar"}) {
			boolean learn = modo.equals("aprender");
			root.addView(createMenuRow(activity,
					learn ? R.drawable.ic_leccion_aprender : R.drawable.ic_leccion_jugar,
					activity.getString(learn ? R.string.leccion_aprender : R.string.leccion_jugar),
					fileName, learn ? "aprender" : "jugar",
					() -> {
						if (dialog[0] != null) dialog[0].dismiss();
						onAction.accept(modo);
					}));
		}

		// Botón neutro: calibrar al jugar
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setCustomTitle(createDialogTitle(activity, title));
		builder.setView(wrapInScroll(root));
		builder.setNegativeButton(android.R.string.cancel, null);
		// The neutral button saves calibrar_al_jugar and then continues exactly as if play had
		// been chosen.
		builder.setNeutralButton(R.string.calibrar_enlace, (d, which) -> {
			activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
					.putBoolean("calibrar_al_jugar", true).apply();
			onAction.accept("jugar");
		});
		dialog[0] = DialogoGlass.muestraDialogoGlass(builder);
		// Runs after the dialog is shown, re-applying the color to the score lines tagged
		// TAG_CYAN.
		colorCyanText(root);
		applyFontScale(dialog[0]);
		return dialog[0];
	}

	private static final String KEY_VISTA_PARTITURA = "vista_leccion_partitura";

	static AlertDialog showHandDialog(Activity activity, Consumer<Integer> onHand) {
		final AlertDialog[] dialog = new AlertDialog[1];
		LinearLayout root = createDialogLayout(activity);
		// Row order and callback values are parallel: tapping the first row passes 1, the second 2
		// and the third 0.
		int[] manos = {1, 2, 0};
		int[] iconos = {R.drawable.ic_leccion_mano_derecha, R.drawable.ic_leccion_mano_izquierda,
				R.drawable.ic_leccion_dos_manos};
		int[] nombres = {R.string.leccion_mano_derecha, R.string.leccion_mano_izquierda,
				R.string.leccion_dos_manos};
		for (int i = 0; i < manos.length; i++) {
			int hand = manos[i];
			root.addView(createMenuRow(activity, iconos[i], activity.getString(nombres[i]),
					null, null, () -> {
						if (dialog[0] != null) dialog[0].dismiss();
						onHand.accept(hand);
					}));
		}
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setTitle(R.string.leccion_que_mano);
		builder.setView(wrapInScroll(root));
		builder.setNegativeButton(android.R.string.cancel, null);
		dialog[0] = DialogoGlass.muestraDialogoGlass(builder);
		applyFontScale(dialog[0]);
		return dialog[0];
	}

	/**
	 * Returns true when the user has never chosen a view.
	 */
	static boolean isScoreViewSaved(Context ctx) {
		return ctx.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
				.getBoolean(KEY_VISTA_PARTITURA, true);
	}

	// Fila de elección de vista (partitura o teclado) sobre el selector de modo.
	private static View createModeSwitch(Activity activity) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rp.bottomMargin = VistasGlass.dpToPx(activity, 5);
		row.setLayoutParams(rp);

		int[] nombres = {R.string.vista_partitura, R.string.vista_teclado};
        TextView[] segmentos = new TextView[2];
        for (int i = 0; i < 2; i++) {
			boolean partitura = (i == 0);
			TextView segmento = new TextView(activity);
			segmento.setText(nombres[i]);
			segmento.setTextSize(14);
			segmento.setGravity(Gravity.CENTER);
			segmento.setSingleLine(true);
			int ph = VistasGlass.dpToPx(activity, 16), pv = VistasGlass.dpToPx(activity, 4);
			segmento.setPadding(ph, pv, ph, pv);
			LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
			if (partitura) sp.rightMargin = VistasGlass.dpToPx(activity, 6);
			segmento.setLayoutParams(sp);
			segmento.setOnClickListener(v -> {
				activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
						.putBoolean(KEY_VISTA_PARTITURA, partitura).apply();
				updateModeButtons(segmentos, partitura);
			});
			segmentos[i] = segmento;
			row.addView(segmento);
		}
		updateModeButtons(segmentos, isScoreViewSaved(activity));
		row.post(() -> updateModeButtons(segmentos, isScoreViewSaved(activity)));
		return row;
	}

	private static void updateModeButtons(TextView[] botones, boolean partitura) {
		for (int i = 0; i < botones.length; i++) {
			// A segment is selected when "is first" equals partitura; with partitura false,
			// segment 1 gets the pill.
			boolean sel = (i == 0) == partitura;
			botones[i].setBackgroundResource(sel
					? R.drawable.indicador_pastilla : R.drawable.silueta_boton_redondeado);
			botones[i].setTextColor(sel
					? 0xFF4DD0E1 : 0xB3FFFFFF);
		}
	}

	// Fila de menú del diálogo: icono en un aro + texto. Si hay levelDemo+modoLeccion muestra también su mejor puntuación y estrellas.
	private static View createMenuRow(Context ctx, int iconRes, String label,
									  String levelDemo, String modoLeccion, Runnable onTap) {
		LinearLayout row = VistasGlass.createRow(ctx);
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rp.bottomMargin = VistasGlass.dpToPx(ctx, 6);
		row.setLayoutParams(rp);
		row.setMinimumHeight(VistasGlass.dpToPx(ctx, 52));

		ImageView icon = new ImageView(ctx);
		int iconSize = VistasGlass.dpToPx(ctx, 38);
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(iconSize, iconSize);
		ip.rightMargin = VistasGlass.dpToPx(ctx, 12);
		icon.setLayoutParams(ip);
		icon.setImageResource(iconRes);
		icon.setColorFilter(0xFF4DD0E1);
		int pad = VistasGlass.dpToPx(ctx, 9);
		icon.setPadding(pad, pad, pad, pad);
		android.graphics.drawable.GradientDrawable ring = new android.graphics.drawable.GradientDrawable();
		ring.setShape(android.graphics.drawable.GradientDrawable.OVAL);
		ring.setColor(0x1F4DD0E1);
		ring.setStroke(VistasGlass.dpToPx(ctx, 1), 0x594DD0E1);
		icon.setBackground(ring);
		row.addView(icon);

		String scoreLine = null;
		if (modoLeccion != null) {
			int pct = LessonProgress.getPercent(ctx, levelDemo, modoLeccion);
			int stars = LessonProgress.getLessonStars(ctx, levelDemo, modoLeccion);
			// A line appears if a percent is stored (pct >= 0) or any stars exist. With pct 80 it
			// reads the star text, two spaces, then 80 and a non-breaking space before %.
			if (pct >= 0 || stars > 0) {
				scoreLine = LessonProgress.starsText(stars) + (pct >= 0
						? String.format(Locale.getDefault(), "  %d\u00A0%%", pct) : "");
			}
		}
		row.addView(VistasGlass.createTitleBlock(ctx, label, null, 0));
		if (scoreLine != null) {
			TextView score = new TextView(ctx);
			score.setText(scoreLine);
			score.setTextColor(0xFF4DD0E1);
			score.setTextSize(12);
			score.setSingleLine(true);
			// The TAG_CYAN tag lets colorCyanText find and recolor this view after the dialog is
			// shown.
			score.setTag(TAG_CYAN);
			LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			sp.leftMargin = VistasGlass.dpToPx(ctx, 8);
			score.setLayoutParams(sp);
			row.addView(score);
		}

		ImageView arrow = new ImageView(ctx);
		int arrowSize = VistasGlass.dpToPx(ctx, 20);
		LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(arrowSize, arrowSize);
		ap.leftMargin = VistasGlass.dpToPx(ctx, 8);
		arrow.setLayoutParams(ap);
		arrow.setImageResource(R.drawable.ic_arrow_right);
		arrow.setColorFilter(0x66FFFFFF);
		row.addView(arrow);

		row.setOnClickListener(v -> onTap.run());
		return row;
	}

	/**
	 * Walks the whole view tree and colors every TextView tagged TAG_CYAN.
	 */
	private static void colorCyanText(View view) {
		if (TAG_CYAN.equals(view.getTag()) && view instanceof TextView) {
			((TextView) view).setTextColor(0xFF4DD0E1);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) { colorCyanText(group.getChildAt(i)); }
		}
	}

	private int getScrollPosition() {
		// Search always reports 0, so a position inside a filtered list is never restored into a
		// tab.
		if ("Search".equals(currentLevel)) { return 0; } // en búsqueda no hay scroll guardado
		return scrollBar.paraGuardar();
	}

	/**
	 * Keeps the titles that contain the query, ignoring case, and refills shownDemos in place. An
	 * empty query keeps every demo. Only the views after child 0 are removed, so the search box
	 * and its text survive the redraw.
	 */
	private void filterDemos(String query) {
		String lower = query.toLowerCase();
		shownDemos.clear();
		for (DemoEntry item : allDemos) {
			if (item.title.toLowerCase().contains(lower)) {
				shownDemos.add(item);
			}
		}
		// Limpiar lista actual y reconstruir
		listContainer.removeViews(1, listContainer.getChildCount() - 1);
		buildList();
	}

	/**
	 * The box becomes the first child of listContainer; its margins are raw pixels, not dp.
	 */
	private void createSearchBox() {
		searchBox = new EditText(getActivity());
		searchBox.setHint(getString(R.string.search_hint));
		searchBox.setTextColor(getResources().getColor(R.color.blanco));
		searchBox.setHintTextColor(getResources().getColor(brirora.lib.showcase.R.color.black_overlay_showcase));
		searchBox.setGravity(Gravity.CENTER);
		searchBox.requestFocus();
		LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		searchParams.setMargins(40, 16, 16, 40);
		searchBox.setLayoutParams(searchParams);
		listContainer.addView(searchBox);

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Filtering runs after every edit, including deletions.
				filterDemos(s.toString());
			}
		});
	}

	// Concatena dos arrays de String
	public static String[] combineString(String[] first, String[] second) {
		int length = first.length + second.length;
		String[] result = new String[length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static FragmentoDemos newInstance() {
		return new FragmentoDemos();
	}

}
