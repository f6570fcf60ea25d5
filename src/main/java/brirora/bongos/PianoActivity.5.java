package brirora.bongos;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import brirora.lib.metronome.Metronome;
import brirora.lib.selectorinstrumento.ParametrosInstrumentos;
import brirora.lib.selectorinstrumento.SelectorInstrumento;
import brirora.lib.showcase.MaterialShowcaseSequence;
import brirora.lib.showcase.MaterialShowcaseView;
import brirora.lib.showcase.ShowcaseConfig;
import brirora.lib.splash.MyAnimationController;
import brirora.piano.solo.hd.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import java.util.ArrayList;
import java.util.List;

import utilidades.ConstantesYBancos;
import utilidades.ControlVoto;
import utilidades.Cuadrado;
import utilidades.JSONParametros;

/**
 * Main keyboard screen. It handles the toolbar buttons and the results of the play list,
 * instrument and effect selectors, voting and the premium purchase.
 */
public class PianoActivity extends AppCompatActivity implements View.OnClickListener {
	ToggleButton recordToggle;
	ToggleButton playToggle;
	Boolean modoMayorActivo;
	Boolean anuncioBloqueado;
	ToggleButton metronomeToggle;
	ToggleButton sustainToggle;
	float anchoTecla;
	int contadorToques;
	Metronome metronome;
	private boolean reanudado;
	ClaseMidi midiPlayer;
	List listaDetallesSku;
	String skuId;
	JSONParametros parametrosJson;
	List listItems;
	Cuadrado[] lowerKeysRight;
	MidiIn midiIn;
	private Handler handler;
	Boolean billingConectado;
	Boolean esPremium;
	MyApplication app;
	int[] notasActivas;
	private MyAnimationController animationController;
	private BillingClient billingClient;
	boolean esBloqueado;

	Button botonMezclar;


	/**
	 * Builds a single-step showcase on the play toggle, shown after 200 ms. Touching the target
	 * dismisses it.
	 */
	public void muestraSiProcedeTipInicial() {

		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(200);

		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "tutorial");
		sequence.setConfig(config);

		sequence.addSequenceItem(
				new MaterialShowcaseView.Builder(this)
						.setTarget(playToggle)
						.setShapePadding(25)
						.setDismissText(getResources().getString(brirora.lib.votarlib.R.string.votar_ok))
						.setContentText(getResources().getString(brirora.lib.showcase.R.string.showcase_lessons_content))
						.setTitleText(getResources().getString(brirora.lib.showcase.R.string.showcase_lessons_title))
						.withCircleShape()
						.setDismissOnTargetTouch(true)
						.setTargetTouchable(true)
						.build()
		);

