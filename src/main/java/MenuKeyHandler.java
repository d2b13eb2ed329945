/*
 * Turns key codes into soft-key slot actions and menu scrolling for its LayerList, queuing actions
 * on GameCanvas. Each of the two slots holds a label key and an action, where -1 means unset; a
 * labelled slot without an action fires the focused menu item instead. refreshSlots shows each
 * slot's label through GameCanvas.
 */
import javax.microedition.lcdui.Graphics;

public class MenuKeyHandler {
  private int screenId;
  private boolean softKeyState;
  private int[] slotActions = new int[2];
  private int[] slotLabels = new int[2];
  private LayerList menu = new LayerList(this);

  /**
   * After this both slots are cleared, so keys only scroll until setSlot is called again.
   */
  public void reset() {
    this.menu.clear();

    for(int slot = 0; slot < 2; ++slot) {
      this.clearSlot(slot);
    }

  }

  public void paint(Graphics g) {
    this.menu.paint(g);
  }

  public void keyPressed(int key) {
    int slot;
    switch(key) {
    case 1:
    case 4:
      slot = 0;
      break;
    case 2:
    case 8:
      slot = 1;
      break;
    case 64:
      this.menu.scrollUp();
      return;
    case 128:
      this.menu.scrollDown();
      return;
    default:
      return;
    }

    // A slot whose label is -1 ignores its key, even when an action is set.
    if (this.slotLabels[slot] != -1) {
      // a slot without its own action triggers the focused item
      if (this.slotActions[slot] == -1) {
        LayerItem item = this.getSelectedItem();
        if (item != null) {
          GameCanvas.enqueueAction(item.action);
        }
      } else {
        GameCanvas.enqueueAction(this.slotActions[slot]);
      }
    }

  }

  public void keyReleased() {
  }

  /**
   * enabled is not stored.
   */
  public void setSlot(int slot, int labelKey, int action, boolean enabled) {
    this.slotActions[slot] = action;
    this.slotLabels[slot] = labelKey;
  }

  public void clearSlot(int slot) {
    this.slotActions[slot] = -1;
    this.slotLabels[slot] = -1;
  }

  public void refreshSlots() {
    for(int slot = 0; slot < 2; ++slot) {
      int noAction = this.slotActions[slot] == -1 ? 1 : 0;
      LayerItem item = this.getSelectedItem();
      // A slot is blanked only when it has no action and no item is focused.
      if (noAction != 0 && item == null) {
        GameCanvas.setString(slot, null);
      } else {
        GameCanvas.setString(slot, GameCanvas.getString(this.slotLabels[slot]));
      }
    }

  }

  public LayerItem getSelectedItem() {
    LayerList list = this.getMenu();
    return list != null ? list.getFocusedItem() : null;
  }

  public LayerList getMenu() {
    return this.menu;
  }

  public boolean isSoftKeyActive() {
    return this.softKeyState;
  }

  public void setSoftKeyActive(boolean active) {
    this.softKeyState = active;
  }

  public int getScreenId() {
    return this.screenId;
  }

  public void setScreenId(int screenId) {
    this.screenId = screenId;
  }
}
