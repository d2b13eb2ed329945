import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of LayerItems with one selection, a pixel scroll offset and two attribute sets:
 * its own (getIntAttr) and defaults for its items (getExtAttr).
 */
public class LayerList {

	public MenuKeyHandler host;
	private int selectedIndex; // the index of the currently focused menu item
	private int highlightIndex; // style index passed on to the renderer
	private int scrollOffset; // how many pixels have been scrolled up (y-coordinate)
	private LayerItem header; // the header item, painted in region 1
	private Vector items; // list of everything added so far to the menu
	private int[] intAttributes;
	public int[] extAttributes;

	public LayerList(MenuKeyHandler host) {
		this.host = host;
		// -1 means nothing is selected; insertItem and the scroll methods rely on this value.
		selectedIndex = -1;
		highlightIndex = -1;
		items = new Vector();
	}

	public void clear() {
		items.removeAllElements();
		selectedIndex = -1;
		highlightIndex = -1;
		scrollOffset = 0;
		header = null;
		intAttributes = null;
		extAttributes = null;
	}

	public void addItem(LayerItem item) {
		insertItem(item, items.size());
	}

	public void insertItem(LayerItem item, int position) {
		items.insertElementAt(item, position);
		// Only the first item added while nothing is selected takes the selection, and selectIndex
		// refuses it if that item has no action.
		if (selectedIndex == -1)
			selectIndex(position);
		else if (position <= selectedIndex)
			selectedIndex++; // the focused item moved down one place
	}

	/**
	 * Sets the index of the currently selected menu item.
	 * 
	 * @param index
	 */
	public void selectIndex(int index) {
		// Negative indexes other than -1 are not checked here and fail inside elementAt.
		if (index >= items.size()) {
			System.out.println("TopLayer.setSelectedItem(int) has error with ArrayIndexOutOfBoundException");
			return;
		}
		if (index == selectedIndex)
			return;
		// -1 always passes, so callers can clear the selection with selectIndex(-1).
		if (index != -1 && !((LayerItem)(items.elementAt(index))).hasAction())
			return; // don't allow selection of items that don't have an action
		selectedIndex = index;
		scrollToSelection();
	}

	public boolean isSelected(int index) {
		return selectedIndex == index;
	}

	// If necessary, scroll so that the index-th item is fully on-screen
	private void scrollToSelection() {
		if (selectedIndex == -1)
			return;
		// offset and end are content coordinates, before scrollOffset is subtracted.
		int offset = itemOffset(selectedIndex), end = offset + ((LayerItem)(items.elementAt(selectedIndex))).getHeight();
		int viewHeight = getVisibleHeight();
		// Scrolls by the least amount: an item above the view is aligned to the top, one below it
		// to the bottom.
		if (offset < scrollOffset)
			scrollOffset = offset;
		else if (end > scrollOffset + viewHeight)
			scrollOffset = end - viewHeight;
	}

	private int findPrevSelectable(int startIndex) {
		for (int i = startIndex - 1; i >= 0; i--)
			if (((LayerItem)(items.elementAt(i))).hasAction())
				return i;
		return -1;
	}

	private int findNextSelectable(int startIndex) {
		for (int i = startIndex + 1; i < items.size(); i++)
			if (((LayerItem)(items.elementAt(i))).hasAction())
				return i;
		return -1;
	}

