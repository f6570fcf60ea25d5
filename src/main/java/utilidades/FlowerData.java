/*
 * Holds a name and an int image value for display; the description given to the constructor is not
 * stored.
 */
package utilidades;

public class FlowerData {
    private String name;
    private int image;
    public FlowerData(String name, String description, int image) {
        super();
        this.name = name;
        this.image = image;

    }
    public int getFlowerImage() {
        return this.image;
    }

    public String getFlowerName() {
        return this.name;
    }

}
