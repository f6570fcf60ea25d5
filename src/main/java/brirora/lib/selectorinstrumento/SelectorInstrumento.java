/*
 * Builds and runs an item picker in two roles. In the caller's process, an instance made with the
 * two-argument constructor collects categories and items and packs them as Serializable extras.
 * The instance the system creates reads them back in onCreate and draws one tab per shown
 * category, plus a grid of that category's items. A tap on a cell goes, by the item's state, to
 * the VIP offer, the rewarded-ad unlock or the choice itself, and each of these ends by setting a
 * result and finishing. Picked values and unlock flags share the "Preferencias" store, keyed from
 * clavePack.
 */
package brirora.lib.selectorinstrumento;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import brirora.lib.anuncios.GestorAnuncios;
import brirora.piano.solo.hd.R;

/**
 * Instrument / effect picker. The caller builds it with new SelectorInstrumento(activity, params),
 * adds categories and items and calls muestraPantallaInstrumentos(requestCode, columns); the same
 * class is the screen that then opens. A tap on an item writes its value to the int preference
 * named by setClavePack (in "Preferencias") and returns RESULT_OK. Locked items need a rewarded ad
 * unless the user is VIP; VIP-only items play their demo sound and offer VIP, and the VIP button
 * returns "pulsado_vip".
 */
public class SelectorInstrumento extends AppCompatActivity implements View.OnClickListener {

    /**
     * A tab: id is the value that items list in their categorias and also the tab view's tag, and
     * nombre is a string resource id handed to setText.
     */
    static class Categoria implements Serializable {
        int id;
        int nombre;
        boolean principal;

        Categoria(int id, int nombre, boolean principal) {
            this.id = id;
            this.nombre = nombre;
            this.principal = principal;
        }
    }

    /**
     * Data for one grid cell; it is Serializable because the whole list crosses to the screen as a
     * single intent extra.
     */
    static class Instrumento implements Serializable {
        int id;
        int valor;
        String nombre;
        int icono;
        boolean soloVip;
        boolean bloqueado;
        int sonidoDemo;
        int[] categorias;

        /**
         * Linear scan of the item's own category list; an item added with no categories is in none
         * of them and never appears in the grid.
         */
        boolean estaEn(int categoria) {
            for (int c : categorias) {
                if (c == categoria) {
                    return true;
                }
            }
            return false;
        }
    }

    // Lado del que llama
    Activity actividad;
    /**
     * These are filled on the caller side before muestraPantallaInstrumentos; on the screen
     * instance onCreate replaces them with the copies read from the intent.
     */
    ParametrosInstrumentos parametros;
    ArrayList<Categoria> categorias = new ArrayList<>();
    ArrayList<Instrumento> instrumentos = new ArrayList<>();

    // Lado de la pantalla
    int columnas;
    SharedPreferences prefs;
    Button botonAtras, botonVip;
    LinearLayout filaCategorias, rejilla;
    MediaPlayer reproductorDemo;

    /**
     * Android creates the screen through this constructor, so that instance holds no data until
     * onCreate reads the extras.
     */
    public SelectorInstrumento() {
    }

    /**
     * Used only on the caller side; this instance is never shown itself, it only gathers data and
     * starts the screen.
     */
    public SelectorInstrumento(Activity actividad, ParametrosInstrumentos parametros) {
        this.actividad = actividad;
        this.parametros = parametros;
    }

    /**
     * nombre is a string resource. The principal category is the one every item is in; it gets a
     * tab only with setMostrarCategoriaPrincipal(true). padre is the category it hangs from (-1 for
     * the principal one); the tabs are all on one level, so it changes nothing on screen.
     */
    public void addCategoria(int id, int nombre, boolean principal, int padre) {
        categorias.add(new Categoria(id, nombre, principal));
    }