	public void paint(Graphics g) {
		// Region 1 is 0 when there is no header item, so the header slot is skipped below.
		int hdrHeight = getRegionSize(1);
		int x = getContentX();
		int y = getContentY();
		int contentWidth = getContentWidth();

		// Paint the window background (regions 0 and 2)
		g.setFont(GameCanvas.getFont());
		paintSlot(g, 0, null, x, y, contentWidth, getRegionSize(0));

		// The body is region 0 minus the header, drawn from the header's bottom edge.
		paintSlot(g, 2, null, x, y + hdrHeight, contentWidth, getRegionSize(0) - hdrHeight);

		if (hdrHeight > 0) {
			paintSlot(g, 1, header, x, y, contentWidth, hdrHeight);
		}

		int visibleHeight = getVisibleHeight();
		int contentHeight = getContentHeight();
		int columnWidth = getInnerWidth();
		x += getIntAttr(7);
		// Attributes 7 and 9 are the left and top padding of the item column.
		y += hdrHeight + getIntAttr(9);

		// Paint the menu background area (region 3), even if the menu
		// doesn't fill the entire region
		paintSlot(g, 3, null, x, y, columnWidth, getRegionSize(3));

		// If the user has scrolled the menu, paint the top scroll indicator
		if (scrollOffset > 0)
			paintSlot(g, 4, null, x, y, columnWidth, getRegionSize(4));
		// When the content overflows, leave room below the top scroll
		// indicator
		if (visibleHeight < contentHeight)
			y += getRegionSize(4);

		// The bottom indicator shows only while content remains below the view, which is never
		// true when content fits.
		if (scrollOffset < contentHeight - visibleHeight)
			paintSlot(g, 5, null, x, y + visibleHeight, columnWidth, getRegionSize(5));

		for (int i = 0; i < items.size(); i++) {
			LayerItem item = (LayerItem)(items.elementAt(i));
			int itemY = itemOffset(i);
			// Items are laid out in order, so once one starts below the view none after it can be
			// visible.
			if (itemY > scrollOffset + visibleHeight)
				break;
			int width = item.getWidth(), height = item.getHeight();
			// Items straddling the top edge are still painted and then clipped.
			if (itemY + height >= scrollOffset) {
				int itemX = x + alignOffset(item, columnWidth);
				// Converts from content coordinates to screen coordinates.
				itemY = y + itemY - scrollOffset;

				// paint the active menu item's box
				g.setClip(x, y, columnWidth, visibleHeight);
				if (item.hasAction())
					GameCanvas.getPainter().drawItemBox(g, itemX, itemY, width, height, i == selectedIndex,
							highlightIndex);

				// The clip is reset because drawItemBox may have changed it.
				g.setClip(x, y, columnWidth, visibleHeight);
				item.paint(g, itemX, itemY, i == selectedIndex);
			}
		}
	}

	/**
	 * Sets the clip to the slot's rectangle and draws the renderer part for that slot; slot 1 also
	 * paints the header item over it.
	 */
	private void paintSlot(Graphics g, int slot, LayerItem item, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		switch (slot) {
		case 0:
			GameCanvas.getPainter().drawBack(g, x, y, width, height, highlightIndex);
			break;
		case 1: {
			GameCanvas.getPainter().drawHeader(g, x, y, width, height, highlightIndex);
			// Slot 1 is only called when region 1 is positive, which needs a non-null header,
			// so item is not null here.
			item.paint(g, x + getIntAttr(7), y, false);
			break;
		}
		case 2:
			GameCanvas.getPainter().drawBody(g, x, y, width, height, highlightIndex);
			break;
		case 3:
			GameCanvas.getPainter().drawItemArea(g, x, y, width, height, highlightIndex);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			GameCanvas.getPainter().drawScrollIndicator(g, x, y, slot, highlightIndex);
			break;
		}
	}

