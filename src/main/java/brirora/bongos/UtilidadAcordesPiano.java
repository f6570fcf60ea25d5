/*
 * Builds three-note chords for an 8-by-8 grid of buttons. The column picks the root through
 * COLUMN_OFFSETS and the chord type through tipoAcorde. dameNotas stacks the intervals for that
 * type, centerVoicing inverts the chord until its top note falls between 43 and 48, and the row
 * then shifts that centred voicing by 4 - fila inversions. Arrays are always three notes, since
 * invertChord indexes 0..2 directly.
 */
package brirora.bongos;

public class UtilidadAcordesPiano {

    public static final int ACORDE_MAYOR = 0;
    public static final int ACORDE_MENOR = 1;
    public static final int ACORDE_DISMINUIDO = 2;

    /**
     * COLUMNAS bounds the clamp in offsetColumna. FILAS is not used in this class.
     */
    public static final int FILAS = 8;
    public static final int COLUMNAS = 8;

    private static final int[] MAJOR_INTERVALS = {
            0,
            4,
            7
    };

    private static final int[] MINOR_INTERVALS = {
            0,
            3,
            7
    };

    private static final int[] DIMINISHED_INTERVALS = {
            0,
            3,
            6
    };

    /*
     * Desplazamiento en semitonos de la raíz de cada columna
     * respecto a Do.
     */

    private static final int[] COLUMN_OFFSETS = {
            11, // columna 0
            2,  // columna 1
            4,  // columna 2
            9,  // columna 3
            0,  // columna 4 (Do)
            7,  // columna 5
            5,  // columna 6
            10   // columna 7
    };

    /**
     * Column 0 gives a diminished chord, columns 1 to 3 minor, and 4 and above major. Negative
     * values also give diminished.
     */
    public static int tipoAcorde(
            int grado
    ) {

        if (grado >= 4) {

            return ACORDE_MAYOR;
        }

        if (grado >= 1) {

            return ACORDE_MENOR;
        }

        return ACORDE_DISMINUIDO;
    }

    /**
     * Any type other than major or minor, including unknown values, gets the diminished intervals.
     */
    private static int[] intervalsFor(
            int tipo
    ) {

        switch (tipo) {

            case ACORDE_MAYOR:

                return MAJOR_INTERVALS;

            case ACORDE_MENOR:

                return MINOR_INTERVALS;

            default:

                return DIMINISHED_INTERVALS;
        }
    }

    /*
     * Invierte el acorde hasta que su nota más alta quede
     * entre 43 y 48 (como mucho 24 inversiones).
     */

    private static int[] centerVoicing(
            int[] notes
    ) {

        // Caps the loop at 24 inversions, so it ends even if no voicing lands in the window.
        int guard = 0;

        while (
                guard < 24 &&
                        (
                                highestNote(notes) < 43 ||
                                        highestNote(notes) > 48
                        )
        ) {

            // Inverts down while the top note is above 48, and up otherwise.
            int direction = highestNote(notes) > 48 ? -1 : 1;

            notes = invertChord(
                    notes,
                    direction
            );

            guard++;
        }

        return notes;
    }

    /*
     * Inversión estructural.
     *
     * Sube o baja el acorde manteniendo
     * su identidad armónica.
     */

    private static int[] invertChord(
            int[] notes,
            int steps
    ) {

        // The clone means steps 0 returns a copy, not the caller's array.
        int[] result = notes.clone();

        for (
                int i = 0;
                i < Math.abs(steps);
                i++
        ) {

            if (
                    steps < 0
            ) {

                // Downward: the top note drops an octave to the bottom. For example, 41, 47, 50
                // becomes 38, 41, 47.
                result = new int[]{
                        result[2] - 12,
                        result[0],
                        result[1]
                };

            } else {

                // Upward: the bottom note rises an octave to the top. For example, 36, 40, 43
                // becomes 40, 43, 48.
                result = new int[]{
                        result[1],
                        result[2],
                        result[0] + 12
                };
            }
        }

        return result;
    }

    private static int highestNote(
            int[] notes
    ) {

        // Assumes a non-empty array, since notes[0] throws on an empty one.
        int highest = notes[0];

        for (
                int note : notes
        ) {

            if (
                    note > highest
            ) {

                highest = note;
            }
        }

        return highest;
    }

    public static int offsetColumna(
            int col
    ) {

        // Clamps col into 0..7 before indexing, so col 9 reads column 7 and col -1 reads column 0.
        return COLUMN_OFFSETS[
                Math.max(
                        0,
                        Math.min(
                                COLUMNAS - 1,
                                col
                        )
                )
                ];
    }

    public static int[] dameNotas(
            int col,
            int fila,
            int offset
    ) {

        int tipo = tipoAcorde(
                col
        );

        int[] intervals = intervalsFor(
                tipo
        );

        // Example with offset 0 and col 0: the start is 47, giving 47, 50, 53. Centring inverts
        // down twice to 38, 41, 47.
        int inicioRelativo = offset + 36 + offsetColumna(
                col
        );
        int[] notas = {
                intervals[0] + inicioRelativo,
                intervals[1] + inicioRelativo,
                intervals[2] + inicioRelativo
        };

        notas = centerVoicing(
                notas
        );

        // Row 4 keeps the centred voicing, lower rows invert upward and higher rows downward. For
        // example, col 4 with offset 0 gives 36, 40, 43 (already centred). Row 0 applies 4 upward
        // inversions and ends at 52, 55, 60, while row 7 applies 3 downward ones and ends at 24,
        // 28, 31.
        int steps = 4 - fila;

        return invertChord(
                notas,
                steps
        );
    }
}
