/*
 * Plain holder pairing a highlight color id with its name.
 */
package app.cynovia.data;

public class HighlightColor {
    public int colorId;
    public String colorName;
}