	/**
	 * Moves the selection up one selectable item if it is no more than one scroll step (attribute
	 * 12) above the view; otherwise scrolls by one step.
	 */
	public void scrollUp() {
		if (items.size() == 0)
			return;
		int activateIndex = -1;
		if (selectedIndex == -1) {
			// When nothing is currently selected, we have two options:
			// * Select the focusable item that has rolled off the top of the
			// screen
			// * Scroll up if there is no such item.
			for (int i = 0; i < items.size(); i++) {
				LayerItem item = (LayerItem)(items.elementAt(i));
				int offset = itemOffset(i);
				int offsetPlusSize = offset + item.getHeight();
				// Only items starting above the view are candidates; the last matching one,
				// closest to the view, wins.
				if (offset >= scrollOffset)
					break;
				if (item.hasAction()
						&& offsetPlusSize > scrollOffset - getIntAttr(12)) {
					activateIndex = i;
				}
			}
		} else {
			// We have a selection. Try to activate the next item up from the
			// current one. If it is sufficiently visible, select it.
			activateIndex = findPrevSelectable(selectedIndex);
			if (activateIndex != -1) {
				int offset = itemOffset(activateIndex);
				int offsetPlusSize = offset + ((LayerItem)(items.elementAt(activateIndex))).getHeight();
				// The previous item is only taken if its bottom edge is within one scroll step
				// above the view.
				if (offsetPlusSize < scrollOffset - getIntAttr(12))
					activateIndex = -1;
			}
		}
		if (activateIndex == -1) {// it means there is no item to be
			// selected, since activateIndex ==
			// -1

			// attribute 13 == 0 wraps around to the other end
			if (getIntAttr(13) == 0 && scrollOffset <= 0)
				scrollToBottom();
			else {
				// Scroll up by one step
				scrollOffset -= getIntAttr(12);
				if (scrollOffset < 0)
					scrollOffset = 0;

				// A selection scrolled out of view is dropped so keys act on visible items.
				if ((selectedIndex != -1) && !isItemVisible(selectedIndex)) {
					selectIndex(-1);
				}
			}
		} else {// it means that we can now select item activateIndex
			selectIndex(activateIndex);
		}
	}

	/**
	 * Mirror of scrollUp: moves the selection down or scrolls one step, clamped to contentHeight -
	 * viewHeight.
	 */
	public void scrollDown() {
		if (items.size() == 0)
			return;
		int activateIndex = -1;
		int contentHeight = getContentHeight(), viewHeight = getVisibleHeight();
		if (selectedIndex == -1) {
			// When nothing is currently selected, we have to be
			// near the bottom of the menu to trigger a scroll. If
			// we're sufficiently close, select the focusable element
			// that has rolled off
			// the bottom of the screen
			for (int i = items.size() - 1; i >= 0; i--) {
				LayerItem item = (LayerItem)(items.elementAt(i));
				int offset = itemOffset(i);
				int offsetPlusSize = offset + item.getHeight();
				// Scanning from the end, stop once items end inside the view; the last match is
				// the one nearest the view.
				if (offsetPlusSize < scrollOffset + viewHeight)
					break;
				if (item.hasAction() && offsetPlusSize <= scrollOffset + viewHeight
						+ getIntAttr(12)) {
					activateIndex = i;
				}
			}
		} else {
			// We have a selection. Try to activate the next item down from the
			// current one. If it is sufficiently visible, select it.
			activateIndex = findNextSelectable(selectedIndex);
			if (activateIndex != -1) {
				int offset = itemOffset(activateIndex);
				// Tests the next item's top edge, whereas scrollUp tests the bottom edge.
				if (offset > scrollOffset + viewHeight + getIntAttr(12))
					activateIndex = -1;
			}
		}
		if (activateIndex == -1) {
			if (getIntAttr(13) == 0 && scrollOffset >= contentHeight - viewHeight)
				scrollToTop();
			else {
				scrollOffset += getIntAttr(12);
				// With content shorter than the view, the clamp below would go negative, so the
				// offset stays 0.
				if (contentHeight <= viewHeight) {
					scrollOffset = 0;
				} else if (scrollOffset > contentHeight - viewHeight) {
					scrollOffset = contentHeight - viewHeight;
				}
				if ((selectedIndex != -1) && !isItemVisible(selectedIndex)) {
					selectIndex(-1);
				}
			}

		} else
			selectIndex(activateIndex);
	}

	public void scrollToTop() {
		scrollOffset = 0;
		// The loop stops before the last item, so it is never selected here.
		for (int i = 0; i < items.size() - 1; i++) {
			if (!isItemVisible(i)) {
				selectIndex(-1);
				break;
			}
			if (((LayerItem)(items.elementAt(i))).hasAction()) {
				selectIndex(i);
				break;
			}
		}
	}

