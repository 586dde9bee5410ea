/**
 * The points of a curve: their unrotated and rotated coordinates, plus the point count.
 */
public interface Layout {
    int[] getRotatedXs();
    int[] getRotatedYs();
    int[] getXCoords();
    int[] getYCoords();
    int getPointCount();
}
