package brirora.bongos;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import brirora.piano.solo.hd.R;

/**
 * Las tres pestañas del listado: demos (0), MIDI importados (1) y sesiones (2). Usa el modo
 * antiguo de FragmentPagerAdapter, que avisa con setUserVisibleHint a la pestaña que se muestra.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

	private final Context context;

	public ViewPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) return FragmentoDemos.newInstance();
		if (position == 1) return FragmentoMidis.newInstance();
		return FragmentoSesiones.newInstance();
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		int[] titulos = {R.string.titulo_listado_demo, R.string.pestana_midi, R.string.listadoSessions};
		return context.getString(titulos[position]);
	}
}
