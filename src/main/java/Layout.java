/**
 * Layout data exposed as int arrays, plus a count of entries.
 */
public interface Layout {
    int[] getSizes();
    int[] getOffsets();
    int[] getColors();
    int[] getIndices();
    int getCount();
}
