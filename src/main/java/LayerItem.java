import javax.microedition.lcdui.Graphics;

/**
 * An item shown in a LayerList.
 */
public class LayerItem {
	/**
	 * The action the item sends when chosen; -1 marks an item that cannot be selected; see
	 * hasAction.
	 */
	public int action;
	/** TRUE when this item can be focused */
	private boolean focusable;
	/** Lays out and paints the item's text. */
	private RichText renderer;
	/** The list that owns this item. */
	private LayerList owner;

	/** Contains an array of own attributes. */
	private int[] ownAttributes;

	/**
	 * Computed by layout(); this holds the amount of space the
	 * contents need (excluding padding).
	 */
	private int contentWidth;

	/**
	 * Computed by layout(); this holds the amount of space the
	 * contents need (excluding padding).
	 */
	private int contentHeight;
	/** The values last passed to layout(). */
	public int textId, imageId;

	/**
	 * Creates an item owned by the given list.
	 */
	public LayerItem(LayerList owner, int textId, int imageId, int action) {
		this.renderer = new RichText();
		this.owner = owner;
		this.action = action;
		focusable = true;
		// Runs layout in the constructor, so owner and its attributes must be ready before an item
		// is built.
		layout(textId, imageId);
	}

	/**
	 * Sets the text and style of the item and lays out its text.
	 * 
	 * @param textId
	 *            id of the text to show
	 * @param imageId
	 *            id of the image shown beside it, or -1
	 */
	public void layout(int textId, int imageId) {
		this.textId = textId;
		this.imageId = imageId;
		// Available text width is the owner's column minus the item's left and right padding
		// (attributes 10, 11).
		contentWidth = owner.getInnerWidth() - getAttr(10)
				- getAttr(11);
		int textOrientation = getAttr(18);
		boolean textHCenter = getAttr(16) == 0 && getAttr(15) != 0;

		renderer.setImage(imageId, textOrientation, textHCenter);
		renderer.setText(GameCanvas.getString(textId));
		contentWidth = renderer.layout(contentWidth);

		contentHeight = renderer.lineHeight();
		// Set after layout because getWidth can depend on the laid-out contentWidth.
		renderer.setViewWidth(getWidth());

	}

	/**
	 * The paint procedure of the item
	 * 
	 * @param g
	 *            Graphics
	 * @param x
	 *            x position of the item.
	 * @param y
	 *            y position of the item.
	 */
	public void paint(Graphics g, int x, int y, boolean isSelected) {
		renderer.setViewWidth(getWidth());

		x = x + getAttr(10);
		y = y + getAttr(12);

		int viewWidth = getAttr(14);
		int imgPadding = getAttr(15);

		renderer.paint(g, x, y, 0, renderer.lineCount, imgPadding, viewWidth, isSelected, focusable);
	}

	public int getWidth() {
		// Attribute 19 == 0 sizes the item to its text; otherwise attribute 8 picks the column
		// width or a fixed width from attribute 9.
		if (getAttr(19) == 0)
			return contentWidth + getAttr(10) + getAttr(11);
		else if (getAttr(8) == 0) {
			if (owner == null) {
				System.out.println("LayerItem.getWidth() has error with NullPointerException!");
				return 0;
			}
			return owner.getInnerWidth();
		} else {
			int implWidth = getAttr(9);
			// A fixed width of 0 or below falls back to the owner's full content width.
			if (implWidth <= 0)
				return owner.getContentWidth();
			else
				return implWidth;
		}
	}

	public int getHeight() {
		// Text height plus top and bottom padding (attributes 12, 13).
		return contentHeight + getAttr(12) + getAttr(13);
	}

	public void setOwnAttr(int key, int value) {
		if (key < 0 || key >= LayerDefaults.attributeDefaults.length)
			return;
		ownAttributes = LayerList.writeAttr(key, value, ownAttributes, 1);
	}

	public int getAttr(int key) {
		if (key < 0 || key >= LayerDefaults.attributeDefaults.length)
			return 0;
		// Item attributes fall back first to the owner's ext attributes, then to LayerDefaults.
		if (LayerList.hasAttr(key, ownAttributes))
			return LayerList.readAttr(key, ownAttributes, 1);
		return LayerList.readAttr(key, owner.extAttributes, 1);
	}

	public boolean isFocusable() {
		return focusable;
	}

	public boolean hasAction() {
		return action != -1;
	}
}
