/*
 * Stores each lesson's best percentage and star count per mode in SharedPreferences. Keys join the
 * mode and title, and stored values only ever go up.
 */
package brirora.bongos;

import android.content.Context;
import android.content.SharedPreferences;

abstract class LessonProgress {

    static int getLessonStars(Context activity, String titulo, String modo) {
        return getPreferences(activity)
                .getInt("leccion_estrellas_" + modo + "_" + titulo, 0);
    }

    static void savePercent(Context activity, String titulo, String modo, int porcentaje) {
        // A null title is ignored, and a score is written only if it beats the stored one.
        if (titulo == null) return;
        if (porcentaje > getPercent(activity, titulo, modo)) {
            getPreferences(activity)
                    .edit().putInt("leccion_pct_" + modo + "_" + titulo, porcentaje).apply();
        }
    }

    static int getPercent(Context activity, String titulo, String modo) {
        // Returns -1 for a lesson never saved, so a saved 0 is still counted as a result.
        return getPreferences(activity).getInt("leccion_pct_" + modo + "_" + titulo, -1);
    }

    /**
     * Each 10 points from 60 earns a star. For example, 85 gives 3 stars and 100 or more gives 5.
     */
    static int starsForPercent(int porcentaje) {
        if (porcentaje >= 100) return 5;
        if (porcentaje >= 90) return 4;
        if (porcentaje >= 80) return 3;
        if (porcentaje >= 70) return 2;
        if (porcentaje >= 60) return 1;
        return 0;
    }

    static int getBestStars(Context activity, String titulo) {
        return Math.max(getLessonStars(activity, titulo, "aprender"),
                getLessonStars(activity, titulo, "jugar"));
    }

    /**
     * Returns true only when the new count beats the stored one and was written.
     */
    static boolean saveStars(Context activity, String titulo, String modo, int estrellas) {
        if (titulo == null) return false;
        if (estrellas > getLessonStars(activity, titulo, modo)) {
            getPreferences(activity)
                    .edit().putInt("leccion_estrellas_" + modo + "_" + titulo, estrellas).apply();
            return true;
        }
        return false;
    }

    private static SharedPreferences getPreferences(Context activity) {
        return activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    /**
     * Draws 5 stars, filled up to estrellas. For example, 3 gives ★★★☆☆; values above 5 fill all
     * and values of 0 or less fill none.
     */
    static String starsText(int estrellas) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(i < estrellas ? "\u2605" : "\u2606");
        }
        return sb.toString();
    }

}