    /**
     * id names the item (a locked item, once unlocked, stays unlocked under it); valor is what the
     * pack preference receives. soloVip: only VIP users can pick it, and sonidoDemo (a raw
     * resource, 0 for none) lets the others hear it. bloqueado: it needs a rewarded ad unless VIP.
     * The item is shown in each of the categories listed last.
     */
    public void anadeInstrumento(int id, int valor, String nombre, int icono, boolean soloVip, boolean bloqueado,
                                 int sonidoDemo, int... categoriasInstrumento) {
        Instrumento instrumento = new Instrumento();
        instrumento.id = id;
        instrumento.valor = valor;
        instrumento.nombre = nombre;
        instrumento.icono = icono;
        instrumento.soloVip = soloVip;
        instrumento.bloqueado = bloqueado;
        instrumento.sonidoDemo = sonidoDemo;
        // The varargs array is stored as given, so an item added with categories 1 and 3 appears
        // under the tabs whose ids are 1 and 3.
        instrumento.categorias = categoriasInstrumento;
        instrumentos.add(instrumento);
    }

    /** Opens the screen; its result reaches the caller's onActivityResult under codigoPeticion. */
    public void muestraPantallaInstrumentos(int codigoPeticion, int columnas) {
        Intent intent = new Intent(actividad, SelectorInstrumento.class);
        intent.putExtra("parametros", parametros);
        intent.putExtra("categorias", categorias);
        intent.putExtra("instrumentos", instrumentos);
        intent.putExtra("columnas", columnas);
        actividad.startActivityForResult(intent, codigoPeticion);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        parametros = (ParametrosInstrumentos) intent.getSerializableExtra("parametros");
        categorias = (ArrayList<Categoria>) intent.getSerializableExtra("categorias");
        instrumentos = (ArrayList<Instrumento>) intent.getSerializableExtra("instrumentos");
        // Without the extra the grid has 4 columns; columnas is later used as a divisor, so it
        // must be at least 1.
        columnas = intent.getIntExtra("columnas", 4);
        prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);

        // The sensor variants let the screen turn between the two portrait or the two landscape
        // sides, but never leave the chosen orientation.
        setRequestedOrientation(parametros.portrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.lib_selectorinstrumento);

        botonAtras = findViewById(R.id.botonAtrasSelector);
        botonAtras.setOnClickListener(this);
        botonVip = findViewById(R.id.botonVipSelector);
        botonVip.setOnClickListener(this);
        filaCategorias = findViewById(R.id.categoriasSelector);
        rejilla = findViewById(R.id.rejillaSelector);

        // One pass over all items decides whether the VIP button and the ad preload are needed at
        // all; the button appears only when some item is VIP-only and the user is not VIP.
        boolean hayVip = false;
        boolean hayBloqueados = false;
        for (Instrumento instrumento : instrumentos) {
            hayVip |= instrumento.soloVip;
            hayBloqueados |= instrumento.bloqueado;
        }
        botonVip.setVisibility(hayVip && !parametros.esVIP ? View.VISIBLE : View.GONE);

        // With the user's own sound font loaded no pack is marked; its file name is shown instead.
        TextView textoArchivoUsuario = findViewById(R.id.archivoUsuarioSelector);
        if (parametros.archivoUsuario.compareTo("") != 0) {
            textoArchivoUsuario.setText(getString(R.string.lib_selectorinstrumento_archivo_usuario,
                    new File(parametros.archivoUsuario).getName()));
            textoArchivoUsuario.setVisibility(View.VISIBLE);
        }

        // Holds the id of the first tab actually added, skipping the principal category when its
        // tab is hidden; if no tab is added it stays -1, and the grid then shows only items that
        // list -1.
        int primera = -1;
        for (Categoria categoria : categorias) {
            if (categoria.principal && !parametros.mostrarCategoriaPrincipal) {
                continue;
            }
            TextView pestana = new TextView(this);
            pestana.setText(categoria.nombre);
            pestana.setTextSize(18);
            pestana.setTextColor(Color.WHITE);
            pestana.setPadding(24, 12, 24, 12);
            pestana.setTag(categoria.id);
            pestana.setOnClickListener(this);
            filaCategorias.addView(pestana);
            if (primera == -1) {
                primera = categoria.id;
            }
        }
        muestraCategoria(primera);

