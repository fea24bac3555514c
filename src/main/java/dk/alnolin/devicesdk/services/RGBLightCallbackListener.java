/*
 * Listener for RGB light updates: Absolute-mode color changes arrive as nullable Integer pairs,
 * Discrete-mode index changes arrive as int pairs, and a separate callback reports that the
 * initial color has been read.
 */
package dk.alnolin.devicesdk.services;

public interface RGBLightCallbackListener extends ServiceCallbackListener {
    void didUpdateRGBValue(RGBLight sender, Integer oldColor, Integer newColor);
    void didUpdateRGBColorIndex(RGBLight sender, int oldColorIndex, int newColorIndex);

    void didReadInitialColor(RGBLight sender);
}
