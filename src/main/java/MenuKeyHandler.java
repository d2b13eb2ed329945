import javax.microedition.lcdui.Graphics;

public class MenuKeyHandler {
  private int selectedSlot;
  private boolean softKeyState;
  private int[] slotIndex = new int[2];
  private int[] slotKeys = new int[2];
  private LayerList menu = new LayerList(this);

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
    // Keys 1 and 4 press the first slot, 2 and 8 the second; 64 and 128 scroll the menu.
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

    // A cleared slot, with label -1, ignores its keys.
    if (this.slotKeys[slot] != -1) {
      // a slot without its own action triggers the focused item
      if (this.slotIndex[slot] == -1) {
        LayerItem item = this.getSelectedItem();
        if (item != null) {
          GameCanvas.enqueueAction(item.type);
        }
      } else {
        GameCanvas.enqueueAction(this.slotIndex[slot]);
      }
    }

  }

  public void keyReleased() {
  }

  /**
   * The enabled flag is not stored; only the action and label are kept.
   */
  public void setSlot(int slot, int labelKey, int action, boolean enabled) {
    this.slotIndex[slot] = action;
    this.slotKeys[slot] = labelKey;
  }

  public void clearSlot(int slot) {
    this.slotIndex[slot] = -1;
    this.slotKeys[slot] = -1;
  }

  public void refreshSlots() {
    for(int slot = 0; slot < 2; ++slot) {
      // A slot shows no label only when it has no own action and nothing is focused.
      int noAction = this.slotIndex[slot] == -1 ? 1 : 0;
      LayerItem item = this.getSelectedItem();
      if (noAction != 0 && item == null) {
        GameCanvas.setString(slot, null);
      } else {
        GameCanvas.setString(slot, GameCanvas.getString(this.slotKeys[slot]));
      }
    }

  }

  public LayerItem getSelectedItem() {
    LayerList list = this.getMenu();
    // The menu field is set at construction, so the null check only guards an overriding getMenu.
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

  public int getSelectedSlot() {
    return this.selectedSlot;
  }

  public void setSelectedSlot(int slot) {
    this.selectedSlot = slot;
  }
}