		sequence.start();


	}


	/**
	 * Dispatches on request code. Each code must match the one used by the matching
	 * startActivityForResult or muestraPantallaInstrumentos call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean backpressed;
		// Code 11 is the play-list request started from the play button; data is read without a
		// null check, so a RESULT_OK reply must carry an intent.
		if (requestCode == 11) { //el click vuelve de playear mi música o hace uno simple
			if (resultCode == Activity.RESULT_OK) {
				// A consent-change request returns before the file name is read, and both toggles
				// are restored so the user can try again.
				if (data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado, false)) { //pedimos cambiar el consentimiento 
					compruebaConsentimiento(true);
					playToggle.setChecked(false);
					playToggle.setEnabled(true);
					recordToggle.setEnabled(true);
					return;
				}

				// codigo falls back to 0 when the extra is missing.
				int codigo = data.getIntExtra("codigo", 0); //buscamos el código


				// Both toggles stay disabled and unchecked from here on, even when backpressed is
				// true and no playback thread starts.
				playToggle.setEnabled(false);
				recordToggle.setEnabled(false);
				recordToggle.setChecked(false);
				playToggle.setChecked(false);

				String nombreFicheroReproducir = data.getStringExtra("nombre_archivo");
				backpressed = data.getBooleanExtra("backpressed", false);
				boolean demoPremium = data.getBooleanExtra("demo_premium", false);
				// The chosen file name is stored before PhaseDemo starts, and it is stored even
				// when the list was left with back.
				SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
				SharedPreferences.Editor editorfaupdation = prefs.edit();
				editorfaupdation.putString("nombre_archivo_reproducir", nombreFicheroReproducir);
				editorfaupdation.apply();


				if (!backpressed) {
					// PhaseDemo runs on its own thread, so this callback returns at once instead
					// of blocking the UI thread during playback.
					Thread myThread = new Thread(new PhaseDemo(this, codigo, demoPremium));
					myThread.start();
				}
			} else {
				playToggle.setChecked(false);
				playToggle.setEnabled(true);
				recordToggle.setEnabled(true);
				// Clearing anuncioBloqueado makes the next play tap open the list again instead of
				// taking the stop branch.
				anuncioBloqueado = false;
			}
		} else if (requestCode == 358) {
			ConstantesYBancos.Logg("se pide cambio de instrumento");
			if (resultCode == Activity.RESULT_OK) {
				boolean instrumentovip = data.getBooleanExtra("pulsado_vip", false);
				ConstantesYBancos.Logg("instrumentovip es " + instrumentovip);
				if (instrumentovip) {
					showVipPrompt();
				} else {
					if (data.getBooleanExtra(ConstantesYBancos.claveDialogoPersonalizado, false)) { //pedimos cambiar el consentimiento 
						compruebaConsentimiento(true);
					} else {
						// The instrument loads through app.ejecutaTask, and the interstitial check
						// below runs without waiting for the load to finish.
						app.ejecutaTask(new Runnable() {
							@Override
							public void run() {
								cargaInstrumentoElegido();
							}
						});
						muestraSiProcedeInterstitial();
					}


				}
			}


		} else if (requestCode == 359) {
			if (resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra(ConstantesYBancos.claveDeterminarVotarSocial, false)) {
					ControlVoto.pideVoto(true, this, this);
				}
			}
		} else if (requestCode == 769) {
			muestraSiProcedeInterstitial();
		} else if (requestCode == 765) { //canción importada de usuario
			if (resultCode == RESULT_OK) {
				String nombre_archivo = data.getStringExtra("nombre_archivo");
				midiPlayer.cargaFuenteToquesUsuario(nombre_archivo,true);
			}
		} else if (requestCode == 770) {
			// The key views are rebuilt for any result code, including a cancelled one.
			createKeyViews();
		} else if (requestCode == 766) { //se pulsa para pedir premium
			try {
				// billingConectado is a Boolean, so a null value throws while unboxing and the
				// catch below shows the "Error" toast.
				if ((resultCode == Activity.RESULT_OK) && (billingConectado)) {
					// Cached SKU details are reused, and only the first entry is ever bought.
					if (listaDetallesSku != null && listaDetallesSku.size() != 0) {
						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
								.setSkuDetails((SkuDetails) listaDetallesSku.get(0))
								.build();
						BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);
						responseCode.getResponseCode();
					} else {
						// With nothing cached, fresh lists are built holding just skuId, and the
						// purchase starts from the async reply.
						listItems = null;
						listaDetallesSku = null;
						listItems = new ArrayList();
						listaDetallesSku = new ArrayList();
						listItems.add(skuId);
						SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
						params.setSkusList(listItems).setType("inapp");
						billingClient.querySkuDetailsAsync(params.build(),
								new SkuDetailsResponseListener() {
									@Override
									public void onSkuDetailsResponse(BillingResult billingResult,
											List skuDetailsList) {
										// Process the result.

										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											for (int i = 0; i < skuDetailsList.size(); ++i) {
												listaDetallesSku.add(skuDetailsList.get(i));
												// The price is saved only for the entry whose SKU
												// equals skuId.
												if ((((SkuDetails) skuDetailsList.get(i))).getSku().compareTo(skuId) == 0) {
													SharedPreferences preferencias = getSharedPreferences(
															"Preferencias", MODE_PRIVATE);
													SharedPreferences.Editor editor = preferencias.edit();
													editor.putString("precioPremium",
															((SkuDetails) skuDetailsList.get(i)).getPrice());
													editor.apply();
												}

												//ahora tenemos que lanzar la pantalla de compra
												BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
														.setSkuDetails((SkuDetails) listaDetallesSku.get(0))
														.build();
												BillingResult responseCode = billingClient.launchBillingFlow(PianoActivity.this, billingFlowParams);
												responseCode.getResponseCode();
											}
										}
									}
								}
						);
					}
				}
			} catch (Exception ex) {
				Toast.makeText(this.getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2317) { // entramos en elección fx fondo
			ConstantesYBancos.Logg("BBB pues entramos en eleccionfx");
			// The chosen effect is read from preferences under "fx_elegido", the pack key set in
			// the fxButton case, rather than from the intent.
			if (resultCode == RESULT_OK) {
				SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
				int eleccion_efecto = prefs.getInt("fx_elegido", 0);
				// The cases 1000 to 1003 are the ids passed to anadeInstrumento in the fxButton
				// case. The default 0 matches no case, so nothing opens.
				switch (eleccion_efecto) {
					case 1000: //efecto elegido es EC
						startActivity(new Intent(this, Ecualizador.class));
						break;
					case 1001: //efecto elegido es delay
						startActivity(new Intent(this, Delay.class));
						break;
					case 1002: //efecto elegido es reverb
						// The flag is written only once, the first time reverb is picked.
						if (!prefs.getBoolean("isActivadoAlgunaVezReverb", false)) {

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("isActivadoAlgunaVezReverb", true);
							editor.apply();

						}



						// The array order must match the index stored as tipoReverb, and index 0
						// (disabled) is the default.
						String[] reverbOptions =
								{
										getResources().getString(R.string.reverb_disabled),
										getResources().getString(R.string.reverb_small_room),
										getResources().getString(R.string.reverb_medium_room),
										getResources().getString(R.string.reverb_large_room),
										getResources().getString(R.string.reverb_church),
										getResources().getString(R.string.reverb_cathedral),

								};
						int tiporeverb = prefs.getInt("tipoReverb", 0);
						androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
						builder.setSingleChoiceItems(reverbOptions, tiporeverb, new ReverbOptionListener(this, prefs
						));
						builder.show();
						break;
					case 1003:
						startActivity(new Intent(this, Compresor.class));
						break;
				}
				ConstantesYBancos.Logg("Has elegido efecto " + eleccion_efecto);

			} else {
				ConstantesYBancos.Logg("No has elegido ningún efecto");
			}
		}
	}



	/**
	 * Dispatches toolbar taps by view id. Sustain, record and play also change which other toggles
	 * are enabled.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.sustainButton:
				// reanudado keeps the sustain state, and botonMezclar is enabled only while
				// sustain is on.
				reanudado = sustainToggle.isChecked();
				if (reanudado) {
					botonMezclar.setEnabled(true);
					midiPlayer.cambiaPedal(true, false);
				} else {
					// When sustain is released, sounding notes from both sources are stopped
					// before the pedal is turned off, so no note keeps ringing.
					midiPlayer.paraTodasNotas();
					midiIn.paraTodasNotasMac();
					midiPlayer.cambiaPedal(false, false);
					botonMezclar.setEnabled(false);
				}
				break;

			case R.id.metronomeButton:
				// If the metronome is playing, a tap stops it and unchecks the toggle. Otherwise
				// the dialog gets the toggle so it can set it itself.
				if (!metronome.isPlayingMetronome()) {
					metronome.muestraDialogoMetronomo(this, metronomeToggle);
				} else {

					metronome.setEstaPlayingMetronome(false);

					metronomeToggle.setChecked(false);

				}
				break;
			case R.id.handButton:
				midiPlayer.paraTodasNotas();
				midiIn.paraTodasNotasMac();
				break;
			case R.id.record:
				// modoMayorActivo tracks recording, which always starts at a fixed tempo of 120.
				// Play stays disabled while recording.
				if (!modoMayorActivo) {
					int tempo = 120;
					midiPlayer.iniciaArchivoMidi(tempo); // iniciamos la grabación
					modoMayorActivo = true;
					playToggle.setEnabled(false);
				} else {
					modoMayorActivo = false;
					playToggle.setEnabled(true);
					// A file is written only if at least one key was recorded; an empty take only
					// shows a toast.
					if (midiPlayer.dimeNumeroTeclasGrabadas() != 0) { //hemos grabado algo

						midiPlayer.grabaArchivoMidi();
					} else { //no se ha tocado nada

						Toast.makeText(getApplicationContext(), R.string.no_sound,
								Toast.LENGTH_SHORT).show();
						playToggle.setEnabled(true);

					}

				}
				break;
			case R.id.play://Play
				// anuncioBloqueado selects the action: when false a tap opens the play list, and
				// when true it stops playback.
				if (!anuncioBloqueado) { //pedimos ListadoPlay

					// Both toggles are locked until the play-list result arrives in
					// onActivityResult with code 11.
					playToggle.setChecked(true); //marcamos en programa que estamos en play
					playToggle.setEnabled(false);
					recordToggle.setEnabled(false);
					Intent intent = new Intent(this, ListadoPlayParaFragmentos.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, 11);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				} else {    //paramos la reproducción
					if (anuncioBloqueado) {


						midiPlayer.paraStreamReproduccion();
						quitaTeclasRemanentesConDelay(250);
						midiIn.paraTodasNotasMac();
						anuncioBloqueado = false;
						recordToggle.setEnabled(true);
						muestraSiProcedeInterstitial();
					}
				}
				break;

			case R.id.selectorInstrumento:

				SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
				// The premium flag is read again from preferences each time, so a purchase shows
				// up without restarting the activity.
				esPremium = prefs.getBoolean("premium", false);


				String archivoLog = prefs.getString("sfusuario", "");

				ParametrosInstrumentos prueba = new ParametrosInstrumentos();
				prueba.setCodigoRewarded("ca-app-pub-0000000000000000/0000000000");
				prueba.setArchivoUsuario(archivoLog);
				prueba.setClavePack("pack_elegido");
				prueba.setClaveDialogoPersonalizado(ConstantesYBancos.claveDialogoPersonalizado);
				prueba.setEsVIP(esPremium);
				prueba.setPortrait(false);
				prueba.setMostrarCategoriaPrincipal(false);
				SelectorInstrumento selectorInstrumento = new SelectorInstrumento(this, prueba);

				selectorInstrumento.addCategoria(0, R.string.main_category, true, -1);
				selectorInstrumento.addCategoria(2, R.string.subcategory_keyboard, false, 0);
				selectorInstrumento.addCategoria(3, R.string.subcategory_strings, false, 0);
				selectorInstrumento.addCategoria(4, R.string.subcategory_wind, false, 0);
				selectorInstrumento.addCategoria(5, R.string.subcategory_others, false, 0);
				selectorInstrumento.addCategoria(1, R.string.subcategory_all, false, 0);


				//Todos los instrumentos
				selectorInstrumento.anadeInstrumento(0, 0, getString(R.string.instrumento_piano), R.drawable.grand_piano, false, false, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(1, 1, getString(R.string.instrumento_bright_piano), R.drawable.grand_piano_bright, false, esBloqueado, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(2, 2, getString(R.string.instrumento_piano_electrico), R.drawable.electric_piano, false, esBloqueado, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(3, 3, getString(R.string.harpsichord), R.drawable.harpsichord, false, esBloqueado, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(4, 4, getString(R.string.instrumento_fmpiano), R.drawable.hellertion, true, false, R.raw.fm_piano, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(5, 5, getString(R.string.synthesizer), R.drawable.synthesizer, false, esBloqueado, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(6, 6, getString(R.string.instrumento_organo), R.drawable.pipe_organ, false, false, 0, 0, 1, 2);
				selectorInstrumento.anadeInstrumento(7, 7, getString(R.string.classical_guitar), R.drawable.icon_guitar_classical, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(8, 8, getString(R.string.distortedguitar), R.drawable.icono_blr_guitarra_overdrive, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(9, 9, getString(R.string.acousticguitar), R.drawable.icono_blr_guitarra_acustica, true, false, R.raw.demo_guitar_accoustic, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(12, 12, getString(R.string.harp), R.drawable.harp, true, false, R.raw.harp, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(14, 14, getString(R.string.violin), R.drawable.icon_piano_violin, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(18, 18, getString(R.string.sitar), R.drawable.sitar, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(19, 19, getString(R.string.banjo), R.drawable.banjo, false, esBloqueado, 0, 0, 1, 3);
				selectorInstrumento.anadeInstrumento(13, 13, getString(R.string.instrumento_sax), R.drawable.alto_saxophone, false, esBloqueado, 0, 0, 1, 4);
				selectorInstrumento.anadeInstrumento(16, 16, getString(R.string.clarinet), R.drawable.alto_clarinet, false, esBloqueado, 0, 0, 1, 4);
				selectorInstrumento.anadeInstrumento(20, 20, getString(R.string.tuba), R.drawable.icon_blr_tuba, false, esBloqueado, 0, 0, 1, 4);
				selectorInstrumento.anadeInstrumento(10, 10, getString(R.string.xylophone), R.drawable.xylophone, false, esBloqueado, 0, 0, 1, 5);
				selectorInstrumento.anadeInstrumento(11, 11, getString(R.string.ochobit), R.drawable.portable_gaming_device, true, false, R.raw.game_bits, 0, 1, 5);
				selectorInstrumento.anadeInstrumento(15, 15, getString(R.string.accordion), R.drawable.accordion, false, esBloqueado, 0, 0, 1, 5);
				selectorInstrumento.anadeInstrumento(17, 17, getString(R.string.choir), R.drawable.group, true, false, R.raw.choirs, 0, 1, 5);

				// 358 is the request code handled in onActivityResult, and the result is loaded
				// there.
				selectorInstrumento.muestraPantallaInstrumentos(358, 6);
				break;


			case R.id.fxButton:

				ParametrosInstrumentos param = new ParametrosInstrumentos();
				param.setClavePack("fx_elegido");
				param.setCentrado(true);
				param.setMostrarCategoriaPrincipal(false);

				SelectorInstrumento selectorInstrumento2 = new SelectorInstrumento(this, param);

				selectorInstrumento2.addCategoria(0, R.string.accordion, true, -1);
				selectorInstrumento2.addCategoria(1, R.string.fx, false, 0);

				selectorInstrumento2.anadeInstrumento(1000, 1000, getResources().getString(R.string.equalization), R.drawable.efecto_ecualiz, false, false, 0, 0, 1);

				selectorInstrumento2.anadeInstrumento(1001, 1001, getResources().getString(R.string.delay_sin_ms), R.drawable.efecto_delay, false, false, 0, 0, 1);

				selectorInstrumento2.anadeInstrumento(1002, 1002, getResources().getString(R.string.reverb), R.drawable.efecto_reverb, false, false, 0, 0, 1);

				selectorInstrumento2.anadeInstrumento(1003, 1003, getResources().getString(R.string.compressor), R.drawable.efecto_compresor, false, false, 0, 0, 1);


				// 2317 is the request code whose handler reads "fx_elegido" and opens the chosen
				// effect.
				selectorInstrumento2.muestraPantallaInstrumentos(2317, 4);
				break;
			case R.id.zoomButton:
				muestraZoom();
				break;

			case R.id.modo_piano:
				//mostramos selector de modo: solo, auto chords, 2 pianos
				animationController.setVisible(true, 0);
				// The array index is the value stored as "selected_mode": 0 solo, 1 auto chords, 2
				// two pianos.
				String[] opcionesModo = new String[]{getString(R.string.modo_solo), getString(R.string.modo_autochords), getString(R.string.modo_dos_pianos)};
				int seleccionActual = getSharedPreferences("Preferencias", MODE_PRIVATE).getInt("selected_mode", 0);
				androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
				alertBuilder.setTitle(getResources().getString(R.string.select_mode))
						.setSingleChoiceItems(opcionesModo, seleccionActual, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
								// The choice is saved before the layout changes, so
								// "selected_mode" always matches what is shown.
								editor.putInt("selected_mode", which);
								editor.apply();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										estableceVisibilidadModos(which);
										animationController.setVisible(false, 800);
									}
								});
								dialog.dismiss();
							}
						});
				androidx.appcompat.app.AlertDialog dialog = alertBuilder.create();
				dialog.show();
				break;

		}

	}



}
