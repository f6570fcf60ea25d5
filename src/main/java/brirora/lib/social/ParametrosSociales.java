package brirora.lib.social;

import java.io.Serializable;

/**
 * The networks the Social screen lists: a name and the page it opens, in the same order.
 */
public class ParametrosSociales implements Serializable {

    String[] nombresRedes = {"YouTube", "Instagram", "Facebook", "TikTok", "X"};
    String[] enlacesRedes = {
            "https://www.youtube.com/@YOUR_CHANNEL",
            "https://www.instagram.com/YOUR_ACCOUNT",
            "https://www.facebook.com/YOUR_PAGE",
            "https://www.tiktok.com/@YOUR_ACCOUNT",
            "https://x.com/YOUR_ACCOUNT"
    };
}
