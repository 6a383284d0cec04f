package cutout;

// Safe insets of the display cutout and the screen's corner radius, in pixels.
public class CutoutRect {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int corner;
}
