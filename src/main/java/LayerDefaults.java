/** Default values for item attributes. */
public abstract interface LayerDefaults {
	/**
	 * One default per item attribute key; its length bounds the keys used by setExtAttr and
	 * getAttr.
	 */
	static final int[] attributeDefaults = new int[] { -1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 2, 2, 5, 5, 0, 1, 0, 4, 0, 1,
			1, -1, 1 };
}
