package app.ui;

/**
 * Abstract, so never instantiated; callers read the id table statically.
 */
public abstract class AttrIds {

    /** Attribute resource ids, in the order a styleable lookup expects them. */
    public final static int[] attributeIds = new int[]{
            0x10100c4, 0x10100eb, 0x10100f1, 0x7f0401d2, 0x7f0401d3, 0x7f0401d4,
            0x7f0401d5, 0x7f0401d6, 0x7f04026c, 0x7f04039b, 0x7f0403d3, 0x7f0403de
    };
}
