/*
 * Exposes the Vector's backing array itself, with any unused capacity slots beyond size().
 */
package unnamed;

import java.util.Vector;

final class ElementDataVector extends Vector {

    private ElementDataVector(byte ignored) {}

    final Object[] getElementData() {
        return elementData;
    }

    ElementDataVector() {
        this((byte) 0);
    }
}
