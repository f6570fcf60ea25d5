package brirora.bongos;

import android.view.View;
import android.widget.PopupWindow;

// Lanza el VideoPublicador con el nombre de la sesión elegida y genera el video
// con las opciones que devuelve.
class PublishVideoClickListener implements View.OnClickListener {
    /**
     * Keeps the owner, popup and row index so the session name can be read when the option is
     * tapped.
     */
    final FragmentoSesiones owner;
    final PopupWindow popup;
    final int index;

    PublishVideoClickListener(FragmentoSesiones owner, PopupWindow popup, int index) {
        this.owner = owner;
        this.popup = popup;
        this.index = index;
    }

    @Override
    public void onClick(View w) {
        popup.dismiss();
        String sessionName = owner.sessionNames[index];
        owner.publisher = new VideoPublicador(owner.getActivity(), owner);
        owner.publisher.muestraOpciones(sessionName, (red, vertical) -> {
            // owner.publisher is checked again when the callback runs, because another tap can
            // replace it.
            if (owner.publisher != null) owner.publisher.genera(sessionName, red, vertical, sessionName);
        });
    }
}