	public void scrollToBottom() {
		int contentHeight = getContentHeight();
		// Example: content 300, visible 200 gives offset 100.
		scrollOffset = contentHeight - getVisibleHeight();
		if (contentHeight < getRegionSize(3)) { // if the content not fill to
			// the list menu height (region 3)
			scrollOffset = 0;
		}
		// The loop stops at index 1, so item 0 is never selected here.
		for (int i = items.size() - 1; i > 0; i--) {

			if (!isItemVisible(i)) {
				selectIndex(-1);
				break;
			}
			if (((LayerItem)(items.elementAt(i))).hasAction()) {
				selectIndex(i);
				break;
			}
		}
	}

	/**
	 * Returns the item's top in content coordinates, with vertical alignment applied.
	 */
	private int itemOffset(int i) {
		// items with attribute 3 == 1 carry their own position in attribute 7
		if (((LayerItem)(items.elementAt(i))).getAttr(3) == 1)
			return ((LayerItem)(items.elementAt(i))).getAttr(7);

		// O(i) per call, so paint and the scroll scans are quadratic in the item count.
		int offset = 0;
		int vAlign = getExtAttr(5);
		int vSpacing = getIntAttr(11);
		int menuHeight = getRegionSize(3), contentHeight = getContentHeight();

		for (int j = 0; j < i; j++)
			offset += ((LayerItem)(items.elementAt(j))).getHeight() + vSpacing;
		// If there's extra room, then do one of the following:
		// 0 - Center the items
		// 2 - Align them to the bottom
		// otherwise - Align them to the top
		if (vAlign == 0) {
			if (menuHeight > contentHeight)
				offset += (menuHeight - contentHeight) >> 1;
		} else if (vAlign == 2 && menuHeight > contentHeight)
			offset += menuHeight - contentHeight;
		return offset;
	}

	private int alignOffset(LayerItem item, int width) {
		if (item.getAttr(3) == 1)
			return item.getAttr(6);

		int align = item.getAttr(4);
		if (align == 2)
			return width - item.getWidth();
		if (align == 0)
			return width - item.getWidth() >> 1; // center
		return 0;
	}

	public int getContentX() {
		if (getIntAttr(6) == 0)
			return ( (GameCanvas.getScreenWidth() - getContentWidth()) >> 1);
		else
			// user defined coordinates.
			return getIntAttr(1);
	}

	public int getContentY() {
		if (getIntAttr(6) == 0)
			return ( (GameCanvas.getScreenHeight() - GameCanvas.getPainter().getHeight()) - getRegionSize(0) >> 1);
		else
			// user defined coordinates.
			return getIntAttr(2);
	}

	public int getContentWidth() {
		int cw = getIntAttr(3);
		if (cw > 0)
			return Math.max(cw, 50);
		return GameCanvas.getScreenWidth();
	}

	public final int getInnerWidth() {
		return getContentWidth() - getIntAttr(7)
				- getIntAttr(8);
	}

	public int getContentHeight() {
		// KIV for the partial linespacing on the last and first item, it will not
		// match with itemOffset, because the
		// behavior of alignment in the itemOffset
		int vSpacing = getIntAttr(11);
		int y = 0;
		boolean regItem = false;
		for (int i = 0; i < items.size(); i++) {
			LayerItem item = ((LayerItem)(items.elementAt(i)));
			int h = item.getHeight();
			if (item.getAttr(3) == 1) {
				int absY = item.getAttr(7) + item.getHeight();
				if (absY > y) {
					y = absY;
					// A positioned item that ends lower leaves no trailing spacing to remove.
					regItem = false;
				}
			} else {
				y = y + h + vSpacing;
				regItem = true;
			}
		}
		if (regItem)
			y = y - vSpacing; // remove the last lineSpacing
		return y;
	}

