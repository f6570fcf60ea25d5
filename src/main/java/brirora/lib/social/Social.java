package brirora.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import brirora.lib.anuncios.GestorAnuncios;

/**
 * Social screen: one button per network, each opening its page. The caller opens it with
 * new Social(activity, params, key).muestraSocial(requestCode); it then returns RESULT_OK with key
 * set to true when the user opened at least one network. Started directly as an activity (no
 * extras), it is just the screen.
 */
public class Social extends AppCompatActivity implements View.OnClickListener {

    // Lado del que llama
    Activity actividad;
    ParametrosSociales parametros;
    String claveVotar;

    // Lado de la pantalla
    Button backButton;
    boolean haVisitadoRed = false;

    public Social() {
    }

    public Social(Activity actividad, ParametrosSociales parametros, String claveVotar) {
        this.actividad = actividad;
        this.parametros = parametros;
        this.claveVotar = claveVotar;
    }

    public void muestraSocial(int codigoPeticion) {
        Intent intent = new Intent(actividad, Social.class);
        intent.putExtra("parametros_sociales", parametros);
        intent.putExtra("clave_votar", claveVotar);
        actividad.startActivityForResult(intent, codigoPeticion);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_social);

        parametros = (ParametrosSociales) getIntent().getSerializableExtra("parametros_sociales");
        // Started without extras (FollowContact), the default networks are listed.
        if (parametros == null) {
            parametros = new ParametrosSociales();
        }
        claveVotar = getIntent().getStringExtra("clave_votar");

        TextView titulo = findViewById(R.id.titleListado);
        titulo.setText(R.string.lib_social_titulo);
        titulo.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_bold));

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        LinearLayout listado = findViewById(R.id.listado);
        for (int i = 0; i < parametros.nombresRedes.length; i++) {
            Button red = new Button(this);
            red.setText(parametros.nombresRedes[i]);
            red.setTag(parametros.enlacesRedes[i]);
            red.setOnClickListener(this);
            listado.addView(red);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else {
            // Leaving for another app restarts the ad clock, as the other screens do.
            GestorAnuncios.get().reloj().PonTiempoUltimoAnuncio();
            haVisitadoRed = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag())));
        }
    }

    @Override
    public void finish() {
        if (claveVotar != null) {
            Intent resultado = new Intent();
            resultado.putExtra(claveVotar, haVisitadoRed);
            setResult(RESULT_OK, resultado);
        }
        super.finish();
    }
}