        // A rewarded ad is loaded ahead of time only when a locked item could need one, so one may
        // already be ready by the first tap on a locked item.
        if (hayBloqueados && !parametros.esVIP) {
            GestorAnuncios.get().rewarded().precargaSiNecesario();
        }
    }

    /**
     * Highlights the tab whose tag equals idCategoria (background 0 clears the others), then
     * rebuilds the grid from scratch with that category's items, in the order they were added.
     */
    void muestraCategoria(int idCategoria) {
        for (int i = 0; i < filaCategorias.getChildCount(); i++) {
            View pestana = filaCategorias.getChildAt(i);
            pestana.setBackgroundResource((Integer) pestana.getTag() == idCategoria
                    ? R.drawable.lib_selectorinstrumento_marcado : 0);
        }

        rejilla.removeAllViews();
        // With no saved value the default is 0, so an item whose valor is 0 is the one marked on
        // first use.
        int marcado = prefs.getInt(parametros.clavePack, 0);
        LinearLayout fila = null;
        int n = 0;
        for (Instrumento instrumento : instrumentos) {
            if (!instrumento.estaEn(idCategoria)) {
                continue;
            }
            // A new row starts every columnas items; with columnas 4 and six items in the
            // category, items 0 to 3 fill the first row and items 4 and 5 the second.
            if (n % columnas == 0) {
                fila = new LinearLayout(this);
                // weightSum equals columnas and each cell has width 0 and weight 1, so every cell
                // takes 1/columnas of the row even in a short last row; the two leftover cells
                // above take a quarter each, and centrado decides whether the free half is split
                // on both sides or left at the end.
                fila.setWeightSum(columnas);
                fila.setGravity(parametros.centrado ? Gravity.CENTER_HORIZONTAL : Gravity.START);
                rejilla.addView(fila, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The cell is inflated against fila only for its layout params and is not attached
            // here; addView below attaches it with the weighted params.
            View celda = getLayoutInflater().inflate(R.layout.lib_selectorinstrumento_item, fila, false);
            ((ImageView) celda.findViewById(R.id.iconoInstrumento)).setImageResource(instrumento.icono);
            ((TextView) celda.findViewById(R.id.nombreInstrumento)).setText(instrumento.nombre);
            // The lock badge follows estaBloqueado, so it disappears once the item's unlock flag
            // is saved or the user is VIP.
            celda.findViewById(R.id.candadoInstrumento).setVisibility(estaBloqueado(instrumento) ? View.VISIBLE : View.GONE);
            celda.findViewById(R.id.vipInstrumento).setVisibility(instrumento.soloVip && !parametros.esVIP
                    ? View.VISIBLE : View.GONE);
            if (parametros.archivoUsuario.compareTo("") == 0 && instrumento.valor == marcado) {
                celda.setBackgroundResource(R.drawable.lib_selectorinstrumento_marcado);
            }
            // Cells carry their Instrumento as tag while tabs carry an Integer, and onClick tells
            // the two apart by that type.
            celda.setTag(instrumento);
            celda.setOnClickListener(this);
            fila.addView(celda, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            n++;
        }
    }

    boolean estaBloqueado(Instrumento instrumento) {
        // An item counts as locked only when it is marked bloqueado, the user is not VIP and no
        // unlock flag was saved for it; a missing flag reads as false.
        return instrumento.bloqueado && !parametros.esVIP && !prefs.getBoolean(claveDesbloqueo(instrumento), false);
    }

    String claveDesbloqueo(Instrumento instrumento) {
        // For example, clavePack "pack" and id 7 give "pack_desbloqueado_7", so the same id under
        // another pack key is a separate flag.
        return parametros.clavePack + "_desbloqueado_" + instrumento.id;
    }

    @Override
    public void onClick(View v) {
        // Back finishes without setting a result, so the caller receives RESULT_CANCELED.
        if (v == botonAtras) {
            finish();
        } else if (v == botonVip) {
            devuelveVip();
        } else if (v.getTag() instanceof Integer) {
            muestraCategoria((Integer) v.getTag());
        } else {
            // VIP-only is checked before the lock, so a non-VIP user is never offered an ad for an
            // item that is both VIP-only and locked; for VIP users both checks fail and the item
            // is chosen at once.
            Instrumento instrumento = (Instrumento) v.getTag();
            if (instrumento.soloVip && !parametros.esVIP) {
                ofreceVip(instrumento);
            } else if (estaBloqueado(instrumento)) {
                pideRewarded(instrumento);
            } else {
                elige(instrumento);
            }
        }
    }

    void elige(Instrumento instrumento) {
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value when the caller reads the same store.
        prefs.edit().putInt(parametros.clavePack, instrumento.valor).apply();
        // This result has no extras; the caller tells a choice apart from the VIP button by the
        // absence of "pulsado_vip".
        setResult(RESULT_OK, new Intent());
        finish();
    }

    void devuelveVip() {
        Intent resultado = new Intent();
        resultado.putExtra("pulsado_vip", true);
        setResult(RESULT_OK, resultado);
        finish();
    }

    void ofreceVip(Instrumento instrumento) {
        if (instrumento.sonidoDemo != 0) {
            // Each offer creates a new player; the dialog's dismiss releases it through paraDemo
            // before another item can be tapped behind the dialog.
            reproductorDemo = MediaPlayer.create(this, instrumento.sonidoDemo);
            // create() answers null when the sound cannot be opened; the offer is shown anyway.
            if (reproductorDemo != null) {
                reproductorDemo.start();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.lib_selectorinstrumento_solo_vip));
        builder.setPositiveButton(getString(R.string.lib_selectorinstrumento_vip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                devuelveVip();
            }
        });
        builder.setNegativeButton(getString(R.string.lib_selectorinstrumento_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Dismiss follows either button and a back-press cancel, so the demo stops however the
        // dialog closes.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                paraDemo();
            }
        });
        builder.show();
    }

    void paraDemo() {
        // The null check lets both the dismiss listener and onDestroy call this, in either order,
        // without releasing the player twice.
        if (reproductorDemo != null) {
            reproductorDemo.release();
            reproductorDemo = null;
        }
    }

    void pideRewarded(final Instrumento instrumento) {
        final String clave = parametros.claveDialogoPersonalizado;
        // The consent check runs only when a result key was given; because of the &&,
        // sinFillPorConsentimiento is not called at all otherwise.
        if (clave.compareTo("") != 0 && GestorAnuncios.get().consentimiento().sinFillPorConsentimiento(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.lib_selectorinstrumento_consentimiento_necesario));
            builder.setPositiveButton(getString(R.string.lib_selectorinstrumento_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The caller reopens the consent form.
                    Intent resultado = new Intent();
                    // The key is the one the caller set, sent as true in a RESULT_OK result.
                    resultado.putExtra(clave, true);
                    setResult(RESULT_OK, resultado);
                    finish();
                }
            });
            builder.setNegativeButton(getString(R.string.lib_selectorinstrumento_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
            // No ad is requested while consent prevents filling it.
            return;
        }

        // An empty code is passed on as null.
        String codigo = parametros.codigoRewarded.compareTo("") != 0 ? parametros.codigoRewarded : null;
        // The reward callback saves the unlock flag before elige finishes the screen, so the item
        // stays unlocked on later visits; when muestra returns false, the user sees a short notice
        // and another ad is loaded for the next try.
        boolean enviado = GestorAnuncios.get().rewarded().muestra(this, (rewardItem) -> {
            prefs.edit().putBoolean(claveDesbloqueo(instrumento), true).apply();
            elige(instrumento);
        }, codigo);
        if (!enviado) {
            Toast.makeText(this, R.string.aun_no_hay_anuncio, Toast.LENGTH_SHORT).show();
            GestorAnuncios.get().rewarded().precargaSiNecesario();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases a demo that is still playing when the screen closes with the offer open, such
        // as after the VIP button in the dialog finishes it.
        paraDemo();
        super.onDestroy();
    }
}
