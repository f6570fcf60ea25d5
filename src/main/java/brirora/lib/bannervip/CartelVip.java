package brirora.lib.bannervip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import brirora.piano.solo.hd.R;

/**
 * The VIP offer: what premium gives and its price. The buy button returns RESULT_OK; leaving
 * with back returns RESULT_CANCELED.
 */
public class CartelVip extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_bannervip);
        TextView precio = findViewById(R.id.lib_vip_precio);
        precio.setText(getIntent().getStringExtra(MuestraCartelVip.EXTRA_PRECIO));
        findViewById(R.id.lib_vip_comprar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