	public int getVisibleHeight() {
		int contentHeight = getRegionSize(3);
		if (getContentHeight() > contentHeight) {
			// Overflowing content gives up room for both scroll indicators.
			contentHeight -= getRegionSize(4) + getRegionSize(5);
		}
		return contentHeight;
	}

	// Regions: 0 whole window, 1 header, 2 body below the header,
	// 3 item area, 4 and 5 scroll indicators
	public int getRegionSize(int region) {
		switch (region) {

		case 0:
			int menuHeight = 0;
			// The window never exceeds the screen height minus the HUD's height.
			int maxHeight = GameCanvas.getScreenHeight() - GameCanvas.getPainter().getHeight();

			// the height follows the content unless attribute 14 is set
			if (getIntAttr(14) == 0) {
				// Region 0 calls getRegionSize(1), and regions 2 and 3 call region 0, so region 0
				// must never depend on 2 or 3.
				menuHeight = getRegionSize(1) + getContentHeight() + getIntAttr(9)
						+ getIntAttr(10);
			} else {
				menuHeight = getIntAttr(4);
				// did set the height already
				if (menuHeight <= 0) {
					// no value set in height
					menuHeight = GameCanvas.getScreenHeight();
				}
			}

			return Math.min(menuHeight, maxHeight);
		case 1:
			if (header == null)
				return 0;
			else
				return header.getHeight();
		case 2:
			return getRegionSize(0) - getRegionSize(1);
		case 3:
			return getRegionSize(2) - getIntAttr(9)
					- getIntAttr(10);
		case 4:
		case 5:
			// The indicator size comes from the renderer's getWidth, not its height.
			return GameCanvas.getPainter().getWidth();
		}
		return 0;
	}

	public void setIntAttr(int key, int value) {
		if (key < 0 || key >= LayerListDefaults.attributeDefaults.length)
			return;
		intAttributes = writeAttr(key, value, intAttributes, 0);
	}

	public int getIntAttr(int key) {
		if (key < 0 || key >= LayerListDefaults.attributeDefaults.length)
			return 0;
		return readAttr(key, intAttributes, 0);
	}

	public void setExtAttr(int key, int value) {
		if (key < 0 || key >= LayerDefaults.attributeDefaults.length)
			return;
		extAttributes = writeAttr(key, value, extAttributes, 1);
	}

	public int getExtAttr(int key) {
		if (key < 0 || key >= LayerDefaults.attributeDefaults.length)
			return 0;
		return readAttr(key, extAttributes, 1);
	}

	// Element 0 holds a bit mask of the keys that have been set
	public static int[] writeAttr(int key, int value, int[] array, int arrayType) {
		if (array == null)
			array = new int[arrayType == 0 ? 16 : 23];
		// int shifts use only the low five bits, so keys above 31 would alias lower bits; the
		// callers' bounds keep keys under 23.
		array[0] |= 1 << key;
		array[key] = value;
		return array;
	}

	public static int readAttr(int key, int[] array, int arrayType) {
		if (!hasAttr(key, array)) {
			// Unset keys read from the shared default tables, which must not be written through.
			if (arrayType == 0)
				array = LayerListDefaults.attributeDefaults;
			else
				array = LayerDefaults.attributeDefaults;
		}
		return array[key];
	}

	public static boolean hasAttr(int key, int[] array) {
		return (array != null) && ((array[0] & 1 << key) != 0);
	}

	public boolean isItemVisible(int index) {

		LayerItem item = ((LayerItem)(items.elementAt(index)));
		int offset = itemOffset(index), size = item.getHeight();
		// True when any part overlaps, edges included; partly visible items count.
		if (offset + size < scrollOffset || offset > scrollOffset + getVisibleHeight()) {
			return false;
		} else
			return true;
	}

	public LayerItem getFocusedItem() {
		LayerItem item = null;
		if (selectedIndex != -1)
			item = (LayerItem)(items.elementAt(selectedIndex));
		// The selected item is returned only when focusable, otherwise null.
		if (item != null && item.isFocusable()) {
			return item;
		}
		return null;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

}
